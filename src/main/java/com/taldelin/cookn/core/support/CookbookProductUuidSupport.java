/*
 * Fetches a product metadata JSON over HTTP and uses its "cookbooks" array, whose entries pair a
 * productTitle with a productUuid and an imageUrl. Cook book descriptors whose title matches an
 * entry's title get that uuid stored through the cook book service, with SYNC. The class's static
 * initializer loads every uuid into a shared list when the class is first used, so class loading
 * makes a network call. A failed fetch, a bad payload or any exception from parsing is absorbed,
 * and the caller sees only false, an empty map or an unchanged list.
 */
package com.taldelin.cookn.core.support;

import com.taldelin.cookn.core.json.JsonArray;
import com.taldelin.cookn.core.json.JsonObject;
import com.taldelin.cookn.core.model.CookBookDescriptor;
import com.taldelin.cookn.core.model.SyncOption;
import com.taldelin.cookn.core.service.CookBookService;
import com.taldelin.cookn.core.service.ServiceFactory;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.WebResource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MediaType;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Contains support functionality to support interaction with the online
 * cook book metadata JSON which maps cook book titles to unique ids.
 *
 */
public class CookbookProductUuidSupport {

    /**
     * Preference key for the cook book product UUID state.
     */
    public static final String PREF_KEY_PRODUCT_UUID_STATE = 
            "cookbook.product.uuid.state";
	/**
	 * Filled once by the static block. If the fetch failed at that point the list stays empty
	 * until setProductUuids is called again.
	 */
	public static final List<String> productUuids = new ArrayList<>();
	
	static{
		setProductUuids();
	}

    /**
     * Updates the cook books passed in with Product UUID from the metadata
     * web library of Cook'n products.
     *
     * @param books
     * @param monitor
     * @return did it update successfully?
     */
    public static boolean updateCookbooksProductUuid(final List<CookBookDescriptor> books, final IProgressMonitor monitor) {

        if (books == null || books.isEmpty()) {
            return true;
        }

        // The metadata is fetched once for the whole batch and handed to each book, so the private
        // method does not fetch again.
        JsonObject json = getCookbookProductMetadata();

        if (json == null) {
            return false;
        }

        boolean success = true;
        for (CookBookDescriptor book : books) {
            boolean value = updateCookbookProductUuid(book, json);
            if (!value) {
            	// A failed book marks the batch as failed, but the loop carries on with the
            	// remaining books.
            	success = value;
            }
    		// Progress is reported one unit per book. A cancelled monitor only stops the
    		// reporting, not the loop.
    		if (monitor != null && !monitor.isCanceled()) {
    			monitor.worked(1);
    		}
        }

        return success;
    }

    /**
     * Updates the cook book passed in with Product UUID from the metadata
     * web library of Cook'n products.
     *
     * @param book
     * @return
     */
    private static boolean updateCookbookProductUuid(final CookBookDescriptor book, JsonObject json) {

        // A null book counts as success so that it does not fail the batch.
        if (book == null) {
            return true;
        }

        if (json == null) {
            json = getCookbookProductMetadata();
        }

        if (json == null) {
            return false;
        }

        try {
            JsonArray array = json.getAsJsonArray("cookbooks");

            if (array != null && array.length() > 0) {

                Map<String, String> map = new HashMap<String, String>();

                // create title -> product UUID map
                for (int i = 0; i < array.length(); i++) {
                    JsonObject objectJO = array.getAsJsonObject(i);
                    if(objectJO != null) {
                        String title = objectJO.getAsString("productTitle", null);
                        String uuid = objectJO.getAsString("productUuid", null);

                        if (title != null && !title.isEmpty() && uuid != null && !uuid.isEmpty()) {
                            // On duplicate titles the later entry wins; for example "Soups"->u1
                            // followed by "Soups"->u2 leaves "Soups"->u2. Entries with a blank
                            // title or uuid are skipped.
                            map.put(title, uuid);
                        }
                    }
                }

                if (map.isEmpty()) {
                    return false;
                }

                // Titles must match exactly, including case and spacing, because the lookup is a
                // plain HashMap key.
                if (map.containsKey(book.getTitle())) {

                    CookBookService bookService = ServiceFactory.getInstance().getCookBookService();
                    bookService.updateCookbookProductUuid(book, map.get(book.getTitle()), SyncOption.SYNC);
                }

                // True once the metadata has at least one valid entry, even when this book's title
                // was not in it.
                return true;
            }

        } catch (Exception e) {
            // fail silently
        }

        // Reached when the array is missing or empty, or when an exception was thrown.
        return false;
    }

    public static void updateCookbookProductUuid(final CookBookDescriptor book) {
        updateCookbookProductUuid(book, null);
    }

    private static JsonObject getCookbookProductMetadata() {

        JsonObject json = null;

        try {

            Client c = Client.create();

            // Fetch all mapped cookbook title->productUUID from the web
            WebResource r = c.resource("http://metadata.example/metadata/products.json");

            // Sends a GET request with a User-Agent header and a JSON content type and accept
            // type, and reads the body as a String. A failed request or a body that does not parse
            // falls to the catch and gives null.
            String resultJson = r.header("User-Agent", PlatformSupport.userAgent()).type(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON_TYPE).get(String.class);

            json = new JsonObject(resultJson);

        } catch (Exception e) {
            json = null;
        }

        return json;
    }

    public static boolean updateAllCookbooksProductUuid(IProgressMonitor monitor) {

        // Only cook books that have no product uuid yet are selected, so books that already have
        // one are never updated here.
        CookBookService bookService = ServiceFactory.getInstance().getCookBookService();

        // Get current installed books with null product UUID
        List<CookBookDescriptor> books = bookService.getNullProductUuidCookbooks();

        return updateCookbooksProductUuid(books, monitor);
    }

    public static Map<String, Map<String, String>> getUuidTitleMap(){

        Map<String, Map<String, String>> map = new HashMap<String, Map<String, String>>();

        JsonObject json = getCookbookProductMetadata();
        if (json == null) {
            return map;
        }

        try {

            JsonArray array = json.getAsJsonArray("cookbooks");

            if (array != null && array.length() > 0) {

                for (int i = 0; i < array.length(); i++) {

                    JsonObject objectJO = array.getAsJsonObject(i);
                    if(objectJO != null) {
                        String title = objectJO.getAsString("productTitle", null);
                        String image = objectJO.getAsString("imageUrl", null);
                        String uuid = objectJO.getAsString("productUuid", null);

                        Map<String, String> obj = new HashMap<String, String>();
                        obj.put("productTitle", title);
                        obj.put("imageUrl", image);

                        // The map is keyed by uuid, and title or image may be null. An entry with
                        // no uuid goes under the null key, and a later entry with the same uuid
                        // replaces an earlier one.
                        map.put(uuid, obj);
                    }
                }
                return map;
            }
        } catch (Exception e) {
            // fail silently
        }

        return map;
    }

    /**
     * Appends rather than replaces, so each call adds every non-null uuid it finds to what the
     * list already holds.
     */
    public static void setProductUuids(){
    	JsonObject json = getCookbookProductMetadata();
        if (json == null) {
            return ;
        }

        try {
            JsonArray array = json.getAsJsonArray("cookbooks");
            if (array != null && array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    JsonObject objectJO = array.getAsJsonObject(i);

                    if(objectJO != null) {
                        String uuid = objectJO.getAsString("productUuid", null);

                        if (uuid != null) {
                        	productUuids.add(uuid);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // fail silently
        }
    }
}
