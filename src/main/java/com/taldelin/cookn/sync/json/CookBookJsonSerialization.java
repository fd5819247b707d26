/*
 * Converts CookBook objects to and from JSON with Gson, following the same pattern as the chapter
 * serialization. Writing goes through the ShareState and PublishState adapters and
 * DefaultExclusionStrategy, which drops any themeId and parentId fields. Reading runs
 * ModelDeserializer, which maps each key by hand and then asks CookBookService for a stored
 * descriptor with the same uuid. When one exists, its local id is reused and that book's pending
 * up-sync event is removed, so deserialize changes the local sync queue as a side effect.
 */
package com.taldelin.cookn.sync.json;

import com.taldelin.cookn.core.model.CookBook;
import com.taldelin.cookn.core.model.CookBookDescriptor;
import com.taldelin.cookn.core.model.PublishState;
import com.taldelin.cookn.core.model.ShareState;
import com.taldelin.cookn.core.service.CookBookService;
import com.taldelin.cookn.core.service.ServiceFactory;
import com.taldelin.cookn.core.service.SyncService;
import com.taldelin.cookn.core.sync.SyncModelType;
import com.taldelin.cookn.sync.model.SyncEvent;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Collection;

public class CookBookJsonSerialization implements JsonSerialization<CookBook> {

    private static class ModelDeserializer implements JsonDeserializer<CookBook> {
            @Override
            public CookBook deserialize(
                            final JsonElement json,
                            final Type type,
                            final JsonDeserializationContext context
                            ) throws JsonParseException {

                    // A JSON value that is not an object yields a null book.
                    if (!json.isJsonObject()) {
                            return null;
                    }

                    final CookBook book = new CookBook();
                    final JsonObject jsonCookbook = json.getAsJsonObject();

                    JsonElement element = jsonCookbook.get("uuid");
                    // uuid is taken only when the element passes the primitive check. A missing or
                    // null uuid leaves the book with a null uuid, and the later lookup by uuid
                    // then runs with null.
                    book.setUuid(JsonSupport.isNonNullPrimitive(element) ? element.getAsString() : null);

                    element = jsonCookbook.get("title");
                    book.setTitle((element == null) ? null : element.getAsString());

                    element = jsonCookbook.get("description");
                    book.setDescription((element == null) ? null : element.getAsString());

                    // The double displayOrdinal is preferred and the integer displayOrder is the
                    // fallback, so displayOrder 7 becomes 7.0. With neither key present the
                    // ordinal is null.
                    if (jsonCookbook.has("displayOrdinal")) {
                    	element = jsonCookbook.get("displayOrdinal");
                    	book.setDisplayOrdinal((element == null) ? null : element.getAsDouble());
                    } else {
                    	element = jsonCookbook.get("displayOrder");
                    	book.setDisplayOrdinal((element == null) ? null : Double.valueOf(element.getAsInt()));
                    }

                    // The states change only when their keys are present; otherwise the new
                    // CookBook keeps its defaults.
                    if (jsonCookbook.has("shareState")) {
                    	element = jsonCookbook.get("shareState");
                    	book.setShareState((element == null) ? null : ShareState.forValue(element.getAsInt()));
                    }

                    if (jsonCookbook.has("publishState")) {
                    	element = jsonCookbook.get("publishState");
                    	book.setPublishState((element == null) ? null: PublishState.forValue(element.getAsInt()));
                    }

                    // externalId is always assigned, and it is null when the key is missing or
                    // holds JSON null.
                    if (jsonCookbook.has("externalId")) {
                    	element = jsonCookbook.get("externalId");
                    	book.setExternalId((element == null) || element.isJsonNull() ? null : element.getAsString());
                    } else {
                    	book.setExternalId(null);
                    }
                    
                    // Unlike externalId, productUuid is set only when the key exists and is not
                    // JSON null; otherwise it is left untouched.
                    if (jsonCookbook.has("productUuid")) {
                    	element = jsonCookbook.get("productUuid");
                    	if (!element.isJsonNull()) {
                    		book.setProductUuid( element == null ? null : element.getAsString());
                    	}
                    }

                    // reuse the local id of an existing cookbook and drop its pending up sync event
                    final CookBookService bookService = ServiceFactory.getInstance().getCookBookService();           
                    CookBookDescriptor _book = bookService.findCookBookDescriptorByUuid( book.getUuid());
                    // The match is by uuid against the stored descriptor. Deleting the queued
                    // up-sync event by id drops any pending local upload for this book, and the
                    // incoming data stands.
                    if (_book != null) {
                        book.setId( _book.getId() );

                        final SyncService syncService = ServiceFactory.getInstance().getSyncService();
                        Long id = syncService.findUpSyncEventId(SyncModelType.COOKBOOK, _book.getUuid());
                        if (id != null) {
                            SyncEvent event = new SyncEvent();
                            event.setId(id);
                            syncService.deleteSyncEvent(event);
                        }
                    }

                    return book;
            }
    }

    @Override
	public String serialize(final CookBook type) {

		final Type objectType = new TypeToken<CookBook>() {}.getType();

		// Gson is rebuilt on every call. HTML escaping is off, so text such as & or < stays
		// literal in titles and descriptions.
		final Gson gson = new GsonBuilder()
		        .disableHtmlEscaping()
		        .registerTypeAdapter( ShareState.class, new ShareStateTypeAdapter())
		        .registerTypeAdapter( PublishState.class, new PublishStateTypeAdapter())
		    	.addSerializationExclusionStrategy( new DefaultExclusionStrategy())
		        .create();

		return gson.toJson(type, objectType);
	}

	@Override
	public String serializeAll(Collection<CookBook> collection) {

		// The collection type token lets Gson apply the same adapters and exclusion to each
		// element.
		final Type objectType = new TypeToken<Collection<CookBook>>() {}.getType();

		final Gson gson = new GsonBuilder()
			.disableHtmlEscaping()
			.registerTypeAdapter( ShareState.class, new ShareStateTypeAdapter())
			.registerTypeAdapter( PublishState.class, new PublishStateTypeAdapter())
			.addSerializationExclusionStrategy( new DefaultExclusionStrategy())
			.create();

		return gson.toJson(collection, objectType);
	}

    @Override
    public CookBook deserialize(String json) {

        // Only the custom deserializer is registered, since it reads the state values as plain
        // ints itself.
        final Gson gson = new GsonBuilder()
        		.registerTypeAdapter( CookBook.class, new ModelDeserializer())
        		.create();

        final CookBook book = gson.fromJson( json, CookBook.class );

		return book;
    }

    @Override
    public SyncEvent eventize(String json) {
            return null;
    }
	
}
