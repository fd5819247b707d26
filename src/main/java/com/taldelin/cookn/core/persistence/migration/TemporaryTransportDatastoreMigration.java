/*
 * Removes cook books and chapters that the datastore reports as left over from temporary
 * transport. The count of such descriptors is queried once and cached in invalidCount, which
 * getTaskCount and isMigrated share; migration is needed while the count is at least one. migrate
 * clears the cache so the next check queries again. It then deletes each reported cook book or
 * chapter that can still be found, using SYNC, with one progress step per deletion.
 */
package com.taldelin.cookn.core.persistence.migration;

import com.taldelin.cookn.core.model.CookBook;
import com.taldelin.cookn.core.model.Descriptor;
import com.taldelin.cookn.core.model.DescriptorType;
import com.taldelin.cookn.core.model.Folder;
import com.taldelin.cookn.core.model.SyncOption;
import com.taldelin.cookn.core.persistence.dao.DatastoreMigrationDao;
import com.taldelin.cookn.core.service.CookBookService;
import com.taldelin.cookn.core.service.DatastoreMigrationService;
import com.taldelin.cookn.core.service.FolderService;
import com.taldelin.cookn.core.service.ServiceFactory;

import java.sql.SQLException;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class TemporaryTransportDatastoreMigration extends AbstractIbatisDatastoreMigration implements DatastoreMigrationService.DatastoreMigration {
	
	/**
	 * The count of invalid {@link Descriptor} objects.
	 */
	private Integer invalidCount = null;
	
	@Override
	public int getTaskCount() {
		if (invalidCount == null) {
			DatastoreMigrationDao md = this.getDatastoreMigrationDao();
			// Null marks a count not yet read; once read, it is reused until migrate resets it.
			invalidCount = md.getTemporaryTransportCount();
		}
		return invalidCount;
	}

	@Override
	public boolean isMigrated() {
		if (this.invalidCount == null) {
			DatastoreMigrationDao md = this.getDatastoreMigrationDao();
			invalidCount = md.getTemporaryTransportCount();
		}
		// migration check: if invalidCount < 1 its ok
		if (invalidCount < 1) return true;

		return false; // do migrate
	}

	@Override
	public boolean migrate(IProgressMonitor monitor) {
		// remove the cook books and chapters left over from temporary transport
		try {
			// Reset first, so isMigrated and getTaskCount query the count again after this run,
			// even if the run fails part way.
			invalidCount = null;
			
			DatastoreMigrationDao md = this.getDatastoreMigrationDao();
			List<Descriptor> invalid = md.getTemporaryTransport();
			CookBookService cbservice = ServiceFactory.getInstance().getCookBookService();
			
			FolderService fservice = ServiceFactory.getInstance().getFolderService();
			
			for (Descriptor d :  invalid) {
				// Only COOK_BOOK and CHAPTER descriptors are handled; other types in the list are
				// skipped without a progress step.
				if (d.getContentType() == DescriptorType.COOK_BOOK) {
					CookBook item = cbservice.findCookBook(d.getId());
					// A cook book that can no longer be found is skipped without a progress step.
					if (item == null) continue;

					cbservice.removeCookBook(item, SyncOption.SYNC);
					monitor.worked(1);
				}
				else if (d.getContentType() == DescriptorType.CHAPTER) {
					final Folder f = fservice.findFolder(d.getId()); 
					if (f == null) continue;
					
					fservice.deleteFolder(f, SyncOption.SYNC);
					monitor.worked(1);
				}
			}
		} catch (SQLException sqle) {
			// An SQLException ends the loop and returns false; the cache stays null, so the next
			// check counts again.
			return false;
		}
		
		return true;
		
	}

}
