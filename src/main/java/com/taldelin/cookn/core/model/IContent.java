package com.taldelin.cookn.core.model;

/**
 * The content interface defines a generic content entity.
 *
 */
public interface IContent {
    
    /**
     * Supported content types.
     * 
     */
    public enum ContentType {
        /**
         * Names the kinds of content this model defines.
         */
        COOK_BOOK,
        INFO_PAGE,
        CHAPTER,
        RECIPE
    }

    /**
     * @return the title
     */
    String getTitle();

    /**
     * @return the description
     */
    String getDescription();
}
