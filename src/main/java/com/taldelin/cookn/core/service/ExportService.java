package com.taldelin.cookn.core.service;

/**
 * Runs an export script on a file.
 */
public interface ExportService {

    /**
     * Execute the script on the given file.
     *
     * @param fileName
     */
    public abstract void executeScript(String fileName);

}
