package com.taldelin.cookn.core.service;

import com.taldelin.cookn.core.model.Model;

/**
 * Callbacks for each model changed, deleted or added during down-sync.
 */
public interface DownSyncProgressListener {

    /**
     * Method called when specific model was changed (or insert).
     * 
     * @param model
     */
    void changed(Model model);

    /**
     * Method called when specific model was deleted.
     *
     * @param model
     */
    void deleted(Model model);

    /**
     * Method called when specific model was added.
     *
     * @param model
     */
    void added(Model model);
}
