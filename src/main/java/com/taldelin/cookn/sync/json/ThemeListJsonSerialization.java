package com.taldelin.cookn.sync.json;

import com.taldelin.cookn.core.json.JsonArray;
import com.taldelin.cookn.core.json.JsonException;
import com.taldelin.cookn.core.json.JsonObject;
import com.taldelin.cookn.core.model.Theme;
import com.taldelin.cookn.core.model.ThemeList;
import com.taldelin.cookn.core.model.ThemeSource;
import com.taldelin.cookn.core.service.ServiceFactory;
import com.taldelin.cookn.core.service.ThemeService;
import com.taldelin.cookn.sync.model.SyncEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Serializes a ThemeList as a JSON array of {name, default, source}. Deserialization reads a
 * single theme object back into a one-theme list.
 */
public class ThemeListJsonSerialization implements JsonSerialization<ThemeList> {

	@Override
	public String serialize(ThemeList type) {
		if (type == null) {
			throw new IllegalArgumentException("Cannot serialize a null Model instance.");
		}
		
		try {
			// Returns null when the list has no themes, as well as on a JsonException.
			return toJson(type);
		} catch ( JsonException e) {

  		  // Suppress exception.
    		return null;
  	  	}
	}

	@Override
	public String serializeAll(Collection<ThemeList> collection) {
		if (collection == null) {
			throw new IllegalArgumentException("Cannot serialize a null collection.");
		}
		
		// Determine if the collection is not of the correct type.
		for (ThemeList modelInstance : collection) {
			// With the generic type this test only fails for objects inserted through raw types.
			if (null != modelInstance && !(modelInstance instanceof ThemeList)) {
				throw new IllegalArgumentException("Cannot serialize collection of Model instances containing type " + modelInstance.getClass().getSimpleName());
			}
		}
		
		try {
			JsonArray array = new JsonArray();
			for (ThemeList model : collection) {
				
				if (null != model) {
					// Returns on the first non-null list, so only that list's themes array is
					// emitted. Null lists before it add a JSON null to an array that is then
					// discarded, unless the list has no themes.
					JsonArray themesJson = toJsonObject(model);
					return themesJson == null ? array.toString() : themesJson.toString();
				}
				
				array.putNull();
			}

			return array.toString();
		} catch (JsonException e) {
    		// The cause is not attached to the rethrown exception.
    		throw new IllegalArgumentException("Failed to serialize collection of Model instances.");
  	  	}
	}

	@Override
	public ThemeList deserialize(String json) {
		
		try {
			// Malformed JSON yields null rather than an exception.
			ThemeList result = fromJson(new JsonObject(json));

			return result;
		} catch ( JsonException e) {

  		  // Suppress exception.
    		return null;
  	  	}
	}

	@Override
	public SyncEvent eventize(String json) {
		// No eventize is applied to Theme data.
		return null;
	}

	private ThemeList fromJson(JsonObject json) throws JsonException {
		
		final ThemeService themeService = ServiceFactory.getInstance().getThemeService();
		
		String name = json.getAsString("name", null);
		
		// We cannot procede without at least the theme name.
		if (null != name && !name.trim().equals("")) {
			
			// First, attempt to locate the existing theme.
			Theme theme = themeService.getThemeByName(name);
			// An existing theme takes its default flag and source from the JSON. A new theme gets
			// only the display name, and its default and source are ignored.
			if (null != theme) {
				boolean _default = json.getAsBoolean("default", false);
				theme.setDefaultTheme(_default);
				int source = json.getAsInt("source", 0);
				// A missing source falls back to 0 before mapping through ThemeSource.forValue.
				theme.setThemeSource(ThemeSource.forValue(source));
			} else {
				theme = new Theme();
				theme.setDisplayName(name);
			}
			
			ThemeList themeList = new ThemeList();
			List<Theme> themes = new ArrayList<Theme>();
			themes.add(theme);
			themeList.setThemes(themes);
			
			return themeList;
		}
		
		return null;
	}
	
	private String toJson(ThemeList src) throws JsonException {
		// There is nothing to do if the source data is null.
		if (null == src) {
			return null;
		}
		
		JsonArray jo = toJsonObject(src);

		return jo == null ? null : jo.toString();
	}
	
	private JsonArray toJsonObject(ThemeList themeList) throws JsonException {
		// There is nothing to do if the source data is null.
		if (null == themeList) {
			return null;
		}
		
		// An empty or missing theme list serializes to null, not "[]".
		if (null == themeList.getThemes() || themeList.getThemes().isEmpty()) {
			return null;
		}
		
		JsonArray themesJson = new JsonArray();
		
		for (Theme theme : themeList.getThemes()) {
			JsonObject themeJson = new JsonObject();
			
			themeJson.put("name", theme.getDisplayName());
			themeJson.put("default", theme.isDefaultTheme());
			themeJson.put("source", theme.getThemeSourceValue());

			themesJson.put(themeJson);
		}
		
		return themesJson;
	}
}
