package com.taldelin.cookn.core.service;

import com.taldelin.cookn.core.model.Brand;
import com.taldelin.cookn.core.model.Category;
import com.taldelin.cookn.core.model.Food;
import com.taldelin.cookn.core.model.Group;
import com.taldelin.cookn.core.model.Persistable;
import com.taldelin.cookn.core.model.Recipe;
import com.taldelin.cookn.core.model.ShoppingList;
import com.taldelin.cookn.core.model.Unit;
import com.taldelin.cookn.core.sync.DeviceSyncState;
import com.taldelin.cookn.core.sync.SyncAction;
import com.taldelin.cookn.core.sync.SyncModelType;
import com.taldelin.cookn.sync.client.AccountServiceResponseKey;
import com.taldelin.cookn.sync.client.CloudAccountConfiguration;
import com.taldelin.cookn.sync.model.CategoryMemberSyncUnit;
import com.taldelin.cookn.sync.model.CloudAccount;
import com.taldelin.cookn.sync.model.DeletionSyncUnit;
import com.taldelin.cookn.sync.model.MediaSyncUnit;
import com.taldelin.cookn.sync.model.SyncContext;
import com.taldelin.cookn.sync.model.SyncEvent;
import com.taldelin.cookn.sync.model.ThemeSyncUnit;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Contract for cloud sync, cloud account management and the related account calls. Extends
 * Initializable, so implementations are set up through that lifecycle before use. The down, up,
 * incremental and media sync calls each do only part of the work per call, so callers keep calling
 * them until the returned SyncResult reports the sync is complete.
 */
public interface SyncService extends Initializable {

	/**
	 * The preference key to use when looking for/setting a value on 
	 * {@link com.taldelin.cookn.core.model.Preference} for the device sync state 
	 * ({@link DeviceSyncState}).
	 */
	public static final String PREF_KEY_DEVICE_SYNC_STATE = SyncService.class.getName() + ".DeviceSyncState";
	
	/**
	 * Gets the {@link SyncConfiguration} for this client instance.
	 * 
	 * @return {@link SyncConfiguration} for this client.
	 */
	SyncConfiguration getClientConfiguration();

	/**
	 * Gets the {@link DeviceSyncState} for this device. This method will return a new state if none 
	 * is found for the device.
	 * 
	 * @return {@link DeviceSyncState} for this device.
	 */
	DeviceSyncState getDeviceSyncState();

	/**
	 * Requests a {@link SyncLease} to sync. The lease is held until it has been released 
	 * via {@link #releaseSyncLease(SyncLease)}.
	 * 
	 * @return {@link SyncLease} for the sync.
	 */
	SyncLease requestSyncLease();
	
	/**
	 * Called when currently active sync lease should be released.
	 * 
	 * @param lease -- sync lease to release
	 * 
	 * @return true if the lease was released; false otherwise.
	 */
	boolean releaseSyncLease(SyncLease lease);

	/**
	 * Method to add a sync lease activity listener.
	 * 
	 * @param listener -- {@link SyncLeaseActivityListener} to add.
	 */
	void addSyncLeaseActivityListener(SyncLeaseActivityListener listener);

	/**
	 * Method to remove a sync lease activity listener.
	 * 
	 * @param listener -- {@link SyncLeaseActivityListener} to remove.
	 */
	void removeSyncLeaseActivityListener(SyncLeaseActivityListener listener);
	
	/**
	 * Add a {@link DownSyncProgressListener}.
	 * 
	 * @param listener -- listener to add.
	 */
	void addDownSyncProgressListener(DownSyncProgressListener listener);
	
	/**
	 * Remove a {@link DownSyncProgressListener}.
	 * 
	 * @param listener -- listener to remove.
	 */
	void removeDownSyncProgressListener(DownSyncProgressListener listener);
	
	/**
	 * Executes the {@link SyncService} to pull down the cloud data for the 
	 * given account id. Retrieves data from the cloud and stores each 
	 * chunk locally. The amount of data retrieved may be truncated for each 
	 * model (or group of related models). If the total amount of data is over the 
	 * set payload for the account configuration, then multiple executions of this
	 * method will be needed to retrieve all of the data until the 
	 * the complete result is reported.
	 * 
	 * @param context -- sync context for this down sync run.
	 *
	 * @return {@link SyncResult} result of the synchronization request.
	 * 		   Includes number of records synced.
	 *
	 */
	SyncResult initialDownSync(SyncContext context);

	/**
	 * Executes the {@link SyncService} to push up the initial set of data. Multiple runs of this 
	 * method may be needed until all of the data has been pushed up.
	 * 
	 * @param context -- sync context for this up sync run.
	 *
	 * @return {@link SyncResult} result of the synchronization request.
	 * 		   Includes number of records synced.
	 */
	SyncResult initialUpSync(SyncContext context);
	
	/**
	 * Executes an incremental sync of the data changed since the last sync.
	 * 
	 * @param context -- sync context for this sync run.
	 *
	 * @return {@link SyncResult} result of the synchronization request.
	 */
	SyncResult incrementalSync(SyncContext context);
		
	/**
	 * Try to sync new and or modified content within a SyncContext for service category of data. 
	 * So long as there is data to sync, 
	 * it will return a {@link SyncResult} with a {@link SyncStatus} of {@link SyncStatus#MORE}. 
	 * If all the dirty data has been sync'ed, then it will return {@link SyncStatus#COMPLETE}.
	 * Upstream errors will be returned as {@link SyncStatus#HUNG}
	 * 
	 * @param context -- {@link SyncContext} to sync with
	 * 
	 * @return {@link SyncResult} with sync results for the requested data.
	 */
	SyncResult mediaBackgroundUpSync(SyncContext context);
	
	/**
	 * Try to sync down new and or modified content since the last back up sync.
	 * <p>
	 * Executes the {@link SyncService} to pull down the cloud data for this account and for 
	 * modification/deletion events since the last sync. Each Media's 
	 * content will be set.
	 * 
	 * @param context -- {@link SyncContext} to sync with
	 * 
	 * @return {@link SyncResult} with sync results for the requested data.
	 */
	SyncResult mediaBackgroundDownSync(SyncContext context);

	/**
	 * Fetches the raw content of one media unit for the given account. Unlike
	 * downloadMediaContent, which takes only a URI, this call is scoped to a CloudAccount and a
	 * MediaSyncUnit.
	 */
	byte[] downloadMediaData(CloudAccount account, MediaSyncUnit mediaSyncUnit);
	
	/**
	 * Incremental shopping list sync - will upsync a modified or added 
	 * {@link ShoppingList}.
	 * 
	 * @param shoppingList -- new shopping list to sync account.
	 */
	void syncShoppingList(ShoppingList shoppingList);

	/**
	 * Creates a new CloudAccount Model object. Does not store it.
	 * 
	 * @param accountId -- ID for this account as in the local reference
	 * @param email -- Cloud account user name. This is the email address provided by 
	 * the user for the account.
	 * @param password -- Cloud password for the account.
	 * @param phoneNumber -- phoneNumber associated with the account.
	 * @param accountToken -- unique, requested account token (AKA ClientAccountId)
	 * @param orderNumber -- order number for the account.
	 * 
	 * @return {@link CloudAccount} for an account that does not exist in the cloud.
	 */
	CloudAccount createCloudAccount(
			String accountId, 
			String email,
			String password,
			String phoneNumber,
			String accountToken,
			String orderNumber);
	
	/**
	 * Stores a cloud account created via 
	 * {@link #createCloudAccount(String, String, String, String, String, String)}.
	 * 
	 * @param account -- account to store
	 * 
	 * @return {@link CloudAccount} created in data store.
	 */
	CloudAccount storeCloudAccount(CloudAccount account);

	/**
	 * Removes a cloud account from the datastore
	 * 
	 * @param account -- {@link CloudAccount} to remove 
	 * @return true if successful; false otherwise
	 */
	boolean removeCloudAccount(CloudAccount account);
	
	/**
	 * Determines if the info for an {@link CloudAccount} is valid - if all fields are there
	 * 
	 * @return boolean if the {@link CloudAccount} fields are complete 
	 */
	boolean isAccountComplete(CloudAccount account);
	
	/**
	 * Get the CloudAccountName via the id stored
	 * 
	 * @param account -- {@link CloudAccount} to look up in the cloud
	 * 
	 * @return {@link CloudAccount} for the stored id
	 */
	CloudAccount getCloudAccountName(CloudAccount account);
	
	/**
	 * Updates a cloud account into the system.
	 * 
	 * @param account -- account to update
	 * @param phoneNumber -- phone number for the account
	 */
	void updateAccount(CloudAccount account, String phoneNumber);
	
	/**
	 * Updates a cloud account into the system.
	 * 
	 * @param account -- account to update
	 */
	void updateAccount(CloudAccount account);
	
	/**
	 * Registers a Desktop device to a cloud account
	 * @param cloudAccount -- cloudAccount to register Device to
	 */
	CloudAccount registerDevice(CloudAccount cloudAccount) throws CloudAccountNotInitializedException;
			

	/**
	 * Retrieves all cloud accounts in the data store.
	 * 
	 * @return List of cloud accounts created/stored.
	 */
	List<CloudAccount> findCloudAccounts();
	
	/**
	 * Finds a cloud account by the human readable account name (email addresss)
	 * @param uuid -- the uuid for thehuman readable account name
	 * @return the matching {@link CloudAccount}
	 */
	CloudAccount findCloudAccount(String uuid);
	
	/**
	 * Finds only the Active Cloud Account in the system. Really, this should only 
	 * find one account which is marked active.
	 * 
	 * @return The configured, (already activated?) cloud account. 
	 */
	CloudAccount findActiveCloudAccount();

	/**
	 * Attempt to login a user to the CooknCloud service
	 * 
	 * @param email -- email, used for username.
	 * @param password -- account password
	 * @param rememberCredentials -- if true credentials will saved locally
	 * 
	 * @return An active {@link CloudAccount} for this email address and password.
	 */
	CloudAccount login(String email, String password, boolean rememberCredentials);

	/**
	 * Gets the configuration for the given {@link CloudAccount}.
	 * 
	 * @param account
	 * @return {@link CloudAccountConfiguration} for the given {@link CloudAccount}.
	 */
	CloudAccountConfiguration getCloudAccountConfiguration(CloudAccount account);

	/**
	 * Resend/send account the activation notice
	 * @param account -- {@link CloudAccount} to send email to
	 * @return {@link AccountServiceResponseKey}
	 */
	AccountServiceResponseKey resendActivationNotice(CloudAccount account);
	
	/**
	 * Resend/send the password change notice
	 * @param cloudAccountName -- the cloudaccount name
	 * @return {@link AccountServiceResponseKey}
	 */
	AccountServiceResponseKey sendPwordChangeNotice(String cloudAccountName);
	
	/**
	 * Attempt to find the latest sync event for a particular {@link SyncAction} and 
	 * {@link SyncModelType}. 
	 * 
	 * @param accountToken -- token of the account the event belongs to.
	 * @param modelType -- {@link SyncModelType} optional - if null, look for all.
	 * @param action -- {@link SyncAction}
	 * @return most recently created or <code>null</code> if nothing found.
	 */
	SyncEvent findSyncEvent(String accountToken, SyncModelType modelType, SyncAction action);

	/**
	 * Only storage method with SyncEvent to abstract updating
	 * SyncUpEvents out of the service and into persistence.
	 * 
	 * @param event
	 * @return null SyncEvent if fails, else the stored SyncEvent.
	 */
	SyncEvent storeSyncEvent(SyncEvent event);
	
	/**
	 * Create and store the SyncEvent for the given {@link Persistable} and {@link
	 * SyncAction}
	 * 
	 * @param persistable -- The object that needs to be synced (created, changed, or deleted).
	 * @param action--The {@link SyncAction} for the sync up event record.
	 */
	SyncEvent createUpSyncEvent(Persistable persistable, SyncAction action);
	
	/**
	 * Removes a sync.
	 * 
	 * @param event -- {@link SyncEvent} to remove.
	 * @return true if successful; false otherwise.
	 */
	boolean removeSyncEvent(SyncEvent event);
	
	/**
	 * Removes SyncEvents regardless of what {@link SyncModelType}s they're 
	 * related to but which meet the criteria.
	 * 
	 * @param olderThan -- time to perform the delete earlier than. 
	 * @param newerThan -- time to perform the delete newer than.
	 * 
	 * @return Number of SyncEvents removed.
	 */
	int removeSyncEvents(long olderThan, long newerThan);
	
	/**
	 * Validates if the Cloud Account is activated on the CookNShare 
	 * website - to be used to check status
	 * 
	 * @param cloudAccountName -- the cloud account to check
	 * @return true if account is activated; false otherwise
	 */
	boolean isAccountActivated(String cloudAccountName);

	/**
	 * Retrieves a list of all recipe ids that have sync units related to or 
	 * embedded by the recipe.
	 * 
	 * @param modifiedOnOrAfter -- {@link Date} to select against the
	 * recipe's last modified date. If specified will only return 
	 * recipe ids for recipes modified on or after this date. Can be 
	 * null to have no age restriction.
	 * 
	 * @return Collection of Recipe identifiers that have 
	 * {@link RecipeSyncUnit}s.
	 */
	Collection<Long> findRecipeSyncUnitIds(Date modifiedOnOrAfter);
	
	/**
	 * Retrieves a {@link Recipe} and all its related Sync Units.
	 * 
	 * @param recipeId -- identifier of the recipe to lookup.
	 * 
	 * @return Recipe for the given recipe id.
	 */
	Recipe findRecipe(Long recipeId);
	
	/**
	 * Retrieves a theme sync unit.
	 * 
	 * @param id -- identifier of the theme sync unit
	 * @return {@link ThemeSyncUnit} for the given id
	 */
	ThemeSyncUnit findThemeSyncUnit(Long id);
	
	/**
	 * Retrieves a page of theme sync units.
	 * 
	 * @param offset -- index of the first unit to return
	 * @param limit -- maximum number of units to return
	 * @return list of {@link ThemeSyncUnit}s
	 */
	List<ThemeSyncUnit> findAllThemeSyncUnits(int offset, int limit);
	
	/**
	 * Retrieves a list of all cookbook ids that have sync units related to or 
	 * embedded by the cookbook.
	 * 
	 * @param modifiedOnOrAfter -- {@link Date} to select against the
	 * cookbook's last modified date. If specified will only return 
	 * ids for cookbooks modified on or after this date. Can be 
	 * null to have no age restriction.
	 * 
	 * @return Collection of cookbook identifiers.
	 */
	Collection<Long> findCookBookSyncUnitIds(Date modifiedOnOrAfter);
	
	/**
	 * Retrieves a list of all {@link Brand} ids that have sync units related to or 
	 * embedded by the recipe.
	 * 
	 * @param modifiedOnOrAfter -- {@link Date} to select against the
	 * Brand's last modified date. If specified will only return 
	 * ids for brands modified on or after this date. Can be 
	 * null to have no age restriction.
	 * 
	 * @return Collection of Brand identifiers that have 
	 * {@link BrandSyncUnit}s.
	 */
	Collection<Long> findBrandIds(Date modifiedOnOrAfter);
	
	/**
	 * Retrieves the {@link Brand} for the given id.
	 * 
	 * @param brandId
	 * @return {@link Brand} for the id
	 */
	Brand  findBrand(Long brandId);

	/**
	 * Retrieves a list of all {@link Category} ids that have sync units related to or embedded 
	 * by the recipe.
	 * 
	 * @param modifiedOnOrAfter -- {@link Date} to select against the
	 * Category's last modified date. If specified will only return 
	 * ids for categories modified on or after this date. Can be 
	 * null to have no age restriction.
	 * 
	 * @return Collection of Category identifiers that have 
	 * {@link CategorySyncUnit}s.
	 */
	Collection<Long> findCategoryIds(Date modifiedOnOrAfter);

	
	/**
	 * Retrieves the {@link Category} for the given id.
	 * 
	 * @param categoryId
	 * @return {@link Category} for the id
	 */
	Category findCategory(Long categoryId);

	/**
	 * Retrieves a list of all {@link Group} ids that have sync units related to or embedded 
	 * by the recipe.
	 * 
	 * @param modifiedOnOrAfter -- {@link Date} to select against the
	 * Group's last modified date. If specified will only return 
	 * ids for groups modified on or after this date. Can be 
	 * null to have no age restriction.
	 * 
	 * @return Collection of Group identifiers that have 
	 * {@link GroupSyncUnit}s.
	 */
	Collection<Long> findGroupIds(Date modifiedOnOrAfter);

	
	/**
	 * Retrieves the {@link Group} for the given id.
	 * 
	 * @param groupId
	 * @return {@link Group} for the id
	 */
	Group findGroup(Long groupId);

	
	/**
	 * Retrieves a list of all {@link Unit} ids that have sync units related to or embedded 
	 * by the recipe.
	 * 
	 * @param modifiedOnOrAfter -- {@link Date} to select against the
	 * unit's last modified date. 
	 * 
	 * @return Collection of Unit identifiers that have 
	 * {@link UnitSyncUnit}s.
	 */
	Collection<Long> findUnitIds(Date modifiedOnOrAfter);

	
	/**
	 * Retrieves the {@link Unit} for the given id.
	 * 
	 * @param unitId
	 * @return {@link Unit} for the id
	 */
	Unit findUnit(Long unitId);

	/**
	 * Retrieves a list of all Food ids that have sync units related to or 
	 * embedded by the recipe.
	 * 
	 * @param modifiedOnOrAfter -- {@link Date} to select against the
	 * Food's last modified date. If specified will only return 
	 * ids for foods modified on or after this date. Can be 
	 * null to have no age restriction.
	 * 
	 * @return Collection of Food identifiers that have 
	 * {@link FoodSyncUnit}s.
	 */
	Collection<Long> findFoodIds(Date modifiedOnOrAfter);


	/**
	 * Retrieves the {@link Food} for the given id.
	 * 
	 * @param foodId
	 * @return {@link Food} for the id
	 */
	Food findFood(Long foodId);

	/**
	 * Looks up local up sync event and will return the beSyncEventId
	 * 
	 * @param modelType -- {@link SyncModelType}
	 * @param id -- id of synceventmodelId
	 * @return the beSyncEventId
	 */
	Long findUpSyncEventId(SyncModelType modelType, long id);
	
	/**
	 * Looks up local up sync event and will return the beSyncEventId
	 * 
	 * @param modelType -- {@link SyncModelType}
	 * @param uuid -- uuid of synceventmodelId
	 * @return the beSyncEventId
	 */
	Long findUpSyncEventId(SyncModelType modelType, String uuid);

	/**
	 * Find the {@link SyncEvent} by its id.
	 * 
	 * @param id -- id for te sync event
	 * @return {@link SyncEvent}
	 */
	SyncEvent findSyncEvent(Long id);

	/**
	 * Delete a {@link SyncEvent} from the local store
	 * 
	 * @param syncEvent -- syncEvent to delete by its id
	 * @return result of the delete
	 */
	int deleteSyncEvent(SyncEvent syncEvent);

	/**
	 * Delete the SyncEvents by id and {@link SyncModelType}
	 * 
	 * @param id -- id for the model
	 * @param modelType -- {@link SyncModelType}
	 * @return result of the removal
	 */
	int removeSyncEvents(String id, SyncModelType modelType);

	/**
	 * Pushes up a shortened version of the recipe in a SyncResult and removes the up sync 
	 * events for it
	 * 
	 * @param cloudAccountName -- cloud account name for registered device
	 * @param syncRecipe -- recipe to push up
	 */
	void captureFixUp(String cloudAccountName, Recipe syncRecipe);

	
	/**
	 * Creates an up sync event for a category membership.
	 * 
	 * @param id -- id of the category membership
	 * @param action -- {@link SyncAction} for the event
	 * 
	 * @return the created {@link SyncEvent}
	 */
	SyncEvent createCategoryMemberShipUpSyncEvent(String id, SyncAction action);

	/**
	 * Select a {@link CategoryMemberSyncUnit} 
	 * 
	 * @param uuid -- the uuid of the {@link CategoryMemberSyncUnit}
	 * 
	 * @return {@link CategoryMemberSyncUnit}
	 */
	CategoryMemberSyncUnit selectCategoryMemberShipByUuid(String uuid);

	/**
	 * Download a Media from the CooknCloud as a byte array
	 * 
	 * @param uri
	 * 
	 * @return byte[] of the media data
	 */
	byte[] downloadMediaContent(String uri);

	/**
   * Gets the number of cookbook credits that this user has purchased and has available.
	 * 
	 * @param cloudAccountName
   * @return int -- the number of cookbook credits
	 */
	int getCookbookCredits(String cloudAccountName);

	/**
   * Redeems cookbook credits for the given cookbook.
	 * 
	 * @param cloudAccountName
   * @param cookName
	 * @param cookbookUuid
	 */
	void redeemCookbookCredits(String cloudAccountName, String cookName, String cookbookUuid);

	
	/**
   * Update the user's email address on the site, CooknCloud, and locally
   * 
	 * @param cloudAccountName
   * @param newEmail -- new email address
   * @param phoneNumber -- phone number for the account
   * 
   * @return result code of the update.
   */
	int updateEmail(String cloudAccountName, String newEmail, String phoneNumber) throws Exception;

	/**
	 * Used to call cookn's member service that handles members purchasing a cookbook. 
	 * 
	 * @param cloudAccountName -- the account name
	 * @param purchaseOption -- what type of purchase (one time or credits)
	 * @param purchaseType -- whether owner of cookbook or guest of cookbook
	 * @param amount -- how much was spent
	 */
	void memberCookbookPurchase(String cloudAccountName, String purchaseOption, String purchaseType, double amount);

	/**
	 * Call for redeem theme credits - paid list only
	 * 
	 * @param cloudAccountName -- to redeem the credits for
	 * @param themeUuid -- the uuid of the theme that the account is redeeming credits for
	 */
	void redeemThemeCredits(String cloudAccountName, String themeUuid);
	
	/**
	 * Do an up-sync for the updated theme...
	 */
	void writeThemeListUpSyncEvent() throws SQLException;
	
	/**
	 * Looks up local deletion sync event and adds it to our model list
	 * 
	 * @return true if successfully added; false if it fails
	 */
	boolean storeDeletion(DeletionSyncUnit deletionSyncUnit);
	
	/**
	 * Checks for a deletion SyncEvent for up sync 
	 * or
	 * Use-Case: Media content needs to know if the SyncEvent is deleted
	 * 
	 * @return true if marked for deletion; false otherwise
	 */
	boolean isMarkedForDeletion(String uuid, SyncModelType type);

	/**
	 * DELETES ALL CLOUD DATA FROM WHICH THE ENTIRE COOKBOOK CONTENT CAN BE RE-CREATED
	 * 
	 * @return true if successful; false otherwise
	 */
	boolean deleteDatastoreContent();

	/**
	 * Deletes the Pinterest boards content.
	 * 
	 * @throws IOException 
	 */
	void deletePinterestBoardsContent() throws IOException;
	
	/**
	 * Deletes all cloud accounts from the data store.
	 */
	void deleteAllCloudAccounts() throws SQLException;

	/**
	 * Updates the password of the given account.
	 * 
	 * @param cloudAccount
	 * 
	 * @return true if successful; false otherwise
	 * @throws SQLException 
	 */
	boolean updatePassword(CloudAccount cloudAccount) throws SQLException;

	/**
	 * Checks whether this device exists for the given account.
	 * 
	 * @param cloudAccount
	 * 
	 * @return true if the device exists; false otherwise
	 */
	boolean deviceExists(CloudAccount cloudAccount);

	/**
	 * Delete the desktop account from the site-account mapping
	 * 
	 * @param cloudAccount
	 */
	boolean deleteCloudAccount(CloudAccount cloudAccount);

	/**
	 * Uploads an image for the given account.
	 * 
	 * @param cloudAccount
	 * @param localUrl
	 * @param bytes
	 * @return the resulting image reference
	 */
	public String uploadImage(CloudAccount cloudAccount, String localUrl, byte[] bytes);
	
	/**
	 * Gets the date the account's email was last verified.
	 * 
	 * @param cloudAccount
	 * 
	 * @return the last verify date
	 */
	int getEmailLastVerifyDate(CloudAccount cloudAccount);
	
	/**
	 * Updates the date the account's email was last verified.
	 * 
	 * @param cloudAccount
	 * 
	 * @return true if successful; false otherwise
	 */
	boolean updateEmailLastVerifyDate(CloudAccount cloudAccount);
	
	/**
	 * Deletes the local database.
	 */
	void deleteDatabase();

	/**
	 * Checks to see if the account has been prompted for a phone number
	 * @param cloudAccount
	 * 
	 * @return boolean
	 */
	boolean hasBeenPromptedForPhoneNumber(CloudAccount cloudAccount);

	/**
	 * Sets if the account has been prompted for a phone number
	 * @param cloudAccount
	 * @param promted
	 * 
	 * @return boolean
	 */
	boolean setHasBeenPromptedForPhoneNumber(CloudAccount cloudAccount, boolean promted);

	/**
	 * Gets the phone number of the given account.
	 * 
	 * @param cloudAccount
	 * 
	 * @return the phone number
	 */
	String getPhoneNumber(CloudAccount cloudAccount);



}
