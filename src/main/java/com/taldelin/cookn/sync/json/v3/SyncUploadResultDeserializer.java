/*
 * Parses a sync upload response into a SyncUploadResult, reading only "key", "message" and
 * result.itemCount and ignoring every other member. Gson reaches the nested ModelDeserializer
 * through the adapter registered for the result type.
 */
package com.taldelin.cookn.sync.json.v3;

import com.taldelin.cookn.sync.client.SyncUploadResult;
import com.taldelin.cookn.sync.json.Deserializer;
import com.taldelin.cookn.sync.json.JsonSupport;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class SyncUploadResultDeserializer implements Deserializer<SyncUploadResult> {

  @Override
  public SyncUploadResult deserialize(String source) {
    Type resultType = new TypeToken<SyncUploadResult>() {}.getType();
    Gson gson = new GsonBuilder().registerTypeAdapter(resultType, new ModelDeserializer()).create();
    SyncUploadResult result = gson.fromJson(source, resultType);
    return result;
  }

  private static class ModelDeserializer implements JsonDeserializer<SyncUploadResult> {
    @Override
    public SyncUploadResult deserialize(JsonElement json, Type typeOf, JsonDeserializationContext context) throws JsonParseException {
      SyncUploadResult.Builder builder = new SyncUploadResult.Builder();
      // A top-level value that is not a JSON object throws IllegalStateException.
      JsonObject jsonObject = json.getAsJsonObject();
      JsonElement element = null;

      element = jsonObject.get("key");
      if(JsonSupport.isNonNullPrimitive(element)) {
        builder.key(element.getAsString());
      }

      element = jsonObject.get("message");
      if(JsonSupport.isNonNullPrimitive(element)) {
        // getAsString on a JSON object throws, so only primitive messages are read.
        builder.messageParameter(element.getAsString());
      }

      // An absent "result" gives null and leaves itemCount unset; a JSON null or non-object value
      // throws ClassCastException from the cast.
      JsonObject jsonResult = jsonObject.getAsJsonObject("result");
      if(JsonSupport.isNonNullObject(jsonResult)) {
        element = jsonResult.get("itemCount");
        if(JsonSupport.isNonNullPrimitive(element)) {
          // For example, {"result":{"itemCount":5}} sets 5, and a numeric string such as "5" also
          // parses.
          builder.itemCount(element.getAsInt());
        }
      }
      return builder.build();
    }
  }
}
