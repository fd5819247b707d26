/*
 * Converts CategoryMemberSyncUnit objects to and from JSON using the project's own JsonObject and
 * JsonArray types rather than Gson. Both serialize paths go through toJsonObject, which writes
 * nine fixed keys, and deserialize passes a parsed JsonObject to fromJson, which reads the same
 * keys back. When one object is handled, a JsonException is swallowed and the result is null,
 * while serializeAll rethrows it as an IllegalArgumentException. eventize builds no event for this
 * type.
 */
package com.taldelin.cookn.sync.json;

import com.taldelin.cookn.core.json.JsonArray;
import com.taldelin.cookn.core.json.JsonException;
import com.taldelin.cookn.core.json.JsonObject;
import com.taldelin.cookn.core.model.DescriptorType;
import com.taldelin.cookn.sync.model.CategoryMemberSyncUnit;
import com.taldelin.cookn.sync.model.SyncEvent;

import java.text.MessageFormat;
import java.util.Collection;

public class CategoryMemberSyncUnitJsonSerialization implements
		JsonSerialization<CategoryMemberSyncUnit> {

	public CategoryMemberSyncUnitJsonSerialization() {
	}

	/**
	 * A null argument is rejected with IllegalArgumentException. Any JsonException raised while
	 * building the object is dropped, and the method returns null instead.
	 */
	@Override
	public String serialize(CategoryMemberSyncUnit type) {
		if (type == null) {
			throw new IllegalArgumentException("Cannot serialize a null Model instance.");
		}

		if (!(type instanceof CategoryMemberSyncUnit)) {
			throw new IllegalArgumentException(new StringBuilder(
					"Cannot serialize a Model instance of type ")
					.append(type.getClass().getSimpleName()).toString());
		}

		try {
			return toJson(type);
		} catch (JsonException e) {
		}

		return null;
	}

	/*
	 * TO JSON
	 */

	private String toJson(CategoryMemberSyncUnit src) throws JsonException {
		if (src == null) {
			return null;
		}

		JsonObject jsonObject = toJsonObject(src);
		return jsonObject.toString();
	}

	/**
	 * Each getter is written under a fixed key, and these keys must match the ones fromJson reads.
	 * getDescriptorType must not be null, because value() is called on it and the resulting
	 * NullPointerException is not a JsonException.
	 */
	private JsonObject toJsonObject(CategoryMemberSyncUnit src) throws JsonException {
		if (src == null) {
			return null;
		}

		JsonObject jsonObject = new JsonObject();
    	jsonObject.put("uuid", src.getUuid());
    	jsonObject.put("categoryUuid", src.getCategoryUuid());
    	jsonObject.put("descriptorUuid", src.getDescriptorUuid());
    	jsonObject.put("descriptorType", src.getDescriptorType().value());
    	jsonObject.put("displayOrder", src.getDisplayOrder());
    	jsonObject.put("viewCount", src.getViewCount());
    	jsonObject.put("createdDateTime", src.getCreatedDateTime());
    	jsonObject.put("modifiedDateTime", src.getModifiedDateTime());
    	jsonObject.put("viewedDateTime", src.getViewedDateTime());		

		return jsonObject;
	}
	
	/**
	 * A null collection is rejected up front. A null element becomes a JSON null in its slot, so
	 * the array keeps the input's size and order: [unit, null] gives [{...}, null].
	 */
	@Override
	public String serializeAll(Collection<CategoryMemberSyncUnit> collection) {
		if (collection == null) {
			throw new IllegalArgumentException("Cannot serialize a null collection.");
		}

		try {
			JsonArray jsonArray = new JsonArray();

			for (CategoryMemberSyncUnit model : collection) {
				if (model == null) {
					jsonArray.putNull();
				} else {
					jsonArray.put(toJsonObject(model));
				}
			}
			return jsonArray.toString();
		} catch (JsonException e) {
			// Unlike serialize, a conversion failure here is rethrown, carrying the original
			// exception's class name and message.
			throw new IllegalArgumentException(
					MessageFormat
							.format("Failed to serialize collection of CategoryMemberSyncUnit instances [error={0}, message={1}]",
									e.getClass().getSimpleName(), e.getMessage()));
		}
	}

	/*
	 * FROM JSON
	 */

	@Override
	public CategoryMemberSyncUnit deserialize(String json) {
		// Parse errors from the JsonObject constructor and read errors inside fromJson both end up
		// here and give null.
		try {
			CategoryMemberSyncUnit result = fromJson(new JsonObject(json));
			return result;
		} catch (JsonException e) {
		}

		return null;
	}

	private CategoryMemberSyncUnit fromJson(JsonObject json) throws JsonException {		
        
		CategoryMemberSyncUnit syncUnit = new CategoryMemberSyncUnit();
		// uuid and descriptorType are read without a default, unlike the other keys, which pass
		// null as the fallback when the key is absent.
		syncUnit.setUuid(json.getAsString("uuid"));
		syncUnit.setCategoryUuid(json.getAsString("categoryUuid", null));
		syncUnit.setDescriptorUuid(json.getAsString("descriptorUuid", null));
		syncUnit.setDescriptorType(DescriptorType.forValue(Integer.valueOf(json.getAsInt("descriptorType"))));
		syncUnit.setDisplayOrder(json.getAsDouble("displayOrder", null));
		syncUnit.setViewCount(json.getAsInt("viewCount", null));
		syncUnit.setCreatedDateTime(json.getAsLong("createdDateTime", null));
		syncUnit.setModifiedDateTime(json.getAsLong("modifiedDateTime", null));
		syncUnit.setViewedDateTime(json.getAsLong("viewedDateTime", null));

		return syncUnit;		
	}

	@Override
	public SyncEvent eventize(String json) {
		return null;
	}	

}
