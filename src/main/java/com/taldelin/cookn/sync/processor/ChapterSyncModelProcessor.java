/*
 * Applies a chapter from sync JSON, storing it as a folder under its parent cookbook. processJson
 * deserializes the text, delegates to processModel and logs the JSON under CHAPTER when the result
 * is false. processModel still returns true but skips the chapter when it is marked for deletion,
 * when a DELETE event exists for it or for its parent cookbook, or when it has no parent
 * descriptor. Otherwise it resolves the parent id and its own id from local descriptors by uuid
 * and type. For a new chapter it renames any sibling with the same title, then creates or updates
 * the folder without sync.
 */
package com.taldelin.cookn.sync.processor;

import com.taldelin.cookn.core.model.Chapter;
import com.taldelin.cookn.core.model.Descriptor;
import com.taldelin.cookn.core.model.Folder;
import com.taldelin.cookn.core.model.SyncOption;
import com.taldelin.cookn.core.service.FolderService;
import com.taldelin.cookn.core.service.ServiceFactory;
import com.taldelin.cookn.core.service.SyncService;
import com.taldelin.cookn.core.sync.SyncAction;
import com.taldelin.cookn.core.sync.SyncModelType;
import com.taldelin.cookn.sync.json.JsonSerialization;
import com.taldelin.cookn.sync.model.SyncEvent;

import java.text.MessageFormat;

import org.apache.log4j.Logger;

public class ChapterSyncModelProcessor extends AbstractSyncModelProcessor<Chapter> {

	private final Logger LOG = Logger.getLogger("ModelProcessor");
	private JsonSerialization<Chapter> serialization;
	
	public void setSerialization(JsonSerialization<Chapter> serialization) {
		this.serialization = serialization;
	}

	@Override
	public boolean processJson(String json) {
		boolean result = false;
		try {
			Chapter chapter = serialization.deserialize(json);
			if(chapter != null) {
				result = processModel(chapter);
			}
			else {
				result = false;
				LOG.error(MessageFormat.format("Unable to deserialize Chapter {0}",json));
			}
		}
		catch(Exception e) {
			result = false;
			LOG.error(MessageFormat.format("Exception processing Chapter {0}", json), e);
		}
		
		if(!result) {
			logError(json, SyncModelType.CHAPTER);
			LOG.warn("Unable to process Chapter; logged to error file");
		}
		return result;
	}

	@Override
	protected boolean processModel(Chapter model) {
		if(model == null) {
			return false;
		}
		// chapters marked for deletion locally are skipped and reported as processed
		if(ServiceFactory.getInstance().getSyncService().isMarkedForDeletion(model.getUuid(), SyncModelType.CHAPTER)) {
			return true;
		}
		
		SyncService syncService = ServiceFactory.getInstance().getSyncService();
		
		// This check is made in addition to isMarkedForDeletion, and either one is enough to skip
		// the chapter.
		SyncEvent event = syncService.findSyncEvent(model.getUuid(), SyncModelType.CHAPTER, SyncAction.DELETE);
		if(event != null) {
			LOG.info(MessageFormat.format("This Chapter has already been deleted locally and will not be written to datastore {0}", model.toString()));
			return true;
		}
		
		// chapters whose parent cookbook was deleted locally, or that have no parent
		// cookbook reference, are logged and reported as processed
		
		if(model.getParentDescriptor() != null && model.getParentDescriptor().getUuid() != null) {
			event = syncService.findSyncEvent(model.getParentDescriptor().getUuid(), SyncModelType.COOKBOOK, SyncAction.DELETE);
			if(event != null) {
				LOG.info(MessageFormat.format("This Chapter has already been deleted locally and will not be written to datastore {0}", model.toString()));
				return true;
			}
		}
		
		
		if(model.getParentDescriptor() == null) {
			LOG.info(MessageFormat.format("Chapter does not have a valid parent Cookbook reference; assuming parent Cookbook was deleted. {0}", model.toString()));
			return true;
		}
		
		FolderService folderService = ServiceFactory.getInstance().getFolderService();
		
		// When the parent id is missing, the parent cookbook is looked up by uuid and type; if no
		// stored descriptor with an id is found, parentId stays null.
		if(model.getParentId() == null) {
			Descriptor parent = model.getParentDescriptor();
			if(parent != null) {
				String uuid = parent.getUuid();
				int type = parent.getType();
				parent = folderService.findDescriptorByUuidAndType(uuid, type);
				if(parent != null && parent.getId() != null) { 
					model.setParentId(parent.getId());
				}
			}
		}
		
		if(model.getId() == null) {
			// Matching on the chapter's own uuid and type lets a chapter already stored locally be
			// updated rather than created a second time.
			Descriptor folder = folderService.findDescriptorByUuidAndType(model.getUuid(), model.getType());
			if(folder != null) { 
				model.setId(folder.getId());
			}
		}
		
		
		if(model.getId() == null) {
			// if a chapter with the same title exists under the parent, rename the existing one
			Folder _category = folderService.findChapterByName(model.getTitle(), model.getParentId());
			// The title search is limited to the same parent id, so chapters with this title in
			// other cookbooks are left alone; the rename is written with NO_SYNC.
			if(_category != null) {
				_category.setTitle(getDuplicateChapterName(model.getTitle(), model.getParentId()));
				folderService.updateFolder(_category, SyncOption.NO_SYNC);
			}
		}
		
		if(model.getId() == null) {
			folderService.createFolder(model, model.getParentId(), SyncOption.NO_SYNC);
		}
		else {
			folderService.updateFolder(model, SyncOption.NO_SYNC);
		}
		
		return true;
	}
	
	/**
	 * Only chapters under parentId count as taken: it tries "title [duplicate 1]" first, then
	 * higher numbers up to 99999, and falls back to the unchanged title.
	 */
	private String getDuplicateChapterName(String title, Long parentId) {
		FolderService folderService = ServiceFactory.getInstance().getFolderService();	
		int count = 1;
		int countMax = 100000;
		Folder _category;
		do 
		{
			if(count >= countMax) { break; }
			String newTitle = title + String.format(" [duplicate %s]", Integer.toString(count++));
			_category = folderService.findChapterByName(newTitle, parentId);
			if(_category == null) {
				return newTitle;
			}
		} while (true);
		return title;
	}
}
