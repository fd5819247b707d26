/*
 * Reads the server's reply to a down-sync work request into a SyncDownloadWorkResult. The public
 * deserialize registers ModelDeserializer for that type with Gson. The deserializer pulls an
 * optional message key, an ordered list of message parameters, and one work count per model type
 * from fixed keys, for example recipeWork for RECIPE. The counts are collected in a SyncWork
 * builder marked DOWN, which is attached to the result builder only at the end.
 */
package com.taldelin.cookn.sync.json;

import com.taldelin.cookn.core.sync.SyncDirection;
import com.taldelin.cookn.core.sync.SyncModelType;
import com.taldelin.cookn.sync.client.SyncDownloadWorkResult;
import com.taldelin.cookn.sync.model.SyncWork;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class DownSyncWorkResultDeserializer implements Deserializer<SyncDownloadWorkResult> {

    private static class ModelDeserializer implements JsonDeserializer<SyncDownloadWorkResult> {
            @Override
            public SyncDownloadWorkResult deserialize(
                            final JsonElement json,
                            final Type typeOf,
                            final JsonDeserializationContext context
                            ) throws JsonParseException {

                    final SyncDownloadWorkResult.Builder builder = new SyncDownloadWorkResult.Builder();
                    // Unlike the model deserializers, there is no object check here: a reply that
                    // is not an object makes getAsJsonObject throw IllegalStateException.
                    final JsonObject jsonResult = json.getAsJsonObject();

                    JsonElement element = jsonResult.get("messageKey");
                    // The message key is set only when the element passes the primitive check;
                    // otherwise the builder is left without one.
                    if (JsonSupport.isNonNullPrimitive(element)) {
                    	builder.key(element.getAsString());
                    }

                    element = jsonResult.get("messageParameters");
                    // Parameters are added in array order. Entries that fail the primitive check,
                    // such as nested objects, are skipped without leaving a gap, so ["a", {}, "b"]
                    // yields the parameters a and b.
                    if (JsonSupport.isNonNullArray(element)) {
                    	final JsonArray jsonParams = element.getAsJsonArray();
    	
                    	for (JsonElement jsonParam : jsonParams)
                    	{
                        	if (JsonSupport.isNonNullPrimitive(jsonParam)) {
                        		String param = jsonParam.getAsString();
                        		builder.messageParameter(param);
                        	}
                    	}
                    }
    
                    // Every count below goes into this one builder, which is built only after all
                    // keys have been read.
                    final SyncWork.Builder workBuilder = new SyncWork.Builder(SyncDirection.DOWN, null);
    
                    element = jsonResult.get("brandWork");
                    // Each work key follows the same rule: a count is recorded only when the
                    // element passes the primitive check, so an absent key leaves that model type
                    // without a count on the builder. For example, brandWork 4 records BRAND with
                    // 4.
                    if (JsonSupport.isNonNullPrimitive(element)) {
                    	workBuilder.modelCount(SyncModelType.BRAND, element.getAsInt());
                    }

                    element = jsonResult.get("categoryWork");
                    if (JsonSupport.isNonNullPrimitive(element)) {
                    	workBuilder.modelCount(SyncModelType.CATEGORY, element.getAsInt());
                    }

                    element = jsonResult.get("chapterWork");
                    if (JsonSupport.isNonNullPrimitive(element)) {
                    	workBuilder.modelCount(SyncModelType.CHAPTER, element.getAsInt());
                    }

                    element = jsonResult.get("cookbookWork");
                    if (JsonSupport.isNonNullPrimitive(element)) {
                    	workBuilder.modelCount(SyncModelType.COOKBOOK, element.getAsInt());
                    }

                    element = jsonResult.get("deletionWork");
                    if (JsonSupport.isNonNullPrimitive(element)) {
                    	workBuilder.modelCount(SyncModelType.DELETION, element.getAsInt());
                    }

                    element = jsonResult.get("foodWork");
                    if (JsonSupport.isNonNullPrimitive(element)) {
                    	workBuilder.modelCount(SyncModelType.FOOD, element.getAsInt());
                    }

                    element = jsonResult.get("groupWork");
                    if (JsonSupport.isNonNullPrimitive(element)) {
                    	workBuilder.modelCount(SyncModelType.GROUP, element.getAsInt());
                    }

                    element = jsonResult.get("labelWork");
                    if (JsonSupport.isNonNullPrimitive(element)) {
                    	workBuilder.modelCount(SyncModelType.LABEL, element.getAsInt());
                    }

                    element = jsonResult.get("mediaWork");
                    if (JsonSupport.isNonNullPrimitive(element)) {
                    	workBuilder.modelCount(SyncModelType.MEDIA, element.getAsInt());
                    }

                    element = jsonResult.get("menuWork");
                    if (JsonSupport.isNonNullPrimitive(element)) {
                    	workBuilder.modelCount(SyncModelType.MENU, element.getAsInt());
                    }

                    element = jsonResult.get("recipeWork");
                    if (JsonSupport.isNonNullPrimitive(element)) {
                    	workBuilder.modelCount(SyncModelType.RECIPE, element.getAsInt());
                    }

                    element = jsonResult.get("themeWork");
                    if (JsonSupport.isNonNullPrimitive(element)) {
                    	workBuilder.modelCount(SyncModelType.THEME, element.getAsInt());
                    }

                    element = jsonResult.get("unitWork");
                    if (JsonSupport.isNonNullPrimitive(element)) {
                        workBuilder.modelCount(SyncModelType.UNIT, element.getAsInt());
                    }
    
                    // The key names do not always match the enum names: themeListWork maps to
                    // THEME_LIST, cookbookWork to COOKBOOK, and capturedRecipeWork to
                    // CAPTURED_RECIPE.
                    element = jsonResult.get("themeListWork");
                    if (JsonSupport.isNonNullPrimitive(element)) {
                    	workBuilder.modelCount(SyncModelType.THEME_LIST, element.getAsInt());
                    }

                    element = jsonResult.get("capturedRecipeWork");
                    if (JsonSupport.isNonNullPrimitive(element)) {
                    	workBuilder.modelCount(SyncModelType.CAPTURED_RECIPE, element.getAsInt());
                    }

                    // The work is built before the result, so the result carries the finished
                    // counts alongside the message key and parameters.
                    return builder.syncWork(workBuilder.build()).build();
            }
    }

    /*
     * Deserialize
     */

    @Override
    public SyncDownloadWorkResult deserialize(final String source) {

    	// The token names the exact type the adapter is registered for, so Gson routes the whole
    	// reply through ModelDeserializer. A null or empty source makes Gson return null without
    	// calling it.
    	final Type resultType = new TypeToken<SyncDownloadWorkResult>() {}.getType();

        final Gson gson = new GsonBuilder()
        		.registerTypeAdapter( resultType, new ModelDeserializer())
        		.create();

        final SyncDownloadWorkResult result = gson.fromJson(source, resultType);

		return result;
    }

}
