/*
 * Applies a synced list of themes. processJson deserializes a ThemeList, and processModel matches
 * each theme to a local theme by display name. A matched theme is made visible with NO_SYNC, while
 * an unmatched theme from the internal source is fetched through the theme update service.
 * Failures are logged under SyncModelType.THEME.
 */
package com.taldelin.cookn.sync.processor;

import com.taldelin.cookn.core.model.SyncOption;
import com.taldelin.cookn.core.model.Theme;
import com.taldelin.cookn.core.model.ThemeList;
import com.taldelin.cookn.core.model.ThemeSource;
import com.taldelin.cookn.core.service.ServiceFactory;
import com.taldelin.cookn.core.service.ThemeService;
import com.taldelin.cookn.core.service.ThemeUpdateService;
import com.taldelin.cookn.core.sync.SyncModelType;
import com.taldelin.cookn.sync.json.JsonSerialization;

import java.text.MessageFormat;

import org.apache.log4j.Logger;

public class ThemeListSyncModelProcessor extends AbstractSyncModelProcessor<ThemeList> {
	private final Logger LOG = Logger.getLogger("ModelProcessor");
	
	private JsonSerialization<ThemeList> serialization;
	
	public void setSerialization(JsonSerialization<ThemeList> serialization) {
		this.serialization = serialization;
	}
	
	@Override
	protected boolean processModel(ThemeList model) {
		if (model == null) {
			return false;
		}
		
		if (model.getThemes() != null && !model.getThemes().isEmpty()) {
			ThemeService themeService = ServiceFactory.getInstance().getThemeService();
			
			//make known themes visible; fetch unknown internal themes from the theme library
			for (Theme theme : model.getThemes()) {
				Theme _theme = themeService.getThemeByName(theme.getDisplayName());
				// A local match is only made visible and is not fetched again.
				if (_theme != null) {
					themeService.setVisible(_theme, SyncOption.NO_SYNC);					
				}
				else {
					// An unmatched theme is fetched only when its source is INTERNAL. An unmatched
					// theme with any other source, or with no source, is skipped.
					if (theme.getThemeSource() != null && theme.getThemeSource() == ThemeSource.INTERNAL) {
						ThemeUpdateService themeUpdateService = ServiceFactory.getInstance().getThemeUpdateService();
						themeUpdateService.updateTheme(theme.getDisplayName(), null, true, null);
					}
				}
			}
		}
		
		// Returns true even when the theme list is null or empty.
		return true;
	}
	
	public boolean processJson(String json) {
		boolean result = false;
		
		try {			
			ThemeList model = serialization.deserialize(json);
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

		// Errors are filed under SyncModelType.THEME, the same type the single-theme processor
		// uses.
		if (result == false) {
			logError(json, SyncModelType.THEME);
			LOG.warn("Unable to process Theme association; logged to error file");
		}
		
		return result;
	}

}
