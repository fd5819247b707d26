package com.taldelin.cookn.core.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

/**
 * An unordered collection of name/value pairs backed by a Gson object. The getters without a
 * default throw JsonException when the key is missing or the value has the wrong type; the
 * getters with a default return the default instead.
 */
public class JsonObject {
	/**
	 * Stands for a JSON null value; put it to write an explicit null.
	 */
	public static final Object NULL = JsonNull.INSTANCE;

	/**
	 * Getters hand out nested objects and arrays without copying, so changes through them alter
	 * this object.
	 */
	private final com.google.gson.JsonObject object;

	/**
	 * Creates an empty object.
	 */
	public JsonObject() {
		this(new com.google.gson.JsonObject());
	}

	/**
	 * Parses the given JSON text, which must hold a single object.
	 */
	public JsonObject(String json) throws JsonException {
		// Checked here so that a null text surfaces as JsonException, like any other bad input.
		if (json == null) {
			throw new JsonException("A JsonObject text must not be null.");
		}
		JsonElement element;
		try {
			element = JsonParser.parseString(json);
		} catch (JsonParseException e) {
			throw new JsonException(e.getMessage(), e);
		}
		// Valid JSON that is not an object, such as an array or a bare number, is refused here.
		if (!element.isJsonObject()) {
			throw new JsonException("A JsonObject text must begin with '{'.");
		}
		this.object = element.getAsJsonObject();
	}

	/**
	 * Wraps the Gson object without copying it.
	 */
	JsonObject(com.google.gson.JsonObject object) {
		this.object = object;
	}

	public boolean has(String key) {
		return object.has(key);
	}

	/**
	 * True when the key is missing or its value is null.
	 */
	public boolean isNull(String key) {
		JsonElement value = object.get(key);
		return value == null || value.isJsonNull();
	}

	public boolean isJsonArray(String key) {
		JsonElement value = object.get(key);
		return value != null && value.isJsonArray();
	}

	/**
	 * Returns the value as text; a JSON null gives null.
	 */
	public String getAsString(String key) throws JsonException {
		// A missing key throws, but a key holding a JSON null returns null.
		return asString(get(key));
	}

	public String getAsString(String key, String defaultValue) {
		// An object or array value comes back as its JSON text, through asString.
		JsonElement value = object.get(key);
		if (value == null || value.isJsonNull()) {
			return defaultValue;
		}
		return asString(value);
	}

	public int getAsInt(String key) throws JsonException {
		try {
			// A numeric string is parsed, so "12" gives 12, and a number 2.5 gives 2. The string
			// "2.5", a JSON null or an object fails, and that failure becomes JsonException. A
			// missing key throws "not found" from get.
			return get(key).getAsInt();
		} catch (RuntimeException e) {
			throw new JsonException("JsonObject[" + key + "] is not a number.", e);
		}
	}

	public Integer getAsInt(String key, Integer defaultValue) {
		JsonElement value = object.get(key);
		try {
			// A missing key, a JSON null or a value that cannot be read as an int all give the
			// default.
			return value == null || value.isJsonNull() ? defaultValue : Integer.valueOf(value.getAsInt());
		} catch (RuntimeException e) {
			return defaultValue;
		}
	}

	public Long getAsLong(String key, Long defaultValue) {
		JsonElement value = object.get(key);
		try {
			// Same rules as getAsInt with a default, for long values.
			return value == null || value.isJsonNull() ? defaultValue : Long.valueOf(value.getAsLong());
		} catch (RuntimeException e) {
			return defaultValue;
		}
	}

	public Double getAsDouble(String key, Double defaultValue) {
		JsonElement value = object.get(key);
		try {
			// Same rules as getAsInt with a default; the string "1.5" gives 1.5.
			return value == null || value.isJsonNull() ? defaultValue : Double.valueOf(value.getAsDouble());
		} catch (RuntimeException e) {
			return defaultValue;
		}
	}

	/**
	 * Returns the default unless the value is a JSON boolean.
	 */
	public boolean getAsBoolean(String key, boolean defaultValue) {
		JsonElement value = object.get(key);
		// Only a real boolean counts; the string "true" gives the default.
		if (value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean()) {
			return value.getAsBoolean();
		}
		return defaultValue;
	}

	/**
	 * Same result as getAsBoolean; it only delegates.
	 */
	public boolean optionalBoolean(String key, boolean defaultValue) {
		return getAsBoolean(key, defaultValue);
	}

	public JsonObject getAsJsonObject(String key) throws JsonException {
		JsonElement value = get(key);
		// A JSON null under the key fails this check, so it throws "is not a JsonObject", not "not
		// found".
		if (!value.isJsonObject()) {
			throw new JsonException("JsonObject[" + key + "] is not a JsonObject.");
		}
		// Returns a view, not a copy; puts through it change this object.
		return new JsonObject(value.getAsJsonObject());
	}

	/**
	 * Returns null when the key is missing or its value is not an object.
	 */
	public JsonObject optionalJsonObject(String key) {
		JsonElement value = object.get(key);
		return value != null && value.isJsonObject() ? new JsonObject(value.getAsJsonObject()) : null;
	}

	public JsonArray getAsJsonArray(String key) throws JsonException {
		JsonElement value = get(key);
		// A JSON null fails this check too.
		if (!value.isJsonArray()) {
			throw new JsonException("JsonObject[" + key + "] is not a JsonArray.");
		}
		return new JsonArray(value.getAsJsonArray());
	}

	/**
	 * Puts a String, Number, Boolean, JsonObject, JsonArray or NULL under the key; a null value
	 * removes the key.
	 */
	public void put(String key, Object value) {
		// Null removes the key, while NULL writes an explicit JSON null.
		if (value == null) {
			object.remove(key);
		} else {
			object.add(key, wrap(value));
		}
	}

	/**
	 * Returns the JSON text of this object.
	 */
	@Override
	public String toString() {
		return object.toString();
	}

	/**
	 * Only a missing key throws; a JSON null is returned for the caller to handle.
	 */
	private JsonElement get(String key) throws JsonException {
		JsonElement value = object.get(key);
		if (value == null) {
			throw new JsonException("JsonObject[" + key + "] not found.");
		}
		return value;
	}

	static String asString(JsonElement value) {
		if (value.isJsonNull()) {
			return null;
		}
		// Primitives give their bare text, so the number 5 gives "5" without quotes. Objects and
		// arrays give their JSON text.
		return value.isJsonPrimitive() ? value.getAsString() : value.toString();
	}

	static JsonElement wrap(Object value) {
		if (value == null || value == NULL) {
			return JsonNull.INSTANCE;
		}
		if (value instanceof JsonObject) {
			// Inserts the very same tree, so the source and this value share it, and later changes
			// show in both.
			return ((JsonObject) value).object;
		}
		if (value instanceof JsonArray) {
			return ((JsonArray) value).array;
		}
		if (value instanceof Number) {
			return new JsonPrimitive((Number) value);
		}
		if (value instanceof Boolean) {
			return new JsonPrimitive((Boolean) value);
		}
		// Any other type, such as a Character, is stored as its toString text.
		return new JsonPrimitive(value.toString());
	}
}
