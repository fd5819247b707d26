package com.taldelin.cookn.core.json;

import com.google.gson.JsonNull;

/**
 * An ordered sequence of values backed by a Gson array.
 */
public class JsonArray {

	/**
	 * Package-private so JsonObject.wrap can insert this same Gson array into another value; after
	 * that, changes here show up there too.
	 */
	final com.google.gson.JsonArray array;

	/**
	 * Creates an empty array.
	 */
	public JsonArray() {
		this(new com.google.gson.JsonArray());
	}

	/**
	 * Wraps without copying, so an array read out of a JsonObject writes through to that object.
	 */
	JsonArray(com.google.gson.JsonArray array) {
		this.array = array;
	}

	public int length() {
		return array.size();
	}

	/**
	 * Returns null when the index is out of range or the value is not an object.
	 */
	public JsonObject getAsJsonObject(int index) {
		// Checked first because Gson's get throws on an index outside 0..size-1.
		if (index < 0 || index >= array.size() || !array.get(index).isJsonObject()) {
			return null;
		}
		return new JsonObject(array.get(index).getAsJsonObject());
	}

	/**
	 * Returns the value as text; a JSON null gives null.
	 */
	public String getAsString(int index) throws JsonException {
		// Unlike getAsJsonObject, a bad index throws here instead of returning null.
		if (index < 0 || index >= array.size()) {
			throw new JsonException("JsonArray[" + index + "] not found.");
		}
		return JsonObject.asString(array.get(index));
	}

	/**
	 * Appends a String, Number, Boolean, JsonObject, JsonArray or JsonObject.NULL.
	 */
	public void put(Object value) {
		// A null value is stored as a JSON null, unlike JsonObject.put, where null removes the
		// key.
		array.add(JsonObject.wrap(value));
	}

	public void putNull() {
		array.add(JsonNull.INSTANCE);
	}

	/**
	 * Returns the JSON text of this array.
	 */
	@Override
	public String toString() {
		return array.toString();
	}
}
