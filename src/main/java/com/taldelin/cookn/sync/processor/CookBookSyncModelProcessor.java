/*
 * Applies a cookbook from sync JSON. processJson deserializes the text, delegates to processModel
 * and logs the JSON under COOKBOOK when the result is false. processModel returns true without
 * writing when the cookbook is marked for deletion, has no title or has a DELETE event. Otherwise,
 * for a cookbook without an id, it renames any existing cookbook with the same title and then
 * creates the incoming one. A cookbook with an id is stored over its existing record.
 */
package com.taldelin.cookn.sync.processor;

import com.taldelin.cookn.core.model.CookBook;
import com.taldelin.cookn.core.model.SyncOption;
import com.taldelin.cookn.core.service.CookBookService;
import com.taldelin.cookn.core.service.ServiceFactory;
import com.taldelin.cookn.core.service.SyncService;
import com.taldelin.cookn.core.sync.SyncAction;
import com.taldelin.cookn.core.sync.SyncModelType;
import com.taldelin.cookn.sync.json.JsonSerialization;
import com.taldelin.cookn.sync.model.SyncEvent;

import java.text.MessageFormat;

import org.apache.log4j.Logger;

public class CookBookSyncModelProcessor extends AbstractSyncModelProcessor<CookBook> {

	private final Logger LOG = Logger.getLogger("ModelProcessor");
	private JsonSerialization<CookBook> serialization;
	/**
	 * The format appended to a title on rename; %s receives the counter, so "Soups" becomes "Soups
	 * [duplicate 1]".
	 */
	public final static String DUPLICATE_NAME_INDICATOR = " [duplicate %s]";
	
	public void setSerialization(JsonSerialization<CookBook> serialization) {
		this.serialization = serialization;
	}
	
	@Override
	public boolean processJson(String json) {
		boolean result = false;
		try {
			CookBook cookbook = serialization.deserialize(json);
			if(cookbook != null) {
				result = processModel(cookbook);
			}
			else {
				result = false;
				LOG.error(MessageFormat.format("Unable to deserialize Cookbook {0}", json));
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			result = false;
			LOG.error(MessageFormat.format("Exception processing Cookbook {0}", json), e);
		}
		
		if(!result) {
			logError(json, SyncModelType.COOKBOOK);
			LOG.warn("Unable to process cookbook; logged to error file");
		}
		return result;
	}

	@Override
	protected boolean processModel(CookBook model) {
		if(model == null) {
			return false;
		}
		// cookbooks marked for deletion locally are skipped and reported as processed
		if(ServiceFactory.getInstance().getSyncService().isMarkedForDeletion(model.getUuid(), SyncModelType.COOKBOOK)) {
			return true;
		}
		
		// cookbooks without a title are skipped and reported as processed
		if(model.getTitle() == null || model.getTitle().isEmpty()) {
			return true;
		}
		
		SyncService syncService = ServiceFactory.getInstance().getSyncService();
		SyncEvent event = syncService.findSyncEvent(model.getUuid(), SyncModelType.COOKBOOK, SyncAction.DELETE);
		if(event != null) {
			LOG.info(MessageFormat.format("This Cookbook has already been deleted locally and will not be written to datastore {0}", model.toString()));
			return true;
		}
		
		CookBookService bookService = ServiceFactory.getInstance().getCookBookService();
		
		if(model.getId() == null) {
			// if a cookbook with the same title exists, rename the existing one
			CookBook _book = bookService.findCookBookByName(model.getTitle());
			// The existing cookbook with the same title is saved under its new name with
			// SyncOption.SYNC, while the incoming cookbook below is written with NO_SYNC.
			if(_book != null) {
				_book.setTitle(getDuplicateBookName(model.getTitle()));
				bookService.createCookBook(_book, true, SyncOption.SYNC);
			}
		}
		
		if(model.getId() == null) {
			bookService.createCookBook(model, false, SyncOption.NO_SYNC);
		}
		else {
			bookService.storeCookBook(model, SyncOption.NO_SYNC);
			Long cookBookId = model.getId();
			cookBookId.longValue();
		}
		
		return true;
	}

	/**
	 * Counts up from 1 and returns the first generated title that findCookBookByName does not
	 * find; once 99999 candidates are taken it returns the title unchanged.
	 */
	private String getDuplicateBookName(String title) {
		CookBookService bookService = ServiceFactory.getInstance().getCookBookService();
		
		int count = 1;
		int countMax = 100000;
		CookBook _book;
		do 
		{
			if(count >= countMax) { break; }
			String newTitle = title + String.format(DUPLICATE_NAME_INDICATOR, Integer.toString(count++));
			_book = bookService.findCookBookByName(newTitle);
			if(_book == null) {
				return newTitle;
			}
		} while (true);
		return title;
	}
}
