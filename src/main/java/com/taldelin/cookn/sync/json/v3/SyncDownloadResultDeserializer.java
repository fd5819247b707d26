/*
 * Parses a sync download response into a SyncDownloadResult: key, message, the items of
 * result.content as JSON strings, result.itemCount, and the whole response as raw data. Gson
 * reaches the nested ModelDeserializer through the adapter registered for the result type. Content
 * items keep their array order.
 */
package com.taldelin.cookn.sync.json.v3;

import com.taldelin.cookn.sync.client.SyncDownloadResult;
import com.taldelin.cookn.sync.client.SyncDownloadResultBuilder;
import com.taldelin.cookn.sync.json.Deserializer;
import com.taldelin.cookn.sync.json.JsonSupport;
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
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class SyncDownloadResultDeserializer implements Deserializer<SyncDownloadResult> {

  @Override
  public SyncDownloadResult deserialize(String source) {
    Type resultType = new TypeToken<SyncDownloadResult>() {}.getType();
    Gson gson = new GsonBuilder().registerTypeAdapter(resultType, new ModelDeserializer()).create();
    SyncDownloadResult result = gson.fromJson(source, resultType);
    return result;
  }

  private static class ModelDeserializer implements JsonDeserializer<SyncDownloadResult> {
    @Override
    public SyncDownloadResult deserialize(JsonElement json, Type typeOf, JsonDeserializationContext context) throws JsonParseException {
      SyncDownloadResultBuilder builder = new SyncDownloadResultBuilder();
      JsonObject jsonObject = json.getAsJsonObject();
      JsonElement element = null;

      element = jsonObject.get("key");
      if(JsonSupport.isNonNullPrimitive(element)) {
        builder.key(element.getAsString());
      }

      element = jsonObject.get("message");
      // getAsString on a JSON object throws, so only primitive values are read.
      if(JsonSupport.isNonNullPrimitive(element)) {
        builder.messageParameter(element.getAsString());
      }

      // getAsJsonObject(name) casts the member, so an absent "result" gives null and skips the
      // block, while a JSON null or non-object value throws ClassCastException.
      JsonObject jsonResult = jsonObject.getAsJsonObject("result");
      if(JsonSupport.isNonNullObject(jsonResult)) {
        element = jsonResult.get("content");
        if(JsonSupport.isNonNullArray(element)) {
          List<String> jsonObjects = new LinkedList<>();
          JsonArray array = element.getAsJsonArray();
          // Primitives are kept as strings and objects are re-serialized, so ["a", {"x":1}]
          // becomes "a" and "{"x":1}". A nested array or JSON null item makes getAsJsonObject
          // throw.
          for(JsonElement jsonElement : array) {
            if(jsonElement.isJsonPrimitive()) {
              String value = jsonElement.getAsString();
              jsonObjects.add(value);
            }
            else {
              JsonObject objectJO = jsonElement.getAsJsonObject();
              if(JsonSupport.isNonNullObject(objectJO)) {
                String _jsonObject = objectJO.toString();
                jsonObjects.add(_jsonObject);
              }
            }
          }
          // An empty array sets an empty list, while a missing "content" never calls content at
          // all.
          builder.content(jsonObjects.isEmpty() ? Collections.emptyList() : jsonObjects);
        }
        element = jsonResult.get("itemCount");
        if(JsonSupport.isNonNullPrimitive(element)) {
          builder.itemCount(element.getAsInt());
        }
      }
      // The raw data is the parsed tree written back out, so its whitespace can differ from the
      // source text.
      builder.rawData(json.toString());
      return builder.build();
    }
  }
}
