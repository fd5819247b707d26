/*
 * Parses a down-sync work response into a SyncDownloadWorkResult. Gson calls the nested
 * ModelDeserializer because it is registered for the result type. The deserializer copies "key"
 * and "message" when they are non-null primitives. It then reads per-model-type counts from
 * result.work into a SyncWork built for direction DOWN. For example,
 * {"key":"k","result":{"work":{"RECIPE":12,"UNIT":3}}} yields key "k" and counts RECIPE=12 and
 * UNIT=3. Absent keys leave the builders untouched, so the result always carries a SyncWork, which
 * may have no counts.
 */
package com.taldelin.cookn.sync.json.v3;

import com.taldelin.cookn.core.sync.SyncDirection;
import com.taldelin.cookn.core.sync.SyncModelType;
import com.taldelin.cookn.sync.client.SyncDownloadWorkResult;
import com.taldelin.cookn.sync.json.Deserializer;
import com.taldelin.cookn.sync.json.JsonSupport;
import com.taldelin.cookn.sync.model.SyncWork;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class DownSyncWorkResultDeserializer implements Deserializer<SyncDownloadWorkResult> {

  @Override
  public SyncDownloadWorkResult deserialize(String source) {
    // Registering the adapter under the same TypeToken type makes fromJson delegate to
    // ModelDeserializer, and a null source yields null from Gson.
    Type resultType = new TypeToken<SyncDownloadWorkResult>() {}.getType();
    Gson gson = new GsonBuilder().registerTypeAdapter(resultType, new ModelDeserializer()).create();
    SyncDownloadWorkResult result = gson.fromJson(source, resultType);
    return result;
  }

  private static class ModelDeserializer implements JsonDeserializer<SyncDownloadWorkResult> {

    @Override
    public SyncDownloadWorkResult deserialize(JsonElement json, Type typeOf, JsonDeserializationContext context) throws JsonParseException {

      SyncDownloadWorkResult.Builder builder = new SyncDownloadWorkResult.Builder();
      // A top-level value that is not a JSON object makes getAsJsonObject throw
      // IllegalStateException.
      JsonObject jsonResult = json.getAsJsonObject();
      JsonElement element = null;

      // KEY
      element = jsonResult.get("key");
      if(JsonSupport.isNonNullPrimitive(element)) {
        builder.key(element.getAsString());
      }

      // MESSAGE
      element = jsonResult.get("message");
      if(JsonSupport.isNonNullPrimitive(element)) {
        builder.messageParameter(element.getAsString());
      }

      // The work builder is created before the "result" check, so a response without "result" or
      // "work" still gets an empty SyncWork.
      SyncWork.Builder workBuilder = new SyncWork.Builder(SyncDirection.DOWN, null);
      // WORK
      element = jsonResult.get("result");
      if(JsonSupport.isNonNull(element)) {
        // A "result" or "work" value that is not an object throws from getAsJsonObject.
        JsonObject result = element.getAsJsonObject();
        element = result.get("work");
        if(JsonSupport.isNonNull(element)) {
          JsonObject work = element.getAsJsonObject();

          // Each key is the name of a SyncModelType constant, and keys not listed here are
          // ignored. For example, "BRAND":4 calls modelCount(BRAND, 4). getAsInt also accepts a
          // numeric string such as "4" but throws on text like "many".
          element = work.get("BRAND");
          if(JsonSupport.isNonNullPrimitive(element)) {
            workBuilder.modelCount(SyncModelType.BRAND, Integer.valueOf(element.getAsInt()));
          }

          element = work.get("CATEGORY");
          if(JsonSupport.isNonNullPrimitive(element)) {
            workBuilder.modelCount(SyncModelType.CATEGORY, Integer.valueOf(element.getAsInt()));
          }

          element = work.get("CHAPTER");
          if(JsonSupport.isNonNullPrimitive(element)) {
            workBuilder.modelCount(SyncModelType.CHAPTER, Integer.valueOf(element.getAsInt()));
          }

          element = work.get("COOKBOOK");
          if(JsonSupport.isNonNullPrimitive(element)) {
            workBuilder.modelCount(SyncModelType.COOKBOOK, Integer.valueOf(element.getAsInt()));
          }

          element = work.get("DELETION");
          if(JsonSupport.isNonNullPrimitive(element)) {
            workBuilder.modelCount(SyncModelType.DELETION, Integer.valueOf(element.getAsInt()));
          }

          element = work.get("FOOD");
          if(JsonSupport.isNonNullPrimitive(element)) {
            workBuilder.modelCount(SyncModelType.FOOD, Integer.valueOf(element.getAsInt()));
          }

          element = work.get("GROUP");
          if(JsonSupport.isNonNullPrimitive(element)) {
            workBuilder.modelCount(SyncModelType.GROUP, Integer.valueOf(element.getAsInt()));
          }

          element = work.get("LABEL");
          if(JsonSupport.isNonNullPrimitive(element)) {
            workBuilder.modelCount(SyncModelType.LABEL, Integer.valueOf(element.getAsInt()));
          }

          element = work.get("MEDIA");
          if(JsonSupport.isNonNullPrimitive(element)) {
            workBuilder.modelCount(SyncModelType.MEDIA, Integer.valueOf(element.getAsInt()));
          }

          element = work.get("MENU");
          if(JsonSupport.isNonNullPrimitive(element)) {
            workBuilder.modelCount(SyncModelType.MENU, Integer.valueOf(element.getAsInt()));
          }

          element = work.get("RECIPE");
          if(JsonSupport.isNonNullPrimitive(element)) {
            workBuilder.modelCount(SyncModelType.RECIPE, Integer.valueOf(element.getAsInt()));
          }

          element = work.get("THEME");
          if(JsonSupport.isNonNullPrimitive(element)) {
            workBuilder.modelCount(SyncModelType.THEME, Integer.valueOf(element.getAsInt()));
          }

          element = work.get("UNIT");
          if(JsonSupport.isNonNullPrimitive(element)) {
            workBuilder.modelCount(SyncModelType.UNIT, Integer.valueOf(element.getAsInt()));
          }

          element = work.get("THEME_LIST");
          if(JsonSupport.isNonNullPrimitive(element)) {
            workBuilder.modelCount(SyncModelType.THEME_LIST, Integer.valueOf(element.getAsInt()));
          }

          element = work.get("CAPTURED_RECIPE");
          if(JsonSupport.isNonNullPrimitive(element)) {
            workBuilder.modelCount(SyncModelType.CAPTURED_RECIPE, Integer.valueOf(element.getAsInt()));
          }

          element = work.get("PINTEREST_BOARD_LIST");
          if(JsonSupport.isNonNullPrimitive(element)) {
            workBuilder.modelCount(SyncModelType.PINTEREST_BOARD_LIST, Integer.valueOf(element.getAsInt()));
          }
        }
      }
      // The work is attached unconditionally, and the outer builder then builds the result.
      return builder.syncWork(workBuilder.build()).build();
    }
  }

}
