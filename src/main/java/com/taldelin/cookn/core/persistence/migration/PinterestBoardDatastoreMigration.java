/*
 * Moves Pinterest data kept in the preference store into the active cloud account and the recipe
 * database. isMigrated checks whether an auth token or a board list is still stored. migrate hands
 * the token to the social service, loads the current Pinterest user into the shared user field,
 * calls migrateChapters and then clears the board preferences. migrateChapters renames the
 * cookbook of each listed board owner that exists, sets external ids on the board's chapter and
 * its recipes from pin links in "Pin:" lines, and strips those lines from descriptions and
 * instructions. The nested classes are Gson targets for Pinterest API replies.
 */
package com.taldelin.cookn.core.persistence.migration;

import com.taldelin.cookn.core.json.JsonObject;
import com.taldelin.cookn.core.model.CookBook;
import com.taldelin.cookn.core.model.Folder;
import com.taldelin.cookn.core.model.Recipe;
import com.taldelin.cookn.core.model.RecipeDescriptor;
import com.taldelin.cookn.core.model.SyncOption;
import com.taldelin.cookn.core.service.CookBookService;
import com.taldelin.cookn.core.service.DatastoreMigrationService;
import com.taldelin.cookn.core.service.FolderService;
import com.taldelin.cookn.core.service.RecipeService;
import com.taldelin.cookn.core.service.ServiceFactory;
import com.taldelin.cookn.core.service.SocialService;
import com.taldelin.cookn.sync.model.CloudAccount;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.PlatformUI;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class PinterestBoardDatastoreMigration extends AbstractIbatisDatastoreMigration implements DatastoreMigrationService.DatastoreMigration {
    /**
     * Prefix of cookbook titles before migration, followed directly by the board owner's user
     * name, e.g. "Pinterest Recipes for ann".
     */
    private String PINTEREST_RECIPES_OLD = "Pinterest Recipes for ";
    /**
     * MessageFormat turns the doubled quote into one apostrophe, so "Ann Lee" gives "Ann Lee's
     * Recipes".
     */
    private String PINTEREST_RECIPES_NEW = "{0}''s Recipes";
    /**
     * Used for boards of other users: user name "ann" with a board URL ending "ann/soups/" gives
     * the external id "ann/soups".
     */
    private static final String EXTERNAL_ID_PATTERN = "{0}/{1}";

    private Boolean isMigrated = null;

    /**
     * Current Pinterest user, set by migrate and, if still null, by migrateChapters; an empty
     * PinterestUser with null fields stands for a failed lookup.
     */
    private PinterestUser user = null;
    
    /**
     * Gson target for the reply envelope, whose "data" object holds the user.
     */
    class PinterestUserData {
        private PinterestUser data;

        public PinterestUser getData() {
            return data;
        }
        public void setData(PinterestUser data) {
            this.data = data;
        }
    }
    
    /**
     * Field names mirror the JSON keys, underscores included, so Gson can fill them by name.
     */
    class PinterestUser {
        private String username;
        private String first_name;
        private String last_name;

        public String getUsername() {
            return username;
        }
        public void setUsername(String username) {
            this.username = username;
        }

        public String getFirst_name() {
            return first_name;
        }
        public void setFirst_name(String first_name) {
            this.first_name = first_name;
        }
        public String getLast_name() {
            return last_name;
        }
        public void setLast_name(String last_name) {
            this.last_name = last_name;
        }        
    }

    public PinterestBoardDatastoreMigration() {
    }

    /**
     * Always one unit of work, whatever number of boards is stored.
     */
    public int getTaskCount() {
        return 1;
    }

    public boolean isMigrated() {
        if (isMigrated == null) {
            IPreferenceStore store = PlatformUI.getPreferenceStore();
            String token = store.getString("pinit_auth_token");
            String boardsPref = store.getString("pinterest_boards");
            // Done only when both preferences are null or empty; the answer is cached on the first
            // call and kept after migrate clears them.
            isMigrated = (token == null || token.isEmpty()) && (boardsPref == null || boardsPref.isEmpty());
        }
        return isMigrated;
    }

    public boolean migrate(IProgressMonitor monitor) {
        IPreferenceStore store = PlatformUI.getPreferenceStore();
        String token = store.getString("pinit_auth_token");

        SocialService socialService = ServiceFactory.getInstance().getSocialService();
        CloudAccount account = ServiceFactory.getInstance().getSyncService().findActiveCloudAccount();
        // Without an active cloud account, or if the social service rejects the token, nothing is
        // changed and the preferences are kept.
        if (account == null)
            return false;
        boolean authenticated = socialService.setPinterestAuthenticationToken(account, token);
        if (!authenticated)
            return false;
        // Fetched before migrateChapters so its user name can tell the signed-in user's boards
        // from other users' boards.
        user = getCurrentUser(token);
        String boardsPref = store.getString("pinterest_boards");

        try {
            // The board preferences are cleared only after migrateChapters returns; any exception
            // skips the clearing and returns false, so the stored list stays for another run.
            migrateChapters(boardsPref, token);
            store.putValue("pinterest_boards", "");
            store.putValue("pinterest_all_boards", "");
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Each line of boardNames describes one board as userName->boardName->boardId->boardUrl, e.g.
     * "ann->Soups->123->ann/soups/"; a line with any other number of parts is skipped, and so is a
     * board whose old-style cookbook is not found.
     */
    public void migrateChapters(String boardNames, String token) {
        CookBookService bookService = ServiceFactory.getInstance().getCookBookService();
        FolderService folderService = ServiceFactory.getInstance().getFolderService();
        RecipeService recipeService = ServiceFactory.getInstance().getRecipeService();
        if (user == null) {
            user = getCurrentUser(token);
        }
        String chapters[] = boardNames.split("[\n]");
        for (String c : chapters) {
            String chapter[] = c.split("->");
            if (chapter.length != 4)
                continue;
            String boardId = chapter[2];
            String userName = chapter[0];
            String boardName = chapter[1];
            String boardUrl = chapter[3];

            String cookbookName = getCookBookName(userName);
            // The cookbook is located by the old title built from the board owner's user name,
            // then given a new title below.
            CookBook book = bookService.findCookBookByName(cookbookName);
            if (book != null) {
                String bookTitle;
                // When the user lookup fell back to an empty PinterestUser its user name is null,
                // so this is false and the title comes from the board API instead.
                if (userName.equals(user.getUsername()))
                    bookTitle = getCookBookName(user.getFirst_name(), user.getLast_name());
                else
                    bookTitle = getBoardCookBookName(token, userName, boardId);
                book.setTitle(bookTitle);
                bookService.storeCookBook(book, SyncOption.SYNC);

                Folder folder = folderService.findChapterByName(boardName, book.getId());
                if (folder != null) {
                    String description = folder.getDescription();
                    String externalId = boardId;
                    // The board id is kept as is for the signed-in user's boards; other users'
                    // boards get "user/slug" from EXTERNAL_ID_PATTERN.
                    if (user != null && !userName.equals(user.getUsername())) {                        
                        externalId = MessageFormat.format(EXTERNAL_ID_PATTERN, userName, getBoardIdFromUrl(boardUrl));
                    }
                    // A description without "/pin/" gets only the external id; the pin stripping
                    // below needs "/pin/" in the text.
                    if (description == null || !description.contains("/pin/")) {
                        folder.setExternalId(externalId);
                        folderService.updateFolder(folder, SyncOption.SYNC);
                    }
                    if (description != null && description.contains("/pin/")) {
                        StringBuilder builder = new StringBuilder();

                        // Rebuilds the description line by line: lines not starting with "Pin:"
                        // are kept, joined by newlines; a first kept line that is empty leaves the
                        // builder empty and so disappears from the result.
                        for (String line : description.split("[\n]")) {
                            if (!line.startsWith("Pin:")) {
                                if (!builder.toString().isEmpty()) {
                                    builder.append("\n");
                                }
                                builder.append(line);
                                continue;
                            }
                            String currentLine = line;
                            boolean pinFound = false;
                            // Only "Pin:" lines that mention "/pin/" are searched for anchors;
                            // other "Pin:" lines are kept as they are.
                            if (currentLine.contains("/pin/")) {
                                int startIndex = currentLine.indexOf("<a");
                                int endIndex = currentLine.indexOf("</a>");
                                // Walks the <a ...>...</a> pieces of the line from left to right
                                // until one is matched to a recipe; each next search resumes after
                                // the previous "</a>".
                                while (startIndex != -1 && endIndex != -1 && !pinFound) {
                                    String anchor = currentLine.substring(startIndex, endIndex + 4);
                                    Document doc = Jsoup.parse(anchor);
                                    Elements anchors = doc.getElementsByTag("a");
                                    for (Element a : anchors) {
                                        // abs:href on a document parsed without a base URI returns
                                        // only hrefs that are already absolute; relative ones come
                                        // back empty and are skipped.
                                        String href = a.attr("abs:href");
                                        if (!href.contains("/pin/"))
                                            continue;
                                        // Takes the last path segment: "/pin/12345/" loses its
                                        // trailing slash to become "/pin/12345", and the part
                                        // after the last slash, "12345", is the pin id.
                                        String pin = href;
                                        if (pin.endsWith("/"))
                                            pin = pin.substring(0, pin.lastIndexOf("/"));
                                        if (pin.contains("/"))
                                            pin = pin.substring(pin.lastIndexOf("/") + 1, pin.length());
                                        String title = a.text();
                                        // The recipe is matched first by the link text as its name
                                        // within this chapter, and failing that through
                                        // findRecipeWithInstructions with the full anchor markup.
                                        RecipeDescriptor recipeDesc = recipeService.findRecipesNameForGivenChapterId(
                                                title, folder.getId());
                                        if (recipeDesc != null) {
                                            recipeDesc.setExternalId(pin);
                                            recipeService.updateRecipeDescriptor(recipeDesc, SyncOption.SYNC);
                                            currentLine = currentLine.replace(anchor, "");
                                            pinFound = true;
                                        } else {
                                            Recipe recipe = recipeService.findRecipeWithInstructions(anchor, folder
                                                    .getId());
                                            if (recipe != null) {
                                                recipe.setExternalId(pin);
                                                String instructions = recipe.getInstructions();
                                                StringBuilder instructionsBuilder = new StringBuilder();
                                                // Removes the anchor, together with a preceding
                                                // "Pin: " when present, from each instruction line
                                                // that contains it; other lines are copied
                                                // unchanged.
                                                for (String instruction : instructions.split("[\n]")) {
                                                    if (instruction.contains(anchor)) {
                                                        if (!instructionsBuilder.toString().isEmpty()) {
                                                            instructionsBuilder.append("\n");
                                                        }
                                                        if (instruction.contains("Pin: " + anchor)) {
                                                            instructionsBuilder.append(instruction.replace("Pin: "
                                                                    + anchor, ""));
                                                        } else {
                                                            instructionsBuilder.append(instruction.replace(anchor, ""));
                                                        }
                                                    } else {
                                                        if (!instructionsBuilder.toString().isEmpty()) {
                                                            instructionsBuilder.append("\n");
                                                        }
                                                        instructionsBuilder.append(instruction);
                                                    }
                                                }
                                                pinFound = true;
                                                if (currentLine.contains("Pin: " + anchor)) {
                                                    currentLine = currentLine.replace("Pin: " + anchor, "");
                                                } else {
                                                    currentLine = currentLine.replace(anchor, "");
                                                }
                                                recipe.setInstructions(instructionsBuilder.toString());
                                                recipeService.updateRecipe(recipe, folder, SyncOption.SYNC);
                                            }
                                        }
                                        // Only the first anchor in the piece whose href contains
                                        // "/pin/" is considered, whether or not a recipe matched
                                        // it.
                                        break;
                                    }
                                    startIndex = currentLine.indexOf("<a", endIndex + 4);
                                    endIndex = currentLine.indexOf("</a>", endIndex + 4);
                                }
                                // A "Pin:" line is dropped once its pin was matched to a recipe;
                                // when nothing matched it is dropped only if it starts with "Pin:
                                // " with a space, otherwise it is kept.
                                if (!pinFound && !currentLine.startsWith("Pin: ")) {
                                    if (!builder.toString().isEmpty()) {
                                        builder.append("\n");
                                    }
                                    builder.append(currentLine);
                                }
                            } else {
                                if (!builder.toString().isEmpty()) {
                                    builder.append("\n");
                                }
                                builder.append(line);
                            }
                        }
                        folder.setDescription(builder.toString());
                        // Sets the same external id the no-pin branch above would, together with
                        // the cleaned description, in one update.
                        folder.setExternalId(externalId);
                        folderService.updateFolder(folder, SyncOption.SYNC);
                    }

                    // Second pass over every recipe in the chapter, including ones changed above:
                    // the first pin link in a "Pin:" line of its instructions becomes the recipe's
                    // external id. Recipes with null or empty instructions are skipped; all others
                    // are saved, even when nothing changed.
                    Set<RecipeDescriptor> descs = recipeService.findAllRecipeDescsWithParent(folder.getId());
                    for (RecipeDescriptor desc : descs) {
                        Recipe recipe = recipeService.findRecipe(desc.getId());
                        String instructions = recipe.getInstructions();
                        if (instructions == null || instructions.isEmpty())
                            continue;
                        StringBuilder builder = new StringBuilder();
                        boolean pinFound = false;
                        for (String line : instructions.split("[\n]")) {
                            if (!line.startsWith("Pin:")) {
                                if (!builder.toString().isEmpty()) {
                                    builder.append("\n");
                                }
                                builder.append(line);
                                continue;
                            }
                            // After the recipe's pin is found, every later "Pin:" line is dropped
                            // without being searched.
                            if (pinFound)
                                continue;
                            String currentLine = line;
                            if (currentLine.contains("/pin/")) {
                                int startIndex = currentLine.indexOf("<a");
                                int endIndex = currentLine.indexOf("</a>");
                                while (startIndex != -1 && endIndex != -1 && !pinFound) {
                                    String anchor = currentLine.substring(startIndex, endIndex + 4);
                                    Document doc = Jsoup.parse(anchor);
                                    Elements anchors = doc.getElementsByTag("a");
                                    for (Element a : anchors) {
                                        String href = a.attr("abs:href");
                                        if (!href.contains("/pin/"))
                                            continue;
                                        String pin = href;
                                        if (pin.endsWith("/"))
                                            pin = pin.substring(0, pin.lastIndexOf("/"));
                                        if (pin.contains("/"))
                                            pin = pin.substring(pin.lastIndexOf("/") + 1, pin.length());
                                        // Here any anchor with a "/pin/" href ends the search; no
                                        // recipe lookup is needed because the recipe is already
                                        // known.
                                        recipe.setExternalId(pin);
                                        currentLine = currentLine.replace(anchor, "");
                                        pinFound = true;
                                        break;
                                    }
                                    startIndex = currentLine.indexOf("<a", endIndex + 4);
                                    endIndex = currentLine.indexOf("</a>", endIndex + 4);
                                }
                                // Same keep-or-drop rule as in the description pass.
                                if (!pinFound && !currentLine.startsWith("Pin: ")) {
                                    if (!builder.toString().isEmpty()) {
                                        builder.append("\n");
                                    }
                                    builder.append(currentLine);
                                }
                            } else {
                                if (!builder.toString().isEmpty()) {
                                    builder.append("\n");
                                }
                                builder.append(line);
                            }
                        }
                        recipe.setInstructions(builder.toString());
                        recipeService.updateRecipe(recipe, folder, SyncOption.SYNC);
                    }
                }
            }
        }
    }

    private String getCookBookName(String userName) {        
        return PINTEREST_RECIPES_OLD + userName;
    }
    
    private String getBoardCookBookName(String token, String userName, String boardId) {
        // Falls back to "{user}'s Recipes" with the Pinterest user name when the board lookup
        // fails or names no creator.
        PinterestAPIBoard board = getBoard(token, userName, boardId);
        if (board == null || board.getCreator() == null)
            return MessageFormat.format(PINTEREST_RECIPES_NEW, userName);
        return getCookBookName(board.getCreator().getFirst_name(), board.getCreator().getLast_name());
    }

    /**
     * Joins first and last name with a space only when both are non-empty: "Ann" and "Lee" give
     * "Ann Lee's Recipes", while "Ann" and "" give "Ann's Recipes".
     */
    private String getCookBookName(String firstName, String lastName) {
        StringBuilder builder = new StringBuilder();
        builder.append(firstName);
        if (lastName != null && !lastName.isEmpty()) {
            if (firstName != null && !firstName.isEmpty())
                builder.append(" ");
            builder.append(lastName);
        }
        return MessageFormat.format(PINTEREST_RECIPES_NEW, builder.toString());
    }

    /**
     * Returns the last path segment, ignoring one trailing slash: "ann/soups/" becomes "ann/soups"
     * and then "soups"; a URL without any slash is returned unchanged.
     */
    private String getBoardIdFromUrl(String url) {
        String rssFileUrl = url;
        if (url.endsWith("/")) {
            int index = url.lastIndexOf("/");
            if (index != -1)
                rssFileUrl = url.substring(0, index);
        }
        int index = rssFileUrl.lastIndexOf("/");
        if (index != -1)
            rssFileUrl = rssFileUrl.substring(index + 1, rssFileUrl.length());
        return rssFileUrl;
    }

    /**
     * Queries the Pinterest me endpoint with the token and maps the reply's data object to a
     * PinterestUser. Any failure, including a status of 300 or more, which BasicResponseHandler
     * turns into an exception, prints the trace and returns an empty PinterestUser with null
     * fields. If the reply has no data object, getData returns null.
     */
    private PinterestUser getCurrentUser(String token) {
        try {
            HttpClient httpClient = new DefaultHttpClient();
            HttpUriRequest request = new HttpGet("https://api.pinterest.com/v1/me/?access_token=" + token
                    + "&fields=id,username,first_name,last_name,bio,created_at,counts,image");
            HttpResponse response = httpClient.execute(request);
            String jsonString = new BasicResponseHandler().handleResponse(response);
            Gson gson = new GsonBuilder().create();
            PinterestUserData pinterestUserData = gson.fromJson(jsonString, PinterestUserData.class);
            return pinterestUserData.getData();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new PinterestUser();
    }
    
    /**
     * Gson target for the board's creator object; field names match the JSON keys.
     */
    class PinterestBoardCreator {
        private String first_name;
        private String last_name;
        public String getFirst_name() {
            return first_name;
        }
        public void setFirst_name(String first_name) {
            this.first_name = first_name;
        }
        public String getLast_name() {
            return last_name;
        }
        public void setLast_name(String last_name) {
            this.last_name = last_name;
        }
    }
    
    /**
     * Holds only the creator, the one part of the board reply this class reads; Gson ignores other
     * keys such as counts.
     */
    class PinterestAPIBoard {
        private PinterestBoardCreator creator;

        public PinterestBoardCreator getCreator() {
            return creator;
        }

        public void setCreator(PinterestBoardCreator creator) {
            this.creator = creator;
        }
    }

    /**
     * Returns null for an empty user name or token without making a request, and null when the
     * reply lacks a data object or any exception occurs; otherwise Gson maps the data object to a
     * PinterestAPIBoard.
     */
    public PinterestAPIBoard getBoard(String accessToken, String username, String boardId) {
        if (username == null || username.isEmpty()) {
            return null;
        }
        if (accessToken == null || accessToken.isEmpty()) {
            return null;
        }
        try {
            HttpClient httpClient = new DefaultHttpClient();
            // The user name is URL-encoded, but the board id and token are appended as given.
            String url = "https://api.pinterest.com/v1/boards/" + URLEncoder.encode(username) + "/" + boardId
                    + "?access_token=" + accessToken + "&fields=creator,counts";
            HttpUriRequest request = new HttpGet(url);
            HttpResponse response = httpClient.execute(request);
            String jsonString = new BasicResponseHandler().handleResponse(response);
            JsonObject json = new JsonObject(jsonString);
            if (!json.has("data"))
                return null;
            Gson gson = new GsonBuilder().create();
            PinterestAPIBoard board = gson.fromJson(json.getAsJsonObject("data").toString(), PinterestAPIBoard.class);
            return board; 
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
