/*
 * Removes foods that the ingredient service reports as invalid, deleting each one locally without
 * syncing and discarding its pending food sync events. getTaskCount and hasIntegrity read one
 * shared count, which is fetched on first use and then kept. restoreIntegrity fetches the id list
 * again and does not change that count. Each id is handled in its own try block, so one failure
 * makes the result false while the remaining ids are still processed.
 */
package com.taldelin.cookn.core.persistence.integrity;

import com.taldelin.cookn.core.model.Food;
import com.taldelin.cookn.core.model.SyncOption;
import com.taldelin.cookn.core.service.DatastoreIntegrityService;
import com.taldelin.cookn.core.service.IngredientService;
import com.taldelin.cookn.core.service.ServiceFactory;
import com.taldelin.cookn.core.sync.SyncModelType;
import com.taldelin.cookn.sync.model.SyncWork;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * DataStore Integrity check for invalid Foods
 *
 */
public class InvalidFoodDatastoreIntegrityCheck implements DatastoreIntegrityService.DatastoreIntegrityCheck {

    /**
     * Cached invalid-food count. It is null until first fetched, and it stays null, so the next
     * call queries again, if the service returns null.
     */
    private Integer invalidCount = null;

    public InvalidFoodDatastoreIntegrityCheck() {
    }

    /**
     * Get the number of invalid foods to be processed
     */
    @Override
    public int getTaskCount() {
        return getInvalidCount();
    }

    @Override
    public boolean hasIntegrity() {
        if (getInvalidCount() < 1) {
            return true;
        }
        return false;
    }

    @Override
    public boolean restoreIntegrity(IProgressMonitor monitor, SyncWork syncWork) {
        IngredientService foodService = ServiceFactory.getInstance().getIngredientService();
        List<Long> ids = foodService.selectInvalidFoods();
        boolean resolved = true;

        if (ids.isEmpty()) {
            return true;
        }

        // The monitor ticks once per id from the finally block, whether the food was deleted, not
        // found or failed, so the number of ticks equals the list size.
        for (long id : ids) {
            try {
                Food food = foodService.getFoodItem(id);
                if (food != null) {

                    // NO_SYNC keeps the delete local. The food's queued sync events are removed
                    // next, and the count that call returns is reported to syncWork.
                    foodService.deleteFoodInDb(food, SyncOption.NO_SYNC);
                    int value = ServiceFactory.getInstance().getSyncService()
                            .removeSyncEvents(food.getId(), SyncModelType.FOOD.value());
                    if (syncWork != null) {
                        syncWork.worked(SyncModelType.FOOD, value);
                    }
                }
            } catch (Exception e) {
                resolved = false;
            } finally {
                if (monitor != null) {
                    monitor.worked(1);
                }
            }
        }
        return resolved;
    }

    private int getInvalidCount() {
        if (invalidCount == null) {
            IngredientService foodService = ServiceFactory.getInstance().getIngredientService();
            invalidCount = foodService.getInvalidFoodsCount();
        }

        // A null count reads as 0, which makes hasIntegrity return true.
        return invalidCount == null ? 0 : invalidCount.intValue();
    }

}
