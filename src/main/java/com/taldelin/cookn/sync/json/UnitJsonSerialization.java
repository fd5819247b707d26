/*
 * Converts Unit objects to JSON with Gson, leaving out fields that BasicExclusionStrategy rejects
 * and turning off HTML escaping, and parses JSON back into a Unit through the nested
 * ModelDeserializer. Parsing writes to local storage, so it is not a pure conversion. It resolves
 * the conversion unit by uuid and stores a placeholder unit when none is found, first renaming
 * local units with the same name. It also takes the database id of an existing unit with the same
 * uuid and deletes that unit's queued up-sync event. eventize always returns null.
 */
package com.taldelin.cookn.sync.json;

import com.taldelin.cookn.core.model.SyncOption;
import com.taldelin.cookn.core.model.Unit;
import com.taldelin.cookn.core.model.UnitType;
import com.taldelin.cookn.core.service.ServiceFactory;
import com.taldelin.cookn.core.service.SyncService;
import com.taldelin.cookn.core.service.UnitsService;
import com.taldelin.cookn.core.sync.SyncModelType;
import com.taldelin.cookn.sync.model.SyncEvent;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Collection;
import java.util.List;

public class UnitJsonSerialization implements JsonSerialization<Unit> {

  /**
   * A new Gson is built on every call, and the TypeToken fixes the declared type as Unit for
   * serialization.
   */
  public String serialize(Unit type) {
    Type objectType = new TypeToken<Unit>() {}.getType();
    Gson gson = new GsonBuilder().disableHtmlEscaping().addSerializationExclusionStrategy(new BasicExclusionStrategy()).create();
    return gson.toJson(type, objectType);
  }

  public String serializeAll(Collection<Unit> collection) {
    Type objectType = new TypeToken<Collection<Unit>>() {}.getType();
    Gson gson = new GsonBuilder().disableHtmlEscaping().addSerializationExclusionStrategy(new BasicExclusionStrategy()).create();
    return gson.toJson(collection, objectType);
  }

  /**
   * Registering ModelDeserializer for Unit.class makes fromJson go through it, so the result is
   * null when the JSON is not an object or has no non-empty name.
   */
  public Unit deserialize(String json) {
    Gson gson = new GsonBuilder().registerTypeAdapter(Unit.class, new ModelDeserializer()).create();
    return gson.fromJson(json, Unit.class);
  }

  public SyncEvent eventize(String json) {
    return null;
  }

  /**
   * Only 1 counts as true; 0, 2 and -1 all give false.
   */
  public static boolean toBoolean(int value) {
    return value == INT_TRUE.intValue();
  }
  /**
   * Trims the input, then accepts "1" or "true" in any case: " TRUE " gives true, while "yes", "0"
   * and null give false.
   */
  public static boolean toBoolean(String value) {
    boolean bool = false;
    if(value != null) {
      String _value = value.trim();
      bool = Integer.toString(INT_TRUE.intValue()).equals(_value) || Boolean.TRUE.toString().equalsIgnoreCase(_value);
    }
    return bool;
  }
  private static final Integer INT_TRUE = Integer.valueOf(1);
  private static final Integer INT_FALSE = Integer.valueOf(0);

  private static class ModelDeserializer implements JsonDeserializer<Unit> {

    public Unit deserialize(JsonElement json, Type typeOf, JsonDeserializationContext context) throws JsonParseException {

      // Arrays, primitives and JSON null yield a null Unit rather than an exception.
      if(!json.isJsonObject()) {
        return null;
      }

      Unit unit = new Unit();
      JsonObject result = json.getAsJsonObject();
      JsonElement element = null;

      // name
      element = result.get("name");
      unit.setName(element == null ? null : element.getAsString());

      // name is a required field!
      if(unit.getName() == null || unit.getName().isEmpty()) {
        return null;
      }

      // uuid
      element = result.get("uuid");
      unit.setUuid(element == null ? null : element.getAsString());

      // pluralName
      element = result.get("pluralName");
      unit.setPluralName(element == null ? null : element.getAsString());

      // abbreviation
      element = result.get("abbreviation");
      unit.setAbbreviation(element == null ? null : element.getAsString());

      // type
      element = result.get("type");
      unit.setType(element == null ? null : UnitType.fromString(element.getAsString()));

      // measure
      element = result.get("measure");
      // A JSON null and a missing key both leave measure null; Gson's getAsInt also parses a
      // numeric string such as "3".
      unit.setMeasure(element == null || element.isJsonNull() ? null : Integer.valueOf(element.getAsInt()));

      // adjust
      element = result.get("adjust");

      // adjust is always set, with FALSE as the default. Booleans are taken as they are, strings
      // go through toBoolean(String) and numbers through toBoolean(int), so 1 and "True" give true
      // and 2 gives false. A missing, null or non-primitive value gives FALSE.
      if(element != null && element.isJsonPrimitive()) {
        JsonPrimitive primitive = (JsonPrimitive) element;
        if(primitive.isBoolean()) {
          unit.setAdjust(Boolean.valueOf(primitive.getAsBoolean()));
        }
        else if(primitive.isString()) {
          unit.setAdjust(Boolean.valueOf(UnitJsonSerialization.toBoolean(primitive.getAsString())));
        }
        else if(primitive.isNumber()) {
          unit.setAdjust(Boolean.valueOf(toBoolean(primitive.getAsInt())));
        }
        else {
          unit.setAdjust(Boolean.FALSE);
        }
      }
      else {
        unit.setAdjust(Boolean.FALSE);
      }

      // frequency
      element = result.get("frequency");
      unit.setFrequency(element == null || element.isJsonNull() ? null : Integer.valueOf(element.getAsInt()));

      // conversionQuantityString
      element = result.get("conversionQuantityString");
      unit.setConversionQuantityString(element == null ? null : element.getAsString());

      UnitsService unitService = ServiceFactory.getInstance().getUnitsService();

      // A JSON null conversionUnit is treated as absent; any other non-object value throws.
      element = result.get("conversionUnit");
      JsonObject jsonObj = element == null || element.isJsonNull() ? null : element.getAsJsonObject();
      if(jsonObj != null) {
        element = jsonObj.get("uuid");
        String uuid = element == null ? null : element.getAsString();

        // A missing or empty uuid leaves the conversion unit unset.
        if(uuid != null && !uuid.isEmpty()) {
          Unit _unit = unitService.findUnitByUuid(uuid);
          if(_unit != null) {
            unit.setConversionUnit(_unit);
          }
          else {
            element = jsonObj.get("name");
            // When the name is missing or null, the uuid doubles as the placeholder's name.
            String name = JsonSupport.isNonNull(element) ? element.getAsString() : uuid;
            // Every local unit that already has this name gets a " [duplicate N]" suffix and is
            // saved with SYNC, so the placeholder's name is unique. For example, "cup" becomes
            // "cup [duplicate 1]" when no unit has that name yet.
            List<Unit> list = unitService.findUnitByName(name);
            if(list != null && !list.isEmpty()) {
              for(Unit _item : list) {
                _item.setName(getDuplicateUnitName(_item.getName()));
                unitService.updateUnit(_item, SyncOption.SYNC);
              }
            }
            // The placeholder holds only uuid and name, is stored with NO_SYNC, and takes the id
            // that addUnit returns.
            Unit tempUnit = new Unit();
            tempUnit.setUuid(uuid);
            tempUnit.setName(name);
            tempUnit.setId(unitService.addUnit(tempUnit, SyncOption.NO_SYNC));
            unit.setConversionUnit(tempUnit);
          }
        }
      }

      /*
       * Check local database if the unit exists. If exists, update this unit.
       */
      Unit _unit = unitService.findUnitByUuid(unit.getUuid());
      if(_unit != null) {
        // keep the database ID
        unit.setId(_unit.getId());
        // delete any matching up-sync event:
        SyncService syncService = ServiceFactory.getInstance().getSyncService();
        // A queued up-sync event for this uuid is deleted by id, so the local change it recorded
        // is no longer uploaded.
        Long id = syncService.findUpSyncEventId(SyncModelType.UNIT, _unit.getUuid());
        if(id != null) {
          SyncEvent event = new SyncEvent();
          event.setId(id);
          syncService.deleteSyncEvent(event);
        }
      }

      // return the unit
      return unit;
    }

  }

  /**
   * Tries suffixes 1 through 99999 and returns the first name that findUnitByName does not match.
   * For example, "cup" gives "cup [duplicate 2]" when "cup [duplicate 1]" exists. If all are taken
   * it returns the title unchanged, and a null title is appended as "null".
   */
  private static String getDuplicateUnitName(String title) {
    UnitsService unitService = ServiceFactory.getInstance().getUnitsService();
    List<Unit> _unit = null;
    int count = 1;
    do {
      String newTitle = new StringBuilder(String.valueOf(title)).append(String.format(" [duplicate %s]", Integer.toString(count++))).toString();
      _unit = unitService.findUnitByName(newTitle);
      if(_unit == null || _unit.size() == 0) {
        return newTitle;
      }
    } while(count < 100000);

    return title;
  }
}
