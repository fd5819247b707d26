/*
 * Turns a JSON account-management response into an AccountManagementResult. deserialize(String)
 * registers the nested ModelDeserializer with a fresh Gson. That deserializer reads the known
 * top-level keys first, then the keys of an optional nested "result" object, and finally the
 * message keys, passing each value to a setter on a single AccountManagementResult.Builder before
 * calling build(). Several setters (id, salt, token, emailAddress, userName, key) can be called
 * twice in one parse, so the order of these blocks decides which JSON value reaches the builder
 * last. Absent keys, or values that fail the JsonSupport checks, leave their setter uncalled.
 */
package com.taldelin.cookn.sync.json;

import com.taldelin.cookn.sync.client.AccountManagementResult;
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
 * Deserializer implementation for account-management responses; it holds no fields, so one
 * instance can serve any number of calls.
 */
public class AccountManagementResultDeserializer implements Deserializer<AccountManagementResult> {
    
    /**
     * Gson JsonDeserializer that maps fixed JSON key names onto builder setters by hand, merging
     * the top-level keys, the nested "result" object and the alternative message keys into one
     * builder.
     */
    private static class ModelDeserializer implements JsonDeserializer<AccountManagementResult> {
                
        /**
         * Conversions follow each key: text via getAsString, flags via getAsBoolean, counts via
         * getAsInt and times via getAsLong. Any conversion that throws ends the parse with no
         * result. typeOf and context are unused.
         */
        public AccountManagementResult deserialize(JsonElement json, Type typeOf, JsonDeserializationContext context) throws JsonParseException {
            
            AccountManagementResult.Builder builder = new AccountManagementResult.Builder();
            // A top-level value that is not an object makes getAsJsonObject throw, failing the
            // whole parse.
            JsonObject jsonResult = json.getAsJsonObject();
            JsonElement element;
            
            // id
            element = jsonResult.get("id");
            if (JsonSupport.isNonNullPrimitive(element)) {
                builder.id(element.getAsString());
            }            
            // salt
            element = jsonResult.get("salt");
            if (JsonSupport.isNonNullPrimitive(element)) {
                builder.salt(element.getAsString());
            }            
            // token
            element = jsonResult.get("token");
            if (JsonSupport.isNonNullPrimitive(element)) {
                builder.token(element.getAsString());
            }
            // active
            element = jsonResult.get("active");
            if (JsonSupport.isNonNullPrimitive(element)) {
                // active is passed as a string, unlike available and the nested flags, which are
                // booleans; a JSON true arrives here as "true".
                builder.active(element.getAsString());
            }
            // timeoutMilliseconds
            element = jsonResult.get("timeoutMilliseconds");
            if (JsonSupport.isNonNullPrimitive(element)) {
                builder.timeoutMilliseconds(element.getAsLong());
            }
            // available
            element = jsonResult.get("available");
            if (JsonSupport.isNonNullPrimitive(element)) {
                // getAsBoolean parses a string primitive with Boolean.parseBoolean. So "TRUE"
                // gives true, while any other text, such as "yes" or the number 1, gives false
                // rather than an error.
                builder.available(element.getAsBoolean());
            }
            // firstName
            element = jsonResult.get("firstName");
            if (JsonSupport.isNonNullPrimitive(element)) {
                builder.firstName(element.getAsString());
            }            
            // middleName
            element = jsonResult.get("middleName");
            if (JsonSupport.isNonNullPrimitive(element)) {
                builder.middleName(element.getAsString());
            }
            // lastName
            element = jsonResult.get("lastName");
            if (JsonSupport.isNonNullPrimitive(element)) {
                builder.lastName(element.getAsString());
            }
            // userName
            element = jsonResult.get("userName");
            if (JsonSupport.isNonNullPrimitive(element)) {
                builder.userName(element.getAsString());
            }
            // phoneNumber
            element = jsonResult.get("phoneNumber");
            if (JsonSupport.isNonNullPrimitive(element)) {
                builder.phoneNumber(element.getAsString());
            }
            // location
            element = jsonResult.get("location");
            if (JsonSupport.isNonNullPrimitive(element)) {
                builder.location(element.getAsString());
            }            
            // emailAddress
            element = jsonResult.get("emailAddress");
            if (JsonSupport.isNonNullPrimitive(element)) {
                builder.emailAddress(element.getAsString());
            }            
            
            // nested result object
            if (jsonResult.has("result")) {
               // A "result" key that holds JSON null is skipped, so its fields stay unset. Any
               // other non-object value, such as a string, makes getAsJsonObject throw
               // ClassCastException, because Gson casts the member directly.
               if (!jsonResult.get("result").isJsonNull()) {
                    JsonObject resultObj = jsonResult.getAsJsonObject("result");

                    // creditCount
                    element = resultObj.get("creditCount");
                    if (JsonSupport.isNonNullPrimitive(element)) {
                        // Inside this block keys are read from resultObj, not jsonResult, so a
                        // creditCount placed at the top level is ignored.
                        builder.creditCount(element.getAsInt());
                    }            
                    // activeMembershipPlan
                    element = resultObj.get("activeMembershipPlan");
                    if (JsonSupport.isNonNullPrimitive(element)) {
                        builder.activeMembershipPlan(element.getAsBoolean());
                    }            
                    // cooknClubMember
                    element = resultObj.get("cooknClubMember");
                    if (JsonSupport.isNonNullPrimitive(element)) {
                        builder.cooknClubMember(element.getAsBoolean());
                    }            
                    // trial
                    element = resultObj.get("trial");
                    if (JsonSupport.isNonNullPrimitive(element)) {
                        builder.trial(element.getAsBoolean());
                    }            
                    // standardMembership            
                    element = resultObj.get("standardMembership");
                    if (JsonSupport.isNonNullPrimitive(element)) {
                        builder.standardMembership(element.getAsBoolean());
                    }            
                    // premiumMembership
                    element = resultObj.get("premiumMembership");
                    if (JsonSupport.isNonNullPrimitive(element)) {
                        builder.premiumMembership(element.getAsBoolean());
                    }            
                    // premiumTrial
                    element = resultObj.get("premiumTrial");
                    if (JsonSupport.isNonNullPrimitive(element)) {
                        builder.premiumTrial(element.getAsBoolean());
                    }            
                    // basicMembership
                    element = resultObj.get("basicMembership");
                    if (JsonSupport.isNonNullPrimitive(element)) {
                        builder.basicMembership(element.getAsBoolean());
                    }            
                    // accountId
                    element = resultObj.get("accountId");
                    if (JsonSupport.isNonNullPrimitive(element)) {
                        // accountId and deviceId are read only from the nested object; the
                        // top-level block reads neither.
                        builder.accountId(element.getAsString());
                    }            
                    // deviceId
                    element = resultObj.get("deviceId");
                    if (JsonSupport.isNonNullPrimitive(element)) {
                        builder.deviceId(element.getAsString());
                    }            
                    // deviceType
                    element = resultObj.get("deviceType");
                    if (JsonSupport.isNonNullPrimitive(element)) {
                        builder.deviceType(element.getAsString());
                    }           
                    // deviceDescription
                    element = resultObj.get("deviceDescription");
                    if (JsonSupport.isNonNullPrimitive(element)) {
                        builder.deviceDescription(element.getAsString());
                    }
                    // deviceIpAddress
                    element = resultObj.get("deviceIpAddress");
                    if (JsonSupport.isNonNullPrimitive(element)) {
                        builder.deviceIpAddress(element.getAsString());
                    }
                    // dateRegistered
                    element = resultObj.get("dateRegistered");
                    if (JsonSupport.isNonNullPrimitive(element)) {
                        builder.dateRegistered(element.getAsLong());
                    }
                    // lastSyncTimestamp
                    element = resultObj.get("lastSyncTimestamp");
                    if (JsonSupport.isNonNullPrimitive(element)) {
                        builder.lastSyncTimestamp(element.getAsLong());
                    }
                    // planType
                    element = resultObj.get("planType");
                    if (JsonSupport.isNonNullPrimitive(element)) {
                        builder.planType(element.getAsString());
                    }
                    // formerSubscriber
                    element = resultObj.get("formerSubscriber");
                    if (JsonSupport.isNonNullPrimitive(element)) {
                        builder.formerSubscriber(element.getAsBoolean());
                    }
                    // planDurationMonths
                    element = resultObj.get("planDurationMonths");
                    if (JsonSupport.isNonNullPrimitive(element)) {
                        builder.planDurationMonths(element.getAsInt());
                    }
                    // userName
                    element = resultObj.get("userName");
                    if (JsonSupport.isNonNullPrimitive(element)) {
                        // userName was already passed from the top level; this nested value is
                        // passed afterwards, so it reaches the builder second.
                        builder.userName(element.getAsString());
                    }
                    // avatarUrl
                    element = resultObj.get("avatarUrl");
                    if (JsonSupport.isNonNullPrimitive(element)) {
                        builder.avatarUrl(element.getAsString());
                    }
                    // id
                    element = resultObj.get("id");
                    if (JsonSupport.isNonNullPrimitive(element)) {
                        // id, salt, emailAddress and token repeat top-level keys that were read
                        // earlier. Because this block runs afterwards, the nested value is the
                        // later setter call when both places carry one. For example, top-level id
                        // "A" and nested id "B" call id("A") and then id("B").
                        builder.id(element.getAsString());
                    }
                    // salt
                    element = resultObj.get("salt");
                    if (JsonSupport.isNonNullPrimitive(element)) {
                        builder.salt(element.getAsString());
                    }
                    // emailAddress
                    element = resultObj.get("emailAddress");
                    if (JsonSupport.isNonNullPrimitive(element)) {
                        builder.emailAddress(element.getAsString());
                    }
                    // token
                    element = resultObj.get("token");
                    if (JsonSupport.isNonNullPrimitive(element)) {
                        builder.token(element.getAsString());
                    }
                    // enabled
                    element = resultObj.get("enabled");
                    if (JsonSupport.isNonNullPrimitive(element)) {
                        builder.enabled(element.getAsBoolean());
                    }                
                    // pinterest wizard seen
                    element = resultObj.get("pinterestWizardSeen");
                    if (JsonSupport.isNonNullPrimitive(element)) {
                        // A missing key and an unparsable string behave differently: the first
                        // leaves the setter uncalled, while the second passes false.
                        builder.pinterestWizardSeen(element.getAsBoolean());
                    }                
                    // pinterest access token
                    element = resultObj.get("pinterestAccessToken");
                    if (JsonSupport.isNonNullPrimitive(element)) {
                        builder.pinterestAccessToken(element.getAsString());
                    }                
                    // sessionId
                    element = resultObj.get("sessionId");
                    if (JsonSupport.isNonNullPrimitive(element)) {
                        builder.sessionId(element.getAsString());
                    }            
                }
            }
             
            // message key
            if (jsonResult.has("messageKey")) {
                // messageKey and key both feed builder.key. messageKey is read first, so when both
                // are present the "key" value is passed last.
                element = jsonResult.get("messageKey");
                if (JsonSupport.isNonNullPrimitive(element)) {
                    builder.key(element.getAsString());
                }
            }
            // messageParameters
            element = jsonResult.get("messageParameters");
            // Accepts an array, adding in order each element that passes the primitive check, or a
            // single primitive as the one parameter. For example ["x", 5] adds "x" then "5".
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
            // key
            if (jsonResult.has("key")) {
                // Read after messageKey, so {"messageKey":"a","key":"b"} results in key("a")
                // followed by key("b").
                element = jsonResult.get("key");
                if (JsonSupport.isNonNullPrimitive(element)) {
                    builder.key(element.getAsString());
                }
            }
            // message
            if (jsonResult.has("message")) {
                element = jsonResult.get("message");
                if (JsonSupport.isNonNullPrimitive(element)) {
                    // message goes to its own setter and is handled apart from key and
                    // messageParameters.
                    builder.message(element.getAsString());
                }
            }            
            
            // Nothing above requires any key, so an empty object {} reaches build() with no setter
            // called.
            AccountManagementResult result = builder.build();
            
            return result;
        }
    }    

    @Override
    public AccountManagementResult deserialize(String source) {
        Type resultType = new TypeToken<AccountManagementResult>(){}.getType();
        // A new Gson with ModelDeserializer registered for resultType is built on every call, so
        // separate parses share nothing.
        Gson gson = new GsonBuilder().registerTypeAdapter(resultType, new ModelDeserializer()).create();
        // A null source, or a JSON null literal, yields null without calling ModelDeserializer;
        // malformed text makes fromJson throw.
        AccountManagementResult result = gson.fromJson(source, resultType);
        return result;
    }
}
