/*
 * Applies one synced theme assignment. processJson deserializes a ThemeSyncUnit, and processModel
 * makes sure the named theme is available and visible locally. It then calls assignTheme with the
 * unit's uuid, content type and theme name. Any failure sends the raw JSON to logError.
 */
package com.taldelin.cookn.sync.processor;

import com.taldelin.cookn.core.model.SyncOption;
import com.taldelin.cookn.core.model.Theme;
import com.taldelin.cookn.core.service.ServiceFactory;
import com.taldelin.cookn.core.service.ThemeService;
import com.taldelin.cookn.core.service.ThemeUpdateService;
import com.taldelin.cookn.core.sync.SyncModelType;
import com.taldelin.cookn.sync.json.JsonSerialization;
import com.taldelin.cookn.sync.model.ThemeSyncUnit;

import java.text.MessageFormat;

import org.apache.log4j.Logger;

public class ThemeSyncModelProcessor extends AbstractSyncModelProcessor<ThemeSyncUnit> {
	private final Logger LOG = Logger.getLogger("ModelProcessor");
	
	private JsonSerialization<ThemeSyncUnit> serialization;
	
	public void setSerialization(JsonSerialization<ThemeSyncUnit> serialization) {
		this.serialization = serialization;
	}
	
	@Override
	protected boolean processModel(ThemeSyncUnit model) {
		if (model == null) {
			return false;
		}
		
		ThemeService themeService = ServiceFactory.getInstance().getThemeService();
		
		//find the theme by name
		String themeName = model.getThemeName();
		
		Theme theme = themeService.getThemeByName(themeName);
		// When no local theme has this name, nothing is fetched or made visible, but the
		// assignment below still runs.
		if (theme != null) {
			// A theme that exists but is hidden is fetched through updateTheme before it is made
			// visible. Unlike the theme list processor, visibility is set here with SYNC.
			if (!theme.isVisible()) {
				//need to ensure that we download the style, etc. since it's not available
				ThemeUpdateService themeUpdateService = ServiceFactory.getInstance().getThemeUpdateService();
				themeUpdateService.updateTheme(themeName, null, true, null);
				
				//make it visible
				themeService.setVisible(theme, SyncOption.SYNC);
			}
		}
		
		// This runs for every non-null unit, whether or not a local theme was found.
		themeService.assignTheme(model.getUuid(), model.getContentType(), model.getThemeName());
		return true;
	}
	
	public boolean processJson(String json) {
		boolean result = false;
		
		try {			
			ThemeSyncUnit model = serialization.deserialize(json);
			if (model != null) {
				result = processModel(model);
			}
			else {
				result = false;
				LOG.error(MessageFormat.format("Unable to deserialize Theme association {0}", json));
			}
		}
		catch(Exception e) {
			result = false;
			LOG.error(MessageFormat.format("Exception processing Theme association {0}", json), e);
		}

		// A null deserialization result or any exception leads here, and the JSON is filed under
		// SyncModelType.THEME.
		if (result == false) {
			logError(json, SyncModelType.THEME);
			LOG.warn("Unable to process Theme association; logged to error file");
		}
		
		return result;
	}
}
