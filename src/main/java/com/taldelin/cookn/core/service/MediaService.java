/*
 * Declares the operations for storing and finding media tied to recipes and descriptors. It covers
 * lookups by id, uuid and media id, separate image, audio and video lookups in regular and temp
 * variants, usage maps, creation, update and deletion. Every method except findTempMediaUsage
 * declares the checked PersistenceException.
 */
package com.taldelin.cookn.core.service;

import com.taldelin.cookn.core.model.Descriptor;
import com.taldelin.cookn.core.model.Media;
import com.taldelin.cookn.core.model.SyncOption;
import com.taldelin.cookn.core.persistence.exception.PersistenceException;

import java.util.List;
import java.util.Map;

public interface MediaService {

	Media findMedia(Long recipeDescriptorId) throws PersistenceException;

	Media findMediaByUuid(String uuid) throws PersistenceException;

	int deleteMedia(Media media, SyncOption syncOption) throws PersistenceException;

	void addMedia(Media media, SyncOption syncOption) throws PersistenceException;

	int updateMedia(Media currentMedia, SyncOption syncOption) throws PersistenceException;
	
	@SuppressWarnings("rawtypes")
	Long getMediaMaxId() throws PersistenceException;

	/**
	 * Each typed lookup, regular or temp, takes both the media id and the recipe id as boxed Long
	 * values.
	 */
	Media findImage(Long imageId, Long recipeId) throws PersistenceException;
	
	Media findAudio(Long audioId, Long recipeId) throws PersistenceException;
	
	Media findVideo(Long videoId, Long recipeId) throws PersistenceException;

	Media findTempImage(Long imageId, Long recipeId) throws PersistenceException;

	Media findTempAudio(Long audioId, Long recipeId) throws PersistenceException;
	
	Media findTempVideo(Long videoId, Long recipeId) throws PersistenceException;
	
	/**
	 * Returns a raw Map, so callers must cast its keys and values. Unlike its neighbours, it
	 * throws no checked exception.
	 */
	@SuppressWarnings("rawtypes")
	Map findTempMediaUsage(Long mediaId);

	@SuppressWarnings("rawtypes")
	List<Map> getAllUpgradeMedia() throws PersistenceException;

	void deleteAllMedia(Descriptor descriptor, long parentId, SyncOption syncOption) throws PersistenceException;

	/**
	 * Takes a primitive long, while findMedia and the typed lookups take boxed Long ids.
	 */
	Media findMediaByMediaId(long mediaId) throws PersistenceException;

	@SuppressWarnings("rawtypes")
	Map findMediaUsageByMediaId(Long mediaId) throws PersistenceException;
	
	/**
	 * Takes no SyncOption, unlike addMedia, updateMedia, deleteMedia and deleteAllMedia.
	 */
	void createTempMedia(Media media) throws PersistenceException;
}
