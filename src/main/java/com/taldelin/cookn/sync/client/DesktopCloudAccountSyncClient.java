/*
 * Synchronizes a desktop cloud account with the sync service over HTTP using the Jersey 1 client.
 * It uploads batches of serialized models, downloads model batches by batch number, fetches the
 * down-sync work plan, and moves media and images in both directions. Service endpoints are stored
 * as relative paths and expanded through the UrlProvider at call time, so setUrlProvider, the URL
 * setters and, for up-sync, setSerializerMap must run before any request. Most request methods run
 * their own retry loop driven by a RetrySupport and deserialize the JSON reply into a result whose
 * response key decides whether to retry, return or throw RemoteClientException. Older endpoints
 * report success as SUCCESS and take form or header credentials, while the v3 endpoints report OK
 * and take a JSON body or a Base64 JSON query parameter.
 */
package com.taldelin.cookn.sync.client;

import com.taldelin.cookn.core.MessageKey;
import com.taldelin.cookn.core.capture.CaptureRecipe;
import com.taldelin.cookn.core.model.Model;
import com.taldelin.cookn.core.model.Recipe;
import com.taldelin.cookn.core.support.FileSupport;
import com.taldelin.cookn.core.support.PlatformSupport;
import com.taldelin.cookn.core.sync.FileSystemSyncFileStorageManager;
import com.taldelin.cookn.core.sync.SyncFileStorageManager;
import com.taldelin.cookn.core.sync.SyncModelType;
import com.taldelin.cookn.core.util.Timespan;
import com.taldelin.cookn.core.util.UrlProvider;
import com.taldelin.cookn.sync.json.JsonSerialization;
import com.taldelin.cookn.sync.json.SyncDownloadResultDeserializer;
import com.taldelin.cookn.sync.json.SyncUploadResultDeserializer;
import com.taldelin.cookn.sync.json.v3.DownSyncWorkResultDeserializer;
import com.taldelin.cookn.sync.model.CloudAccount;
import com.taldelin.cookn.sync.model.MediaSyncUnit;
import com.taldelin.cookn.sync.model.SyncContext;
import com.taldelin.cookn.sync.model.SyncWork;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientRequest;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.UniformInterfaceException;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.filter.ClientFilter;
import com.sun.jersey.api.representation.Form;
import com.sun.jersey.core.util.Base64;
import com.sun.jersey.core.util.MultivaluedMapImpl;
import com.sun.jersey.multipart.FormDataBodyPart;
import com.sun.jersey.multipart.FormDataMultiPart;
import com.sun.jersey.multipart.MultiPartMediaTypes;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.http.client.ClientProtocolException;
import org.apache.log4j.Logger;

/**
 * Each request builds a fresh Jersey Client. The only instance state that the request methods read
 * is the UrlProvider, the endpoint paths and the serializer map, all of which are set through
 * setters.
 */
public class DesktopCloudAccountSyncClient implements CloudAccountSyncClient {

    /**
     * One logger serves all sync traffic. Retries and exhausted up-sync retries are logged at
     * info, failures that end a call at error, and empty or partial up-sync results at warn.
     */
    private final static Logger    LOG                                     = Logger.getLogger("SyncClient");
    /**
     * Turns the relative endpoint paths below into absolute URLs. Every URL getter dereferences
     * it, so it must be set before the first request.
     */
    private UrlProvider            urlProvider;
    /**
     * Relative endpoint paths, one per model type and direction, are kept as set and expanded only
     * in the getters. A path that was never set is passed to the UrlProvider as null.
     */
    private String                 brandUpSyncUrl;
    private String                 brandDownSyncUrl;
    private String                 categoryUpSyncUrl;
    private String                 categoryDownSyncUrl;
    private String                 chapterUpSyncUrl;
    private String                 chapterDownSyncUrl;
    private String                 cookbookUpSyncUrl;
    private String                 cookbookDownSyncUrl;
    private String                 foodUpSyncUrl;
    private String                 foodDownSyncUrl;
    private String                 groupUpSyncUrl;
    private String                 groupDownSyncUrl;
    private String                 labelUpSyncUrl;
    private String                 labelDownSyncUrl;
    private String                 mediaDownSyncUrl;
    private String                 menuUpSyncUrl;
    private String                 menuDownSyncUrl;
    private String                 recipeUpSyncUrl;
    private String                 categoryMemberUpSyncUrl;
    private String                 shoppingListUpSyncUrl;
    private String                 recipeDownSyncUrl;
    private String                 categoryMemberDownSyncUrl;
    private String                 themeListUpSyncUrl;
    private String                 themeListDownSyncUrl;
    private String                 pinterestBoardDownSyncUrl;
    private String                 pinterestBoardUpSyncUrl;
    private String                 capturedRecipeDownSyncUrl;
    private String                 themeUpSyncUrl;
    private String                 themeDownSyncUrl;
    private String                 unitUpSyncUrl;
    private String                 unitDownSyncUrl;
    private String                 deletionUpSyncUrl;
    private String                 deletionDownSyncUrl;
    /**
     * Paths for media transfer, work calculation, capture fixup and image upload. The work
     * calculation and image upload paths are expanded as v3 URLs; the others are expanded as
     * regular service URLs.
     */
    private String                 mediaDownloadUrl;
    private String                 mediaUploadUrl;
    private String                 calculateDownSyncWorkUrl;
    private String                 captureFixupUrl;
    private String                 imageUploadUrl;

    /**
     * Maps each model type to its JSON serializer for up-sync. It stays null until
     * setSerializerMap runs, and modelUpSync looks the serializer up again on every attempt.
     */
    private Map<SyncModelType, JsonSerialization<Model>> serializerMap = null;

    private final SyncFileStorageManager                 fileStorageManager = new FileSystemSyncFileStorageManager();

    /**
     * Stores the caller's map reference as given, so later changes the caller makes to that same
     * map are seen by modelUpSync.
     */
    public void setSerializerMap(final Map<SyncModelType, JsonSerialization<Model>> serializerMap) {
        this.serializerMap = serializerMap;
    }

    public void setUrlProvider(final UrlProvider urlProvider) {
        this.urlProvider = urlProvider;
    }

    public UrlProvider getUrlProvider() {
        return urlProvider;
    }

    public void setCaptureFixupUrl(final String captureFixupUrl) {
        this.captureFixupUrl = captureFixupUrl;
    }

    public String getCaptureFixupUrl() {
        // Expanded through getFullServiceUrl on each call, so a changed provider or path takes
        // effect on the next request. Every getter below follows the same pattern.
        return urlProvider.getFullServiceUrl(captureFixupUrl);
    }

    public void setCalculateDownSyncWorkUrl(final String calculateDownSyncWorkUrl) {
        this.calculateDownSyncWorkUrl = calculateDownSyncWorkUrl;
    }

    public String getCalculateDownSyncWorkUrl() {
        // The down-sync work endpoint is resolved with getFullServiceV3Url, matching the Base64
        // JSON request format that getDownSyncWork sends.
        return urlProvider.getFullServiceV3Url(calculateDownSyncWorkUrl);
    }

    public void setMediaUploadUrl(final String mediaUploadUrl) {
        this.mediaUploadUrl = mediaUploadUrl;
    }

    public String getMediaUploadUrl() {
        // This one media upload path serves both mediaDataUpload and the url-encoded variant.
        return urlProvider.getFullServiceUrl(mediaUploadUrl);
    }
    
    public String getImageUploadUrl() {
        // Image upload uses the v3 base, so uploadImage expects OK rather than SUCCESS.
        return urlProvider.getFullServiceV3Url(imageUploadUrl);
    }

    public void setImageUploadUrl(final String imageUploadUrl) {
        this.imageUploadUrl = imageUploadUrl;
    }

    public void setMediaDownloadUrl(final String mediaDownloadUrl) {
        this.mediaDownloadUrl = mediaDownloadUrl;
    }

    public String getMediaDownloadUrl() {
        // Media bytes are fetched from this URL, with the account id and media uuid added as query
        // parameters.
        return urlProvider.getFullServiceUrl(mediaDownloadUrl);
    }

    public void setBrandDownSyncUrl(final String brandDownSyncUrl) {
        this.brandDownSyncUrl = brandDownSyncUrl;
    }

    public String getBrandDownSyncUrl() {
        return urlProvider.getFullServiceUrl(brandDownSyncUrl);
    }

    public void setBrandUpSyncUrl(final String brandUpSyncUrl) {
        this.brandUpSyncUrl = brandUpSyncUrl;
    }

    public String getBrandUpSyncUrl() {
        return urlProvider.getFullServiceUrl(brandUpSyncUrl);
    }

    public void setCategoryDownSyncUrl(final String categoryDownSyncUrl) {
        this.categoryDownSyncUrl = categoryDownSyncUrl;
    }

    public String getCategoryDownSyncUrl() {
        return urlProvider.getFullServiceUrl(categoryDownSyncUrl);
    }

    public void setCategoryUpSyncUrl(final String categoryUpSyncUrl) {
        this.categoryUpSyncUrl = categoryUpSyncUrl;
    }

    public String getCategoryUpSyncUrl() {
        return urlProvider.getFullServiceUrl(categoryUpSyncUrl);
    }

    public void setChapterDownSyncUrl(final String chapterDownSyncUrl) {
        this.chapterDownSyncUrl = chapterDownSyncUrl;
    }

    public String getChapterDownSyncUrl() {
        return urlProvider.getFullServiceUrl(chapterDownSyncUrl);
    }

    public void setChapterUpSyncUrl(final String chapterUpSyncUrl) {
        this.chapterUpSyncUrl = chapterUpSyncUrl;
    }

    public String getChapterUpSyncUrl() {
        return urlProvider.getFullServiceUrl(chapterUpSyncUrl);
    }

    public void setCookbookDownSyncUrl(final String cookbookDownSyncUrl) {
        this.cookbookDownSyncUrl = cookbookDownSyncUrl;
    }

    public String getCookbookDownSyncUrl() {
        return urlProvider.getFullServiceUrl(cookbookDownSyncUrl);
    }

    public void setCookbookUpSyncUrl(final String cookbookUpSyncUrl) {
        this.cookbookUpSyncUrl = cookbookUpSyncUrl;
    }

    public String getCookbookUpSyncUrl() {
        return urlProvider.getFullServiceUrl(cookbookUpSyncUrl);
    }

    public void setFoodDownSyncUrl(final String foodDownSyncUrl) {
        this.foodDownSyncUrl = foodDownSyncUrl;
    }

    public String getFoodDownSyncUrl() {
        return urlProvider.getFullServiceUrl(foodDownSyncUrl);
    }

    public void setFoodUpSyncUrl(final String foodUpSyncUrl) {
        this.foodUpSyncUrl = foodUpSyncUrl;
    }

    public String getFoodUpSyncUrl() {
        return urlProvider.getFullServiceUrl(foodUpSyncUrl);
    }

    public void setGroupDownSyncUrl(final String groupDownSyncUrl) {
        this.groupDownSyncUrl = groupDownSyncUrl;
    }

    public String getGroupDownSyncUrl() {
        return urlProvider.getFullServiceUrl(groupDownSyncUrl);
    }

    public void setGroupUpSyncUrl(final String groupUpSyncUrl) {
        this.groupUpSyncUrl = groupUpSyncUrl;
    }

    public String getGroupUpSyncUrl() {
        return urlProvider.getFullServiceUrl(groupUpSyncUrl);
    }

    public void setLabelDownSyncUrl(final String labelDownSyncUrl) {
        this.labelDownSyncUrl = labelDownSyncUrl;
    }

    public String getLabelDownSyncUrl() {
        return urlProvider.getFullServiceUrl(labelDownSyncUrl);
    }

    public void setLabelUpSyncUrl(final String labelUpSyncUrl) {
        this.labelUpSyncUrl = labelUpSyncUrl;
    }

    public String getLabelUpSyncUrl() {
        return urlProvider.getFullServiceUrl(labelUpSyncUrl);
    }

    public void setMediaDownSyncUrl(final String mediaDownSyncUrl) {
        this.mediaDownSyncUrl = mediaDownSyncUrl;
    }

    public String getMediaDownSyncUrl() {
        // Resolved with the regular service base; mediaDownSync sends it through downSyncContent,
        // just like the model types.
        return urlProvider.getFullServiceUrl(mediaDownSyncUrl);
    }

    public void setMenuDownSyncUrl(final String menuDownSyncUrl) {
        this.menuDownSyncUrl = menuDownSyncUrl;
    }

    public String getMenuDownSyncUrl() {
        return urlProvider.getFullServiceUrl(menuDownSyncUrl);
    }

    public void setMenuUpSyncUrl(final String menuUpSyncUrl) {
        this.menuUpSyncUrl = menuUpSyncUrl;
    }

    public String getMenuUpSyncUrl() {
        return urlProvider.getFullServiceUrl(menuUpSyncUrl);
    }

    public void setRecipeDownSyncUrl(final String recipeDownSyncUrl) {
        this.recipeDownSyncUrl = recipeDownSyncUrl;
    }

    public String getRecipeDownSyncUrl() {
        return urlProvider.getFullServiceUrl(recipeDownSyncUrl);
    }

    public void setRecipeUpSyncUrl(final String recipeUpSyncUrl) {
        this.recipeUpSyncUrl = recipeUpSyncUrl;
    }

    public String getRecipeUpSyncUrl() {
        return urlProvider.getFullServiceUrl(recipeUpSyncUrl);
    }

    public String getCategoryMemberDownSyncUrl() {
        return urlProvider.getFullServiceUrl(categoryMemberDownSyncUrl);
    }

    public void setCategoryMemberDownSyncUrl(final String categoryMemberDownSyncUrl) {
        this.categoryMemberDownSyncUrl = categoryMemberDownSyncUrl;
    }

    public void setCategoryMemberUpSyncUrl(final String categoryMemberUpSyncUrl) {
        this.categoryMemberUpSyncUrl = categoryMemberUpSyncUrl;
    }

    public String getCategoryMemberUpSyncUrl() {
        return urlProvider.getFullServiceUrl(categoryMemberUpSyncUrl);
    }

    public void setShoppingListUpSyncUrl(final String shoppingListUpSyncUrl) {
        this.shoppingListUpSyncUrl = shoppingListUpSyncUrl;
    }

    public String getShoppingListUpSyncUrl() {
        return urlProvider.getFullServiceUrl(shoppingListUpSyncUrl);
    }

    public void setThemeDownSyncUrl(final String themeDownSyncUrl) {
        this.themeDownSyncUrl = themeDownSyncUrl;
    }

    public String getThemeDownSyncUrl() {
        return urlProvider.getFullServiceUrl(themeDownSyncUrl);
    }

    public void setThemeUpSyncUrl(final String themeUpSyncUrl) {
        this.themeUpSyncUrl = themeUpSyncUrl;
    }

    public String getThemeUpSyncUrl() {
        return urlProvider.getFullServiceUrl(themeUpSyncUrl);
    }

    public void setThemeListDownSyncUrl(final String themeListDownSyncUrl) {
        this.themeListDownSyncUrl = themeListDownSyncUrl;
    }

    public String getThemeListDownSyncUrl() {
        // The THEME_LIST, PINTEREST_BOARD_LIST and captured-recipe paths go through
        // getFullServiceV3Url, matching the types that use the v3 up-sync and down-sync helpers.
        return urlProvider.getFullServiceV3Url(themeListDownSyncUrl);
    }

    public void setPinterestBoardDownSyncUrl(final String pinterestBoardDownSyncUrl) {
        this.pinterestBoardDownSyncUrl = pinterestBoardDownSyncUrl;
    }

    public String getPinterestBoardDownSyncUrl() {
        return urlProvider.getFullServiceV3Url(pinterestBoardDownSyncUrl);
    }

    public void setCapturedRecipeDownSyncUrl(final String capturedRecipeDownSyncUrl) {
        this.capturedRecipeDownSyncUrl = capturedRecipeDownSyncUrl;
    }

    public String getCapturedRecipeDownSyncUrl() {
        return urlProvider.getFullServiceV3Url(capturedRecipeDownSyncUrl);
    }

    public void setThemeListUpSyncUrl(final String themeListUpSyncUrl) {
        this.themeListUpSyncUrl = themeListUpSyncUrl;
    }

    public String getThemeListUpSyncUrl() {
        return urlProvider.getFullServiceV3Url(themeListUpSyncUrl);
    }

    public void setPinterestBoardUpSyncUrl(final String pinterestBoardUpSyncUrl) {
        this.pinterestBoardUpSyncUrl = pinterestBoardUpSyncUrl;
    }

    public String getPinterestBoardUpSyncUrl() {
        return urlProvider.getFullServiceV3Url(pinterestBoardUpSyncUrl);
    }

    public void setUnitDownSyncUrl(final String unitDownSyncUrl) {
        this.unitDownSyncUrl = unitDownSyncUrl;
    }

    public String getUnitDownSyncUrl() {
        return urlProvider.getFullServiceUrl(unitDownSyncUrl);
    }

    public void setUnitUpSyncUrl(final String unitUpSyncUrl) {
        this.unitUpSyncUrl = unitUpSyncUrl;
    }

    public String getUnitUpSyncUrl() {
        return urlProvider.getFullServiceUrl(unitUpSyncUrl);
    }

    public String getDeletionUpSyncUrl() {
        // Deletion records have their own up and down paths and batch size. They are handled like
        // any other model type by modelUpSync and deletionDownSync.
        return urlProvider.getFullServiceUrl(deletionUpSyncUrl);
    }

    public void setDeletionUpSyncUrl(final String deletionUpSyncUrl) {
        this.deletionUpSyncUrl = deletionUpSyncUrl;
    }

    public String getDeletionDownSyncUrl() {
        return urlProvider.getFullServiceUrl(deletionDownSyncUrl);
    }

    public void setDeletionDownSyncUrl(final String deletionDownSyncUrl) {
        this.deletionDownSyncUrl = deletionDownSyncUrl;
    }

    /** {@inheritDoc} */
    @Override
    public boolean initialUpSyncPerformed() {
        // TODO - See if there is a file that would indicate an initial up-sync was performed previously

        return false;
    }

    /** {@inheritDoc} */
    @Override
    public CloudAccountConfiguration getCloudAccountConfiguration() {
        // Builds a new configuration on every call, with fixed per-type batch sizes ranging from
        // 50 for cookbooks up to 3000 for labels; recipes use 300 and deletions 2000. These sizes
        // are only reported here, and no method in this class splits batches itself.
        return new CloudAccountConfiguration.Builder().brandBatchSize(500).categoryBatchSize(1000).chapterBatchSize(1000)
                .cookbookBatchSize(50).deletionBatchSize(2000).foodBatchSize(1000).groupBatchSize(1000).labelBatchSize(3000)
                .menuBatchSize(500).recipeBatchSize(300).themeBatchSize(800).unitBatchSize(1000).mediaBatchSize(500).build();
    }

    /** {@inheritDoc} */
    @Override
    public SyncUploadResult modelUpSync(final SyncContext context, final SyncModelType modelType, final List<Model> models) {
        // Retries the batch until the server reports that all models were stored or the retries run out.

        SyncUploadResult result = null;
        // The outer retry state comes from getRestClientConfiguration, while the form helpers
        // called below take theirs from cloneRestClientConfiguration. Each pass of this loop can
        // therefore make several HTTP attempts before it counts as one attempt here.
        final RetrySupport cfg = context.getRestClientConfiguration().init(5, 5, Timespan.THREE_SECONDS);

        // The loop ends when canRetry fails, on a break after a full store, or when an exception
        // propagates out of it.
        while (cfg.canRetry()) {
            String url = null;

            try {
                // The attempt is counted and the pause taken before the request, so even the first
                // pass goes through RetrySupport.
                cfg.incrementTryCountAndPause();

                // The whole batch is serialized again on every attempt. A type with no entry in
                // serializerMap gives a null serializer, which ends as an UNHANDLED_EXCEPTION
                // RemoteClientException from the generic catch.
                final JsonSerialization<Model> serializer = getSerializer(modelType);
                final String json = serializer.serializeAll(models);
                url = getUpSyncUrl(modelType);

                // THEME_LIST, CAPTURED_RECIPE and PINTEREST_BOARD_LIST go to the v3 endpoint as a JSON body. The v3
                // endpoint reports success as OK instead of SUCCESS.
                result = isVersion3(modelType) ? upSyncV3ContentFormMultipartMime(context, json, url) : upSyncContentFormMultipartMime(context, json, url);

                // Retry attempt if failure
                if (null == result) {
                    LOG.warn(MessageFormat.format(
                            "No results from server. Retry in {0} millis [batch up-sync model type={1}, endpoint={2}]",
                            cfg.getNextPauseMillis(), modelType, url));

                    continue;
                }

                // A success key with fewer stored items than were sent retries the whole batch,
                // not just the missing items. For example, if 300 recipes are sent and the item
                // count comes back as 280, a warning is logged and all 300 are sent again.
                if (((SyncServiceResponseKey.SUCCESS == result.responseKey()) || (SyncServiceResponseKey.OK == result
                        .responseKey()))
                        && (result.getItemCount() < models.size())) {
                    LOG.warn(MessageFormat
                            .format("Server failed to store some results. Retry in {0} millis [batch up-sync model type={1}, endpoint={2}]",
                                    cfg.getNextPauseMillis(), modelType, url));

                    // continue returns to canRetry, so the full list is serialized and posted
                    // again after the next pause. Once retries run out, the caller receives that
                    // partial result.
                    continue;
                }

                // No retry if here

                break;
            } catch (final InterruptedException e) {
                // An interrupted pause or request is logged, and the loop moves on to its next
                // canRetry check.
                LOG.info(MessageFormat
                        .format("Retry in {0} millis [batch up-sync model type={1}, endpoint={2}]",
                                cfg.getNextPauseMillis(), modelType, url));
            } catch (final IllegalStateException e) {
                // Any IllegalStateException from the try block ends the loop. The method then
                // returns the last result stored, if any.
                LOG.info(MessageFormat.format("Retries maxed out [batch up-sync model type={1}, endpoint={2}]",
                        cfg.getNextPauseMillis(), modelType, url));

                // Retries maxed out; give up
                break;
            } catch (final RemoteClientException e) {
                // Errors already mapped by the helpers pass through unchanged, keeping the key and
                // parameters the helper gave them.
                throw e;
            } catch (final Exception e) {
                LOG.error("Exception in ClouSynchronizationClient.modelUpSync", e);

                // Any other exception becomes UNHANDLED_EXCEPTION. The exception's simple class
                // name and message are passed as the two message parameters, matching the {0} and
                // {1} placeholders in that constant's text.
                throw new RemoteClientException(UpSyncErrorCode.UNHANDLED_EXCEPTION, e.getClass().getSimpleName(),
                        e.getMessage());
            }
        }

        // Null when no attempt produced a result, for example after an IllegalStateException on
        // the first try.
        return result;
    }

    /**
     * Only THEME_LIST, CAPTURED_RECIPE and PINTEREST_BOARD_LIST are v3. Every other type, BRAND
     * included, takes the form multipart path.
     */
    private boolean isVersion3(final SyncModelType modelType) {
        if ((modelType == SyncModelType.THEME_LIST) || (modelType == SyncModelType.CAPTURED_RECIPE)
                || (modelType == SyncModelType.PINTEREST_BOARD_LIST)) {
            return true;
        }

        return false;
    }

    private String getUpSyncUrl(final SyncModelType modelType) {
        // Resolves each URL through the matching getter, so it reflects the provider at call time.
        // Types without a case fall through and return null.
        switch (modelType) {
        case BRAND:
            return getBrandUpSyncUrl();
        case CATEGORY:
            return getCategoryUpSyncUrl();
        case CHAPTER:
            return getChapterUpSyncUrl();
        case COOKBOOK:
            return getCookbookUpSyncUrl();
        case DELETION:
            return getDeletionUpSyncUrl();
        case FOOD:
            return getFoodUpSyncUrl();
        case GROUP:
            return getGroupUpSyncUrl();
        case LABEL:
            return getLabelUpSyncUrl();
        case MENU:
            return getMenuUpSyncUrl();
        case RECIPE:
            return getRecipeUpSyncUrl();
        case SHOPPING:
            return getShoppingListUpSyncUrl();
        case THEME:
            return getThemeUpSyncUrl();
        case UNIT:
            return getUnitUpSyncUrl();
        case CATEGORY_MEBER:
            return getCategoryMemberUpSyncUrl();
        case THEME_LIST:
            return getThemeListUpSyncUrl();
        case PINTEREST_BOARD_LIST:
            return getPinterestBoardUpSyncUrl();
        }

        return null;
    }

    /** {@inheritDoc} */
    @Override
    public SyncDownloadResult brandDownSync(final SyncContext context, final int batchNumber) {
        // Any failure, including the RemoteClientException that downSyncContent throws for a
        // non-success key, is logged and turned into a null return. A null result therefore marks
        // a failed batch for every down-sync method of this shape.
        try {
            return downSyncContent(context, batchNumber, getBrandDownSyncUrl());
        } catch (final Exception e) {
            LOG.error("Exception in ClouSynchronizationClient.brandDownSync", e);
        }

        return null;
    }

    /** {@inheritDoc} */
    @Override
    public SyncDownloadResult categoryDownSync(final SyncContext context, final int batchNumber) {
        try {
            return downSyncContent(context, batchNumber, getCategoryDownSyncUrl());
        } catch (final Exception e) {
            LOG.error("Exception in ClouSynchronizationClient.categoryDownSync", e);
        }

        return null;
    }

    /** {@inheritDoc} */
    @Override
    public SyncDownloadResult chapterDownSync(final SyncContext context, final int batchNumber) {
        try {
            return downSyncContent(context, batchNumber, getChapterDownSyncUrl());
        } catch (final Exception e) {
            LOG.error("Exception in ClouSynchronizationClient.chapterDownSync", e);
        }

        return null;
    }

    /** {@inheritDoc} */
    @Override
    public SyncDownloadResult cookbookDownSync(final SyncContext context, final int batchNumber) {
        try {
            return downSyncContent(context, batchNumber, getCookbookDownSyncUrl());
        } catch (final Exception e) {
            LOG.error("Exception in ClouSynchronizationClient.cookbookDownSync", e);
        }

        return null;
    }

    /** {@inheritDoc} */
    @Override
    public SyncDownloadResult deletionDownSync(final SyncContext context, final int batchNumber) {
        try {
            return downSyncContent(context, batchNumber, getDeletionDownSyncUrl());
        } catch (final Exception e) {
            LOG.error("Exception in ClouSynchronizationClient.deletionDownSync", e);
        }

        return null;
    }

    /** {@inheritDoc} */
    @Override
    public SyncDownloadResult foodDownSync(final SyncContext context, final int batchNumber) {
        try {
            return downSyncContent(context, batchNumber, getFoodDownSyncUrl());
        } catch (final Exception e) {
            LOG.error("Exception in ClouSynchronizationClient.foodDownSync", e);
        }

        return null;
    }

    /** {@inheritDoc} */
    @Override
    public SyncDownloadResult groupDownSync(final SyncContext context, final int batchNumber) {
        try {
            return downSyncContent(context, batchNumber, getGroupDownSyncUrl());
        } catch (final Exception e) {
            LOG.error("Exception in ClouSynchronizationClient.groupDownSync", e);
        }

        return null;
    }

    /** {@inheritDoc} */
    @Override
    public SyncDownloadResult labelDownSync(final SyncContext context, final int batchNumber) {
        try {
            return downSyncContent(context, batchNumber, getLabelDownSyncUrl());
        } catch (final Exception e) {
            LOG.error("Exception in ClouSynchronizationClient.labelDownSync", e);
        }

        return null;
    }

    /** {@inheritDoc} */
    @Override
    public SyncDownloadResult menuDownSync(final SyncContext context, final int batchNumber) {
        try {
            return downSyncContent(context, batchNumber, getMenuDownSyncUrl());
        } catch (final Exception e) {
            LOG.error("Exception in ClouSynchronizationClient.menuDownSync", e);
        }

        return null;
    }

    /** {@inheritDoc} */
    @Override
    public SyncDownloadResult recipeDownSync(final SyncContext context, final int batchNumber) {
        try {
            return downSyncContent(context, batchNumber, getRecipeDownSyncUrl());
        } catch (final Exception e) {
            LOG.error("Exception in ClouSynchronizationClient.recipeDownSync", e);
        }

        return null;
    }

    /** {@inheritDoc} */
    @Override
    public SyncDownloadResult capturedRecipeDownSync(final SyncContext context, final int batchNumber) {
        // Captured recipes come from a v3 endpoint. They go through downSyncV3Content, which sends
        // the batch number inside the Base64 JSON parameter and accepts only OK.
        try {
            return downSyncV3Content(context, batchNumber, getCapturedRecipeDownSyncUrl());
        } catch (final Exception e) {
            LOG.error("Exception in ClouSynchronizationClient.capturedRecipeDownSync", e);
        }

        return null;
    }

    /** {@inheritDoc} */
    public SyncDownloadResult categoryMemberDownSync(final SyncContext context, final int batchNumber) {
        try {
            return downSyncContent(context, batchNumber, getCategoryMemberDownSyncUrl());
        } catch (final Exception e) {
            LOG.error("Exception in ClouSynchronizationClient.categoryMemberDownSync", e);
        }

        return null;
    }

    /** {@inheritDoc} */
    @Override
    public SyncDownloadResult themeDownSync(final SyncContext context, final int batchNumber) {
        try {
            return downSyncContent(context, batchNumber, getThemeDownSyncUrl());
        } catch (final Exception e) {
            LOG.error("Exception in ClouSynchronizationClient.themeDownSync", e);
        }

        return null;
    }

    /** {@inheritDoc} */
    @Override
    public SyncDownloadResult themeListDownSync(final SyncContext context, final int batchNumber) {
        // Theme lists are also a v3 download; see capturedRecipeDownSync for the request format
        // and success key.
        try {
            return downSyncV3Content(context, batchNumber, getThemeListDownSyncUrl());
        } catch (final Exception e) {
            LOG.error("Exception in ClouSynchronizationClient.themeDownSync", e);
        }

        return null;
    }

    /** {@inheritDoc} */
    @Override
    public SyncDownloadResult pinterestBoardDownSync(final SyncContext context, final int batchNumber) {
        try {
            return downSyncV3Content(context, batchNumber, getPinterestBoardDownSyncUrl());
        } catch (final Exception e) {
            LOG.error("Exception in ClouSynchronizationClient.themeDownSync", e);
        }

        return null;
    }

    /** {@inheritDoc} */
    @Override
    public SyncDownloadResult unitDownSync(final SyncContext context, final int batchNumber) {
        try {
            return downSyncContent(context, batchNumber, getUnitDownSyncUrl());
        } catch (final Exception e) {
            LOG.error("Exception in ClouSynchronizationClient.unitDownSync", e);
        }

        return null;
    }

    /** {@inheritDoc} */
    @Override
    public SyncDownloadResult mediaDownSync(final SyncContext context, final int batchNumber) {
        try {
            return downSyncContent(context, batchNumber, getMediaDownSyncUrl());
        } catch (final Exception e) {
            LOG.error("Exception in ClouSynchronizationClient.mediaDownSync", e);
        }

        return null;
    }

    /** {@inheritDoc} */
    @Override
    public SyncWork getDownSyncWork(final SyncContext context) {
        // result and key are declared outside the loop so that the check after it sees the reply
        // from the final attempt, whether that was a success or the last retryable error.
        SyncDownloadWorkResult result = null;
        SyncServiceResponseKey key = null;
        final String url = getCalculateDownSyncWorkUrl();

        try {
            // RetrySupport is obtained inside the outer try, so a failure in init is also wrapped
            // as a RemoteClientException with the accounting message.
            final RetrySupport cfg = context.getRestClientConfiguration().init(5, 5, Timespan.THREE_SECONDS);

            while (cfg.canRetry()) {
                try {
                    cfg.incrementTryCountAndPause();

                    // A new Client is built on every attempt and given USER_AGENT_FILTER, so every
                    // request carries the desktop user agent header.
                    final Client client = Client.create();
                    client.addFilter(USER_AGENT_FILTER);
                    final WebResource resource = client.resource(url);
                    
                    // The account, device and session ids are packed into a JSON object,
                    // Base64-encoded and sent as the single query parameter d of a GET. The
                    // password hash is not part of this request.
                    final JsonObject jsonObject = new JsonObject();
                    jsonObject.addProperty(RestParam.ACCOUNT_ID.value(), context.getAccount().getAccountId());
                    jsonObject.addProperty(RestParam.DEVICE_ID.value(), context.getAccount().getDeviceId());
                    jsonObject.addProperty(RestParam.SESSION_ID.value(), context.getAccount().getSessionId());
                    
                    final MultivaluedMap<String, String> params = new MultivaluedMapImpl(); 
                    params.add("d", new String(Base64.encode(jsonObject.toString())));

                    final String resultJson = resource.queryParams(params).type(MediaType.APPLICATION_FORM_URLENCODED_TYPE)
                            .accept(MediaType.APPLICATION_JSON_TYPE).get(String.class);

                    // Parsed with the v3 DownSyncWorkResultDeserializer. A retryable error key
                    // loops again; any other key, error or not, leaves the loop for the OK check
                    // below.
                    result = new DownSyncWorkResultDeserializer().deserialize(resultJson);
                    key = result.responseKey();

                    if (key.isError() && key.isRetryable()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [responseCode={1}, endpoint={2}]", cfg.getNextPauseMillis(),
                                key.key(), url));

                        // Retry attempt if failure
                        continue;
                    }

                    // Success if here

                    break;
                } catch (final UniformInterfaceException e) {
                    // HTTP errors are retried only while isRetryable and canRetry both hold.
                    // Otherwise they reach the outer catch and are wrapped with a generic message.
                    if (isRetryable(e) && cfg.canRetry()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [exception={1}, message={2}]", cfg.getNextPauseMillis(), e
                                .getClass().getSimpleName(), e.getMessage()));
                    } else {
                        throw e;
                    }
                } catch (final Exception e) {
                    // Any other exception is retried while attempts remain, then rethrown to the
                    // outer catch.
                    if (cfg.canRetry()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [exception={1}, message={2}]", cfg.getNextPauseMillis(), e
                                .getClass().getSimpleName(), e.getMessage()));
                    } else {
                        throw e;
                    }
                }
            }

        } catch (final Exception e) {
            LOG.error("Exception in ClouSynchronizationClient.getDownSyncWork", e);

            // TODO - Specific messages need to be captured by exception type
            throw new RemoteClientException(e, "The Cook'n Cloud service failed to provide down-sync accounting information.");
        }

        // Only OK passes. A non-retryable error key, or a retryable one still present after the
        // last attempt, is thrown with its message parameters.
        if (SyncServiceResponseKey.OK != key) {
            throw new RemoteClientException(key, result.messageParameters());
        }

        // The caller receives only the SyncWork inside the result, not the response key.
        return result.getSyncWork();
    }

    /** {@inheritDoc} */
    @Override
    public byte[] mediaDataDownload(final CloudAccount account, final MediaSyncUnit mediaSyncUnit) {
        try {
            // Uses getDefaultRetrySupport rather than a context configuration, because this method
            // receives only the account and the media unit.
            final RetrySupport cfg = getDefaultRetrySupport();

            // Loops until a 2xx body is returned or canRetry fails. Exhaustion throws a
            // RemoteClientException, which the outer catch logs and rethrows as it is.
            while (true) {
                // Checked before each attempt, so when no attempts are left the method throws
                // before building a client.
                if (!cfg.canRetry()) {
                    throw new RemoteClientException("Unable to download media content from cloud service.");
                }

                try {
                    
                    final Client client = Client.create();
                    client.addFilter(USER_AGENT_FILTER);    
                    final WebResource resource = client.resource(getMediaDownloadUrl());
                    
                    final MultivaluedMap<String, String> params = new MultivaluedMapImpl(); 
                    // Media is addressed by account id and media uuid as query parameters; no
                    // device, session or password hash is sent.
                    params.add(RestParam.ACCOUNT_ID.value(), account.getAccountId());
                    params.add(RestParam.MEDIA_UUID.value(), mediaSyncUnit.getUuid());

                    // The attempt is counted and the pause taken only after the client and
                    // parameters are built, just before the GET.
                    cfg.incrementTryCountAndPause();

                    // A non-success HTTP status is raised as an exception instead of returning the
                    // body as media bytes.
                    final ClientResponse response = resource.queryParams(params).accept(MediaType.APPLICATION_OCTET_STREAM_TYPE).get(ClientResponse.class);
                    // For example, a 404 or 500 reply is thrown here and caught by the inner catch
                    // below. That catch retries it like any other failure while canRetry holds;
                    // isRetryable is not consulted in this method.
                    if ((response.getStatus() < 200) || (response.getStatus() >= 300)) {
                        throw new UniformInterfaceException(response);
                    }

                    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    // The whole entity is buffered in memory before returning, so the returned
                    // array holds the complete media content.
                    IOUtils.copy(response.getEntityInputStream(), bytes);

                    return bytes.toByteArray();
                } catch (final Exception e) {
                    // Failures are swallowed while attempts remain, and the next pass re-checks
                    // canRetry at the top of the loop. Once canRetry fails, the exception reaches
                    // the outer catch and is wrapped with the unavailable message.
                    if (!cfg.canRetry()) {
                        throw e;
                    }
                }
            }
        } catch (final RemoteClientException e) {
            LOG.error("Exception in ClouSynchronizationClient.mediaDataDownload", e);
            // Rethrown as it is, so the exhaustion exception thrown at the top of the loop is not
            // wrapped a second time.
            throw e;
        } catch (final Exception e) {
            LOG.error("Exception in ClouSynchronizationClient.mediaDataDownload", e);
            throw new RemoteClientException(e, "The Cook'n Cloud service is currently unavailable.");
        }
    }

    /** {@inheritDoc} */
    @Override
    public SyncUploadResult mediaDataUpload(final CloudAccount account, final MediaSyncUnit mediaSyncUnit) {
        // The outcome is split. Transport failures that outlast the retries return a
        // SyncUploadResult built from the exception, while a reply whose key is not SUCCESS is
        // thrown as RemoteClientException.
        SyncUploadResult result = null;
        SyncServiceResponseKey key = null;
        final String url = getMediaUploadUrl();

        try {
            final RetrySupport cfg = getDefaultRetrySupport();

            while (cfg.canRetry()) {
                try {
                    cfg.incrementTryCountAndPause();

                    final FormDataMultiPart form = new FormDataMultiPart();

                    // The form carries the account id, device id and password hash, but not the
                    // session id that the model up-sync helpers send.
                    form.field(RestParam.ACCOUNT_ID.value(), account.getAccountId());
                    form.field(RestParam.DEVICE_ID.value(), account.getDeviceId());
                    form.field(RestParam.PASSWORD_HASH.value(), account.getPasswordSaltedHash());
                    form.field(RestParam.MEDIA_UUID.value(), mediaSyncUnit.getUuid());
                    // The media type is sent by enum name here, whereas the url-encoded variant
                    // sends its value().
                    form.field(RestParam.MEDIA_TYPE.value(), mediaSyncUnit.getMediaType().name());
                    form.field(RestParam.MEDIA_CONTENT_TYPE.value(), mediaSyncUnit.getMediaContentType());
                    form.field(RestParam.MODEL_UUID.value(), mediaSyncUnit.getModelUuid());
                    form.field(RestParam.MODEL_CONTENT_TYPE.value(), Integer.toString(mediaSyncUnit.getModelContentType().value()));
                    // The media bytes travel as an octet-stream part, read from a new
                    // ByteArrayInputStream built on each attempt.
                    form.field(RestParam.CONTENT.value(), new ByteArrayInputStream(mediaSyncUnit.getMediaData()),
                            MediaType.APPLICATION_OCTET_STREAM_TYPE);
                    final Client client = Client.create();
                    client.addFilter(USER_AGENT_FILTER);
                    final WebResource resource = client.resource(url);

                    // Posted as multipart/form-data and answered with JSON, which is parsed by the
                    // older SyncUploadResultDeserializer whose success key is SUCCESS.
                    final String json = resource.type("multipart/form-data").accept(MediaType.APPLICATION_JSON_TYPE).post(String.class, form);
                    result = new SyncUploadResultDeserializer().deserialize(json);
                    key = result.responseKey();

                    if (key.isError() && key.isRetryable()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [responseCode={1}, endpoint={2}]", cfg.getNextPauseMillis(),
                                key.key(), url));
                        // Retry attempt if failure

                        continue;
                    }

                    // Success if here

                    break;
                } catch (final UniformInterfaceException e) {
                    if (isRetryable(e) && cfg.canRetry()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [exception={1}, message={2}]", cfg.getNextPauseMillis(), e
                                .getClass().getSimpleName(), e.getMessage()));
                    } else {
                        throw e;
                    }
                } catch (final Exception e) {
                    if (cfg.canRetry()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [exception={1}, message={2}]", cfg.getNextPauseMillis(), e
                                .getClass().getSimpleName(), e.getMessage()));
                    } else {
                        throw e;
                    }
                }
            }
        } catch (final Exception e) {
            // Returning a result built from the exception lets the caller inspect the failure
            // without a catch; no RemoteClientException is raised on this path.
            LOG.error("Exception in ClouSynchronizationClient.mediaDataUploadFormMultipartMime", e);

            // TODO - Specific messages need to be captured by exception type
            return new SyncUploadResult(e);
        }

        // Any non-success status from this point is treated as an error

        if (SyncServiceResponseKey.SUCCESS != key) {
            // Reached with a non-retryable error key, or with a retryable one still present after
            // the final attempt.
            throw new RemoteClientException(result.key(), result.defaultMessage(), result.messageParameters());
        }

        return result;
    }

    @Override
    public SyncUploadResult uploadImage(final CloudAccount account, final String contentType, final byte[] data) {
        SyncUploadResult result = null;
        SyncServiceResponseKey key = null;
        // Sends only the account id, a caller-given content type and the bytes to the v3 image
        // endpoint. No device, session or password hash is included.
        final String url = getImageUploadUrl();

        try {
            final RetrySupport cfg = getDefaultRetrySupport();

            while (cfg.canRetry()) {
                try {
                    cfg.incrementTryCountAndPause();

                    final FormDataMultiPart form = new FormDataMultiPart();

                    form.field(RestParam.ACCOUNT_ID.value(), account.getAccountId());
                    form.field(RestParam.CONTENT_TYPE.value(), contentType);
                    form.field(RestParam.CONTENT.value(), new ByteArrayInputStream(data), MediaType.APPLICATION_OCTET_STREAM_TYPE);

                    final Client client = Client.create();
                    client.addFilter(USER_AGENT_FILTER);
                    final WebResource resource = client.resource(url);

                    final String json = resource.type("multipart/form-data").accept(MediaType.APPLICATION_JSON_TYPE).post(String.class, form);

                    result = new SyncUploadResultDeserializer().deserialize(json);
                    key = result.responseKey();

                    if (key.isError() && key.isRetryable()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [responseCode={1}, endpoint={2}]", cfg.getNextPauseMillis(),
                                key.key(), url));
                        // Retry attempt if failure

                        continue;
                    }

                    // Success if here

                    break;
                } catch (final UniformInterfaceException e) {
                    if (isRetryable(e) && cfg.canRetry()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [exception={1}, message={2}]", cfg.getNextPauseMillis(), e
                                .getClass().getSimpleName(), e.getMessage()));
                    } else {
                        throw e;
                    }
                } catch (final Exception e) {
                    if (cfg.canRetry()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [exception={1}, message={2}]", cfg.getNextPauseMillis(), e
                                .getClass().getSimpleName(), e.getMessage()));
                    } else {
                        throw e;
                    }
                }
            }
        } catch (final Exception e) {
            LOG.error("Exception in ClouSynchronizationClient.mediaDataUploadFormMultipartMime", e);

            // TODO - Specific messages need to be captured by exception type
            return new SyncUploadResult(e);
        }

        // Any non-success status from this point is treated as an error

        if (SyncServiceResponseKey.OK != key) {
            // Success here is OK, the v3 key, unlike mediaDataUpload, which requires SUCCESS.
            throw new RemoteClientException(result.key(), result.defaultMessage(), result.messageParameters());
        }

        return result;
    }

    @Override
    @Deprecated
    public SyncUploadResult mediaDataUploadFormUrlEncoded(final CloudAccount account, final MediaSyncUnit mediaSyncUnit) {
        // Posts the metadata as url-encoded form fields to the same media upload URL as
        // mediaDataUpload, but sends the local file path instead of the media bytes.
        SyncUploadResult result = null;
        SyncServiceResponseKey key = null;
        final String url = getMediaUploadUrl();

        try {
            final RetrySupport cfg = getDefaultRetrySupport();

            while (cfg.canRetry()) {
                try {
                    cfg.incrementTryCountAndPause();

                    final Form form = new Form();

                    form.add(RestParam.ACCOUNT_ID.value(), account.getAccountId());
                    form.add(RestParam.DEVICE_ID.value(), account.getDeviceId());
                    form.add(RestParam.PASSWORD_HASH.value(), account.getPasswordSaltedHash());
                    // The uuid for the media unit itself
                    form.add(RestParam.MEDIA_UUID.value(), mediaSyncUnit.getUuid());
                    // The type of the MediaUnit (Image, Video, etc.)
                    form.add(RestParam.MEDIA_TYPE.value(), mediaSyncUnit.getMediaType().value());
                    // The content type of the media (ex: image/jpg)
                    form.add(RestParam.MEDIA_CONTENT_TYPE.value(), mediaSyncUnit.getMediaContentType());
                    // The uuid of the Model to with which the MediaUnit is associated
                    form.add(RestParam.MODEL_UUID.value(), mediaSyncUnit.getModelUuid());
                    // The Model content type (ex: RECIPE)
                    form.add(RestParam.MODEL_CONTENT_TYPE.value(), Integer.toString(mediaSyncUnit.getModelContentType().value()));
                    // The local file path of the media
                    form.add(RestParam.MEDIA_FILENAME.value(), mediaSyncUnit.getFilePath());

                    final Client client = Client.create();
                    client.addFilter(USER_AGENT_FILTER);
                    final WebResource resource = client.resource(url);

                    final String json = resource.type(MediaType.APPLICATION_FORM_URLENCODED_TYPE).accept(MediaType.APPLICATION_JSON_TYPE)
                            .post(String.class, form);

                    result = new SyncUploadResultDeserializer().deserialize(json);
                    key = result.responseKey();

                    if (key.isError() && key.isRetryable()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [responseCode={1}, endpoint={2}]", cfg.getNextPauseMillis(),
                                key.key(), url));

                        // Retry attempt if failure
                        continue;
                    }

                    // Success if here
                    break;
                } catch (final UniformInterfaceException e) {
                    if (isRetryable(e) && cfg.canRetry()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [exception={1}, message={2}]", cfg.getNextPauseMillis(), e
                                .getClass().getSimpleName(), e.getMessage()));
                    } else {
                        throw e;
                    }
                } catch (final Exception e) {
                    if (cfg.canRetry()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [exception={1}, message={2}]", cfg.getNextPauseMillis(), e
                                .getClass().getSimpleName(), e.getMessage()));
                    } else {
                        throw e;
                    }
                }
            }
        } catch (final Exception e) {
            // As in mediaDataUpload, transport failures that outlast the retries return a result
            // wrapping the exception, while a non-SUCCESS key is thrown.
            LOG.error("Exception in ClouSynchronizationClient.mediaDataUploadFormUrlEncoded", e);

            // TODO - Specific messages need to be captured by exception type
            return new SyncUploadResult(e);
        }

        // Any non-success status from this point is treated as an error
        if (SyncServiceResponseKey.SUCCESS != key) {
            throw new RemoteClientException(result.key(), result.defaultMessage(), result.messageParameters());
        }

        return result;
    }

    /** {@inheritDoc} */
    @Override
    public void upSyncFixedCapture(final String recipeUrl, final Recipe recipe) {
        // If the URL is empty or cannot be captured, return without taking any action
        if ((null==recipeUrl)
                || recipeUrl.isEmpty()) {
            return;
        }
        
        final CaptureRecipe capture = new CaptureRecipe();
        // CaptureRecipe builds the JSON from the URL and the recipe. A null or empty result also
        // ends the method without sending a request.
        final String recipeJson = capture.toJson(recipeUrl, recipe);

        if ((null==recipeJson)
                || recipeJson.isEmpty()) {
            return;
        }
        
        try {
            // If retries run out on non-OK statuses, the loop ends and the method returns
            // normally. Only an exception that outlasts the retries becomes a
            // RemoteClientException.
            final RetrySupport cfg = getDefaultRetrySupport();

            while (cfg.canRetry()) {
                try {
                    cfg.incrementTryCountAndPause();

                    final FormDataMultiPart form = new FormDataMultiPart();
                    // Sends exactly two parts, url and content, with no account credentials.
                    form.bodyPart(new FormDataBodyPart("url", recipeUrl));
                    form.bodyPart(new FormDataBodyPart("content", recipeJson));

                    final Client client = Client.create();
                    client.addFilter(USER_AGENT_FILTER);
                    final WebResource resource = client.resource(getCaptureFixupUrl());

                    final ClientResponse result = resource.type(MediaType.MULTIPART_FORM_DATA_TYPE).entity(form,
                            MultiPartMediaTypes.createFormData()).post(ClientResponse.class);

                    // Requesting ClientResponse means error statuses come back as values, so this
                    // check drives the retries. Any status other than 200 OK, 201 Created
                    // included, counts as a failure and is retried.
                    if (result.getClientResponseStatus() != ClientResponse.Status.OK) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [responseCode={1}, endpoint={2}]", cfg.getNextPauseMillis(),
                                result.getClientResponseStatus(), getCaptureFixupUrl()));

                        // Retry attempt if failure

                        continue;
                    }

                    // Success if here

                    break;
                } catch (final UniformInterfaceException e) {
                    if (isRetryable(e) && cfg.canRetry()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [exception={1}, message={2}]", cfg.getNextPauseMillis(), e
                                .getClass().getSimpleName(), e.getMessage()));
                    } else {
                        throw e;
                    }
                } catch (final Exception e) {
                    if (cfg.canRetry()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [exception={1}, message={2}]", cfg.getNextPauseMillis(), e
                                .getClass().getSimpleName(), e.getMessage()));
                    } else {
                        throw e;
                    }
                }
            }
        } catch (final Exception e) {
            LOG.error("Exception in ClouSynchronizationClient.upSyncFixedCapture", e);

            throw new RemoteClientException(e, "The Cook'n Cloud service failed to take content.");
        }
    }

    // Up-syncs the content as a form-data multipart-mime request.
    private SyncUploadResult upSyncContentFormMultipartMime(final SyncContext context, final String json, final String url) {
        // Called by modelUpSync for every non-v3 type. It runs its own retry loop, so a retryable
        // error key is resent here before modelUpSync ever sees it.
        SyncUploadResult result = null;
        SyncServiceResponseKey key = null;

        try {
            // Retry state comes from cloneRestClientConfiguration rather than the configuration
            // that modelUpSync counts against, and it is initialised with the same three
            // arguments.
            final RetrySupport cfg = context.cloneRestClientConfiguration().init(5, 5, Timespan.THREE_SECONDS);

            while (cfg.canRetry()) {
                try {
                    cfg.incrementTryCountAndPause();

                    final FormDataMultiPart form = new FormDataMultiPart();

                    // The credentials and the serialized batch are each sent as a plain form-data
                    // part, with content carrying the serializer's output.
                    form.bodyPart(new FormDataBodyPart(RestParam.ACCOUNT_ID.value(), context.getAccount().getAccountId()));
                    form.bodyPart(new FormDataBodyPart(RestParam.DEVICE_ID.value(), context.getAccount().getDeviceId()));
                    form.bodyPart(new FormDataBodyPart(RestParam.SESSION_ID.value(), context.getAccount().getSessionId()));
                    form.bodyPart(new FormDataBodyPart(RestParam.PASSWORD_HASH.value(), context.getAccount().getPasswordSaltedHash()));
                    form.bodyPart(new FormDataBodyPart(RestParam.CONTENT.value(), json));

                    final Client client = Client.create();
                    client.addFilter(USER_AGENT_FILTER);
                    final WebResource resource = client.resource(url);

                    final String resultJson = resource.type(MediaType.MULTIPART_FORM_DATA_TYPE).accept(MediaType.APPLICATION_JSON_TYPE)
                            .entity(form, MultiPartMediaTypes.createFormData()).post(String.class);
                            
                    result = new SyncUploadResultDeserializer().deserialize(resultJson);
                    key = result.responseKey();
                    
                    // A retryable error key sends the same form again after the next pause. A
                    // non-retryable error breaks out of the loop and is thrown after it.
                    if (key.isError() && key.isRetryable()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [responseCode={1}, endpoint={2}]", cfg.getNextPauseMillis(),
                                key.key(), url));
                        // Retry attempt if failure

                        continue;
                    }

                    // Success if here

                    break;
                } catch (final UniformInterfaceException e) {
                    if (isRetryable(e) && cfg.canRetry()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [exception={1}, message={2}]", cfg.getNextPauseMillis(), e
                                .getClass().getSimpleName(), e.getMessage()));
                    } else {
                        throw e;
                    }
                } catch (final Exception e) {
                    if (cfg.canRetry()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [exception={1}, message={2}]", cfg.getNextPauseMillis(), e
                                .getClass().getSimpleName(), e.getMessage()));
                    } else {
                        throw e;
                    }
                }
            }
        } catch (final Exception e) {
            LOG.error("Exception in ClouSynchronizationClient.upSyncContentFormMultipartMime", e);

            // Wrapping the exception here means modelUpSync sees a RemoteClientException and
            // rethrows it, instead of mapping it to UNHANDLED_EXCEPTION.
            throw new RemoteClientException(e, "The Cook'n Cloud service failed to process synchronization content.");
        }

        // Any non-success status from this point is treated as an error
        if (SyncServiceResponseKey.SUCCESS != key) {
            // Only SUCCESS is returned. The exception is built from the whole result, so
            // modelUpSync's RemoteClientException catch passes its key on unchanged.
            throw new RemoteClientException(result, result.messageParameters());
        }

        return result;
    }

    // Up-syncs the content to a v3 endpoint as a JSON request body.
    private SyncUploadResult upSyncV3ContentFormMultipartMime(final SyncContext context, final String json, final String url) {
        // Serves THEME_LIST, CAPTURED_RECIPE and PINTEREST_BOARD_LIST for modelUpSync, posting one
        // JSON object instead of a multipart form.
        SyncUploadResult result = null;
        SyncServiceResponseKey key = null;

        try {
            final RetrySupport cfg = context.cloneRestClientConfiguration().init(5, 5, Timespan.THREE_SECONDS);

            while (cfg.canRetry()) {
                try {
                    cfg.incrementTryCountAndPause();

                    final JsonObject jsonObject = new JsonObject();
                    // Unlike the multipart helper, this request includes no password hash. The
                    // account, device and session ids travel as top-level properties beside
                    // content.
                    jsonObject.addProperty(RestParam.ACCOUNT_ID.value(), context.getAccount().getAccountId());
                    jsonObject.addProperty(RestParam.DEVICE_ID.value(), context.getAccount().getDeviceId());
                    jsonObject.addProperty(RestParam.SESSION_ID.value(), context.getAccount().getSessionId());
                    
                    final JsonParser parser = new JsonParser();
                    // The serialized batch is parsed back into a tree. If it is not a JSON array,
                    // getAsJsonArray throws IllegalStateException, which the generic catch retries
                    // until attempts run out.
                    final JsonElement element = parser.parse(json);
                    
                    // content is added as a JSON array value, not a string, so the batch arrives
                    // as structured JSON inside the same object.
                    jsonObject.add("content", element.getAsJsonArray());
                    
                    final Client client = Client.create();
                    client.addFilter(USER_AGENT_FILTER);
                    final WebResource resource = client.resource(url);

                    final String resultJson = resource.entity(jsonObject.toString(), MediaType.APPLICATION_JSON_TYPE).type(MediaType.APPLICATION_JSON_TYPE)
                            .accept(MediaType.APPLICATION_JSON_TYPE)
                            .post(String.class);

                    // Parsed with the v3 SyncUploadResultDeserializer. Its full package name is
                    // spelled out because it shares a simple name with the imported older class.
                    result = new com.taldelin.cookn.sync.json.v3.SyncUploadResultDeserializer().deserialize(resultJson);
                    key = result.responseKey();
                    
                    if (key.isError() && key.isRetryable()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [responseCode={1}, endpoint={2}]", cfg.getNextPauseMillis(),
                                key.key(), url));
                        // Retry attempt if failure

                        continue;
                    }

                    // Success if here

                    break;
                } catch (final UniformInterfaceException e) {
                    if (isRetryable(e) && cfg.canRetry()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [exception={1}, message={2}]", cfg.getNextPauseMillis(), e
                                .getClass().getSimpleName(), e.getMessage()));
                    } else {
                        throw e;
                    }
                } catch (final Exception e) {
                    if (cfg.canRetry()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [exception={1}, message={2}]", cfg.getNextPauseMillis(), e
                                .getClass().getSimpleName(), e.getMessage()));
                    } else {
                        throw e;
                    }
                }
            }
        } catch (final Exception e) {
            LOG.error("Exception in ClouSynchronizationClient.upSyncContentFormMultipartMime", e);

            throw new RemoteClientException(e, "The Cook'n Cloud service failed to process synchronization content.");
        }

        // Any non-success status from this point is treated as an error
        if (SyncServiceResponseKey.OK != key) {
            // Success here is OK. modelUpSync accepts OK as well as SUCCESS when it compares item
            // counts.
            throw new RemoteClientException(result, result.messageParameters());
        }

        return result;
    }

    // Up-syncs the content as a form url-encoded request.
    // The format is simply: key1=value1&key2=value2&...&keyN=valueN
    private SyncUploadResult upSyncContentFormUrlEncoded(final CloudAccount account, final String json, final String url) {
        // The outgoing JSON is appended to the per-account sync log before sending, whereas the
        // down-sync helpers log the reply instead.
        logJsonData(account, url, json);

        SyncUploadResult result = null;
        SyncServiceResponseKey key = null;

        try {
            // Uses getDefaultRetrySupport, since this method takes only an account and not a
            // SyncContext.
            final RetrySupport cfg = getDefaultRetrySupport();

            while (cfg.canRetry()) {
                try {
                    cfg.incrementTryCountAndPause();

                    final Form form = new Form();

                    // The entire JSON batch rides in the content field beside the credentials, and
                    // is url-encoded together with the other values.
                    form.add(RestParam.ACCOUNT_ID.value(), account.getAccountId());
                    form.add(RestParam.DEVICE_ID.value(), account.getDeviceId());
                    form.add(RestParam.SESSION_ID.value(), account.getSessionId());
                    form.add(RestParam.PASSWORD_HASH.value(), account.getPasswordSaltedHash());
                    form.add(RestParam.CONTENT.value(), json);

                    final Client client = Client.create();
                    client.addFilter(USER_AGENT_FILTER);
                    final WebResource resource = client.resource(url);

                    final String resultJson = resource.type(MediaType.APPLICATION_FORM_URLENCODED_TYPE).accept(MediaType.APPLICATION_JSON_TYPE)
                            .post(String.class, form);

                    result = new SyncUploadResultDeserializer().deserialize(resultJson);
                    key = result.responseKey();

                    if (key.isError() && key.isRetryable()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [responseCode={1}, endpoint={2}]", cfg.getNextPauseMillis(),
                                key.key(), url));

                        // Retry attempt if failure
                        continue;
                    }

                    // Success if here

                    break;
                } catch (final UniformInterfaceException e) {
                    if (isRetryable(e) && cfg.canRetry()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [exception={1}, message={2}]", cfg.getNextPauseMillis(), e
                                .getClass().getSimpleName(), e.getMessage()));
                    } else {
                        throw e;
                    }
                } catch (final Exception e) {
                    if (cfg.canRetry()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [exception={1}, message={2}]", cfg.getNextPauseMillis(), e
                                .getClass().getSimpleName(), e.getMessage()));
                    } else {
                        throw e;
                    }
                }
            }
        } catch (final Exception e) {
            LOG.error("Exception in ClouSynchronizationClient.upSyncContentFormUrlEncoded", e);

            throw new RemoteClientException(e, "The Cook'n Cloud service failed to take synchronization content.");
        }

        // Any non-success status from this point is treated as an error
        if (SyncServiceResponseKey.SUCCESS != key) {
            throw new RemoteClientException(result.key(), result.defaultMessage(), result.messageParameters());
        }

        return result;
    }

    /**
     * Shared by every non-v3 down-sync method. The batch number is passed through to the server
     * unchanged, and the method either returns a SUCCESS result or throws.
     */
    private SyncDownloadResult downSyncContent(final SyncContext context, final int batchNumber, final String url) {
        SyncDownloadResult result = null;
        SyncServiceResponseKey key = null;

        try {
            // Retry state comes from getRestClientConfiguration, not the clone that the up-sync
            // helpers use.
            final RetrySupport cfg = context.getRestClientConfiguration().init(5, 5, Timespan.THREE_SECONDS);

            while (cfg.canRetry()) {
                try {
                    cfg.incrementTryCountAndPause();

                    final Client client = Client.create();
                    client.addFilter(USER_AGENT_FILTER);
                    final WebResource resource = client.resource(url);

                    // Credentials and batch number go in HTTP headers named by RestParam on a GET
                    // with no body. For example, batch 3 is sent as a header whose value is 3.
                    final String resultJson = resource.type(MediaType.APPLICATION_FORM_URLENCODED_TYPE).accept(MediaType.APPLICATION_JSON_TYPE)
                            .header(RestParam.ACCOUNT_ID.value(), context.getAccount().getAccountId())
                            .header(RestParam.DEVICE_ID.value(), context.getAccount().getDeviceId())
                            .header(RestParam.SESSION_ID.value(), context.getAccount().getSessionId())
                            .header(RestParam.PASSWORD_HASH.value(), context.getAccount().getPasswordSaltedHash())
                            .header(RestParam.BATCH_NUMBER.value(), batchNumber)
                            .get(String.class);

                    // Parsed with the older SyncDownloadResultDeserializer, whose success key is
                    // SUCCESS.
                    result = new SyncDownloadResultDeserializer().deserialize(resultJson);
                    key = result.responseKey();

                    if (key.isError() && key.isRetryable()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [responseCode={1}, endpoint={2}]", cfg.getNextPauseMillis(),
                                key.key(), url));

                        // Retry attempt if failure
                        continue;
                    }

                    // The raw reply is appended to the sync log only when its key is not a
                    // retryable error, so each logged reply is either data or a non-retryable
                    // error.
                    logJsonData(context.getAccount(), url, resultJson);

                    // Success if here

                    break;
                } catch (final UniformInterfaceException e) {
                    if (isRetryable(e) && cfg.canRetry()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [exception={1}, message={2}]", cfg.getNextPauseMillis(), e
                                .getClass().getSimpleName(), e.getMessage()));
                    } else {
                        throw e;
                    }
                } catch (final Exception e) {
                    if (cfg.canRetry()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [exception={1}, message={2}]", cfg.getNextPauseMillis(), e
                                .getClass().getSimpleName(), e.getMessage()));
                    } else {
                        throw e;
                    }
                }
            }
        } catch (final Exception e) {
            LOG.error("Exception in ClouSynchronizationClient.downSyncContent", e);

            throw new RemoteClientException(e, "The Cook'n Cloud service failed to provide synchronization content.");
        }

        // Any non-success status from this point is treated as an error
        if (SyncServiceResponseKey.SUCCESS != key) {
            // A non-retryable error key, or a retryable one still present after the last attempt,
            // is thrown with the result's key, default message and parameters.
            throw new RemoteClientException(result.key(), result.defaultMessage(), result.messageParameters());
        }

        return result;
    }

    /**
     * Follows the same flow as downSyncContent but for v3 endpoints: the request is a GET whose
     * only query parameter d holds Base64 JSON, and success is OK.
     */
    private SyncDownloadResult downSyncV3Content(final SyncContext context, final int batchNumber, final String url) {
        SyncDownloadResult result = null;
        SyncServiceResponseKey key = null;

        try {
            final RetrySupport cfg = context.getRestClientConfiguration().init(5, 5, Timespan.THREE_SECONDS);

            while (cfg.canRetry()) {
                try {
                    cfg.incrementTryCountAndPause();

                    final Client client = Client.create();
                    client.addFilter(USER_AGENT_FILTER);
                    final WebResource resource = client.resource(url);

                    final JsonObject jsonObject = new JsonObject();
                    jsonObject.addProperty(RestParam.ACCOUNT_ID.value(), context.getAccount().getAccountId());
                    jsonObject.addProperty(RestParam.DEVICE_ID.value(), context.getAccount().getDeviceId());
                    jsonObject.addProperty(RestParam.SESSION_ID.value(), context.getAccount().getSessionId());
                    // The batch number goes inside the encoded JSON as a number property beside
                    // the account, device and session ids; for example, batch 2 becomes a property
                    // with value 2 before encoding.
                    jsonObject.addProperty(RestParam.BATCH_NUMBER.value(), batchNumber);

                    final MultivaluedMap<String, String> params = new MultivaluedMapImpl();
                    // Base64 of the JSON text keeps the whole object as one query value, which
                    // Jersey then url-encodes in the query string.
                    params.add("d", new String(Base64.encode(jsonObject.toString())));

                    final String resultJson = resource.queryParams(params).type(MediaType.APPLICATION_FORM_URLENCODED_TYPE)
                            .accept(MediaType.APPLICATION_JSON_TYPE)
                            .get(String.class);

                    // Fully qualified because the v3 SyncDownloadResultDeserializer shares its
                    // simple name with the imported one.
                    result = new com.taldelin.cookn.sync.json.v3.SyncDownloadResultDeserializer().deserialize(resultJson);
                    key = result.responseKey();

                    if (key.isError() && key.isRetryable()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [responseCode={1}, endpoint={2}]", cfg.getNextPauseMillis(),
                                key.key(), url));

                        // Retry attempt if failure
                        continue;
                    }

                    logJsonData(context.getAccount(), url, resultJson);

                    // Success if here

                    break;
                } catch (final UniformInterfaceException e) {
                    if (isRetryable(e) && cfg.canRetry()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [exception={1}, message={2}]", cfg.getNextPauseMillis(), e
                                .getClass().getSimpleName(), e.getMessage()));
                    } else {
                        throw e;
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                    if (cfg.canRetry()) {
                        LOG.info(MessageFormat.format("Retry in {0} millis [exception={1}, message={2}]", cfg.getNextPauseMillis(), e
                                .getClass().getSimpleName(), e.getMessage()));
                    } else {
                        throw e;
                    }
                }
            }
        } catch (final Exception e) {
            LOG.error("Exception in ClouSynchronizationClient.downSyncContent", e);

            throw new RemoteClientException(e, "The Cook'n Cloud service failed to provide synchronization content.");
        }

        // Any non-success status from this point is treated as an error
        if (SyncServiceResponseKey.OK != key) {
            throw new RemoteClientException(result.key(), result.defaultMessage(), result.messageParameters());
        }

        return result;
    }

    /**
     * Decides whether an HTTP error deserves another attempt. A missing response counts as
     * retryable.
     */
    private boolean isRetryable(final UniformInterfaceException e) {
        final ClientResponse response = e.getResponse();

        if (null == response) {
            return true;
        }

        // getClientResponseStatus is null for a code that has no ClientResponse.Status constant;
        // such codes fall through to the final return and count as retryable.
        if (null != response.getClientResponseStatus()) {
            final ClientResponse.Status status = response.getClientResponseStatus();
            final Response.Status.Family family = status.getFamily();

            // Of the JAX-RS status families, only REDIRECTION falls to the default case and
            // returns false. For example, 503 (SERVER_ERROR) and 404 (CLIENT_ERROR) are retried,
            // while 301 is not.
            switch (family) {
            case CLIENT_ERROR:
            case INFORMATIONAL:
            case OTHER:
            case SERVER_ERROR:
            case SUCCESSFUL:
                return true;

            default:
                return false;
            }
        }

        return true;
    }

    /**
     * Appends a JSON payload to a per-account, per-endpoint file in the directory from
     * FileSupport.getSyncFile, creating the file on the first write.
     */
    private void logJsonData(final CloudAccount account, final String url, final String json) {
        try {
            // The name part is everything after the last slash in the URL minus its last two
            // characters, so a trailing slash stays in the segment. For example, a URL ending in
            // /sync/brand/ gives brand/, and one ending in /v1/x gives v1/x.
            final String urlSub = url.substring(url.substring(0, url.length() - 2).lastIndexOf("/") + 1);
            // The file name is the account email with '.', '+' and '@' each turned into '_', then
            // '_', then the segment with '/' turned into '_', then .json. For example, the segment
            // brand/ gives a name ending in _brand_.json.
            final String filename = new StringBuilder(account.getEmailAddress().replace('.', '_').replace('+', '_').replace('@', '_'))
                    .append("_").append(urlSub.replace('/', '_')).append(".json").toString();
            // Written as UTF-8 in append mode, so repeated batches for the same account and
            // endpoint accumulate in one file. An IOException is dropped and the sync call carries
            // on.
            FileUtils.write(new File(FileSupport.getSyncFile(), filename), json, "UTF-8", true);
        } catch (final IOException e) {
        }
    }

    /**
     * Retry settings for calls that get no SyncContext: media transfer, image upload, capture
     * fixup and the url-encoded up-sync. A new instance is built per call, so no count carries
     * over between requests.
     */
    private RetrySupport getDefaultRetrySupport() {
        return new RetrySupport.Builder().maxRetries(9).maxDoublings(5).initialWait(Timespan.FIVE_SECONDS).build();
    }

    /**
     * A plain map lookup that returns null for a type without an entry, and throws
     * NullPointerException if setSerializerMap was never called.
     */
    private JsonSerialization<Model> getSerializer(final SyncModelType modelType) {
        return serializerMap.get(modelType);
    }

    /**
     * The error key that modelUpSync uses for exceptions it does not otherwise handle. Its message
     * takes the error class and the exception message as {0} and {1}.
     */
    private enum UpSyncErrorCode implements MessageKey {
        UNHANDLED_EXCEPTION("An unexpected synchronization error has occurred [error={0}; message={1}]");

        private final String message;

        private UpSyncErrorCode(final String message) {
            this.message = message;
        }

        @Override
        public String key() {
            // Joins the enum's simple class name and the constant name with a dot, giving
            // UpSyncErrorCode.UNHANDLED_EXCEPTION.
            return new StringBuilder(getClass().getSimpleName()).append('.').append(this.name()).toString();
        }

        @Override
        public String defaultMessage() {
            return this.message;
        }
    }

    /**
     * A single filter instance with no fields, shared by every Client built in the retry loops. It
     * is initialised when the class loads, so it is ready before any request method runs.
     */
    private static final ClientFilter USER_AGENT_FILTER = new ClientFilter() {
                                                            @Override
                                                            public ClientResponse handle(
                                                                    final ClientRequest request) throws ClientHandlerException {
                                                                request.getHeaders().add(HttpHeaders.USER_AGENT,
                                                                        PlatformSupport.COOKN_DESKTOP_USER_AGENT);

                                                                // Passes the request on, so the remaining filters
                                                                // and the transport handler send it and produce the
                                                                // response.
                                                                return getNext().handle(request);
                                                            }
                                                        };
                                                        
	@Override
	public byte[] downloadMediaContent(final String servingUrl) {
		// Fetches bytes from a full serving URL given by the caller, with no retry, no credentials
		// and no user agent filter. A non-2xx status reaches the caller as an uncaught
		// UniformInterfaceException rather than a RemoteClientException.
		final Client client = Client.create();
        final WebResource webResource = client.resource(servingUrl);
        final ClientResponse response = webResource.accept("application/octet-stream").get(ClientResponse.class);
        // A non-success HTTP status is raised as an exception instead of returning the body.
        if ((response.getStatus() < 200) || (response.getStatus() >= 300)) {
            throw new UniformInterfaceException(response);
        }
        
        // Declared outside the try so that the finally block can close it.
        ByteArrayOutputStream bytes = null;
        
        try {
        	bytes = new ByteArrayOutputStream();
        	IOUtils.copy(response.getEntityInputStream(), bytes);
        	// A failure while copying the body falls through the empty catches, the stream is
        	// closed in finally, and the method returns null instead of partial bytes.
        	return bytes.toByteArray();
        	
        } catch (ClientProtocolException e) {
        	
        } catch (IOException e) {
        	
        } finally {
        	try {
        		if (null!=bytes) {
        			bytes.close();
        		}
        	} catch (IOException e) {
        		e.printStackTrace();
        	}
        }
        
        return null;
	}
}
