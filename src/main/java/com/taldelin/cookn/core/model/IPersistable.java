package com.taldelin.cookn.core.model;

import java.io.Serializable;

/**
 * This interface defines objects that can be persisted in the application.
 * 
 */
public interface IPersistable extends Serializable {

    /**
     * Return data class identifying field.
     * 
     * @return unique identifier of the data model instance
     */
    public Long getId();
}
