package com.taldelin.cookn.core.model;

import java.util.List;

/**
 * Interface defining generic content containers.
 *
 */
public interface IContentContainer {

    /**
     * Get a generic reference to container content
     * @return generic reference of defined content
     */
    List<IContent> getContent();
}
