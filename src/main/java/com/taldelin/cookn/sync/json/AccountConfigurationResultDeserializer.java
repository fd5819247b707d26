/*
 * Turns a JSON configuration response into an AccountConfigurationResult. deserialize(String)
 * builds a Gson instance that hands the AccountConfigurationResult type to the nested
 * ModelDeserializer. ModelDeserializer reads each known key from the top-level object, passes its
 * value to the matching AccountConfigurationResult.Builder setter, and then calls build(). A key
 * that is absent, or whose value fails the JsonSupport check, leaves its setter uncalled. Keys not
 * named in the code are ignored, because nothing looks them up. No state survives a call: each
 * parse gets its own Gson, deserializer and builder.
 */
package com.taldelin.cookn.sync.json;

import com.taldelin.cookn.sync.client.AccountConfigurationResult;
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

/**
 * Implements the Deserializer contract for configuration responses: callers pass JSON text and get
 * back the built result, with ModelDeserializer doing all the field mapping.
 */
public class AccountConfigurationResultDeserializer implements Deserializer<AccountConfigurationResult> {
    
    /**
     * Tree-level Gson adapter that receives the already-parsed JsonElement, so the JSON key names
     * are fixed here in code rather than taken from the result class's field names.
     */
    private static class ModelDeserializer implements JsonDeserializer<AccountConfigurationResult> {
                
        /**
         * jsonResult.get returns null for a missing key, and each value passes a JsonSupport check
         * before its getAsX conversion. A conversion that throws (for example getAsInt on the
         * string "abc") ends the whole parse, so no partial result is returned. The typeOf and
         * context arguments are not used.
         */
        public AccountConfigurationResult deserialize(JsonElement json, Type typeOf, JsonDeserializationContext context) throws JsonParseException {
            
            AccountConfigurationResult.Builder builder = new AccountConfigurationResult.Builder();
            // The top-level value must be a JSON object; for an array or a primitive,
            // getAsJsonObject throws and the parse fails.
            JsonObject jsonResult = json.getAsJsonObject();
            JsonElement element;
            
            // message key
            element = jsonResult.get("messageKey");
            if (JsonSupport.isNonNullPrimitive(element)) {
                builder.key(element.getAsString());
            }            
            // messageParameters
            element = jsonResult.get("messageParameters");
            // Two shapes are accepted. An array adds, in order, each element that passes the
            // primitive check; a single primitive becomes the one parameter. For example ["a", 3]
            // adds "a" then "3", because getAsString renders a number as text. A value that passes
            // neither check adds no parameter.
            if (JsonSupport.isNonNullArray(element)) {                    
                JsonArray jsonParams = element.getAsJsonArray();
                for (JsonElement jsonParam : jsonParams) {
                    if (JsonSupport.isNonNullPrimitive(jsonParam)) {
                        String param = jsonParam.getAsString();                                
                        builder.messageParameter(param);
                    }
                }
            } else if (JsonSupport.isNonNullPrimitive(element)) {
                // not an array, just a string, so still put as a parameter
                builder.messageParameter(element.getAsString());
            }
            // cooknCloudVersion
            element = jsonResult.get("cooknCloudVersion");
            if (JsonSupport.isNonNullPrimitive(element)) {
                // cooknCloudVersion is read as an int, while the required*Version keys below are
                // read as strings. A JSON string such as "2.1" therefore makes getAsInt throw
                // here, even though the same text would fit the string fields.
                builder.cooknCloudVersion(element.getAsInt());
            }
            // requiredAndroidVersion
            element = jsonResult.get("requiredAndroidVersion");
            if (JsonSupport.isNonNullPrimitive(element)) {
                builder.requiredAndroidVersion(element.getAsString());
            }
            // requiredDesktopVersion
            element = jsonResult.get("requiredDesktopVersion");
            if (JsonSupport.isNonNullPrimitive(element)) {
                builder.requiredDesktopVersion(element.getAsString());
            }            
            // requiredDesktopV10Version
            element = jsonResult.get("requiredDesktopV10Version");
            if (JsonSupport.isNonNullPrimitive(element)) {
                builder.requiredDesktopV10Version(element.getAsString());
            }
            // requiredDesktopV11Version
            element = jsonResult.get("requiredDesktopV11Version");
            if (JsonSupport.isNonNullPrimitive(element)) {
                builder.requiredDesktopV11Version(element.getAsString());
            }
            // requiredIosVersion
            element = jsonResult.get("requiredIosVersion");
            if (JsonSupport.isNonNullPrimitive(element)) {
                builder.requiredIosVersion(element.getAsString());
            }                        
            // accountId
            element = jsonResult.get("accountId");
            if (JsonSupport.isNonNullPrimitive(element)) {
                builder.accountId(element.getAsString());
            }
            // accountDateCreated
            element = jsonResult.get("accountDateCreated");
            if (JsonSupport.isNonNullPrimitive(element)) {
                // The account and device date fields are read with getAsLong, so they must be
                // whole numbers in long range. A quoted numeric string such as "1500" also works,
                // because Gson parses the text.
                builder.accountDateCreated(element.getAsLong());
            }
            // accountDateActivated
            element = jsonResult.get("accountDateActivated");
            if (JsonSupport.isNonNullPrimitive(element)) {
                builder.accountDateActivated(element.getAsLong());
            }
            // accountDateInitialized
            element = jsonResult.get("accountDateInitialized");
            if (JsonSupport.isNonNullPrimitive(element)) {
                builder.accountDateInitialized(element.getAsLong());
            }
            // deviceId
            element = jsonResult.get("deviceId");
            if (JsonSupport.isNonNullPrimitive(element)) {
                builder.deviceId(element.getAsString());
            }            
            // deviceDateRegistered
            element = jsonResult.get("deviceDateRegistered");
            if (JsonSupport.isNonNullPrimitive(element)) {
                builder.deviceDateRegistered(element.getAsLong());
            }            
            // deviceLastSyncTimestamp
            element = jsonResult.get("deviceLastSyncTimestamp");
            if (JsonSupport.isNonNullPrimitive(element)) {
                builder.deviceLastSyncTimestamp(element.getAsLong());
            }            
            // brandBatchSize
            element = jsonResult.get("brandBatchSize");
            if (JsonSupport.isNonNullPrimitive(element)) {
                // Each *BatchSize value goes through unchanged as an int; nothing here checks
                // bounds or sign, so zero or negative values reach the builder as sent.
                builder.brandBatchSize(element.getAsInt());
            }            
            // categoryBatchSize
            element = jsonResult.get("categoryBatchSize");
            if (JsonSupport.isNonNullPrimitive(element)) {
                builder.categoryBatchSize(element.getAsInt());
            }
            // chapterBatchSize
            element = jsonResult.get("chapterBatchSize");
            if (JsonSupport.isNonNullPrimitive(element)) {
                builder.chapterBatchSize(element.getAsInt());
            }            
            // cookbookBatchSize
            element = jsonResult.get("cookbookBatchSize");
            if (JsonSupport.isNonNullPrimitive(element)) {
                builder.cookbookBatchSize(element.getAsInt());
            }            
            // deletionBatchSize
            element = jsonResult.get("deletionBatchSize");
            if (JsonSupport.isNonNullPrimitive(element)) {
                builder.deletionBatchSize(element.getAsInt());
            }            
            // foodBatchSize
            element = jsonResult.get("foodBatchSize");
            if (JsonSupport.isNonNullPrimitive(element)) {
                builder.foodBatchSize(element.getAsInt());
            }
            // groupBatchSize
            element = jsonResult.get("groupBatchSize");
            if (JsonSupport.isNonNullPrimitive(element)) {
                builder.groupBatchSize(element.getAsInt());
            }            
            // labelBatchSize
            element = jsonResult.get("labelBatchSize");
            if (JsonSupport.isNonNullPrimitive(element)) {
                builder.labelBatchSize(element.getAsInt());
            }
            // mediaBatchSize
            element = jsonResult.get("mediaBatchSize");
            if (JsonSupport.isNonNullPrimitive(element)) {
                builder.mediaBatchSize(element.getAsInt());
            }            
            // menuBatchSize
            element = jsonResult.get("menuBatchSize");
            if (JsonSupport.isNonNullPrimitive(element)) {
                builder.menuBatchSize(element.getAsInt());
            }
            // recipeBatchSize
            element = jsonResult.get("recipeBatchSize");
            if (JsonSupport.isNonNullPrimitive(element)) {
                builder.recipeBatchSize(element.getAsInt());
            }            
            // shoppingBatchSize
            element = jsonResult.get("shoppingBatchSize");
            if (JsonSupport.isNonNullPrimitive(element)) {
                builder.shoppingBatchSize(element.getAsInt());
            }            
            // themeBatchSize
            element = jsonResult.get("themeBatchSize");
            if (JsonSupport.isNonNullPrimitive(element)) {
                builder.themeBatchSize(element.getAsInt());
            }            
            // unitBatchSize
            element = jsonResult.get("unitBatchSize");
            if (JsonSupport.isNonNullPrimitive(element)) {
                builder.unitBatchSize(element.getAsInt());
            }            
            // themeListBatchSize
            element = jsonResult.get("themeListBatchSize");
            if (JsonSupport.isNonNullPrimitive(element)) {
                builder.themeListBatchSize(element.getAsInt());
            }            
            // pinterestBoardListBatchSize
            element = jsonResult.get("pinterestBoardListBatchSize");
            if (JsonSupport.isNonNullPrimitive(element)) {
                builder.pinterestBoardListBatchSize(element.getAsInt());
            }
             
            // Nothing above checks for required keys, so an empty object {} reaches build() with
            // no setter called.
            AccountConfigurationResult result = builder.build();
            
            return result;
        }
    }    

    @Override
    public AccountConfigurationResult deserialize(String source) {
        Type resultType = new TypeToken<AccountConfigurationResult>(){}.getType();
        // A fresh Gson and ModelDeserializer are created on every call. Registering under
        // resultType makes Gson send each AccountConfigurationResult value in the input through
        // ModelDeserializer.
        Gson gson = new GsonBuilder().registerTypeAdapter(resultType, new ModelDeserializer()).create();
        // A null source, or a JSON null literal, yields null without reaching ModelDeserializer,
        // because Gson's tree adapter handles JsonNull itself; malformed JSON makes fromJson
        // throw.
        AccountConfigurationResult result = gson.fromJson(source, resultType);
        return result;
    }
}
