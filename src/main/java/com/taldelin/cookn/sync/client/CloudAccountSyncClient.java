/*
 * Declares the client operations that move data between this device and the cloud account. There
 * is one upload call for a list of models, one paged download call per model type, and separate
 * calls for the binary media that records refer to. The down-sync methods take a batch number, and
 * getCloudAccountConfiguration exposes the per-type batch sizes that such paging is computed from.
 */
package com.taldelin.cookn.sync.client;

import com.taldelin.cookn.core.model.Model;
import com.taldelin.cookn.core.model.Recipe;
import com.taldelin.cookn.core.sync.SyncModelType;
import com.taldelin.cookn.sync.model.CloudAccount;
import com.taldelin.cookn.sync.model.MediaSyncUnit;
import com.taldelin.cookn.sync.model.SyncContext;
import com.taldelin.cookn.sync.model.SyncWork;

import java.util.List;

public interface CloudAccountSyncClient {
	
    public boolean initialUpSyncPerformed();

	public SyncWork getDownSyncWork(SyncContext syncContext);

	public CloudAccountConfiguration getCloudAccountConfiguration();

	/**
	 * Uploads one list tagged with a single SyncModelType, so models of different types need
	 * separate calls.
	 */
	public SyncUploadResult modelUpSync(SyncContext syncContext, SyncModelType modelType, List<Model> modelList);
	
	public SyncDownloadResult brandDownSync(SyncContext syncContext, int batchNumber);

	public SyncDownloadResult categoryDownSync(SyncContext syncContext, int batchNumber);

	public SyncDownloadResult chapterDownSync(SyncContext syncContext, int batchNumber);

	public SyncDownloadResult cookbookDownSync(SyncContext syncContext, int batchNumber);

	public SyncDownloadResult deletionDownSync(SyncContext syncContext, int batchNumber);

	public SyncDownloadResult foodDownSync(SyncContext syncContext, int batchNumber);

	public SyncDownloadResult groupDownSync(SyncContext syncContext, int batchNumber);

	public SyncDownloadResult labelDownSync(SyncContext syncContext, int batchNumber);

	public SyncDownloadResult menuDownSync(SyncContext syncContext, int batchNumber);

	public SyncDownloadResult recipeDownSync(SyncContext syncContext, int batchNumber);
	
	public SyncDownloadResult capturedRecipeDownSync(SyncContext syncContext, int batchNumber);

	public SyncDownloadResult themeDownSync(SyncContext syncContext, int batchNumber);
	
	public SyncDownloadResult themeListDownSync(SyncContext syncContext, int batchNumber);

	public SyncDownloadResult unitDownSync(SyncContext syncContext, int batchNumber);
	
	public SyncDownloadResult mediaDownSync(SyncContext syncContext, int batchNumber);
	
	public SyncDownloadResult pinterestBoardDownSync(SyncContext syncContext, int batchNumber);


	/**
	 * Media bytes travel apart from their MediaSyncUnit records. The download returns the raw
	 * bytes, and the upload reports its outcome as a SyncUploadResult.
	 */
	public byte[] mediaDataDownload(CloudAccount cloudAcount, MediaSyncUnit mediaSyncUnit);

	public SyncUploadResult mediaDataUpload(CloudAccount cloudAccount, MediaSyncUnit mediaSyncUnit);
	
	public void upSyncFixedCapture(String recipeUrl, Recipe recipe);

	@Deprecated
	public SyncUploadResult mediaDataUploadFormUrlEncoded(CloudAccount cloudAccount, MediaSyncUnit syncUnit);

	/**
	 * Fetches content by source URL alone, with no CloudAccount argument, unlike the account-bound
	 * media calls above.
	 */
	public byte[] downloadMediaContent(String sourceUrl);

	public SyncUploadResult uploadImage(CloudAccount account, String contentType, byte[] data);

}
