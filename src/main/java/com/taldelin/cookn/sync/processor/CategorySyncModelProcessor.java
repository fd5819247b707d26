/*
 * Applies a category from sync JSON to the local store. processJson skips untitled categories,
 * passes the others to processModel, and logs the JSON to the error file when the result is false.
 * processModel gives the category a display ordinal after the current maximum when none is set.
 * For a category without an id it renames any existing category that has the same title. It then
 * creates or stores the incoming category without sync.
 */
package com.taldelin.cookn.sync.processor;

import com.taldelin.cookn.core.model.Category;
import com.taldelin.cookn.core.model.SyncOption;
import com.taldelin.cookn.core.service.CategoryService;
import com.taldelin.cookn.core.service.ServiceFactory;
import com.taldelin.cookn.core.sync.SyncModelType;
import com.taldelin.cookn.sync.json.JsonSerialization;

import java.text.MessageFormat;

import org.apache.log4j.Logger;

public class CategorySyncModelProcessor extends AbstractSyncModelProcessor<Category>{
	private final Logger LOG = Logger.getLogger("ModelProcessor");
	private JsonSerialization<Category> serialization;
	
	public void setSerialization(JsonSerialization<Category> serialization) {
		this.serialization = serialization;
	}

	@Override
	public boolean processJson(String json) {
		boolean result = false;
		try {
			Category model = serialization.deserialize(json);
			if(model != null) {
				// categories without a title are skipped
				if(model.getTitle() == null || model.getTitle().isEmpty()) {
					// Returning here bypasses the error-file logging below, so an untitled
					// category counts as processed.
					return true;
				}
				result = processModel(model);
			}
			else {
				LOG.error(MessageFormat.format("Unable to deserialize Category {0}", json));
			}
		}
		catch(Exception e) {
			result = false;
			LOG.error(MessageFormat.format("Exception processing Category {0}", json), e);
		}
		
		if(!result) {
			logError(json, SyncModelType.CATEGORY);
			LOG.warn("Unable to process Category; logged to error file");
		}
		
		return result;
	}

	@Override
	protected boolean processModel(Category model) {
		if(model != null) {
			if(ServiceFactory.getInstance().getSyncService().isMarkedForDeletion(model.getUuid(), SyncModelType.CATEGORY)) {
				return true;
			}
			CategoryService categoryService = ServiceFactory.getInstance().getCategoryService();
			if(model.getDisplayOrdinal() == null) {
				// For example, a current maximum of 4 gives the category an ordinal of 5, which
				// places it last.
				Double dOrder = categoryService.findMaxDisplayOrderForCategory() + 1;
				model.setDisplayOrdinal(dOrder);	
			}
			
			
			// Only for a category without an id: a local category with the same title is renamed
			// through getDuplicateCategoryName and stored with SyncOption.SYNC, so the incoming
			// category can take the original title.
			if(model.getId() == null) {
				Category _category = categoryService.findCategoryByName(model.getTitle());
				
				if(_category != null) {
					_category.setTitle(getDuplicateCategoryName(model.getTitle()));
					categoryService.storeCategory(_category, SyncOption.SYNC);
				}
			}
			
			if(model.getId() == null) {
				categoryService.createCategory(model, SyncOption.NO_SYNC);
			}
			else {
				categoryService.storeCategory(model, SyncOption.NO_SYNC);
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Tries "title [duplicate 1]", then "[duplicate 2]" and so on, and returns the first name no
	 * category uses; after 99999 taken names it stops and returns the title unchanged.
	 */
	private String getDuplicateCategoryName(String title) {
		CategoryService categoryService = ServiceFactory.getInstance().getCategoryService();
		
		int count = 1;
		int countMax = 100000;
		Category _category;
		do 
		{
			if(count >= countMax) { break; }
			String newTitle = title + String.format(" [duplicate %s]", Integer.toString(count++));
			_category = categoryService.findCategoryByName(newTitle);
			if(_category == null) {
				return newTitle;
			}
		} while (true);
		return title;
	}
}
