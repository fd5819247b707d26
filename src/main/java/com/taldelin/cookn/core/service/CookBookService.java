package com.taldelin.cookn.core.service;

import com.taldelin.cookn.core.model.CookBook;
import com.taldelin.cookn.core.model.CookBookDescriptor;
import com.taldelin.cookn.core.model.PublishState;
import com.taldelin.cookn.core.model.ShareState;
import com.taldelin.cookn.core.model.SyncOption;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;

/**
 * Persistence operations for cookbooks, their chapters and their share and publish state.
 */
public interface CookBookService {

    List<CookBookDescriptor> findAllCookBookDescriptors();
    
    /**
     * Returns a boxed Integer.
     */
    Integer findCookBookCount();

    CookBookDescriptor findCookBookDescriptor(Long id);

    CookBookDescriptor findCookBookDescriptorByChapter(Long chapterId);

    CookBookDescriptor findCookBookDescriptorByUuid(String uuid);

    Set<CookBook> findAllCookBooks();

    Set<CookBook> findAllTempCookBooks();

    CookBook findCookBook(CookBookDescriptor descriptor);

    CookBook findCookBook(Long id);

    /**
     * Creates a cookbook, optionally copying the default chapter, and returns its new id.
     */
    long createCookBook(CookBook book, boolean copyDefaultChapter, SyncOption syncOption);

    int removeCookBook(CookBookDescriptor cookBookDescriptor, SyncOption syncOption);
    
    /**
     * Removes a cookbook without taking a SyncOption.
     */
    int removeSyncCookBook(CookBookDescriptor cookBookDescriptor);

    /**
     * Store the given cook book into the database. If a cookbook with the same uuid
     * is already present in the local database, this will update it's record instead.
     * @param book
     */
    int storeCookBook(CookBook book, SyncOption syncOption);

    /**
     * Update type field for cookbook. And check if real cookbook was
     * already saved or not and handle this situation.
     */
    int updateTypeValueForCookBook(CookBook cookBook, SyncOption syncOption) throws SQLException;

    CookBook findCookBookByName(String name);

    /**
     * Display orders are doubles, as in the other services.
     */
    double findCookBookDisplayOrderMaxValue();

    int updateCookbookDisplayOrder(CookBook cookBook, double value, SyncOption syncOption);

    /**
     * Exposes the underlying JDBC connection.
     */
    Connection getConnection();

    void clearTemporaryTables();
    
    /**
     * Moves a chapter to the given order.
     */
    void moveChapter(Long chapterId, Long fromCookbookId, double order, SyncOption syncOption);

    /**
     * Copies a chapter and returns its new id.
     */
    Long copyChapter(Long chapterId, Long toCookbookId, Double order, SyncOption syncOption);

    int setCookbookShareState(CookBookDescriptor updatedCookBookDescriptor, ShareState shareState,
            SyncOption syncOption);

    int setCookbookPublishState(CookBookDescriptor updatedCookBookDescriptor, PublishState publishState,
            SyncOption syncOption);

    List<CookBookDescriptor> findCookBookDescriptorsByName(String cookbookName, Long cookbookId);

    int updateCookbookProductUuid(CookBookDescriptor descriptor, String productUuid, SyncOption syncOption);

    /**
     * Lists cookbooks whose product uuid is null.
     */
    List<CookBookDescriptor> getNullProductUuidCookbooks();
}
