package com.taldelin.cookn.core.service.impl;

import com.taldelin.cookn.core.CooknCoreException;
import com.taldelin.cookn.core.model.Brand;
import com.taldelin.cookn.core.model.Category;
import com.taldelin.cookn.core.model.Chapter;
import com.taldelin.cookn.core.model.CookBook;
import com.taldelin.cookn.core.model.CookBookDescriptor;
import com.taldelin.cookn.core.model.Descriptor;
import com.taldelin.cookn.core.model.Folder;
import com.taldelin.cookn.core.model.Food;
import com.taldelin.cookn.core.model.Group;
import com.taldelin.cookn.core.model.Label;
import com.taldelin.cookn.core.model.Media;
import com.taldelin.cookn.core.model.Menu;
import com.taldelin.cookn.core.model.Model;
import com.taldelin.cookn.core.model.Persistable;
import com.taldelin.cookn.core.model.PinterestBoardList;
import com.taldelin.cookn.core.model.Recipe;
import com.taldelin.cookn.core.model.RecipeDescriptor;
import com.taldelin.cookn.core.model.ShoppingList;
import com.taldelin.cookn.core.model.Theme;
import com.taldelin.cookn.core.model.ThemeList;
import com.taldelin.cookn.core.model.Unit;
import com.taldelin.cookn.core.perfmon.EventTimer;
import com.taldelin.cookn.core.persistence.dao.BrandsDao;
import com.taldelin.cookn.core.persistence.dao.CategoryDao;
import com.taldelin.cookn.core.persistence.dao.CookBookDao;
import com.taldelin.cookn.core.persistence.dao.FolderDao;
import com.taldelin.cookn.core.persistence.dao.FoodDao;
import com.taldelin.cookn.core.persistence.dao.GroupDao;
import com.taldelin.cookn.core.persistence.dao.LabelDao;
import com.taldelin.cookn.core.persistence.dao.MediaDao;
import com.taldelin.cookn.core.persistence.dao.MenuDao;
import com.taldelin.cookn.core.persistence.dao.RecipeDao;
import com.taldelin.cookn.core.persistence.dao.SyncDao;
import com.taldelin.cookn.core.persistence.dao.ThemeDao;
import com.taldelin.cookn.core.persistence.dao.UnitsDao;
import com.taldelin.cookn.core.persistence.exception.PersistenceException;
import com.taldelin.cookn.core.progress.ProgressNotifier;
import com.taldelin.cookn.core.service.CloudAccountNotInitializedException;
import com.taldelin.cookn.core.service.CooknServiceException;
import com.taldelin.cookn.core.service.DatastoreIntegrityService;
import com.taldelin.cookn.core.service.DownSyncProgressListener;
import com.taldelin.cookn.core.service.PreferencesService;
import com.taldelin.cookn.core.service.ServiceFactory;
import com.taldelin.cookn.core.service.SyncConfiguration;
import com.taldelin.cookn.core.service.SyncLease;
import com.taldelin.cookn.core.service.SyncLeaseActivityListener;
import com.taldelin.cookn.core.service.SyncResult;
import com.taldelin.cookn.core.service.SyncResultStatus;
import com.taldelin.cookn.core.service.SyncService;
import com.taldelin.cookn.core.support.FileSupport;
import com.taldelin.cookn.core.support.MediaSupport;
import com.taldelin.cookn.core.sync.DeviceSyncState;
import com.taldelin.cookn.core.sync.FileSystemSyncFileStorageManager;
import com.taldelin.cookn.core.sync.SecuritySupport;
import com.taldelin.cookn.core.sync.SyncAction;
import com.taldelin.cookn.core.sync.SyncEventState;
import com.taldelin.cookn.core.sync.SyncFileStorageManager;
import com.taldelin.cookn.core.sync.SyncKind;
import com.taldelin.cookn.core.sync.SyncModelType;
import com.taldelin.cookn.core.sync.SyncType;
import com.taldelin.cookn.core.util.CoreBackupUtil;
import com.taldelin.cookn.core.util.StringUtil;
import com.taldelin.cookn.core.util.SyncSupport;
import com.taldelin.cookn.core.util.Timespan;
import com.taldelin.cookn.core.util.Version;
import com.taldelin.cookn.core.util.VersionCheckUtil;
import com.taldelin.cookn.sync.client.AccountInactiveException;
import com.taldelin.cookn.sync.client.AccountManagementResult;
import com.taldelin.cookn.sync.client.AccountNotFoundException;
import com.taldelin.cookn.sync.client.AccountServiceResponseKey;
import com.taldelin.cookn.sync.client.CloudAccountConfiguration;
import com.taldelin.cookn.sync.client.CloudAccountMgmtClient;
import com.taldelin.cookn.sync.client.CloudAccountSyncClient;
import com.taldelin.cookn.sync.client.DesktopCloudAccountMgmtClient;
import com.taldelin.cookn.sync.client.DesktopCloudAccountSyncClient;
import com.taldelin.cookn.sync.client.IncorrectPasswordException;
import com.taldelin.cookn.sync.client.InvalidAccountSaltException;
import com.taldelin.cookn.sync.client.RemoteClientException;
import com.taldelin.cookn.sync.client.SyncDownloadResult;
import com.taldelin.cookn.sync.client.SyncDownloadResultBuilder;
import com.taldelin.cookn.sync.client.SyncServiceResponseKey;
import com.taldelin.cookn.sync.client.SyncUploadResult;
import com.taldelin.cookn.sync.json.v3.SyncDownloadResultDeserializer;
import com.taldelin.cookn.sync.model.CategoryMemberSyncUnit;
import com.taldelin.cookn.sync.model.CloudAccount;
import com.taldelin.cookn.sync.model.DeletionSyncUnit;
import com.taldelin.cookn.sync.model.MediaSyncUnit;
import com.taldelin.cookn.sync.model.SyncContext;
import com.taldelin.cookn.sync.model.SyncEvent;
import com.taldelin.cookn.sync.model.SyncWork;
import com.taldelin.cookn.sync.model.ThemeSyncUnit;
import com.taldelin.cookn.sync.preprocessor.DownSyncPreprocessor;
import com.taldelin.cookn.sync.processor.Provider;
import com.taldelin.cookn.sync.processor.SyncModelProcessor;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

/**
 * The default implementation of the SyncService interface for the desktop platform.
 */
public class DefaultSyncService implements SyncService
{
	/** The error message logged when a cloud account fails to be stored in the datastore */
	private static final String ERR_ACCOUNT_DATASTORE_WRITE
		= "A Cloud Account for ''{0}'' was created, but could not be stored because of an unexpected datastore error. You can activate your account and login.";

	/** The error message logged during local datastore errors. */
	private static final String ERR_LOCAL_DATASTORE_WRITE = "An unexpected local datastore error has occurred; unable to perform synchronization with the Cook'n Cloud at this time.";

	/** The error message logged when a Cloud Account fails to be created */
	private static final String ERR_ACCOUNT_SERVICE_CREATE = "A Cloud Account for ''{0}'' could not be created; the Cloud Account service failed unpexectedly. Please try to create your accoung again later.";

	/** The error message logged when a cloud account cannot be updated */
	private static final String ERR_ACCOUNT_SERVICE_UPDATE = "A Cloud Account for ''{0}'' could not be updated; the Cloud Account service failed unpexectedly. Please try to create your accoung again later.";

	/** The error message logged when a device fails registration */
	private static final String ERR_DEVICE_REGISTRATION = "This computer could not be registered as a valid device on your Cloud Account; Cook'n will attempt to register your computer with your Cloud Account the next time you try to synchronize your data.";

	/** The error message logged when a login attempt is made with no email address */
	private static final String ERR_NULL_EMAIL = "You must provide an email address in order to login to your Cloud Account.";

	/** The error message logged when a login attempt is made with no password */
	private static final String ERR_NULL_PASS = "You must provide a password in order to login to your Cloud Account.";

	/** The error message used when a sync session cannot be created */
	private static final String ERR_ACCOUNT_SERVICE_CREATE_SESSION_FAILURE = "The Cook'n Cloud account management service failed while trying to create a sync session.";

	/** The error message logged when a session can't be logged locally */
	private static final String ERR_UNABLE_TO_LOG_SESSION_INFO = "A sync session has been created, but could not be logged locally; sync cannot be completed.";

	/** The error message used when an existing sync session cannot be closed */
	private static final String ERR_ACCOUNT_SERVICE_CLOSE_SESSION_FAILURE = "The Cook'n Cloud Account Management Service failed while trying to close an existing sync session; the session will timeout on it's own shortly.";

	/**
	 * The error message logged by the sync server when an invalid last sync update timestamp
	 * is submitted during a sync session.
	 */
	private static final String ERR_ACCOUNT_SERVICE_RESET_LAST_SYNC_TIMESTAMP_FAILURE = "An unexpected error occurred while preparing to synchronize data down from the Cook'n Cloud account; unable to sync at this time.";

	/** The message logged when some models logged for sync in local datastore cannot be found */
	private static final String MSG_SYNC_MODELS_NOT_FOUND
		= "Some {0} models logged for sync were not found in the database (logged={1}, found={2})";

	/** The error message used when checking whether a device exists fails */
	private static final String ERR_DEVICE_EXISTS_FAILURE = "The Cook'n Cloud Account Management Service failed check if device exists.";

	/** The error message used when an image upload fails */
	private static final String IMAGE_UPLOAD_FAILURE = "The Cook'n Cloud Account Sync Service failed to upload image.";

	/** The error message used when the email last verify date cannot be retrieved */
	private static final String GET_EMAIL_LAST_UPDATE_FAILURE = "The Cook'n Cloud Account Sync Service failed to get email last update date.";

	/** The error message used when the email last verify date cannot be updated */
	private static final String UPDATE_EMAIL_LAST_UPDATE_FAILURE = "The Cook'n Cloud Account Sync Service failed to update email last update date.";

	private static final String DVODB = "dvodb";

	private static final String THEME = "themes";

	/** The instance of the logger */
	private final Logger LOG = Logger.getLogger("SyncService");

	/** Reference to the remote account service client */
	private CloudAccountMgmtClient cloudAccountMgmtClient;

	/** Reference to the remote sync service client */
	private CloudAccountSyncClient cloudAccountSyncClient;

	/** Reference to the recipe data access object */
	private RecipeDao recipeDao;

	/** Reference to the cookbook data access object */
	private CookBookDao cookBookDao;

	/** The data access object for folder domain objects */
	private FolderDao folderDao;

	/** The data access object for brand domain objects */
	private BrandsDao brandDao;

	/** The data access object for category domain objects */
	private CategoryDao categoryDao;

	/** The data access object for group domain objects */
	private GroupDao groupDao;

	/** Reference to the unit data access object */
	private UnitsDao unitDao;

	/** Reference to the food data access object */
	private FoodDao foodDao;

	/** The data access object for synchronization-related information */
	private SyncDao syncDao;

	/** Reference to the theme data access object */
	private ThemeDao themeDao;

	/** Reference to the menu data access object */
	private MenuDao menuDao;

	/** Reference to the label data access object */
	private LabelDao labelDao;

	private MediaDao mediaDao;

	/** The current sync lease, if any */
	private Lease lease;

	/** The manager for synchronization file storage needs */
	private final SyncFileStorageManager fileStorageManager = new FileSystemSyncFileStorageManager();

	/** The sync model processor provider */
	private Provider<SyncModelProcessor<?>, SyncModelType> processorProvider;

	/** The down-synchronization pre-processor provider */
	private Provider<DownSyncPreprocessor, SyncModelType> preprocessorProvider;

	/** The collection of registered down sync progress listeners */
	private List<DownSyncProgressListener> downSyncProgressListeners = Collections.<DownSyncProgressListener> emptyList();

	/** The list of SyncLeaseActivityListeners wishing to keep track of lease requests */
	private List<SyncLeaseActivityListener> syncLeaseActivityListeners;

	/** The timestamp of the most recent check for updated themes  */
	private Long lastThemeCheckTimestamp = null;

	/** The configuration describing how client synchronization will be performed. */
	private SyncConfiguration configuration = null;

	/** Map of SyncModelType to SyncDataProvider instance */
	private Map<SyncModelType, SyncDataProvider> dataProviderMap = null;

	/**
	 * Assign the model processor provider.
	 * @param processorProvider The model processor provider.
	 */
	public void setProcessorProvider(Provider<SyncModelProcessor<?>, SyncModelType> processorProvider)
	{
		this.processorProvider = processorProvider;
	}

	/**
	 * Assign the model down sync preprocessor provider.
	 * @param preprocessorProvider The model preprocessor provider.
	 */
	public void setPreprocessorProvider(Provider<DownSyncPreprocessor, SyncModelType> preprocessorProvider)
	{
		this.preprocessorProvider = preprocessorProvider;
	}

	/**
	 * Assign the cloud account sync client.
	 * @param syncClient The cloud account sync client.
	 */
	public void setCloudAccountSyncClient(DesktopCloudAccountSyncClient syncClient)
	{
		this.cloudAccountSyncClient = syncClient;
	}

	/**
	 * Assign the cloud account management client.
	 * @param accountManagementClient The cloud account management client.
	 */
	public void setCloudAccountMgmtClient(DesktopCloudAccountMgmtClient accountManagementClient)
	{
		this.cloudAccountMgmtClient = accountManagementClient;
	}

	/**
	 * @param mediaDao the mediaDao to set
	 */
	public void setMediaDao(MediaDao mediaDao)
	{
		this.mediaDao = mediaDao;
	}

	/**
	 * Assign the data access object for synchronization-related information.
	 * @param syncDao The synchronization data access object.
	 */
	public void setSyncDao(SyncDao syncDao)
	{
		this.syncDao = syncDao;
	}

	/**
	 * Assign the food data access object.
	 * @param foodDao The data access object for foods.
	 */
	public void setFoodDao(FoodDao foodDao)
	{
		this.foodDao = foodDao;
	}

	/**
	 * Assign the unit data access object.
	 * @param unitsDao The data access object for units.
	 */
	public void setUnitDao(UnitsDao unitsDao)
	{
		this.unitDao = unitsDao;
	}

	/**
	 * Assign the group data access object.
	 * @param groupDao The data access object for groups.
	 */
	public void setGroupDao(GroupDao groupDao)
	{
		this.groupDao = groupDao;
	}

	/**
	 * Assign the category data access object.
	 * @param categoryDao The data access object for categories.
	 */
	public void setCategoryDao(CategoryDao categoryDao)
	{
		this.categoryDao = categoryDao;
	}

	/**
	 * Assign the brand data access object.
	 * @param brandsDao The data access object for brands.
	 */
	public void setBrandDao(BrandsDao brandsDao)
	{
		this.brandDao = brandsDao;
	}

	/**
	 * @param folderDao The folderDao to set.
	 */
	public void setFolderDao(FolderDao folderDao)
	{
		this.folderDao = folderDao;
	}

	/**
	 * Assign the reference to the recipe data access object.
	 * @param recipeDao The recipe data access object.
	 */
	public void setRecipeDao(RecipeDao recipeDao)
	{
		this.recipeDao = recipeDao;
	}

	/**
	 * Assign the reference to the cookbook data access object.
	 * @param cookBookDao The cookbook data access object.
	 */
	public void setCookBookDao(CookBookDao cookBookDao)
	{
		this.cookBookDao = cookBookDao;
	}

	/**
	 * Assign the reference to the theme data access object.
	 * @param themeDao The theme data access object.
	 */
	public void setThemeDao(ThemeDao themeDao)
	{
		this.themeDao = themeDao;
	}

	/**
	 * Assign the reference to the menu data access object.
	 * @param menuDao The menu data access object.
	 */
	public void setMenuDao(MenuDao menuDao)
	{
		this.menuDao = menuDao;
	}

	/**
	 * Assign the reference to the label data access object.
	 * @param labelDao The label data access object.
	 */
	public void setLabelDao(LabelDao labelDao)
	{
		this.labelDao = labelDao;
	}

	/**
	 * Initialize the underlying synchronization configuration of this service.
	 * @return True if and only if initialization was successful.
	 */
	@Override
	public boolean initializeConfiguration()
	{
		// We're going to log sync events if a cloud account is activated locally
		CloudAccount account = null;
		// A new workspace has no database yet: it is created before its first use.
		if (!FileSupport.getDataFile(DVODB + ".properties").exists()) syncDao.createNewDatabase();
		try
		{
			account = syncDao.selectActiveCloudAccount();
		}
		catch (SQLException e)
		{
			account = null;
		}

		// Sync events are logged only when an active account exists when this runs. A datastore
		// error counts as no account, so logging is off.
		final boolean IS_LOGGING_SYNC_EVENTS = account != null;

		SyncConfiguration configuration = new SyncConfiguration()
		{
			public Timespan getIncrementalPeriod()
			{
				return Timespan.TEN_MINUTES;
			}

			public Timespan getIncrementalDelay()
			{
				return Timespan.FIVE_MINUTES;
			}

			public Timespan getMediaDelay()
			{
				return Timespan.FIVE_SECONDS;
			}

			public boolean isLoggingSyncEvents()
			{
				return IS_LOGGING_SYNC_EVENTS;
			}
		};

		// The logging flag is pushed to the DAO before the configuration is published. Calling
		// this again after an account is created or logged in turns logging on.
		syncDao.setLogSyncEventsFlag(configuration.isLoggingSyncEvents());

		this.configuration = configuration;

		return true;
	}

	/**
	 * Get the status of the sync service regarding initialization.
	 * @return Return true if and only if the service has been initialized.
	 */
	@Override
	public boolean isInitialized()
	{
		if (configuration != null) return true;
		return false;
	}

	/**
	 * Get the synchronization client configuration.
	 * @return Return the synchronization client configuration.
	 */
	@Override
	public SyncConfiguration getClientConfiguration()
	{
		return configuration;
	}

	/**
	 * Register the specified listener to receive notifications abnout down synchronization
	 * data processing.
	 * @param listener The listener to register; ignored if null.
	 */
	@Override
	public void addDownSyncProgressListener(DownSyncProgressListener listener)
	{
		if (listener != null)
		{
			// The field starts as a shared immutable empty list, so a mutable list must replace it
			// before the first add. The same check re-creates the list whenever it has emptied.
			if (downSyncProgressListeners.isEmpty()) downSyncProgressListeners = new java.util.ArrayList<DownSyncProgressListener>();
			downSyncProgressListeners.add(listener);
		}
	}

	/**
	 * Remove the specified listener from the registry of down synchronization progress
	 * listeners.
	 * @param listener The previously registered listener to remove; ignored if null.
	 */
	@Override
	public void removeDownSyncProgressListener(DownSyncProgressListener listener)
	{
		if (listener != null && ! downSyncProgressListeners.isEmpty())
		{
			downSyncProgressListeners.remove(listener);
		}
	}

	@Override
	public void addSyncLeaseActivityListener(SyncLeaseActivityListener syncLeaseListener)
	{
		if (syncLeaseListener != null && syncLeaseActivityListeners == null)
		{
			syncLeaseActivityListeners = new LinkedList<SyncLeaseActivityListener>();
		}
		syncLeaseActivityListeners.add(syncLeaseListener);
	}

	@Override
	public void removeSyncLeaseActivityListener(SyncLeaseActivityListener syncLeaseActivityListener)
	{
		if (syncLeaseActivityListener != null
			&& syncLeaseActivityListeners != null
			&& syncLeaseActivityListeners.contains(syncLeaseActivityListener))
		{
			syncLeaseActivityListeners.remove(syncLeaseActivityListener);
		}
	}

	/**
	 * Attempt to acquire a <tt>SyncLease</tt> from the service.
	 * @return Return the lease <tt>if</tt> one was obtained, else the <tt>null</tt>. <em>Note:</em>
	 *         The service cannot guarantee that a lease will be obtained with every request.
	 */
	@Override
	public SyncLease requestSyncLease()
	{
		// Only one lease exists at a time. Callers that get null must try again after the holder
		// releases it.
		synchronized (this)
		{
			if (lease == null)
			{
				lease = new Lease(UUID.randomUUID().toString());

				return lease;
			}
			else
			{
				return null;
			}
		}
	}

	/**
	 * Attempt to release a <tt>SyncLease</tt> back to the service.
	 * @param lease The previously acquired <tt>SyncLease</tt>
	 * @return True if the lease was successfully returned.
	 */
	@Override
	public boolean releaseSyncLease(SyncLease lease)
	{
		if (lease == null || ! (lease instanceof DefaultSyncService.Lease)) return false;

		synchronized (this)
		{
			Lease _lease = (Lease) lease;
			// Releasing when no lease is held still invalidates the given lease and reports
			// success. A lease that does not match the current one is left untouched and false is
			// returned.
			if (this.lease == null)
			{
				_lease.invalidate();
				return true;
			}
			else if (this.lease.equals(_lease))
			{
				this.lease = null;

				_lease.invalidate();

				return true;
			}
		}

		return false;
	}

	/**
	 * @return the deviceSyncState
	 */
	@Override
	public DeviceSyncState getDeviceSyncState()
	{
		PreferencesService prefs = ServiceFactory.getInstance().getPreferencesService();
		DeviceSyncState deviceSyncState = DeviceSyncState.forValue(prefs.getString(
			PREF_KEY_DEVICE_SYNC_STATE,
			null));
		// On first read the state is derived from whether an active account exists, and it is
		// stored so later reads agree.
		if (deviceSyncState == null)
		{
			// default is none, if there is an active account, then we are synchronized
			if (findActiveCloudAccount() == null)
			{
				deviceSyncState = DeviceSyncState.NONE;
			}
			else
			{
				deviceSyncState = DeviceSyncState.SYNCHRONIZED;
			}
			prefs.setValue(PREF_KEY_DEVICE_SYNC_STATE, deviceSyncState.value());
			prefs.storePreferences();
		}

		return deviceSyncState;
	}

	/**
	 * Use the specified email address and password to login to an existing Cloud Account into which Cook'n
	 * data can be synchronized. If an account associated with the specified email cannot be found, then an attempt
	 * will be made to login to a new account. This may succeed in the case that a Cloud Account has been created
	 * through the official account website, but has not been seen by this device (this method will create the "new"
	 * account in the sense that Cook'n will create and save the locally saved data required to sync with the
	 * account for future operations).
	 * @param email The email of the account for which to login.
	 * @param password The password of the account for which to login.
	 * @param autoSync True if data synchronization should be performed whenever the data changes locally or remotely.
	 * @return The existing or newly created cloud account with which this Cook'n install can synchronize data.
	 */
	@Override
	public CloudAccount login(String email, String password, boolean autoSync)
	{
		if (email == null || email.isEmpty()) throw new CooknServiceException(ERR_NULL_EMAIL);
		if (password == null || password.isEmpty()) throw new CooknServiceException(ERR_NULL_PASS);

		CloudAccount account = findCloudAccount(email);
		if (account == null)
		{
			account = loginToNewAccount(email, password, autoSync);
		}
		else
		{
			account = loginToExistingAccount(account, password, autoSync);
		}

		return account;
	}

	/**
	 * Login to an existing account on the cloud using the provided password and auto-sync configuration.
	 * @param account The locally known cloud account.
	 * @param password The password with which to authenticate the attempted login.
	 * @param autoSync Automatic synchronization enabled or disabled.
	 * @return The existing cloud account to which Cook'n is mapped.
	 */
	private CloudAccount loginToExistingAccount(CloudAccount account, String password, boolean autoSync)
	{
		// This is read before the account is rebuilt as the current default. It decides below
		// whether the sync state must be reset.
		boolean wasCurrentDefault = account.isCurrentDefault();

		// The password is hashed with the account's locally stored salt. A stale salt produces a
		// mismatch, which is reported below as InvalidAccountSaltException when the device is
		// unknown.
		String passwordHash = SecuritySupport.buildValueSaltedHash(password, account.getSalt());
		AccountManagementResult result = cloudAccountMgmtClient.login(account.getAccountId(), passwordHash);
		AccountServiceResponseKey responseKey = result.responseKey();
		if (responseKey == AccountServiceResponseKey.LOGIN_SUCCESSFUL)
		{
			// Assign the password to the existing local account can persist the updated local account
			account.setPasswordPlainText(password);
			account.setAutoSync(autoSync);

			// A device is registered only for accounts without a device id. registerDevice also
			// writes the account, so no separate write is needed on this path.
			if (account.getDeviceId() == null || account.getDeviceId().isEmpty())
			{
				try
				{
					// Make the newly logged in account the default and activate it
					account = new CloudAccount.Builder(account).currentDefault(Boolean.TRUE).password(password).autoSync(
						autoSync).build();

					// Register a device for the account. This process will automatically write the account
					// into the local datastore. Note that a device will not be registered with the account
					// unless the remote account management service accepts and processes the device registration request.
					account = registerDevice(account);
				}
				catch (CloudAccountNotInitializedException e)
				{
					// An uninitialized account is passed to the caller, while other registration
					// failures only log, because registration is tried again next time.
					throw e;
				}
				catch (CooknServiceException e)
				{
					LOG.error("DefaultSyncService.login: Unable to register cloud account device; will try again next time", e);
				}
			}
			else
			{
				// Make the newly logged in account the default and activate it
				account = new CloudAccount.Builder(account).currentDefault(Boolean.TRUE).password(password).autoSync(
					autoSync).build();

				// Write this account to disk
				try
				{
					account = syncDao.writeCloudAccount(account);
				}
				catch (SQLException e)
				{
					LOG
						.error(
							"DefaultSyncService.login: Unable to write cloud account data to datastore; will try again next time",
							e);
				}
			}

			// Reset the synchronization-related state data if necessary
			if (! wasCurrentDefault)
			{
				setDeviceSyncState(DeviceSyncState.NONE);
			}

			// The email from the server takes precedence, and the local record is updated to match
			// it.
			if (! account.getEmailAddress().equals(result.getEmailAddress()))
			{
				try
				{
					syncDao.updateEmail(account.getAccountId(), result.getEmailAddress());
				}
				catch (SQLException e)
				{
					LOG.error("DefaultSyncService.login: Unable to update cloud account email address to datastore", e);
				}
			}

			return account;
		}
		else if (responseKey == AccountServiceResponseKey.AUTHENTICATION_TOKEN_MISMATCH)
		{
			// A token mismatch on a known device means a wrong password. On an unknown device it
			// is treated as a salt mismatch.
			if (deviceExists(account))
			{
				throw new IncorrectPasswordException(result);
			}
			else
			{
				throw new InvalidAccountSaltException(result);
			}
		}
		else if (responseKey == AccountServiceResponseKey.ACCOUNT_NOT_FOUND_FOR_EMAIL
			|| responseKey == AccountServiceResponseKey.ACCOUNT_NOT_FOUND_FOR_ID)
		{
			// Delete the account from the local datastore
			deleteCloudAccount(account);

			// Trigger an AccounNotFoundException
			throw new AccountNotFoundException(result);
		}
		else if (responseKey == AccountServiceResponseKey.AUTHENTICATION_ACCOUNT_INACTIVE)
		{
			throw new AccountInactiveException(result);
		}
		else
		{
			throw new CooknServiceException(result);
		}
	}

	/**
	 * Delete from the datastore the cloud account associated with the specified account.
	 * @param account The cloud account to delete.
	 * @return True if and only if the account was removed.
	 */
	@Override
	public boolean deleteCloudAccount(CloudAccount account)
	{
		try
		{
			return syncDao.deleteCloudAccount(account);
		}
		catch (SQLException e)
		{
			return false;
		}
	}

	/**
	 * Login to a new account on the cloud using the provided email, password, and auto-sync
	 * configuration.
	 * @param email The email address associated with the account to login.
	 * @param password The password we'll use to authenticate the request.
	 * @param autoSync Automatic synchronization enabled or disabled.
	 * @return The existing cloud account to which Cook'n is mapped.
	 */
	private CloudAccount loginToNewAccount(String email, String password, boolean autoSync)
	{
		CloudAccount account = null;

		// Request account info
		AccountManagementResult result = cloudAccountMgmtClient.requestInfo(email, password);
		// Account info is requested with the email first, to get the id and salt needed to build
		// the login hash.
		if (result.responseKey() != AccountServiceResponseKey.ACCOUNT_VALUE_PROVIDED)
		{
			throw new CooknServiceException(result, result.messageParameters());
		}

		// The values we need to build our cloud account model object and update its password
		String accountId = result.getId();
		String salt = result.getSalt();
		String passwordHash = SecuritySupport.buildValueSaltedHash(password, salt);

		result = cloudAccountMgmtClient.login(accountId, passwordHash);
		if (result.responseKey() == AccountServiceResponseKey.LOGIN_SUCCESSFUL)
		{
			// Create a new Cloud Account model and attempt to register a device for it. This process will automatically
			// insert the "new"
			// account into the local datastore. Note that a device will not be registered with the account unless the
			// remote account
			// management service accepts and processes the device registration request made by that method.

			// Fill out all information we can about this account
			account = new CloudAccount.Builder().accountId(accountId).autoSync(autoSync).currentDefault(
				Boolean.TRUE).dateCreated(System.currentTimeMillis()).emailAddress(email).password(password).salt(
				salt).dateRegistered(System.currentTimeMillis()).originatingDevice(Boolean.FALSE).build();

			// Write this account to disk
			try
			{
				account = syncDao.writeCloudAccount(account);

				// reset sync state
				setDeviceSyncState(DeviceSyncState.NONE);
			}
			catch (SQLException e)
			{
				LOG
					.error(
						"DefaultSyncService.login: Unable to write cloud account data to datastore; will try again next time",
						e);
			}

			account = registerDevice(account);

			// initialize configuration
			initializeConfiguration();
		}
		else if (result.responseKey() == AccountServiceResponseKey.AUTHENTICATION_TOKEN_MISMATCH)
		{
			if (account == null || deviceExists(account))
			{
				throw new IncorrectPasswordException(result);
			}
			else
			{
				throw new InvalidAccountSaltException(result);
			}
		}
		else if (result.responseKey() == AccountServiceResponseKey.ACCOUNT_NOT_FOUND_FOR_EMAIL
			|| result.responseKey() == AccountServiceResponseKey.ACCOUNT_NOT_FOUND_FOR_ID)
		{
			throw new AccountNotFoundException(result);
		}
		else if (result.responseKey() == AccountServiceResponseKey.AUTHENTICATION_ACCOUNT_INACTIVE)
		{
			throw new AccountInactiveException(result);
		}
		else
		{
			throw new CooknServiceException(result);
		}

		return account;
	}

	/**
	 * Is the account referenced by the given email address activated so that we can login?
	 * @param emailAddress The email address for the account.
	 * @return True if and only if the account is activated.
	 */
	@Override
	public boolean isAccountActivated(String emailAddress)
	{
		if (emailAddress == null || emailAddress.isEmpty())
		{
			throw new CooknServiceException(ERR_NULL_EMAIL);
		}

		AccountManagementResult result = cloudAccountMgmtClient.isAccountActive(emailAddress);
		if (AccountServiceResponseKey.ACCOUNT_VALUE_PROVIDED == result.responseKey())
		{
			if (result.isActive() != null && result.isActive())
			{
				return true;
			}
		}
		else
		{
			throw new CooknServiceException(result);
		}

		return false;
	}

	/**
	 * Create a cloud account on the server so that this install of Cook'n can begin synchronizing data.
	 * @param email The email address associated with the account to create.
	 * @param password The password associated with the account.
	 * @return The account into which we can synchronize this install of Cook'n.
	 */
	@Override
	public CloudAccount createCloudAccount(String email, String password, String firstName, String middleName, String lastName, String phoneNumber)
	{
		if (email == null || password == null)
		{
			return null;
		}

		// Version 12 needs first, middle and last names. A missing one makes this return null
		// without contacting the server.
		if (Version.isVersion12() && (firstName == null || middleName == null || lastName == null))
		{
			return null;
		}

		CloudAccount account = findCloudAccount(email);
		// Any local account with this email is deleted before creation is attempted, even if the
		// server then rejects it.
		if (account != null)
		{
			deleteCloudAccount(account);
		}

		AccountManagementResult accountResult = null;

		// Ask the server to create the related sync account
		try
		{
			accountResult = cloudAccountMgmtClient.createAccount(email, password, firstName, middleName, lastName, phoneNumber);

			// Check to see if the account already exists
			AccountServiceResponseKey key = AccountServiceResponseKey.fromString(accountResult.key());
			// An existing account raises inside the try, so the generic catch below wraps it again
			// as an account-creation failure.
			if (key == AccountServiceResponseKey.ACCOUNT_ALREADY_EXISTS)
			{
				throw new CooknServiceException(accountResult.key(), accountResult.getMessage());
			}

			// Refresh the sync configuration
			initializeConfiguration();
		}
		catch (RemoteClientException e)
		{
			LOG.error("DefaultSyncService.createCloudAccount: Failed while creating a cloud account", e);
			throw e;
		}
		catch (Exception e)
		{
			LOG.error("DefaultSyncService.createCloudAccount: Failed while creating a cloud account", e);
			throw new CooknServiceException(e, ERR_ACCOUNT_SERVICE_CREATE, email);
		}

		// Reject an invalid email address or any other unsuccessful result
		if (AccountServiceResponseKey.fromString(accountResult.key()) == AccountServiceResponseKey.EMAIL_ADDRESS_INVALD)
		{
			throw new CooknServiceException(accountResult.getMessage());
		}

		if (AccountServiceResponseKey.fromString(accountResult.key()) != AccountServiceResponseKey.ACCOUNT_CREATED_SUCCESSFULLY)
		{
			throw new CooknServiceException(accountResult.key(), accountResult.defaultMessage(), accountResult.messageParameters());
		}

		// Create a sync account model to store and use locally
		String accountId = accountResult.getId();
		String salt = accountResult.getSalt();
		String accountEmail = accountResult.getEmailAddress();

		// Create a new Cloud Account model and attempt to register a device for it. This process will automatically
		// insert the "new"
		// account into the local datastore. Note that a device will not be registered with the account unless the
		// remote account
		// management service accepts and processes the device registration request made by that method.

		// Fill out all information we can about this account
		account = new CloudAccount.Builder().accountId(accountId).autoSync(Boolean.TRUE).currentDefault(
			Boolean.TRUE).dateCreated(System.currentTimeMillis()).emailAddress(accountEmail).firstName(firstName).middleName(middleName).lastName(lastName).password(password).salt(salt).dateRegistered(
			System.currentTimeMillis()).originatingDevice(Boolean.TRUE).build();

		// Write this account to disk
		try
		{
			account = syncDao.writeCloudAccount(account);

			// reset sync state
			setDeviceSyncState(DeviceSyncState.NONE);
		}
		catch (SQLException e)
		{
			// A local write failure aborts here even though the remote account already exists. The
			// message tells the user they can still activate and log in.
			throw new CooknServiceException(
				e,
				ERR_ACCOUNT_DATASTORE_WRITE,
				email);
		}

		// Device registration can fail here...but we don't want to halt account creation; it can be attempted again later.
		try
		{
			account = registerDevice(account);
		}
		catch (CooknServiceException e)
		{
			// If registration fails the exception has been logged...account may still be usable later
		}

		// initialize configuration
		initializeConfiguration();

		return account;
	}

	/**
	 * Gets the is Cloud account complete.
	 *
	 * @param account the Cloud account
	 * @return the is Cloud account complete info
	 */
	@Override
	public boolean isAccountComplete(CloudAccount account)
	{
		if (account.getAccountId() == null
			|| account.getEmailAddress() == null)
		{
			return false;
		}

		AccountManagementResult accountResult = null;

		// Ask the server whether the account data is complete
		try
		{
			accountResult = cloudAccountMgmtClient.isAccountComplete(account.getAccountId());
		}
		catch (RemoteClientException e)
		{
			LOG.error("DefaultSyncService.updaeCloudAccount: Failed while getting is-complete account details", e);
			throw e;
		}
		catch (Exception e)
		{
			LOG.error("DefaultSyncService.updaeCloudAccount: Failed while getting is-complete account details", e);
			throw new CooknServiceException(e, ERR_ACCOUNT_SERVICE_UPDATE, account.getEmailAddress());
		}

		AccountServiceResponseKey key = accountResult.responseKey();
		// Any key other than COMPLETE or INCOMPLETE is treated as a failure.
		if (key != AccountServiceResponseKey.ACCOUNT_DATA_COMPLETE
			&& key != AccountServiceResponseKey.ACCOUNT_DATA_INCOMPLETE)
		{
			throw new CooknServiceException(accountResult.key(), accountResult.defaultMessage(), accountResult.messageParameters());
		}

		if (AccountServiceResponseKey.fromString(accountResult.key()) == AccountServiceResponseKey.ACCOUNT_DATA_COMPLETE)
		{
			return true;
		}

		return false;
	}

	/**
	 * Gets the Cloud account name.
	 *
	 * @param account the account
	 * @return the Cloud account name
	 */
	@Override
	public CloudAccount getCloudAccountName(CloudAccount account)
	{
		// A null account is returned as null, and an account without an id is returned unchanged.
		if (account == null
			|| account.getAccountId() == null)
		{
			return account;
		}

		AccountManagementResult accountResult = cloudAccountMgmtClient.getCloudAccountName(account);

		AccountServiceResponseKey key = accountResult.responseKey();
		if (key == AccountServiceResponseKey.ACCOUNT_VALUE_PROVIDED)
		{
			account.setFirstName(accountResult.getFirstName());
			account.setMiddleName(accountResult.getMiddleName());
			account.setLastName(accountResult.getLastName());
		}

		return account;
	}

	@Override
	public void updateAccount(CloudAccount account, String avatarUrl)
	{
		if (account == null)
			return;
		AccountManagementResult accountResult = cloudAccountMgmtClient.updateAccount(account.getEmailAddress(), account.getPasswordHex(), account
			.getFirstName(), account.getMiddleName(), account.getLastName(), avatarUrl, account.getPhoneNumber());

		AccountServiceResponseKey key = accountResult.responseKey();
		// The local record is written only after the server confirms the update.
		if (key == AccountServiceResponseKey.ACCOUNT_UPDATED_SUCCESSFULLY)
		{
			storeCloudAccount(account);
		}
	}

	@Override
	public void updateAccount(CloudAccount account)
	{
		if (account == null)
			return;
		AccountManagementResult accountResult = cloudAccountMgmtClient.updateAccount(account.getEmailAddress(), account.getPasswordHex(), account
			.getFirstName(), account.getMiddleName(), account.getLastName(), account.getPhoneNumber());

		AccountServiceResponseKey key = accountResult.responseKey();
		if (key == AccountServiceResponseKey.ACCOUNT_UPDATED_SUCCESSFULLY)
		{
			storeCloudAccount(account);
		}
	}

	@Override
	public CloudAccount storeCloudAccount(CloudAccount account)
	{
		try
		{
			return syncDao.writeCloudAccount(account);
		}
		catch (SQLException e)
		{
			throw new PersistenceException(e, "Failed to store cloud account data to datastore");
		}
	}

	@Override
	public boolean removeCloudAccount(CloudAccount account)
	{
		try
		{
			return syncDao.deleteCloudAccount(account);
		}
		catch (SQLException e)
		{
			throw new PersistenceException(e, "Failed to remove cloud account data from datastore");
		}
	}

	/**
	 * Register a remote device for the specified cloud account.
	 * @param account The cloud account for which to register a device.
	 * @return The registered cloud account.
	 */
	@Override
	public CloudAccount registerDevice(CloudAccount account) throws CloudAccountNotInitializedException
	{
		AccountManagementResult deviceResult = null;

		// Get the remote device type and description
		String deviceType = cloudAccountMgmtClient.getDeviceType();
		String deviceDesc = cloudAccountMgmtClient.getDeviceDescription();

		try
		{
			// Get this device's ID so that we can determine if it needs to be registered
			String accountId = account.getAccountId();
			// The device id comes from the management client for this account.
			String deviceId = cloudAccountMgmtClient.getUniqueDeviceId(accountId);
			String passSaltedHash = account.getPasswordSaltedHash();
			deviceResult = cloudAccountMgmtClient.registerDevice(accountId, passSaltedHash, deviceId, deviceType, deviceDesc);
		}
		catch (Exception e)
		{
			LOG.error("[registerDevice] Exception registering device with cloud account", e);
			throw new CooknServiceException(e, ERR_DEVICE_REGISTRATION);
		}

		// Process the results of the attempt to register a device
		CloudAccount _account = account;
		if (deviceResult != null)
		{
			if (deviceResult.responseKey() == AccountServiceResponseKey.DEVICE_REGISTRATION_FAILED_ACCOUNT_NOT_INITIALIZED)
			{
				LOG.error("[registerDevice] Unable to register device because account not initialized");
				throw new CloudAccountNotInitializedException(deviceResult);
			}
			else if (deviceResult.responseKey() != AccountServiceResponseKey.DEVICE_REGISTERED_SUCCESSFULLY)
			{
				LOG.error(MessageFormat.format(
					"[registerDevice] Device not registered successfully [messageKey={0}]",
					deviceResult.key()));
				throw new CooknServiceException(deviceResult);
			}

			_account = new CloudAccount.Builder(account).deviceId(deviceResult.getId()).deviceType(deviceType).deviceDescription(deviceDesc).dateRegistered(
				System.currentTimeMillis()).build();

			// Try to update the locally persisted account with device registry information
			try
			{
				// A local write failure is only logged. The returned account still carries the new
				// device data, and the write is tried again on the next sync.
				_account = syncDao.writeCloudAccount(_account);
			}
			catch (SQLException e)
			{
				LOG.error("[registerDevice] Failed writing registered device data to local datastore; will try again on next sync", e);
			}
		}
		else
		{
			// If we didn't get a successful or unsuccessful response, then some unexpected failure occurred
			throw new CooknServiceException(AccountServiceResponseKey.UNEXPECTED_DEVICE_REGISTRATION_FAILURE);
		}

		return _account;
	}

	/**
	 * Sends an email notice to the specified account.
	 * @param account The cloud acount for which to resend an activation email.
	 * @return A standard cloud account service result key.
	 */
	@Override
	public AccountServiceResponseKey resendActivationNotice(CloudAccount account)
	{
		AccountManagementResult result = cloudAccountMgmtClient.activationEmailResend(account.getEmailAddress());
		// The raw key is converted, so an unknown key yields whatever fromString returns for it.
		return AccountServiceResponseKey.fromString(result.key());
	}

	/**
	 * Sends an password-change email notice to the specified account.
	 * @return A standard cloud account service result key.
	 */
	@Override
	public AccountServiceResponseKey sendPwordChangeNotice(String email)
	{
		AccountManagementResult result = cloudAccountMgmtClient.pwordChangeEmailSend(email);
		return AccountServiceResponseKey.fromString(result.key());
	}

	/**
	 * Provide a list of all the valid active and inactive cloud accounts registered on this machine that are associated with the application.
	 * @return The valid active and inactive cloud accounts registered on this machine that are associated with the application; an empty
	 *         list if none.
	 */
	@Override
	public List<CloudAccount> findCloudAccounts()
	{
		try
		{
			return syncDao.selectCloudAccounts();
		}
		catch (SQLException e)
		{
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Provide the data for the cloud account associated with the specified email address; null if not found.
	 * @param email The email address used to lookup the corresponding cloud account.
	 * @return The cloud account associated with the specified email address; null if none found.
	 */
	@Override
	public CloudAccount findCloudAccount(String email)
	{
		try
		{
			return syncDao.selectCloudAccount(email);
		}
		catch (SQLException e)
		{
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Get the CloudAccount, if any, that this install of Cook'n is associated with.
	 * @return The cloud account associated with the this install of Cook'n; and
	 *         <tt>null</tt> if none. <em>Note: There can be only one active account at a time.</em>
	 */
	@Override
	public CloudAccount findActiveCloudAccount()
	{
		try
		{
			return syncDao.selectActiveCloudAccount();
		}
		catch (SQLException e)
		{
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Get the sync event for the specified model type and UUID.
	 * @param modelUuid The UUID of the model for which to lookup the sync event.
	 * @param modelType The type of the model for which to lookup the sync event.
	 * @param action The action type.
	 * @return The sync related to the specified model or null if none found.
	 */
	@Override
	public SyncEvent findSyncEvent(String modelUuid, SyncModelType modelType, SyncAction action)
	{
		try
		{
			return syncDao.selectSyncEvent(modelUuid, modelType, action);
		}
		catch (SQLException e)
		{
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Cause any data related to provided sync event to be persisted locally.
	 * @param event The sync event to persist.
	 * @return The state sync event as recorded in the local datastore.
	 */
	@Override
	public SyncEvent storeSyncEvent(SyncEvent event)
	{
		try
		{
			// If the event is being queued for up sync, then check to see if it involves a model that is contained in a
			// theme;
			// if so, then add up-sync data for the corresponding theme to the sync log
			// (theme can then be synced up to cloud account)
			SyncEventState state = event.getState();
			// Only queued up-sync events get extra handling. All other states are written as they
			// are.
			if (SyncEventState.UPSYNC_QUEUED == state)
			{
				SyncModelType modelType = event.getModelType();
				if (SyncModelType.MEDIA == modelType)
				{
					// Media events are written to the sync log separately
					return writeMediaSyncEvent(event.getModelId(), event.getModelUuid(), event.getAction());
				}
				else if ((SyncModelType.COOKBOOK == modelType || SyncModelType.CHAPTER == modelType || SyncModelType.RECIPE == modelType)
					&& SyncAction.DELETE != event.getAction())
				{
					// Log the targeted theme too if it exists
					Theme theme = themeDao.getThemeForDescriptor(event.getModelId());
					if (theme != null)
					{
						SyncEvent themeSyncEvent = new SyncEvent();
						themeSyncEvent.setModelId(event.getModelId());
						themeSyncEvent.setAction(event.getAction());
						themeSyncEvent.setModelType(SyncModelType.THEME);
						themeSyncEvent.setModelUuid(event.getModelUuid());
						themeSyncEvent.setState(event.getState());
						themeSyncEvent.setEventDate(event.getEventDate());
						syncDao.writeSyncEvent(themeSyncEvent);
					}
				}
			}

			return syncDao.writeSyncEvent(event);
		}
		catch (SQLException e)
		{
			LOG.error(MessageFormat.format("Failed to write sync event data to datastore [{0}]", event), e);
			// A datastore failure gives null instead of an exception, so callers must handle null.
			return null;
		}
	}

	/**
	 * Create a new up-sync event for the specified persistable using the specified action.
	 * @param persistable The persistable for which to build a synchronization event.
	 * @param action The sync action associated with the event.
	 * @return The new synchronization event for this persistable.
	 */
	@Override
	public SyncEvent createUpSyncEvent(Persistable persistable, SyncAction action)
	{
		try
		{
			// Determine the sync model type
			SyncModelType modelType = getSyncModelType(persistable);

			// Handle media as a special case
			if (modelType == SyncModelType.MEDIA)
			{
				// Media events are written to the sync log separately
				return writeMediaSyncEvent(persistable.getId(), persistable.getUuid(), action);
			}

			// Not media, go back to the data store....
			SyncEvent event = syncDao.writeUpSyncEvent(persistable, modelType, action);

			// If the event is being generated for an up-sync events, then check to see if it involves a model that is
			// contained in a theme;
			// if so, then add up-sync data for the corresponding theme to the sync log
			// (theme can then be synced up to cloud account)
			if ((modelType == SyncModelType.COOKBOOK || modelType == SyncModelType.CHAPTER || modelType == SyncModelType.RECIPE)
				&& action != SyncAction.DELETE)
			{
				writeThemeSyncEvent(persistable, action);
			}

			// Return the new event
			return event;
		}
		catch (SQLException e)
		{
			return null;
		}
	}

	/**
	 * @param deviceSyncState the deviceSyncState to set
	 */
	private void setDeviceSyncState(DeviceSyncState deviceSyncState)
	{
		if (deviceSyncState != null)
		{
			PreferencesService prefs = ServiceFactory.getInstance().getPreferencesService();
			prefs.setValue(PREF_KEY_DEVICE_SYNC_STATE, deviceSyncState.value());
			prefs.storePreferences();
		}
	}

	/**
	 * Write the theme sync event for the given persistable.
	 * @param persistable The persistable for which to write the theme sync event.
	 * @param action The sync action.
	 */
	private void writeThemeSyncEvent(Persistable persistable, SyncAction action) throws SQLException
	{
		// Log the targeted theme too if it exists
		Theme theme = themeDao.getThemeForDescriptor(persistable.getId());
		if (theme == null) return;

		syncDao.writeUpSyncEvent(persistable, SyncModelType.THEME, action);
	}

	/**
	 * Get the sync model type for the specified persistable.
	 * @param persistable The persistable for which to determine the sync model type.
	 * @return The sync model type for the specified persistable.
	 */
	private SyncModelType getSyncModelType(Persistable persistable)
	{
		SyncModelType modelType = null;
		// The checks are ordered, so a persistable matching more than one class takes the first
		// match. An unmatched type gives null.
		if (persistable instanceof CookBook || persistable instanceof CookBookDescriptor)
		{
			modelType = SyncModelType.COOKBOOK;
		}
		else if (persistable instanceof Category)
		{
			modelType = SyncModelType.CATEGORY;
		}
		else if (persistable instanceof Folder || persistable instanceof Chapter)
		{
			modelType = SyncModelType.CHAPTER;
		}
		else if (persistable instanceof Menu)
		{
			modelType = SyncModelType.MENU;
		}
		else if (persistable instanceof Recipe || persistable instanceof RecipeDescriptor)
		{
			modelType = SyncModelType.RECIPE;
		}
		else if (persistable instanceof Brand)
		{
			modelType = SyncModelType.BRAND;
		}
		else if (persistable instanceof Food)
		{
			modelType = SyncModelType.FOOD;
		}
		else if (persistable instanceof Group)
		{
			modelType = SyncModelType.GROUP;
		}
		else if (persistable instanceof Label)
		{
			modelType = SyncModelType.LABEL;
		}
		else if (persistable instanceof ShoppingList)
		{
			modelType = SyncModelType.SHOPPING;
		}
		else if (persistable instanceof Theme)
		{
			modelType = SyncModelType.THEME;
		}
		else if (persistable instanceof Media)
		{
			modelType = SyncModelType.MEDIA;
		}
		else if (persistable instanceof Unit)
		{
			modelType = SyncModelType.UNIT;
		}
		else if (persistable instanceof Descriptor)
		{
			// Map the numeric descriptor type to the sync model type
			Descriptor descriptor = (Descriptor) persistable;
			if (descriptor.getType().intValue() == 4)
			{
				modelType = SyncModelType.RECIPE;
			}
			else if (descriptor.getType().intValue() == 7)
			{
				modelType = SyncModelType.MENU;
			}
			else if (descriptor.getType().intValue() == 1)
			{
				modelType = SyncModelType.COOKBOOK;
			}
			else if (descriptor.getType().intValue() == 2)
			{
				modelType = SyncModelType.CHAPTER;
			}
			else if (descriptor.getType().intValue() == 6)
			{
				modelType = SyncModelType.CATEGORY;
			}
		}

		return modelType;
	}

	/**
	 * Delete the specified sync event from the local datastore.
	 * @param event The sync event to delete.
	 * @return True if it existed and was deleted and false otherwise.
	 */
	@Override
	public boolean removeSyncEvent(SyncEvent event)
	{
		try
		{
			int count = syncDao.deleteSyncEvent(event);
			if (count > 0) return true;
		}
		catch (SQLException e)
		{
			LOG.error(MessageFormat.format("Failed to delete sync event data from datastore [{0}]", event), e);
		}
		return false;
	}

	@Override
	public Collection<java.lang.Long> findRecipeSyncUnitIds(Date timestamp)
	{
		try
		{
			return syncDao.selectInProgressSyncEventIds(SyncModelType.RECIPE, SyncAction.CREATE_UPDATE);
		}
		catch (SQLException e)
		{
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	@Override
	public com.taldelin.cookn.core.model.Recipe findRecipe(java.lang.Long recipeId)
	{
		try
		{
			return recipeDao.selectRecipeIncludeParentDescriptor(recipeId);
		}
		catch (SQLException e)
		{
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	@Override
	public Collection<java.lang.Long> findCookBookSyncUnitIds(Date timestamp)
	{
		try
		{
			return syncDao.selectInProgressSyncEventIds(SyncModelType.COOKBOOK, SyncAction.CREATE_UPDATE);
		}
		catch (SQLException e)
		{
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	@Override
	public ThemeSyncUnit findThemeSyncUnit(Long entityId)
	{
		try
		{
			return syncDao.selectThemeSyncUnit(entityId);
		}
		catch (SQLException e)
		{
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	@Override
	public List<ThemeSyncUnit> findAllThemeSyncUnits(int offset, int limit)
	{
		try
		{
			return syncDao.selectAllThemeSyncUnits(offset, limit);
		}
		catch (SQLException e)
		{
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	@Override
	public Collection<java.lang.Long> findBrandIds(Date timestamp)
	{
		try
		{
			return syncDao.selectInProgressSyncEventIds(SyncModelType.BRAND, SyncAction.CREATE_UPDATE);
		}
		catch (SQLException e)
		{
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	@Override
	public Brand findBrand(Long id)
	{
		try
		{
			return brandDao.selectBrand(id);
		}
		catch (SQLException e)
		{
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	@Override
	public Collection<java.lang.Long> findCategoryIds(Date timestamp)
	{
		try
		{
			return syncDao.selectInProgressSyncEventIds(SyncModelType.CATEGORY, SyncAction.CREATE_UPDATE);
		}
		catch (SQLException e)
		{
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	@Override
	public Category findCategory(Long id)
	{
		try
		{
			return categoryDao.selectCategory(id);
		}
		catch (SQLException e)
		{
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	@Override
	public Collection<java.lang.Long> findGroupIds(Date timestamp)
	{
		try
		{
			return syncDao.selectInProgressSyncEventIds(SyncModelType.GROUP, SyncAction.CREATE_UPDATE);
		}
		catch (SQLException e)
		{
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	@Override
	public Group findGroup(Long id)
	{
		try
		{
			return groupDao.selectGroup(id);
		}
		catch (SQLException e)
		{
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	@Override
	public Collection<java.lang.Long> findFoodIds(Date timestamp)
	{
		try
		{
			return syncDao.selectInProgressSyncEventIds(SyncModelType.FOOD, SyncAction.CREATE_UPDATE);
		}
		catch (SQLException e)
		{
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	@Override
	public Food findFood(Long id)
	{
		try
		{
			Food food = foodDao.getFoodItem(id);
			if (food != null)
			{
				List<Brand> brands = brandDao.selectBrandsByFoodId(food.getId());
				food.setBrands(brands);
			}

			return food;
		}
		catch (SQLException e)
		{
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	@Override
	public Collection<java.lang.Long> findUnitIds(Date timestamp)
	{
		try
		{
			return syncDao.selectInProgressSyncEventIds(SyncModelType.UNIT, SyncAction.CREATE_UPDATE);
		}
		catch (SQLException e)
		{
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	@Override
	public Unit findUnit(Long id)
	{
		try
		{
			return unitDao.findUnit(id);
		}
		catch (SQLException e)
		{
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Perform up-synchronization of any queued media events.
	 * @param context The context in which work will be performed.
	 * @return The result of processing the up-sync queue.
	 */
	@Override
	public SyncResult mediaBackgroundUpSync(SyncContext context)
	{
		if (!context.getSyncConfiguration().isAppSyncable())
		{
			return new SyncResult(SyncResultStatus.APP_VERSION_INADEQUATE);
		}

		// Prepare for synchronization
		SyncWork work = null;
		int count = 0;

		// Track timing
		SyncModelType modelType = SyncModelType.MEDIA;
		EventTimer timer = new EventTimer("{0} background up-sync complete", modelType);

		try
		{
			// Get a count of items we need to sync up
			syncDao.updateSyncEventState(modelType, SyncEventState.UPSYNC_QUEUED, SyncEventState.UPSYNC_PROCESSING);

			work = syncDao.selectUpSyncWork(SyncType.INCREMENTAL, SyncModelType.MEDIA);

			// Process if necessary
			if (work.hasOutstandingWork(modelType))
			{
				boolean hardStop = false;
				int batchNum = 0;
				int eventCount = 0;
				int mediaTotal = work.getOutstandingWork(modelType);

				// Get the sync events for the media being uploaded
				List<SyncEvent> syncEvents = syncDao.selectSyncEvents(
					modelType,
					SyncEventState.UPSYNC_PROCESSING,
					SyncAction.CREATE_UPDATE,
					0,
					50);

				// eventCount caps the loop at the number of items counted at the start. This keeps
				// it from spinning if events stay in PROCESSING.
				while (! syncEvents.isEmpty() && ! hardStop && eventCount < mediaTotal)
				{
					// Track timing for the batch
					batchNum++;
					EventTimer t = new EventTimer(
						syncEvents.size(),
						"{0} binary up-sync {1} item(s) batch {2}",
						new Object[] { modelType,
							syncEvents.size(),
							batchNum });

					// Process the batch of sync events corresponding to media being uploaded
					for (SyncEvent event : syncEvents)
					{
						// Track overall progress
						eventCount++;

						// Get the sync unit that will allow us to locate the applicable media data
						MediaSyncUnit mediaSyncUnit = null;
						if (event != null && event.getModelId() != null)
						{
							mediaSyncUnit = syncDao.selectMediaSyncUnit(event.getModelId().intValue());
						}

						// If we have a media sync unit with data, then send it up, else mark it as an error
						if (mediaSyncUnit == null)
						{
							// Let progress monitor know we finished (albeit with an error) so the overall progress shows
							// progress;
							// this covers us just in case it happens for many records for some reason
							work.worked(modelType);
							context.getProgressNotifier().worked(1);
							LOG.info(MessageFormat.format(
								"Sync event references media that does not exist [media uuid: {0}]",
								event.getModelUuid()));
							count = syncDao.updateSyncEventStateByEventId(event.getId(), SyncEventState.UPSYNC_ERROR);
							// If the state update touches no row, the event would be selected
							// again on the next page. hardStop ends the loop to prevent an endless
							// repeat.
							if (count < 1) hardStop = true;
						}
						else if (mediaSyncUnit.getMediaData() == null || mediaSyncUnit.getMediaData().length == 0
							|| mediaSyncUnit.getMediaData().length > 5120000)
						{
							// Let progress monitor know we finished (albeit with an error) so the overall progress shows
							// progress
							work.worked(modelType);
							context.getProgressNotifier().worked(1);
							if (mediaSyncUnit.getMediaData() == null || mediaSyncUnit.getMediaData().length == 0)
							{
								LOG.debug(MessageFormat.format(
									"No binary data found for model UUID {0}",
									mediaSyncUnit.getModelUuid()));
							}
							else
							{
								LOG.info(MessageFormat.format(
									"Media too large to sync for model UUID {0}",
									mediaSyncUnit.getModelUuid()));
							}
							count = syncDao.updateSyncEventStateByEventId(event.getId(), SyncEventState.UPSYNC_ERROR);
							if (count < 1) hardStop = true;
						}
						else
						{
							SyncUploadResult result = cloudAccountSyncClient.mediaDataUpload(context.getAccount(), mediaSyncUnit);
							// A result with zero items counts as a failed upload.
							if (result.getItemCount() > 0)
							{
								count = syncDao.updateSyncEventStateByEventId(event.getId(), SyncEventState.UPSYNC_COMPLETED);
								if (count < 1) hardStop = true;

								LOG.debug(MessageFormat.format("Updated {0} {1} up-sync events to COMPLETE", count, modelType));

								// Update the progress and work monitors
								context.getProgressNotifier().worked(result.getItemCount());
								work.worked(modelType);
							}
							else
							{
								// Let progress monitor know we finished (albeit with an error) so the overall progress
								// shows progress
								count = syncDao.updateSyncEventStateByEventId(event.getId(), SyncEventState.UPSYNC_ERROR);
								if (count < 1) hardStop = true;
								context.getProgressNotifier().worked(1);
								LOG.info(MessageFormat.format(
									"Media up-sync failed for model UUID {0}",
									mediaSyncUnit.getModelUuid()));
							}

							// Record the elapsed time for the upload
							t.eventElapsed();
						}
					}
					LOG.trace(t);

					// Empty the local list unless hard stop has been detected
					if (hardStop) syncEvents = Collections.emptyList();
					else
					{
						// Load up the next set of sync events corresponding to media being uploaded
						syncEvents = syncDao.selectSyncEvents(
							modelType,
							SyncEventState.UPSYNC_PROCESSING,
							SyncAction.CREATE_UPDATE,
							0,
							50);
					}
				}
			}
			else
			{
				// Nothing queued for up-sync
				return null;
			}
		}
		catch (SQLException e)
		{
			LOG.error("[mediaBackgroundUpSync] Datastore error while up-syncing media content", e);
		}
		catch (Exception e)
		{
			LOG.error("[mediaBackgroundUpSync] Unclassified error while up-syncing media content", e);
		}
		finally
		{
			// Clean up the sync event queue for up-sync background completed events as a final step
			try
			{
				count = syncDao.deleteSyncEvents(modelType, SyncEventState.UPSYNC_COMPLETED);
				LOG.info(MessageFormat.format("Removed {0} completed {1} up-sync events from datastore", count, modelType));
			}
			catch (SQLException e)
			{
				LOG.error("[mediaBackgroundUpSync] Datastore error while removing completed media sync events from datastore", e);
			}
		}

		// Done....
		LOG.trace(timer.eventElapsed());

		// Finished with processing
		return null;
	}

	/**
	 * Perform down-synchronization of media data using the current synchronization configuration.
	 * @param context The context in which up-synchronization should be processed.
	 * @return The result of processing the queue.
	 */
	@Override
	public SyncResult mediaBackgroundDownSync(SyncContext context)
	{
		// Exit early if the app configuration is not yet fully initialized
		if (!context.getSyncConfiguration().isAppSyncable())
		{
			return new SyncResult(SyncResultStatus.APP_VERSION_INADEQUATE);
		}

		int count = 0;

		// Keep track of what's happening here
		SyncModelType modelType = SyncModelType.MEDIA;
		EventTimer timer = new EventTimer("{0} background down-sync", modelType);

		try
		{
			// Update the sync state to "processing" for the appropriate sync events so that they do not interfere with
			// the logic
			// behind background processing taking place in the UI.
			count = syncDao.updateSyncEventState(modelType, SyncEventState.DOWNSYNC_QUEUED, SyncEventState.DOWNSYNC_PROCESSING);
			LOG.debug(MessageFormat.format("Updated {0} {1} down-sync events to DOWNSYNC_PROCESSING", count, modelType));

			// Get the event identifiers for any items we may need to retrieve
			List<Long> eventIds = syncDao.selectSyncEventIds(
				modelType,
				SyncEventState.DOWNSYNC_PROCESSING,
				SyncAction.CREATE_UPDATE);

			EventTimer t = new EventTimer(
				eventIds.size(),
				"{0} data down-sync",
				new Object[] { modelType });

			// Process the media data corresponding to each event identifier
			for (Long id : eventIds)
			{
				// Load the event and process its data
				SyncEvent event = syncDao.selectSyncEvent(id);
				SyncModelProcessor<?> processor = this.processorProvider.provideFor(modelType);
				// The data is taken from the stored event, not from the server.
				boolean processed = processor.processJson(event.getData());

				// Update the event record accordingly
				if (processed)
				{
					count = syncDao.updateSyncEventStateByEventId(id, SyncEventState.DOWNSYNC_COMPLETED);
					LOG.debug(MessageFormat.format("Updated {0} MEDIA down-sync events to DOWNSYNC_COMPLETED", count));
				}
				else
				{
					// Log the error state
					count = syncDao.updateSyncEventStateByEventId(id, SyncEventState.DOWNSYNC_ERROR);
					LOG.debug(MessageFormat.format("Updated {0} MEDIA down-sync events to DOWNSYNC_ERROR", count));
				}

				// Update the progress notifier and elapsed time calculation
				context.getProgressNotifier().worked(1);
				t.eventElapsed();
			}
			LOG.trace(t);
		}
		catch (SQLException e)
		{
			LOG.error("DefaultSyncService: Datastore exception while downloading media content; aborting media down-sync.", e);
		}
		finally
		{
			try
			{
				// Clean up completed sync events from the media caching queue
				count = syncDao.deleteSyncEvents(modelType, SyncEventState.DOWNSYNC_COMPLETED);
				LOG.debug(MessageFormat.format("Deleted {0} completed MEDIA sync events", count));
			}
			catch (SQLException e)
			{
				LOG
					.warn(
						"DefaultSyncService.mediaBackgroundDownSync: Error while removing completed media down-sync events from the sync log table; will try again on next sync",
						e);
			}
		}

		// We're all done
		LOG.trace(timer.eventElapsed());

		// Done....
		return null;
	}

	@Override
	public byte[] downloadMediaData(CloudAccount account, MediaSyncUnit model)
	{
		return cloudAccountSyncClient.mediaDataDownload(account, model);
	}

	/**
	 * Run incremental synchronization, which involves both the down-synchronization of new or updated data and up-synchronization of queued
	 * data.
	 * @param context The context in which work will be performed.
	 * @return The result of processing.
	 */
	@Override
	public SyncResult incrementalSync(SyncContext context)
	{
		// The lease check is the only entry check in this method. Another thread can only hold a
		// lease obtained from requestSyncLease after the current one is released.
		if (!validateLease(context)) return new SyncResult(SyncResultStatus.INVALID_LEASE);

		// Start keeping track of the time it takes us to sync
		EventTimer timer = new EventTimer("Full incremental sync (down & up)");

		// Get the application configuration for this round of synchronization
		loadSyncConfiguration(context);

		// If the app isn't sufficiently version-able to sync, then stop
		if (!context.getSyncConfiguration().isAppSyncable())
		{
			return new SyncResult(SyncResultStatus.APP_VERSION_INADEQUATE);
		}

		// Clean the local cache of temporary synchronization files
		DeviceSyncState dss = getDeviceSyncState();
		switch (dss)
		{
			case NONE:
			case SYNCHRONIZED:
				fileStorageManager.deleteCacheDir();
				break;
			default:
				break;
		}

		// Initialize the return result and holding place for any exception that might be thrown
		Exception throwable = null;
		SyncResult result = null;

		// Note that synchronization can only occur when there is an active cloud account; nothing to do here if none exists
		if (context.getAccount() != null && ! context.getAccount().hasActiveSession())
		{
			try
			{
				// If there is no active sync session, then create one so that we can perform synchronization
				createSession(context);

				// Mark the session so that it does not need touching
				context.markAsTouched();

				// Down-synchronize any data that needs to be synced down
				EventTimer downTimer = new EventTimer("Incremental down-sync complete");

				// Update the sync work to know how much data we're going to attempt to retrieve
				SyncWork work = cloudAccountSyncClient.getDownSyncWork(context);
				context.setSyncWork(work);

				// Down synchronize data if necessary
				ProgressNotifier subNotifier = null;
				if (work.hasOutstandingWork())
				{
					setDeviceSyncState(DeviceSyncState.INCREMENTAL_SYNC_IN_PROGRESS);

					// Configure progress monitoring for down-sync at 50% of the total work assigned
					context.getProgressNotifier().setWorkRemaining(100);
					subNotifier = context.getProgressNotifier().newChild(50);

					// If we're operating in an "optimized" state, cache the synchronization data to local disk
					// to that we won't have as much network I/O
					if (SyncKind.OPTIMIZED == context.getSyncKind() && ! work.hasRetrievedAll())
					{
						ProgressNotifier cacheNotifier = subNotifier.newChild(20);
						try
						{
							cacheDownSyncData(context);
							context.getSyncWork().hasRetrievedAll();
						}
						finally
						{
							cacheNotifier.done();
						}
					}
				}

				// Down-sync the data (pull down from server or internally from optimized cache)
				result = internalDownSync(context);
				if (subNotifier != null)
				{
					subNotifier.done();
					subNotifier = null;
				}
				LOG.trace(downTimer.eventElapsed());

				// If we successfully down-sync'd the data and there are queued synchronization events for
				// up-synchronization, then up-sync the data
				if (result.isSuccess())
				{
					// Configure progress monitoring for up-sync at 50% of the total work assigned to context
					context.getProgressNotifier().setWorkRemaining(50);
					subNotifier = context.getProgressNotifier().newChild(50);
					result = incrementalUpSync(context);
					if (result != null && result.isSuccess() && subNotifier != null)
					{
						subNotifier.done();
					}
				}
				else if (result.hasException())
				{
					LOG.error(MessageFormat.format(
						"[incrementalSync] Failed during incremental down-sync: {0} [{1}: {2}]",
						result.key(),
						result.getException().getClass().getSimpleName(),
						result.getException().getMessage()));
				}
				else
				{
					LOG.error(MessageFormat.format("[incrementalSync] Failed during incremental down-sync: {0}", result.key()));
				}
			}
			catch (Exception e)
			{
				throwable = e;
				LOG.error("[incrementalSync] Exception during incremental sync", e);
			}
			finally
			{
				// DeviceSyncState becomes SYNCHRONIZED only when the final result is a success. A
				// failure leaves the in-progress state that was set earlier.
				if (result != null && result.isSuccess())
				{
					setDeviceSyncState(DeviceSyncState.SYNCHRONIZED);
				}

				if (context.getAccount().hasSessionData())
				{
					// Close the session only if the global result would indicate success...otherwise abort it so that we can
					// try again later
					if (result != null && result.isSuccess())
					{
						closeSession(context, true);
					}
					else
					{
						abortSession(context);
					}
				}

				// Get rid of any completed events in the log
				deleteCompletedSyncEvents();

				// We're done
				context.getProgressNotifier().done();
			}
		}

		// Ensure we don't return a null result
		if (result == null)
		{
			if (throwable != null) result = new SyncResult(SyncResultStatus.FAILED_WITH_EXCEPTION, throwable);
			else result = new SyncResult(SyncResultStatus.FAILURE);
		}

		LOG.trace(timer.eventElapsed());

		return result;
	}

	/**
	 * Run initial down-synchronization for the current user's account.
	 * @param context The context in which work will be performed.
	 * @return The result of down-synchronization.
	 */
	@Override
	@SuppressWarnings("restriction")
	public SyncResult initialDownSync(SyncContext context)
	{
		// Get the latest sync configuration for this round of synchronization
		loadSyncConfiguration(context);

		// If the app isn't sufficiently version-able to sync, then stop
		if (!context.getSyncConfiguration().isAppSyncable())
		{
			return new SyncResult(SyncResultStatus.APP_VERSION_INADEQUATE);
		}

		// Start keeping track of the time it takes us to sync
		EventTimer timer = new EventTimer("Full initial down-sync");

		// Clean the local cache of temporary synchronization files
		DeviceSyncState dss = getDeviceSyncState();
		switch (dss)
		{
			case NONE:
			case SYNCHRONIZED:
				fileStorageManager.deleteCacheDir();
				break;
			default:
				break;
		}

		// Initialize the return result
		SyncResult result = null;

		try
		{
			// Need to put the brand service into batch mode so that brand filtering works as required (needs
			// all brands on the local datastore, but we're bulk adding them)
			ServiceFactory.getInstance().getBrandService().setBatchMode(true);

			// Attempt to read the local cache for persisted synchronization work
			SyncWork work = readSyncWorkFromCache(context, false);
			// A cached sync work is only reused if it recorded that all data was retrieved. In any
			// other case a new session is created, which discards the cached progress.
			if (work != null && work.hasRetrievedAll())
			{
				context.setSyncWork(work);

				// Local data is wiped only when the cached work has outstanding items and has not
				// started processing. A resumed run that already began processing keeps its
				// partially down-synced data.
				if (work.hasOutstandingWork() && ! work.isInProgress())
				{
					deletePinterestBoardsContent();
					// Get rid of all local data
					if (!deleteDatastoreContent())
					{
						return new SyncResult(SyncResultStatus.DATABASE_CLEAR_FAILED);
					}
				}
			}
			else
			{
				// Create a new session that resets the last sync timestamp and update sync work data for it so that we can
				// determine what we need to down-sync
				createSession(context, true);

				work = cloudAccountSyncClient.getDownSyncWork(context);
				context.setSyncWork(work);

				// Persist the synchronization work so we can refer to later when down-sync is invoked
				writeSyncWorkToCache(context);

				deletePinterestBoardsContent();

				// Get rid of all local data
				if (!deleteDatastoreContent())
				{
					return new SyncResult(SyncResultStatus.DATABASE_CLEAR_FAILED);
				}
			}

			// Set the device sync state as appropriate
			if (work.hasOutstandingWork())
			{
				setDeviceSyncState(DeviceSyncState.INITIAL_DOWNSYNC_IN_PROGRESS);
			}

			// If we're operating in an "optimized" state, cache the synchronization data to local disk
			// to that we won't have as much network I/O
			if (SyncKind.OPTIMIZED == context.getSyncKind() && ! work.hasRetrievedAll())
			{
				ProgressNotifier notifier = context.getProgressNotifier().newChild(40);
				try
				{
					// Cache the required synchronization data on the local disk
					EventTimer cacheTimer = new EventTimer("Retrieval and caching of all down-sync data");
					cacheDownSyncData(context);
					LOG.trace(cacheTimer.eventElapsed().toString());

					// If we're all done retrieving data, then close the session in preparation for local work
					if (context.getSyncWork().hasRetrievedAll())
					{
						closeSession(context, false);
					}
				}
				finally
				{
					notifier.done();
				}
			}

			// Down synchronize data as required
			context.getProgressNotifier().setWorkRemaining(60);
			ProgressNotifier subNotifier = context.getProgressNotifier().newChild(60);
			result = internalDownSync(context);
			if (result != null && result.isSuccess())
			{
				// After a successful down-sync the cache files are no longer needed.
				fileStorageManager.deleteCacheDir();
				// The timestamp is only set here when none was recorded yet, for example after
				// caching closed the session without updating it.
				if (context.getAccount().getLastSyncTimestamp() == null)
				{
					updateLastSyncTimestamp(context);
				}
				if (subNotifier != null)
				{
					subNotifier.done();
				}
			}
		}
		catch (Exception e)
		{
			LOG.error("[initialDownSync] Exception during initial down-sync", e);
			result = new SyncResult(SyncResultStatus.FAILED_WITH_EXCEPTION, e);
		}
		finally
		{
			ServiceFactory.getInstance().getBrandService().setBatchMode(false);

			// Update any error state
			if (result != null && result.isSuccess())
			{
				setDeviceSyncState(DeviceSyncState.SYNCHRONIZED);
			}

			// Close or abort any open session
			if (context.getAccount().hasSessionData())
			{
				// Close the session only if the global result would indicate success...otherwise abort it so that we can
				// try again later
				if (result != null && result.isSuccess())
				{
					closeSession(context, true);
				}
				else
				{
					abortSession(context);
				}
			}

			// We're done
			if (context.getProgressNotifier() != null)
			{
				context.getProgressNotifier().done();
			}

			LOG.trace(timer.eventElapsed());
		}

		return result;
	}

	/**
	 * Run initialization up-synchronization for a newly created cloud account; all user data needs to be up-synced.
	 * @param context The context in which work will be performed.
	 * @return The result of initialization up-synchronization.
	 */
	@Override
	public SyncResult initialUpSync(SyncContext context)
	{
		// Get the latest sync configuration for this round of synchronization
		loadSyncConfiguration(context);

		// If the app isn't sufficiently version-able to sync, then stop
		if (!context.getSyncConfiguration().isAppSyncable())
		{
			return new SyncResult(SyncResultStatus.APP_VERSION_INADEQUATE);
		}
		// Start to configure initial synchronization as a task
		context.getProgressNotifier().beginTask("Uploading data to new Cook'n Cloud account", 100);

		// Start keeping track of the time it takes us to sync
		EventTimer fullTimer = new EventTimer("Full initial up-sync");
		ProgressNotifier subNotifier = null;

		// Keep track of result to return
		SyncResult result = null;
		SyncWork work = null;

		try
		{
			// Determine the work required for a full initial up-synchronization
			work = syncDao.selectUpSyncWork(SyncType.FULL);
			context.setSyncWork(work);
			LOG.info(work);
			if (work.hasOutstandingWork())
			{
				createSession(context);

				// Reserve 100 progress monitor tasks for this synchronization process
				subNotifier = context.getProgressNotifier().newChild(100);
				subNotifier.setWorkRemaining(work.calculateWorkLoad());

				// Prior to initial up-sync, ensure datastore integrity
				// Restore integrity if necessary; if done up-sync work
				DatastoreIntegrityService integrityService = ServiceFactory.getInstance().getDatastoreIntegrityService();
				if (! integrityService.hasIntegrity())
				{
					ProgressNotifier subNotifier2 = subNotifier.newChild(5);
					integrityService.restoreIntegrity(subNotifier2, work);
					subNotifier2.done();
					// The integrity repair can change what exists locally, so the work is measured
					// again before uploading.
					work = syncDao.selectUpSyncWork(SyncType.FULL);
					context.setSyncWork(work);
					LOG.info(work);
				}

				// Assuming integrity if good, let's clear out the sync log before populating it
				deleteAllSyncEvents();

				// Queue all media in the sync log for up-sync
				writeAllMediaToSyncLogForUpSync(work, subNotifier);

				// Perform the up-synchronization in the order required by server-side dependencies
				initialUpSyncModels(SyncModelType.THEME_LIST, context);
				initialUpSyncModels(SyncModelType.GROUP, context);
				initialUpSyncModels(SyncModelType.UNIT, context);
				initialUpSyncModels(SyncModelType.BRAND, context);
				initialUpSyncModels(SyncModelType.FOOD, context);
				initialUpSyncModels(SyncModelType.CATEGORY, context);
				initialUpSyncModels(SyncModelType.COOKBOOK, context);
				initialUpSyncModels(SyncModelType.CHAPTER, context);
				initialUpSyncModels(SyncModelType.RECIPE, context);
				initialUpSyncModels(SyncModelType.LABEL, context);
				initialUpSyncModels(SyncModelType.MENU, context);
				initialUpSyncModels(SyncModelType.THEME, context);
				initialUpSyncModels(SyncModelType.PINTEREST_BOARD_LIST, context);
				// WORK_INCOMPLETE covers types that were skipped or whose batches failed. The
				// finally block then aborts the session instead of closing it.
				if (!work.hasOutstandingWork())
				{
					result = new SyncResult(SyncResultStatus.SUCCESS);
				}
				else
				{
					result = new SyncResult(SyncResultStatus.WORK_INCOMPLETE);
				}
			}
			else
			{
				result = new SyncResult(SyncResultStatus.SUCCESS);
			}
		}
		catch (Exception e)
		{
			result = new SyncResult(SyncResultStatus.FAILED_WITH_EXCEPTION, e);
		}
		finally
		{
			// Close or abort any open session
			if (context.getAccount().hasSessionData())
			{
				// Close the session only if the global result would indicate success...otherwise abort it so that we can
				// try again later
				if (result != null && result.isSuccess())
				{
					closeSession(context, true);
				}
				else
				{
					abortSession(context);
				}
			}

			if (work != null)
			{
				LOG.info(work);
			}

			LOG.trace(fullTimer.eventElapsed());
			if (subNotifier != null) subNotifier.done();
		}

		return result;
	}

	/**
	 * Attempt to sync up the specified shopping list synchronously.
	 *
	 * @param shoppingList The shopping list to sync up.
	 */
	@Override
	public void syncShoppingList(ShoppingList shoppingList)
	{
		if (shoppingList == null) return;

		// Need an account for this
		CloudAccount account = findActiveCloudAccount();
		if (account == null) return;

		SyncContext context = null;
		try
		{
			// Build a temporary sync context
			account.setSessionId("[temporary_shopping_list_session]");
			context = SyncContext.initialize(
				account,
				null,
				null,
				null,
				null,
				null);
			List<Model> models = new LinkedList<Model>();
			models.add(shoppingList);

			// Keep track of timing and upload shopping list
			EventTimer timer = new EventTimer(
				"{0} up-sync {1} item(s)",
				SyncModelType.SHOPPING,
				Integer.valueOf(models.size()));
			SyncUploadResult result = cloudAccountSyncClient.modelUpSync(context, SyncModelType.SHOPPING, models);
			if (SyncServiceResponseKey.fromString(result.key()) == SyncServiceResponseKey.SUCCESS)
			{
				LOG.trace(timer.eventElapsed());
			}
			else
			{
				LOG.warn("Shopping list up-sync error: " + result.key());
			}
		}
		finally
		{
			// Return the context to its initial state if possible
			SyncContext.reset();
		}
	}

	public AdminCommands getAdminCommands()
	{
		return new AdminCommands()
		{

			@Override
			public void deleteAccounts() throws Exception
			{
				syncDao.deleteAllAccounts();
			}

			@Override
			public void deleteSyncEvents() throws Exception
			{
				syncDao.deleteSyncEvents();
			}

			@Override
			public void forceInitialDownSync() throws Exception
			{
				SyncService syncService = ServiceFactory.getInstance().getSyncService();
				CloudAccount account = syncService.findActiveCloudAccount();
				if (account != null)
				{
					// Clearing the last sync timestamp and setting the originating flag makes the
					// next sync run as an initial down-sync or an initial up-sync.
					account.setOriginatingDevice(false);
					account.setLastSyncTimestamp(null);
					syncService.storeCloudAccount(account);
				}
			}

			@Override
			public void forceInitialUpSync() throws Exception
			{
				SyncService syncService = ServiceFactory.getInstance().getSyncService();
				CloudAccount account = syncService.findActiveCloudAccount();
				if (account != null)
				{
					account.setOriginatingDevice(true);
					account.setLastSyncTimestamp(null);
					syncService.storeCloudAccount(account);
				}
			}
		};
	}

	/**
	 * Is the specified sync lease.
	 * @param context The sync context to validate.
	 * @return True if there is a sync lease and it has true valid, and false otherise.
	 */
	private boolean validateLease(SyncContext context)
	{
		if (context.getLease() != null
			&& context.getLease() instanceof Lease
			&& context.getLease().isValid()) return true;
		return false;
	}

	/**
	 * Run incremental synchronization, which involves only the up-synchronization of queued data.
	 * @param context The context in which work will be performed.
	 * @return The result of processing.
	 */
	private SyncResult incrementalUpSync(SyncContext context)
	{
		// Start keeping track of the time it takes us to sync
		EventTimer fullTimer = new EventTimer("incremental up-sync complete");

		SyncWork work = null;
		try
		{
			// Get a count of items we need to sync up
			int count = syncDao.updateSyncEventState(SyncEventState.UPSYNC_QUEUED, SyncEventState.UPSYNC_PROCESSING);
			LOG.debug(MessageFormat.format(
				"Updated {0} event(s) from UPSYNC_QUEUED to UPSYNC_PROCESSING state",
				count));

			work = syncDao.selectUpSyncWork(SyncType.INCREMENTAL);
			context.setSyncWork(work);
			LOG.info(work);

			// Nothing to do if nothing to do
			if (! work.hasOutstandingWork()) return new SyncResult(SyncResultStatus.SUCCESS);

			// Finish configuring monitoring for the amount of work required to in order to complete this operation
			context.getProgressNotifier().setWorkRemaining(work.getTotalWork());

			// Prior to incremental up-sync, ensure datastore integrity
			// Restore integrity if necessary; if done up-sync work
			// Get the status of the local datastore working against the work we intend to do and make the local datastore
			// whole
			DatastoreIntegrityService integrityService = ServiceFactory.getInstance().getDatastoreIntegrityService();
			if (! integrityService.hasIntegrity())
			{
				// Create a sub-progress monitor to monitor progress of the repair
				SubMonitor subMonitor = SubMonitor.convert(context.getProgressNotifier(), work.getTotalWork() * 5 / 100);

				// Restore the datastore integrity
				integrityService.restoreIntegrity(subMonitor, work);
			}

			// Media is up-synced in the background, so mark media work as completely done here
			context.getProgressNotifier().worked(work.getTotalWork(SyncModelType.MEDIA));
			work.worked(SyncModelType.MEDIA, work.getTotalWork(SyncModelType.MEDIA));

			// Perform the up-synchronization in the order required by server-side dependencies
			cloudAccountSyncClient.getCloudAccountConfiguration();
			incrementalUpSyncModels(SyncModelType.GROUP, context);
			incrementalUpSyncModels(SyncModelType.UNIT, context);
			incrementalUpSyncModels(SyncModelType.BRAND, context);
			incrementalUpSyncModels(SyncModelType.FOOD, context);
			incrementalUpSyncModels(SyncModelType.CATEGORY, context);
			incrementalUpSyncModels(SyncModelType.COOKBOOK, context);
			incrementalUpSyncModels(SyncModelType.CHAPTER, context);
			incrementalUpSyncModels(SyncModelType.RECIPE, context);
			incrementalUpSyncModels(SyncModelType.LABEL, context);
			incrementalUpSyncModels(SyncModelType.MENU, context);
			incrementalUpSyncModels(SyncModelType.THEME_LIST, context);
			incrementalUpSyncModels(SyncModelType.THEME, context);
			// Deletions are up-synced last
			incrementalUpSyncModels(SyncModelType.DELETION, context);

			// Let the caller know if there is more work to do
			if (! work.hasOutstandingWork()) return new SyncResult(SyncResultStatus.SUCCESS);
			else return new SyncResult(SyncResultStatus.WORK_INCOMPLETE);

		}
		catch (CooknCoreException e)
		{
			// Propagate known data up-sync errors to caller
			return new SyncResult(SyncResultStatus.FAILED_WITH_EXCEPTION, e);
		}
		catch (Exception e)
		{
			return new SyncResult(SyncResultStatus.FAILED_WITH_EXCEPTION, e);
		}
		finally
		{
			if (work != null && work.getTotalWork() > 0) LOG.info(work);
			LOG.trace(fullTimer.eventElapsed());
		}
	}

	/**
	 * Perform incremental up-synchronization for the collection of queued events for the specified model type.
	 * @param modelType The sync model type to process.
	 * @param context The context in which processing is taking place.
	 */
	private void incrementalUpSyncModels(SyncModelType modelType, SyncContext context)
	{
		// A type is skipped if it has no outstanding work or if the work it depends on is not
		// finished, so that dependent records are never sent before their prerequisites.
		if (! context.getSyncWork().hasOutstandingWork(modelType)) return;
		if (! context.getSyncWork().upSyncDependenciesSatisfied(modelType)) return;

		// Start to keep track of how fast we process this stuff
		EventTimer procTimer = new EventTimer("{0} incremental up-sync complete", modelType);

		// Set up information we'll need to track progress
		String syncModelPluralName = SyncSupport.getSyncModelPluralName(modelType);
		ProgressNotifier notifier = context.getProgressNotifier();
		notifier.setTaskName(MessageFormat.format("Processing {0}", syncModelPluralName));

		SyncDataProvider provider = getSyncDataProvider(modelType);

		// Finish assembling data among multiple collections and up-sync
		try
		{
			// Configure some basic data useful for processing
			int batchSize = context.getSyncConfiguration().getBatchSize(modelType);
			int batchCount = context.getSyncConfiguration().getBatchCount(modelType, context.getSyncWork().getOutstandingWork(modelType));
			for (int batchNum = 1; batchNum <= batchCount; batchNum++)
			{
				// Get the data required for processing from the local datastore
				EventTimer timer = new EventTimer("{0} read from datastore batch {1}", modelType, Integer.valueOf(batchNum));
				List<SyncEvent> events = Collections.emptyList();

				// Deletion events of every model type are selected together, by passing null as
				// the type with SyncAction.DELETE.
				if (modelType == SyncModelType.DELETION)
				{
					// For deletions, we need a list of SyncEvents but we are providing a null SyncModelType so we can select all sync event
					// types
					// for processing, SyncAction.DELETE
					events = syncDao.selectSyncEvents(
						null,
						SyncEventState.UPSYNC_PROCESSING,
						SyncAction.DELETE,
						0,
						batchSize);
				}
				else
				{
					// The offset is always 0 because each processed batch moves its events out of
					// UPSYNC_PROCESSING. The next query then returns the following events.
					events = syncDao.selectSyncEvents(
						modelType,
						SyncEventState.UPSYNC_PROCESSING,
						SyncAction.CREATE_UPDATE,
						0,
						batchSize);
				}

				// Use the data provider to load the models we expect to be participating in a sync operation
				List<Model> models = provider.loadModels(events);
				LOG.trace(timer.eventElapsed());

				// Send the data to the server for up-synchronization
				timer = new EventTimer("{0} up-sync {1} item(s) batch {2}", modelType, Integer.valueOf(models.size()), Integer.valueOf(batchNum));
				SyncUploadResult result = cloudAccountSyncClient.modelUpSync(context, modelType, models);
				LOG.trace(timer.eventElapsed());

				// The up-sync server returns two key pieces of information: the result of the up-sync data processing operation
				// and the count of items actually processed (this should be the same number that appears in the list of models
				// passed to the server; the latter exists as a sanity check)
				int itemCount = result.getItemCount();
				SyncEventState syncState = SyncEventState.UPSYNC_ERROR;

				SyncServiceResponseKey responseKey = SyncServiceResponseKey.fromString(result.key());
				int modelsSize = models.size();
				// A batch is accepted only if the server reports success and processed exactly as
				// many items as were sent. Otherwise every event in the batch is marked
				// UPSYNC_ERROR.
				if ((responseKey == SyncServiceResponseKey.SUCCESS || responseKey == SyncServiceResponseKey.OK) && itemCount == modelsSize)
				{
					syncState = SyncEventState.UPSYNC_COMPLETED;

					// Indicate we're done with the sync log events that triggered this processing
					if (itemCount == modelsSize && events.size() != modelsSize)
					{
						LOG.warn(MessageFormat.format(
							MSG_SYNC_MODELS_NOT_FOUND,
							modelType,
							Integer.valueOf(events.size()),
							Integer.valueOf(models.size())));
						context.getSyncWork().worked(modelType, events.size());
					}
					else
					{
						context.getSyncWork().worked(modelType, itemCount);
					}
				}

				// Update the local sync log to mark events as having been processed
				for (SyncEvent event : events)
				{
					syncDao.updateSyncEventStateByEventId(event.getId(), syncState);
				}

				// Mark progress monitor with each event processed
				notifier.worked(events.size());
			}
		}
		catch (SQLException e)
		{
			LOG.error("[incrementalUpSyncModels] Unexpected datastore exception while up-syncing model data", e);
			// Datastore failures are turned into a service exception with an
			// UNEXPECTED_DATASTORE_ERROR status. incrementalUpSync then reports that as
			// FAILED_WITH_EXCEPTION.
			throw new CooknServiceException(SyncResultStatus.UNEXPECTED_DATASTORE_ERROR);
		}
		catch (RemoteClientException e)
		{
			LOG.error("[incrementalUpSyncModels] Unexpected exception while up-syncing model data", e);
			throw e;
		}
		finally
		{
			LOG.trace(procTimer.eventElapsed());
		}
		return;
	}

	/**
	 * Perform initialization up-synchronization for the collection of user-related data for the specified model type.
	 * @param modelType The sync model type to process.
	 * @param context The context in which processing is taking place.
	 */
	private void initialUpSyncModels(SyncModelType modelType, SyncContext context)
	{
		// Nothing to do if no work for this model type or if dependencies haven't successfully been synced up yet
		if (! context.getSyncWork().hasOutstandingWork(modelType)) return;
		if (! context.getSyncWork().upSyncDependenciesSatisfied(modelType)) return;

		EventTimer procTimer = new EventTimer("{0} initial up-sync complete", modelType);
		String syncModelPluralName = SyncSupport.getSyncModelPluralName(modelType);
		ProgressNotifier notifier = context.getProgressNotifier();
		notifier.setTaskName(MessageFormat.format("Processing {0}", syncModelPluralName));

		SyncDataProvider provider = getSyncDataProvider(modelType);
		try
		{
			int limit = context.getSyncConfiguration().getBatchSize(modelType);
			int batchCount = context.getSyncConfiguration().getBatchCount(modelType, context.getSyncWork().getOutstandingWork(modelType));
			for (int batchNum = 1; batchNum <= batchCount; batchNum++)
			{
				EventTimer timer = new EventTimer("{0} read from datastore batch {1}", modelType, Integer.valueOf(batchNum));

				// Initial up-sync pages through the tables by offset, not through the sync log. An
				// empty page is skipped but the loop goes on to the remaining batch numbers.
				int offset = context.getSyncConfiguration().getOffset(modelType, batchNum);
				List<Model> models = provider.loadModels(offset, limit);
				LOG.trace(timer.eventElapsed());
				if (models.isEmpty()) continue;

				// Mark progress monitor with each event processed
				notifier.worked(models.size());

				// Send the data to the server for up-synchronization
				timer = new EventTimer("{0} up-sync {1} item(s) batch {2}", modelType, Integer.valueOf(models.size()), Integer.valueOf(batchNum));
				SyncUploadResult result = cloudAccountSyncClient.modelUpSync(context, modelType, models);
				LOG.trace(timer.eventElapsed());

				SyncServiceResponseKey key = SyncServiceResponseKey.fromString(result.key());
				if (SyncServiceResponseKey.SUCCESS == key || SyncServiceResponseKey.OK == key)
				{
					// Let the progress monitor know how much work was done, and update the work
					notifier.worked(result.getItemCount());
					context.getSyncWork().worked(modelType, result.getItemCount());
				}
				else
				{
					// The first rejected batch stops this model type. Its outstanding work then
					// stays, which makes the overall result WORK_INCOMPLETE.
					break;
				}
			}
		}
		finally
		{
			LOG.trace(procTimer.eventElapsed());
		}
	}

	/**
	 * Synchronize down from the server any data that has been changed since the last time synchronization ran.
	 * @param context The context in which work will be performed.
	 * @return The sync result values for the down-synchronization (will be ignored during initialization).
	 */
	private SyncResult internalDownSync(SyncContext context)
	{
		// Determine if there is an outstanding work to be processed in any of the data models
		SyncWork work = context.getSyncWork();
		try
		{
			LOG.info(work);

			// Nothing to do if nothing to do
			if (! work.hasOutstandingWork()) return new SyncResult(SyncResultStatus.SUCCESS);

			// Initialize the monitor to the total amount of work to do
			context.getProgressNotifier().setWorkRemaining(work.getTotalWork());

			// Perform synchronization in order based on any dependencies---always clean up deletions first
			downSyncDeletions(context);
			downSyncGroups(context);
			downSyncUnits(context);
			downSyncBrands(context);
			downSyncFoods(context);
			downSyncCategories(context);
			downSyncCookbooks(context);
			downSyncChapters(context);
			downSyncRecipes(context);
			downSyncCapturedRecipes(context);
			downSyncLabels(context);
			downSyncMenus(context);
			downSyncThemeList(context);
			performDownSyncOptimized(SyncModelType.PINTEREST_BOARD_LIST, context);
			downSyncThemes(context);
			downSyncMedia(context);

			// Allow specialized post-processing to take place
			postDownSync(work, context);

			// Let the caller know if there is more work to do
			if (! work.hasOutstandingWork()) return new SyncResult(SyncResultStatus.SUCCESS);
			else return new SyncResult(SyncResultStatus.WORK_INCOMPLETE);
		}
		catch (Exception e)
		{
			return new SyncResult(SyncResultStatus.FAILED_WITH_EXCEPTION, e);
		}
		finally
		{
			if (work != null && work.getTotalWork() > 0) LOG.info(work);
		}
	}

	/**
	 * Do any post down sync processing, such as clearing the delete 'sync log' table.
	 * @param work Represents what work was done during down-sync.
	 * @param context Sync context in which to perform work.
	 */
	protected void postDownSync(SyncWork work, SyncContext context) throws SQLException
	{
		// The deletion log is cleared only when all down-sync work finished.
		if (! work.hasOutstandingWork())
		{
			syncDao.deleteAllSyncDeletions();
		}
	}

	private void downSyncBrands(SyncContext context)
	{
		performDownSyncOptimized(SyncModelType.BRAND, context);
	}

	private void downSyncCategories(SyncContext context)
	{
		performDownSyncOptimized(SyncModelType.CATEGORY, context);
	}

	private void downSyncChapters(SyncContext context)
	{
		performDownSyncOptimized(SyncModelType.CHAPTER, context);
	}

	private void downSyncCookbooks(SyncContext context)
	{
		performDownSyncOptimized(SyncModelType.COOKBOOK, context);
	}

	/**
	 * Removed items from the local datastore that have been deleted remotely.
	 * @param context The context in which work will be performed.
	 */
	private void downSyncDeletions(SyncContext context)
	{
		performDownSyncOptimized(SyncModelType.DELETION, context);
	}

	private void downSyncFoods(SyncContext context)
	{
		performDownSyncOptimized(SyncModelType.FOOD, context);
	}

	/**
	 * Synchronize changes to groups.
	 * @param context The context in which work will be performed.
	 */
	private void downSyncGroups(SyncContext context)
	{
		performDownSyncOptimized(SyncModelType.GROUP, context);
	}

	private void downSyncLabels(SyncContext context)
	{
		performDownSyncOptimized(SyncModelType.LABEL, context);
	}

	/**
	 * Down-sync metadata about any media data being synchronized which does not involve a background download.
	 * @param context The context in which work will be performed.
	 */
	private void downSyncMedia(SyncContext context)
	{
		// Process the entire collection of media remotely that has either been updated or created since the most recent
		// sync with the local datastore;
		// divide the work into batches specifically for this processing and process the batch entirely
		performDownSyncWithPreprocessingOptimized(SyncModelType.MEDIA, context);
	}

	/**
	 * Synchronize changes to menus.
	 * @param context The context in which work will be performed.
	 */
	private void downSyncMenus(SyncContext context)
	{
		performDownSyncOptimized(SyncModelType.MENU, context);
	}

	/**
	 * Synchronize changes to recipes.
	 * @param context The context in which work will be performed.
	 */
	private void downSyncRecipes(SyncContext context)
	{
		performDownSyncOptimized(SyncModelType.RECIPE, context);
	}

	/**
	 * Synchronize changes to CATEGORY_MEMBERSHIPs.
	 * @param context The context in which work will be performed.
	 */
	private void downSyncCategoryMembers(SyncContext context)
	{
		performDownSyncOptimized(SyncModelType.CATEGORY_MEBER, context);
	}

	/**
	 * Synchronize changes to themes.
	 * @param context The context in which work will be performed.
	 */
	private void downSyncThemes(SyncContext context)
	{
		performDownSyncOptimized(SyncModelType.THEME, context);
	}

	/**
	 * Synchronize changes to units.
	 * @param context The context in which work will be performed.
	 */
	private void downSyncUnits(SyncContext context)
	{
		performDownSyncOptimized(SyncModelType.UNIT, context);
	}

	private void downSyncThemeList(SyncContext context)
	{
		performDownSyncOptimized(SyncModelType.THEME_LIST, context);

	}

	private void downSyncCapturedRecipes(SyncContext context)
	{
		performDownSyncOptimized(SyncModelType.CAPTURED_RECIPE, context);

	}

	/**
	 * Perform synchronization down from the server, reading the batches from the local cache when operating in the
	 * optimized sync kind, and from the server otherwise.
	 * @param modelType The type of model to synchronize.
	 * @param context The context in which work will be performed.
	 */
	private void performDownSyncOptimized(SyncModelType modelType, SyncContext context)
	{
		// The same guards as the up-sync path apply. A type whose dependencies are unfinished is
		// left for a later sync.
		if (! context.getSyncWork().hasOutstandingWork(modelType)) return;
		if (! context.getSyncWork().downSyncDependenciesSatisfied(modelType)) return;
		EventTimer procTimer = new EventTimer("{0} processing complete", modelType);

		ProgressNotifier notifier = context.getProgressNotifier();

		String syncModelPluralName = SyncSupport.getSyncModelPluralName(modelType);
		notifier.setTaskName(MessageFormat.format("Processing {0}", syncModelPluralName));
		CloudAccountConfiguration config = context.getSyncConfiguration();

		// We have to take care not to exceed a batch during down-sync
		context.getSyncWork().adjustForPartialBatchOverage(
			modelType,
			config.getBatchSize(modelType));

		// The starting batch is worked out from what is already recorded as worked, so a retried
		// sync resumes at the next unprocessed batch instead of starting again at batch 1.
		int batchNum = config.getNextBatchNumber(modelType, context.getSyncWork().getTotalWorked(modelType));
		int itemCount = 0;
		SyncServiceResponseKey responseKey = null;

		// The loop only ends through the break below, so each pass must either advance batchNum or
		// break. Without that, a batch that keeps returning items would be fetched forever.
		do
		{
			String timerName = (SyncKind.OPTIMIZED == context.getSyncKind()) ? "{0} read locally cached batch {1}"
				: "{0} download from servers batch {1}";
			EventTimer timer = new EventTimer(
				timerName,
				modelType,
				Integer.valueOf(batchNum));
			SyncDownloadResult result = fetchDownSyncData(modelType, context, batchNum);
			LOG.trace(timer.eventElapsed());
			itemCount = result.getItemCount();
			responseKey = SyncServiceResponseKey.fromString(result.key());
			if ((responseKey == SyncServiceResponseKey.SUCCESS || responseKey == SyncServiceResponseKey.OK) && itemCount > 0)
			{
				// Process everything received
				SyncModelProcessor<?> processor = processorProvider.provideFor(modelType);
				Collection<String> jsonModels = result.getContent();
				timer = new EventTimer(
					itemCount,
					"{0} processing {1} item(s) from batch {2}",
					new Object[] { modelType.name(), Integer.valueOf(itemCount), Integer.valueOf(batchNum) });
				for (String jsonModel : jsonModels)
				{
					boolean success = processor.processJson(jsonModel);
					notifier.worked(1);
					// A model that fails to process still advances the progress notifier by one,
					// but adds nothing to the worked count. That leaves the model type with
					// outstanding work, so the sync can report WORK_INCOMPLETE.
					context.getSyncWork().worked(modelType, success ? 1 : 0);
					int totalWorked = context.getSyncWork().getTotalWorked(modelType), totalWork = context.getSyncWork().getTotalWork(modelType);
					// The sub-task text is only refreshed on every tenth worked item, to avoid
					// updating the UI for each model. Because failed items do not advance
					// totalWorked, the same count can match twice in a row.
					if (totalWorked % 10 == 0)
					{
						String statusMsg = MessageFormat.format("{0} of {1}", Integer.valueOf(totalWorked), Integer.valueOf(totalWork));
						notifier.setSubTaskName(statusMsg);
					}

					timer.eventElapsed();
				}
				LOG.trace(timer);
			}

			// Update the file that contains or synchronization work data otherwise we won't know where to pick up if something
			// fails here
			writeSyncWorkToCache(context);

			// Update for the next iteration of down-sync if required
			if (context.getSyncWork().hasOutstandingWork(modelType)
				&& itemCount > 0
				&& (responseKey == SyncServiceResponseKey.SUCCESS || responseKey == SyncServiceResponseKey.OK))
			{
				batchNum++;

				// Make sure we don't have a stale session by touching it if necessary
				if (context.isTouchRequired())
				{
					boolean touched = touchSession(context);
					if (touched)
					{
						context.markAsTouched();
					}
				}
			}
			else
			{
				break;
			}
		}
		// Determine if we have another batch to process
		while (true);

		LOG.trace(procTimer.eventElapsed());
	}

	/**
	 * Touch the current sync session, which prevents it from expiring while processing synchronization data.
	 * @param context The synchronization context for the current thread.
	 * @return True if sync session was successfully touch, and false if there was some kind of error.
	 */
	private boolean touchSession(SyncContext context)
	{
		CloudAccount account = context.getAccount();
		String accountId = account.getAccountId();
		String sessionId = account.getSessionId();
		AccountManagementResult result = cloudAccountMgmtClient.touchSession(accountId, sessionId);
		AccountServiceResponseKey responseKey = AccountServiceResponseKey.fromString(result.key());
		if (AccountServiceResponseKey.SESSION_UPDATED == responseKey)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Synchronize, from the server to the local datastore, any remote data changes for the specified model.
	 * @param modelType The type of model to synchronize.
	 * @param context The context in which work will be performed.
	 */
	private void performDownSync(SyncModelType modelType, SyncContext context)
	{
		if (! context.getSyncWork().hasOutstandingWork(modelType)) return;
		if (! context.getSyncWork().downSyncDependenciesSatisfied(modelType)) return;

		EventTimer procTimer = new EventTimer("{0} down-sync and processing complete", modelType);
		int itemCount = 0;
		int batchNum = 0;
		SyncServiceResponseKey responseKey = null;
		do
		{
			batchNum++;

			EventTimer timer = new EventTimer(
				"{0} down-sync batch {1}",
				modelType,
				Integer.valueOf(batchNum));
			SyncDownloadResult result = callDownSyncService(modelType, context, batchNum);
			LOG.trace(timer.eventElapsed());
			itemCount = result.getItemCount();
			responseKey = SyncServiceResponseKey.fromString(result.key());
			if (responseKey == SyncServiceResponseKey.SUCCESS && itemCount > 0)
			{
				// Process everything received
				SyncModelProcessor<?> processor = processorProvider.provideFor(modelType);
				Collection<String> jsonModels = result.getContent();
				timer = new EventTimer(
					itemCount,
					"{0} processing {1} item(s) batch {2}",
					new Object[] { modelType.name(), Integer.valueOf(itemCount), Integer.valueOf(batchNum) });
				for (String jsonModel : jsonModels)
				{
					boolean success = processor.processJson(jsonModel);
					context.getProgressNotifier().worked(1);
					context.getSyncWork().worked(modelType, success ? 1 : 0);
					timer.eventElapsed();
				}
				LOG.trace(timer);
			}
		}
		// Determine if we have another batch to process
		while (context.getSyncWork().hasOutstandingWork(modelType)
			&& itemCount > 0
			&& (responseKey == SyncServiceResponseKey.SUCCESS || responseKey == SyncServiceResponseKey.OK));

		LOG.trace(procTimer.eventElapsed());
	}

	/**
	 * Synchronize, from the server or local cache to the local datastore, any remote data changes for the specified model using the
	 * configured pre-processor for it.
	 * @param modelType The type of model to synchronize.
	 * @param context The context in which work will be performed.
	 */
	private void performDownSyncWithPreprocessingOptimized(SyncModelType modelType, SyncContext context)
	{
		if (! context.getSyncWork().hasOutstandingWork(modelType)) return;
		if (! context.getSyncWork().downSyncDependenciesSatisfied(modelType)) return;

		EventTimer procTimer = new EventTimer("{0} pre-processing complete", modelType);

		ProgressNotifier notifier = context.getProgressNotifier();

		String syncModelPluralName = SyncSupport.getSyncModelPluralName(modelType);
		notifier.setTaskName(MessageFormat.format("Processing {0}", syncModelPluralName));
		CloudAccountConfiguration config = context.getSyncConfiguration();

		// Unlike performDownSyncOptimized, no adjustment for partial batch overage is made here
		int batchNum = config.getNextBatchNumber(modelType, context.getSyncWork().getTotalWorked(modelType));
		int itemCount = 0;
		SyncServiceResponseKey responseKey = null;

		// The loop only ends through the break below.
		do
		{
			EventTimer timer = new EventTimer(
				"{0} down-sync batch {1}",
				modelType,
				Integer.valueOf(batchNum));
			SyncDownloadResult result = fetchDownSyncData(modelType, context, batchNum);
			LOG.trace(timer.eventElapsed());
			itemCount = result.getItemCount();
			responseKey = SyncServiceResponseKey.fromString(result.key());

			// Only SUCCESS is accepted here, while the non-preprocessing paths also accept OK.
			if (responseKey == SyncServiceResponseKey.SUCCESS && itemCount > 0)
			{
				// Pre-process everything received
				timer = new EventTimer(
					itemCount,
					"{0} pre-processing {1} item(s) batch {2}",
					new Object[] { modelType, Integer.valueOf(itemCount), Integer.valueOf(batchNum) });
				DownSyncPreprocessor processor = preprocessorProvider.provideFor(modelType);
				Collection<String> jsonModels = result.getContent();
				for (String jsonModel : jsonModels)
				{
					boolean success = processor.preprocess(jsonModel);
					if (success) context.getSyncWork().worked(modelType, 1);
					notifier.worked(1);
					timer.eventElapsed();
				}
				LOG.trace(timer);
			}

			// Update the file that contains or synchronization work data otherwise we won't know where to pick up if something
			// fails here
			writeSyncWorkToCache(context);

			// Update for the next iteration of down-sync if required
			if (context.getSyncWork().hasOutstandingWork(modelType) && itemCount > 0 && (responseKey == SyncServiceResponseKey.SUCCESS))
			{
				batchNum++;

				// Make sure we don't have a stale session by touching it if necessary
				if (context.isTouchRequired())
				{
					boolean touched = touchSession(context);
					if (touched)
					{
						context.markAsTouched();
					}
				}
			}
			else
			{
				break;
			}
		}
		// Determine if we have another batch to process
		while (true);

		LOG.trace(procTimer.eventElapsed());
	}

	/**
	 * Synchronize, from the server to the local datastore, any remote data changes for the specified model using the configured
	 * pre-processor for it.
	 * @param modelType The type of model to synchronize.
	 * @param context The context in which work will be performed.
	 */
	private void performDownSyncWithPreprocessing(SyncModelType modelType, SyncContext context)
	{
		if (! context.getSyncWork().hasOutstandingWork(modelType)) return;
		if (! context.getSyncWork().downSyncDependenciesSatisfied(modelType)) return;

		EventTimer procTimer = new EventTimer("{0} down-sync and pre-processing complete", modelType);
		int itemCount = 0;
		int batchNum = 0;
		SyncServiceResponseKey responseKey = null;
		do
		{
			batchNum++;
			EventTimer timer = new EventTimer(
				"{0} down-sync batch {1}",
				modelType,
				Integer.valueOf(batchNum));
			SyncDownloadResult result = callDownSyncService(modelType, context, batchNum);
			LOG.trace(timer.eventElapsed());
			itemCount = result.getItemCount();
			responseKey = SyncServiceResponseKey.fromString(result.key());

			if (responseKey == SyncServiceResponseKey.SUCCESS && itemCount > 0)
			{
				// Pre-process everything received
				timer = new EventTimer(
					itemCount,
					"{0} pre-processing {1} item(s) batch {2}",
					new Object[] { modelType, Integer.valueOf(itemCount), Integer.valueOf(batchNum) });
				DownSyncPreprocessor processor = preprocessorProvider.provideFor(modelType);
				Collection<String> jsonModels = result.getContent();
				for (String jsonModel : jsonModels)
				{
					boolean success = processor.preprocess(jsonModel);
					if (success) context.getSyncWork().worked(modelType, 1);
					context.getProgressNotifier().worked(1);
					timer.eventElapsed();
				}
				LOG.trace(timer);
			}
		}
		// Determine if we have another batch to process
		while (itemCount > 0 && (responseKey == SyncServiceResponseKey.SUCCESS));

		LOG.trace(procTimer.eventElapsed());
	}

	/**
	 * Retrieve synchronization data either by querying remote servers or by attempting to load it from the local disk.
	 * @param modelType The type of model on which we're interesting in processing.
	 * @param context The context in which synchronization is proceeding.
	 * @param batchNum The batch number to retrieve.
	 * @return The synchronization download result for the specified batch.
	 */
	private SyncDownloadResult fetchDownSyncData(SyncModelType modelType, SyncContext context, int batchNum)
	{
		// The Pinterest board list is not cached (cacheDownSyncData): it comes from the server
		if (SyncKind.OPTIMIZED == context.getSyncKind() && modelType != SyncModelType.PINTEREST_BOARD_LIST)
		{
			return fetchCachedData(modelType, context, batchNum);
		}
		else
		{
			return callDownSyncService(modelType, context, batchNum);
		}
	}

	/**
	 * Cache data from the server for all model types for the current synchronization work so that retries during actual processing can use the
	 * local cache as opposed to wasting network I/O.
	 * @param context The context in which work will be performed.
	 */
	private void cacheDownSyncData(SyncContext context)
	{
		// Clean the internal cache of any existing files
		fileStorageManager.deleteCacheDir();

		// Initialize the progress monitor based on the total amount of work to be done for this operation
		ProgressNotifier notifier = context.getProgressNotifier();
		notifier.setWorkRemaining(context.getSyncWork().getTotalWork());

		try
		{
			// Every SyncModelType is fetched except the ones skipped just below. A new enum
			// constant that has no case in callDownSyncService will make that method throw
			// IllegalArgumentException here.
			for (SyncModelType modelType : SyncModelType.values())
			{
				// These model types are not downloaded into the cache
				if (modelType == SyncModelType.SHOPPING
					|| modelType == SyncModelType.CATEGORY_MEBER
					|| modelType == SyncModelType.PINTEREST_BOARD_LIST) continue;

				EventTimer procTimer = new EventTimer("{0} down-sync to local cache complete", modelType);

				// Set up the remainder of our processing basics
				String syncModelPluralName = SyncSupport.getSyncModelPluralName(modelType);
				notifier.setTaskName(MessageFormat.format("Downloading {0}", syncModelPluralName));

				// Walk through all batches for this model
				int batchCount = context.getSyncConfiguration().getBatchCount(modelType, context.getSyncWork().getTotalWork(modelType));
				int itemCount = 0;
				int batchNum = 0;
				SyncServiceResponseKey responseKey = null;
				// Batches are numbered from 1 and fetched until one comes back empty or with a key
				// other than SUCCESS or OK. batchCount is only used for the sub-task label, not to stop
				// the loop.
				do
				{
					batchNum++;
					EventTimer timer = new EventTimer(
						"{0} down-sync batch {1} data",
						modelType,
						Integer.valueOf(batchNum));

					notifier.setSubTaskName(MessageFormat.format("Batch {0} of {1}", Integer.valueOf(batchNum), Integer.valueOf(batchCount)));

					// Call the appropriate sync service to retrieve the data for this model type
					SyncDownloadResult result = callDownSyncService(modelType, context, batchNum);
					LOG.trace(timer.eventElapsed());

					// Set the 'continue processing' markers
					itemCount = result.getItemCount();
					responseKey = SyncServiceResponseKey.fromString(result.key());

					// If the response is a success, then get data and update the locall cache data file corresponding
					// to this model type and batch number
					if ((responseKey == SyncServiceResponseKey.SUCCESS || responseKey == SyncServiceResponseKey.OK) && itemCount > 0)
					{
						// Each batch is stored under a name built from the account id, model type
						// and batch number. fetchCachedData later reads it back by that same name.
						String dataFilename = getSyncDataFilename(modelType, context, batchNum);
						fileStorageManager.createOrReplaceCacheFile(dataFilename, result.rawData());
						notifier.worked(itemCount);
						// This records retrieval, not processing. The worked counts are advanced
						// later, when the cached batches are processed.
						context.getSyncWork().retrieved(modelType, itemCount);
					}
				}
				// Determine if we have another batch to process
				while (itemCount > 0 && (responseKey == SyncServiceResponseKey.SUCCESS || responseKey == SyncServiceResponseKey.OK));

				// Mark the elapsed time as having spent on this model type
				LOG.trace(procTimer.eventElapsed());
			}
		}
		finally
		{
			writeSyncWorkToCache(context);
		}
	}

	/**
	 * Write the details of the current sync work to the local cache; this is done so that any retries involving data cached on the local
	 * file system can be restarted anywhere in the current cycle of work.
	 * @param context The context in which synchronization is proceeding.
	 */
	private void writeSyncWorkToCache(SyncContext context)
	{
		String workFilename = getSyncWorkFilename(context);
		fileStorageManager.createOrReplacePropertiesFile(context.getSyncWork().toProperties(), workFilename);
	}

	/**
	 * Read the details of the current sync work from the local cache.
	 * @param context The context in which synchronization is proceeding.
	 * @param writeToContext True if the sync work being read also be captured in the specified context.
	 * @return The sync data retrieved from the local cache, if any; and <tt>null</tt> otherwise.
	 */
	private SyncWork readSyncWorkFromCache(SyncContext context, boolean writeToContext)
	{
		String workFilename = getSyncWorkFilename(context);
		Properties workProps = fileStorageManager.readPropertiesFile(workFilename);

		if (workProps != null && ! workProps.isEmpty())
		{
			// The sync work is rebuilt entirely from the saved properties. A missing or empty file
			// gives null, which makes initialDownSync start a fresh session.
			SyncWork work = new SyncWork.Builder(null, null).build(workProps);
			if (writeToContext)
			{
				context.setSyncWork(work);
			}
			return work;
		}
		else
		{
			return null;
		}

	}

	/**
	 * Get the data from the local cache corresponding to the given arguments; an empty successful result if there is none.
	 * @param modelType The type of model on which we're interesting in processing.
	 * @param context The context in which synchronization is proceeding.
	 * @param batchNum The batch number to retrieve.
	 * @return The cached synchronization download result.
	 */
	private SyncDownloadResult fetchCachedData(SyncModelType modelType, SyncContext context, int batchNum)
	{
		SyncDownloadResult result = null;
		String dataFilename = getSyncDataFilename(modelType, context, batchNum);
		String data = fileStorageManager.readCacheFile(dataFilename);
		// A missing or blank cache file counts as an empty successful batch. The caller therefore
		// sees itemCount 0 and stops asking for more batches of this type.
		if (StringUtil.isBlank(data))
		{
			result = new SyncDownloadResultBuilder().itemCount(0).key(SyncServiceResponseKey.SUCCESS).build();
		}
		else
		{
			// Some model types use version 3 of the sync protocol, so pick the matching deserializer
			result = isVersion3(modelType) ? new SyncDownloadResultDeserializer().deserialize(data)
				: new com.taldelin.cookn.sync.json.SyncDownloadResultDeserializer().deserialize(data);
		}

		return result;
	}

	/**
	 * Get the synchronization data filename for the specified arguments.
	 * @param modelType The type of model involved.
	 * @param context The context in which synchronization is proceeding.
	 * @param batchNum The batch number of the data being populated.
	 * @return The synchronization data filename for the specified arguments.
	 */
	private String getSyncDataFilename(SyncModelType modelType, SyncContext context, int batchNum)
	{
		// Example: account id "abc", model type RECIPE, batch 3 gives "abc_RECIPE_3.json". With no
		// account the name starts with "_".
		StringBuilder filename = new StringBuilder();
		CloudAccount account = context.getAccount();
		if (account != null)
		{
			filename.append(account.getAccountId());
		}
		filename.append('_').append(modelType.name());
		filename.append('_').append(Integer.toString(batchNum));
		filename.append(".json");

		return filename.toString();
	}

	/**
	 * Get the sync work filename for the specified arguments.
	 * @param context The context in which synchronization is proceeding.
	 * @return The synchronization sync work filename for the specified arguments.
	 */
	private String getSyncWorkFilename(SyncContext context)
	{
		// Example: account id "abc" gives "abc_sync-work.props". With no account the name is just
		// "sync-work.props".
		StringBuilder filename = new StringBuilder();
		CloudAccount account = context.getAccount();
		if (account != null)
		{
			filename.append(account.getAccountId()).append('_');
		}
		filename.append("sync-work").append(".props");

		return filename.toString();
	}

	/**
	 * Call the appropriate remote sync service for the given data model and return the result.
	 * @param dataType The type of data to retrieve.
	 * @param context The context in which work will be performed.
	 * @param batchNumber The batch number for the result.
	 * @return The down-sync result corresponding to the given.
	 */
	private SyncDownloadResult callDownSyncService(SyncModelType dataType, SyncContext context, int batchNumber)
	{
		switch (dataType)
		{
			case BRAND:
				return cloudAccountSyncClient.brandDownSync(context, batchNumber);

			case CATEGORY:
				return cloudAccountSyncClient.categoryDownSync(context, batchNumber);

			case CHAPTER:
				return cloudAccountSyncClient.chapterDownSync(context, batchNumber);

			case COOKBOOK:
				return cloudAccountSyncClient.cookbookDownSync(context, batchNumber);

			case DELETION:
				return cloudAccountSyncClient.deletionDownSync(context, batchNumber);

			case FOOD:
				return cloudAccountSyncClient.foodDownSync(context, batchNumber);

			case GROUP:
				return cloudAccountSyncClient.groupDownSync(context, batchNumber);

			case LABEL:
				return cloudAccountSyncClient.labelDownSync(context, batchNumber);

			case MEDIA:
				return cloudAccountSyncClient.mediaDownSync(context, batchNumber);

			case MENU:
				return cloudAccountSyncClient.menuDownSync(context, batchNumber);

			case RECIPE:
				return cloudAccountSyncClient.recipeDownSync(context, batchNumber);

			case THEME:
				return cloudAccountSyncClient.themeDownSync(context, batchNumber);

			case UNIT:
				return cloudAccountSyncClient.unitDownSync(context, batchNumber);

			case THEME_LIST:
				return cloudAccountSyncClient.themeListDownSync(context, batchNumber);

			case CAPTURED_RECIPE:
				return cloudAccountSyncClient.capturedRecipeDownSync(context, batchNumber);

			case PINTEREST_BOARD_LIST:
				return cloudAccountSyncClient.pinterestBoardDownSync(context, batchNumber);

			default:
				throw new IllegalArgumentException("Unable to synchronize unknown model type.");
		}
	}

	/**
	 * Indicate that the active sync session must be closed on the server.
	 * @param context The context in which work will be performed.
	 */
	private void abortSession(SyncContext context)
	{
		// Without a session id there is nothing to abort, so this does nothing.
		if (context.getAccount() != null && context.getAccount().getSessionId() != null)
		{
			AccountManagementResult result = null;
			AccountServiceResponseKey responseKey = null;

			// Attempt to close the session remotely if there is an active session, which we would know if the local
			// account has an active sessionId
			try
			{
				result = cloudAccountMgmtClient.abortSession(
					context.getAccount().getAccountId(),
					context.getAccount().getPasswordSaltedHash(),
					context.getAccount().getDeviceId(),
					context.getAccount().getSessionId());
			}
			catch (Exception e)
			{
				LOG.error("DefaultSyncService.closeSession: Exception while closing the cloud session", e);
				throw new CooknServiceException(e, ERR_ACCOUNT_SERVICE_CLOSE_SESSION_FAILURE);
			}

			// If we couldn't close the session, then throw an exception indicating failure (not recoverable
			// until sessions have expired);
			// this usually happens if the user has quit Cook'n in the middle of a synchronization session (not closed
			// properly)
			responseKey = AccountServiceResponseKey.fromString(result.key());
			// The local session data is cleared only after the server confirms the session is
			// closed. Any other response throws, and the local session is kept.
			if (AccountServiceResponseKey.SESSION_CLOSED == responseKey)
			{
				// Close the session locally as well
				try
				{
					context.getAccount().clearSession();
					syncDao.writeCloudAccount(context.getAccount());
				}
				catch (SQLException e1)
				{
					LOG
						.error(
							"DefaultSyncService.abortSession: Unable to write cloud account data to datastore; cannot clear session data",
							e1);
				}
			}
			else
			{
				LOG
					.error(MessageFormat.format(
						"DefaultSyncService.abortSession: The server could not abort an existing session: {0}",
						responseKey.name()));
				throw new CooknServiceException(result.key(), result.defaultMessage(), result.messageParameters());
			}
		}
	}

	/**
	 * Update the last sync timestamp for the current session to the current date/time
	 * @param context The context in which work will be performed.
	 */
	private void updateLastSyncTimestamp(SyncContext context)
	{
		try
		{
			context.getAccount().clearSession();
			context.getAccount().updateLastSyncTime();
			syncDao.writeCloudAccount(context.getAccount());
		}
		catch (SQLException e1)
		{
			LOG
				.error(
					"DefaultSyncService.closeSession: Unable to write cloud account data to datastore; cannot clear session data",
					e1);
		}
	}

	/**
	 * Indicate that the active sync session should be closed on the server.
	 * @param context The context in which work will be performed.
	 * @param updateLastSyncTimestamp If true update the last sync timestamp to the current date/time.
	 */
	private void closeSession(SyncContext context, boolean updateLastSyncTimestamp)
	{
		if (context.getAccount() != null && context.getAccount().getSessionId() != null)
		{
			AccountManagementResult result = null;
			AccountServiceResponseKey responseKey = null;

			// Attempt to close the session remotely if there is an active session, which we would know if the local
			// account has an active sessionId
			try
			{
				result = cloudAccountMgmtClient.closeSession(
					context.getAccount().getAccountId(),
					context.getAccount().getPasswordSaltedHash(),
					context.getAccount().getDeviceId(),
					context.getAccount().getSessionId());
			}
			catch (Exception e)
			{
				LOG.error("DefaultSyncService.closeSession: Exception while closing the cloud session", e);
				throw new CooknServiceException(e, ERR_ACCOUNT_SERVICE_CLOSE_SESSION_FAILURE);
			}

			// If we couldn't close the session, then throw an exception indicating failure (not recoverable
			// until sessions have expired);
			// this usually happens if the user has quit Cook'n in the middle of a synchronization session (not closed
			// properly)
			responseKey = AccountServiceResponseKey.fromString(result.key());
			if (AccountServiceResponseKey.SESSION_CLOSED == responseKey)
			{
				// Close the session locally as well
				if (updateLastSyncTimestamp)
				{
					try
					{
						context.getAccount().clearSession();
						context.getAccount().updateLastSyncTime();
						syncDao.writeCloudAccount(context.getAccount());
					}
					catch (SQLException e1)
					{
						LOG
							.error(
								"DefaultSyncService.closeSession: Unable to write cloud account data to datastore; cannot clear session data",
								e1);
					}
				}

			}
			else
			{
				LOG
					.error(MessageFormat.format(
						"DefaultSyncService.closeSession: The server could not close an existing session: {0}",
						responseKey.name()));
				throw new CooknServiceException(result.key(), result.defaultMessage(), result.messageParameters());
			}
		}
	}

	/**
	 * Create a new remote sync session for the active cloud account.
	 * @param context The context in which work will be performed.
	 */
	private void createSession(SyncContext context)
	{
		createSession(context, false);
	}

	/**
	 * Create a new remote sync session for the active cloud account.
	 * @param context The context in which work will be performed.
	 * @param resetLastSyncTimestamp True if the server should reset the last synchronization timestamp forcing a complete sync of the remote
	 *            datastore.
	 */
	private void createSession(SyncContext context, boolean resetLastSyncTimestamp)
	{
		AccountManagementResult result = null;

		// Get the timestamp at which we created the session so that we can set client-side expiration metrics
		Long creationTime = System.currentTimeMillis();

		// Attempt to create a session on the remote server
		try
		{
			result = cloudAccountMgmtClient.createSession(
				context.getAccount().getAccountId(),
				context.getAccount().getPasswordSaltedHash(),
				context.getAccount().getDeviceId(),
				resetLastSyncTimestamp);
		}
		catch (Exception e)
		{
			LOG.error("DefaultSyncService.createSession: Exception creating new session", e);
			throw new CooknServiceException(e, ERR_ACCOUNT_SERVICE_CREATE_SESSION_FAILURE);
		}

		// If we got a successful response, then log remote session data locally; this information is
		// required to regulate use of our remote services (ANY failure to perform the logging is reported
		// as a regular exception to the user with one user message)
		AccountServiceResponseKey responseKey = result.responseKey();
		if (AccountServiceResponseKey.SESSION_CREATED == responseKey)
		{
			try
			{
				// Log the session data using the context so that it is globablly available
				CloudAccount account = context.getAccount();
				// newSession returns the account that is written. The context's account is not
				// reassigned here, so its own session state depends on newSession.
				account = account.newSession(
					result.getId(),
					result.getTimeoutMilliseconds(),
					creationTime,
					resetLastSyncTimestamp);

				// Write the cloud account session data to disk
				syncDao.writeCloudAccount(account);
			}
			catch (SQLException e)
			{
				LOG
					.warn(
						"DefaultSyncService.createSession: Exception writing cloud account session data to datastore; will try again next time",
						e);
				// A session that exists remotely but could not be recorded locally still fails the
				// sync. Without the local record it cannot be closed or aborted later.
				throw new CooknServiceException(e, ERR_LOCAL_DATASTORE_WRITE);
			}
		}
		else
		{
			LOG.error(MessageFormat.format("DefaultSyncService.createSession: Server failed to create a new session {0}", result.key()));
			throw new CooknServiceException(result);
		}
	}

	/**
	 * Backup all important local data on the machine.
	 * @return True if the backup processed completed successfully and false otherwise.
	 */
	private boolean backupLocalDatabase()
	{
		return CoreBackupUtil.performBackup();
	}

	/**
	 * Attempt to update to the latest version of the application if required. <b>Note:</b> This method may cause the client application to
	 * stop executing if the version is out of date and the latest version is successfully downloaded.
	 * @return True if the local version is the latest version and false if not (without popping any relevant UI elements).
	 */
	private boolean performSoftwareUpdate()
	{
		return VersionCheckUtil.checkForLatestVersionAndPrompt();
	}

	/**
	 * Check to see if theme updates should be performed and if so attempt to update local theme list and theme data.
	 * @param monitor The progress monitor on which to register this processing.
	 */
	private void performThemeUpdate(SubMonitor monitor)
	{
		// Check for themes at most once a day
		if (lastThemeCheckTimestamp == null || ! Timespan.ONE_DAY.isTimestampWithin(lastThemeCheckTimestamp))
		{
			boolean success = ServiceFactory.getInstance().getThemeUpdateService().retrieveLatestThemes(monitor);
			if (success)
			{
				lastThemeCheckTimestamp = System.currentTimeMillis();
			}
		}
	}

	/**
	 * Delete all completed sync events from the sync event queue and return the count.
	 */
	private int deleteCompletedSyncEvents()
	{
		try
		{
			int count = syncDao.deleteSyncEvents(SyncEventState.DOWNSYNC_COMPLETED);
			count += syncDao.deleteSyncEvents(SyncEventState.UPSYNC_COMPLETED);
			return count;
		}
		catch (SQLException e)
		{
			throw new PersistenceException(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Delete all sync events from the sync log.
	 */
	private void deleteAllSyncEvents()
	{
		try
		{
			int count = syncDao.deleteSyncEvents();
			LOG.debug(MessageFormat.format("Cleared sync log of {0} event(s)", Integer.valueOf(count)));
		}
		catch (SQLException e)
		{
			LOG.error("[deleteAllSyncEvents] Datastore exception while emptying the sync log", e);
		}
	}

	/**
	 * Write all the existing media data to the sync log for queued up-sync; this is done in order to ensure up-sync of binary data is
	 * consistent with up-sync of other data.
	 * @param work The sync work for initialization up-sync.
	 * @param monitor The progress monitor to update.
	 */
	private void writeAllMediaToSyncLogForUpSync(SyncWork work, IProgressMonitor monitor)
	{
		EventTimer eachTimer = null;
		try
		{
			SyncModelType modelType = SyncModelType.MEDIA;

			// Get sync units for media to be saved locally
			int batch = 1;

			// Media is queued in pages of 100 until an empty page comes back.
			CloudAccountConfiguration config = new CloudAccountConfiguration.Builder().mediaBatchSize(100).build();
			List<MediaSyncUnit> mediaSyncUnits = syncDao.selectAllMediaSyncUnits(config.getOffset(
				modelType,
				batch++), config.getBatchSize(modelType));
			while (! mediaSyncUnits.isEmpty())
			{
				eachTimer = new EventTimer(
					mediaSyncUnits.size(),
					"write MEDIA batch to sync log as queued for up-sync");

				// Create a sync event for each with size
				for (MediaSyncUnit info : mediaSyncUnits)
				{
					syncDao.writeSyncEvent(info, SyncModelType.MEDIA, SyncAction.CREATE_UPDATE, SyncEventState.UPSYNC_QUEUED);
					work.worked(modelType, 1);
					monitor.worked(1);
					eachTimer.eventElapsed();
				}

				// Get the next batch if any exist
				mediaSyncUnits = syncDao.selectAllMediaSyncUnits(config.getOffset(
					modelType,
					batch++), config.getBatchSize(modelType));

				LOG.trace(eachTimer.toString());
			}
		}
		catch (SQLException e)
		{
			LOG.error("[writeAllMediaToSyncLogForUpSync] Exception during up-sync", e);
		}
	}

	/**
	 * Update the sync log according to the provided arguments.
	 * @param modelUuid The corresponding model UUID.
	 * @param modelType The corresponding model type.
	 * @param newState The state of the events to update.
	 * @return The number of events updated as a result of call to this method.
	 */
	private int updateSyncLogStateByModelUuid(String modelUuid, SyncModelType modelType, SyncEventState newState)
	{
		try
		{
			return syncDao.updateSyncEventStateByUuidAndModelType(modelUuid, modelType, newState);
		}
		catch (SQLException e)
		{
			LOG.warn("DefaultSyncService.updateSyncLogStateByModelUuid: Exception updating sync log in datastore", e);
			return 0;
		}
	}

	/**
	 * Insert the the provided data into the sync log; does nothing but log a warning message implies failure trying to write this information
	 * to the database.
	 * @param persistable The persistable associated with the event to insert.
	 * @param modelType The corresponding model type.
	 * @param syncAction The synchronization action associated with the event.
	 * @param state The state of the event to insert.
	 */
	private void insertSyncEvent(Persistable persistable, SyncModelType modelType, SyncAction syncAction, SyncEventState state)
	{
		try
		{
			syncDao.writeSyncEvent(persistable, modelType, syncAction, state);
		}
		catch (SQLException e)
		{
			LOG.warn("DefaultSyncService.insertSyncEvent: Exception writing event to sync log in datastore", e);
		}
	}

	/**
	 * Load the sync configuration into the specified context.
	 * @param context The context in which synchronization is proceeding.
	 */
	private void loadSyncConfiguration(SyncContext context)
	{
		// A missing configuration is always requested. A configuration that is not fully
		// initialized is replaced only if the server returns one, and otherwise the old one is
		// kept.
		CloudAccountConfiguration config = context.getSyncConfiguration();
		if (config == null)
		{
			config = cloudAccountMgmtClient.requestConfiguration(context);
			context.setSyncConfiguration(config);
		}
		else if (! config.isFullyInitialized())
		{
			CloudAccountConfiguration _config = cloudAccountMgmtClient.requestConfiguration(context);
			if (_config != null)
			{
				context.setSyncConfiguration(_config);
			}
		}
	}

	/**
	 * Get the sync data provider for the given model type.
	 * @param modelType The model type for which to get a data provider.
	 * @return The sync data provider for the given model type.
	 */
	private SyncDataProvider getSyncDataProvider(SyncModelType modelType)
	{
		// If we haven't built the data provider map, then do it now
		if (dataProviderMap == null)
		{
			// The map is built lazily on first use. A type with no provider, such as MEDIA or
			// SHOPPING, gives null.
			dataProviderMap = new HashMap<SyncModelType, SyncDataProvider>();
			dataProviderMap.put(SyncModelType.BRAND, new BrandSyncDataProvider());
			dataProviderMap.put(SyncModelType.CATEGORY, new CategorySyncDataProvider());
			dataProviderMap.put(SyncModelType.CHAPTER, new ChapterSyncDataProvider());
			dataProviderMap.put(SyncModelType.COOKBOOK, new CookbookSyncDataProvider());
			dataProviderMap.put(SyncModelType.DELETION, new DeletionSyncDataProvider());
			dataProviderMap.put(SyncModelType.FOOD, new FoodSyncDataProvider());
			dataProviderMap.put(SyncModelType.GROUP, new GroupSyncDataProvider());
			dataProviderMap.put(SyncModelType.LABEL, new LabelSyncDataProvider());
			dataProviderMap.put(SyncModelType.MENU, new MenuSyncDataProvider());
			dataProviderMap.put(SyncModelType.RECIPE, new RecipeSyncDataProvider());
			dataProviderMap.put(SyncModelType.THEME_LIST, new ThemeListSyncDataProvider());
			dataProviderMap.put(SyncModelType.THEME, new ThemeSyncDataProvider());
			dataProviderMap.put(SyncModelType.UNIT, new UnitSyncDataProvider());
			dataProviderMap.put(SyncModelType.PINTEREST_BOARD_LIST, new PinterestBoardSyncDataProvider());
		}

		return dataProviderMap.get(modelType);
	}

	@Override
	public int removeSyncEvents(long modelId, long modelType)
	{
		try
		{
			return syncDao.deleteSyncEvents(modelId, modelType);
		}
		catch (SQLException e)
		{
			return 0;
		}
	}

	@Override
	public int removeSyncEvents(String uuid, SyncModelType modelType)
	{
		try
		{
			return syncDao.deleteSyncEvents(uuid, modelType);
		}
		catch (SQLException e)
		{
			return 0;
		}
	}

	@Override
	public CloudAccountConfiguration getCloudAccountConfiguration(CloudAccount account)
	{
		return cloudAccountMgmtClient.requestConfiguration(account);
	}

	@Override
	public Long findUpSyncEventId(SyncModelType modelType, long modelId)
	{
		try
		{
			return syncDao.selectUpSyncEventId(modelType, modelId);
		}
		catch (SQLException e)
		{
			return null;
		}
	}

	@Override
	public SyncEvent findSyncEvent(Long eventId)
	{
		try
		{
			return syncDao.selectSyncEvent(eventId);
		}
		catch (SQLException e)
		{
			return null;
		}
	}

	@Override
	public int deleteSyncEvent(SyncEvent event)
	{
		try
		{
			return syncDao.deleteSyncEvent(event);
		}
		catch (SQLException e)
		{
			return 0;
		}
	}

	/**
	 * Write a media sync event to the sync log.
	 * @param mediaId The media identifier.
	 * @param mediaUuid The media UUID.
	 * @param syncAction The sync action.
	 * @return The written sync event, or null on a datastore error.
	 */
	private SyncEvent writeMediaSyncEvent(long mediaId, String mediaUuid, SyncAction syncAction)
	{
		try
		{
			return syncDao.writeMediaSyncEvent(mediaId, mediaUuid, syncAction);
		}
		catch (SQLException ex)
		{
			return null;
		}
	}

	/** {@inheritDoc} */
	@Override
	public void captureFixUp(String oldUrl, Recipe recipe)
	{
		cloudAccountSyncClient.upSyncFixedCapture(oldUrl, recipe);
	}

	@Override
	public Long findUpSyncEventId(SyncModelType modelType, String uuid)
	{
		try
		{
			return syncDao.selectUpSyncEventId(modelType, uuid);
		}
		catch (SQLException e)
		{
			return null;
		}
	}

	@Override
	public SyncEvent createCategoryMemberShipUpSyncEvent(String uuid, SyncAction action_create)
	{
		try
		{
			return syncDao.createCategoryMemberShipUpSyncEvent(uuid, action_create);
		}
		catch (SQLException e)
		{
			return null;
		}
	}

	@Override
	public CategoryMemberSyncUnit selectCategoryMemberShipByUuid(String uuid)
	{
		try
		{
			return syncDao.selectCategoryMemberShipByUuid(uuid);
		}
		catch (SQLException e)
		{
			return null;
		}
	}

	/** {@inheritDoc} */
	@Override
	public byte[] downloadMediaContent(String servingUrl)
	{
		return cloudAccountSyncClient.downloadMediaContent(servingUrl);
	}

	@Override
	public int getCookbookCredits(String accountId)
	{
		if (accountId == null || accountId.isEmpty())
		{
			return 0;
		}

		AccountManagementResult result = cloudAccountMgmtClient.getCookbookCredits(accountId);
		if (result != null)
		{
			// A null result or a missing credit count gives 0.
			return result.getCreditCount() != null ? result.getCreditCount().intValue() : 0;
		}
		else
		{
			return 0;
		}
	}

	@Override
	public void redeemCookbookCredits(String accountId, String productId, String cookbookTitle)
	{
		AccountManagementResult result = cloudAccountMgmtClient.redeemCookbookCredits(accountId, productId, cookbookTitle);
		AccountServiceResponseKey responseKey = result.responseKey();
		if (responseKey != AccountServiceResponseKey.OK)
		{
			throw new CooknServiceException(result);
		}
	}

	@Override
	public void redeemThemeCredits(String accountId, String themeName)
	{
		AccountManagementResult result = cloudAccountMgmtClient.redeemThemeCredits(accountId, themeName);
		AccountServiceResponseKey responseKey = result.responseKey();
		if (responseKey != AccountServiceResponseKey.OK)
		{
			throw new CooknServiceException(result);
		}
	}

	@Override
	public int updateEmail(String accountId, String passwordSaltedHash, String newEmail) throws Exception
	{
		// Call the cloud|account service to do the update
		AccountManagementResult result = cloudAccountMgmtClient.updateEmail(accountId, passwordSaltedHash, newEmail);
		AccountServiceResponseKey responseKey = result.responseKey();
		if (responseKey != AccountServiceResponseKey.OK)
		{
			throw new CooknServiceException(result);
		}

		// Once the server change has succeeded, a local write failure only returns 0 and does not
		// throw.
		try
		{
			// If successful, update the local DB record
			return syncDao.updateEmail(accountId, newEmail);
		}
		catch (SQLException e)
		{
			// Not much we can do about this
			return 0;
		}
	}

	@Override
	public void memberCookbookPurchase(String accountId, String productId, String productName, double price)
	{
		AccountManagementResult result = cloudAccountMgmtClient.memberCookbookPurchase(accountId, productId, productName, price);
		AccountServiceResponseKey responseKey = result.responseKey();
		if (responseKey != AccountServiceResponseKey.OK)
		{
			throw new CooknServiceException(result);
		}
	}

	/**
	 * Write queued sync event for theme list.
	 *
	 * @throws SQLException
	 */
	@Override
	public void writeThemeListUpSyncEvent() throws SQLException
	{
		this.syncDao.writeThemeListUpSyncEvent(SyncEventState.UPSYNC_QUEUED);
	}

	/**
	 * Store a deletion model. The deletion will be persisted to a dedicated 'sync log' table until it has been successfully sync'd.
	 * @param model The deletion.
	 * @return True if success.
	 */
	@Override
	public boolean storeDeletion(DeletionSyncUnit model)
	{
		try
		{
			this.syncDao.storeDeletion(model);
			return true;
		}
		catch (SQLException e)
		{
			return false;
		}
	}

	/**
	 * Check if the model has been marked for deletion.
	 * @param uuid The model's UUID.
	 * @param syncModelType sync model type.
	 * @return True if the model has been marked for deletion and false otherwise.
	 */
	@Override
	public boolean isMarkedForDeletion(String uuid, SyncModelType syncModelType)
	{
		try
		{
			return this.syncDao.isMarkedForDeletion(uuid, syncModelType.value());
		}
		catch (SQLException e)
		{
			return false;
		}
	}

	/**
	 * Indicate whether a newer version of the sync protocol (version 3) should be used with this data type.
	 * @param modelType The type of model being synced.
	 * @returns True if the newer version of the protocol should be used and false if not.
	 */
	private boolean isVersion3(SyncModelType modelType)
	{
		if (modelType == SyncModelType.THEME_LIST || modelType == SyncModelType.CAPTURED_RECIPE) return true;
		return false;
	}

	/**
	 * Delete the local datastore content.
	 * @return true if content is deleted successfully, otherwise false.
	 */
	@Override
	public boolean deleteDatastoreContent()
	{
		// initialDownSync treats a false result as DATABASE_CLEAR_FAILED and stops.
		return syncDao.deleteDatastoreContent();
	}

	/**
	 * Clear the locally stored Pinterest board preferences.
	 * @throws IOException
	 */
	@Override
	public void deletePinterestBoardsContent() throws IOException
	{
		IPreferenceStore store = PlatformUI.getPreferenceStore();
		// The stored Pinterest values are blanked, not removed, and are saved at once only when
		// the store is a ScopedPreferenceStore.
		store.putValue("pinterest_all_boards", "");
		store.putValue("pinterest_boards", "");
		store.putValue("pinit_auth_token", "");
		if (store instanceof ScopedPreferenceStore)
		{
			((ScopedPreferenceStore) store).save();
		}

	}

	/**
	 * All cloud accounts
	 *
	 * @throws SQLException
	 */
	@Override
	public void deleteAllCloudAccounts() throws SQLException
	{
		syncDao.deleteAllAccounts();
	}

	/**
	 * Update the record for the current cloud account with the salted password.
	 * @param account The cloud account to update.
	 * @return True if the account is updated successfully, otherwise false.
	 * @throws SQLException
	 */
	@Override
	public boolean updatePassword(CloudAccount account) throws SQLException
	{
		return syncDao.updatePassword(account);
	}

	/**
	 * Check if the device exists on the account.
	 * @param account The cloud to check.
	 * @return True if the device exists and false otherwise.
	 */
	@Override
	public boolean deviceExists(CloudAccount account)
	{
		try
		{
			AccountManagementResult acmResult = cloudAccountMgmtClient.deviceExists(account.getAccountId(), account.getDeviceId());
			// A null result, a non-OK key, or a missing device id all count as no device. Only a
			// remote failure throws.
			if (acmResult == null) return false;
			AccountServiceResponseKey responseKey = acmResult.responseKey();
			if (responseKey != AccountServiceResponseKey.OK) return false;
			if (acmResult.getDeviceId() != null) return true;
		}
		catch (Exception e)
		{
			LOG.error("DefaultSyncService.deviceExists: Exception while checking device exists", e);
			throw new CooknServiceException(e, ERR_DEVICE_EXISTS_FAILURE);
		}
		return false;
	}

	/**
	 * Upload the image to the server
	 */
	@Override
	public String uploadImage(CloudAccount account, String contentType, byte[] data)
	{
		try
		{
			SyncUploadResult acmResult = cloudAccountSyncClient.uploadImage(account, contentType, data);
			if (acmResult == null) return null;
			SyncServiceResponseKey responseKey = acmResult.responseKey();
			if (responseKey != SyncServiceResponseKey.OK) return null;
			return acmResult.getResult() != null ? acmResult.getResult().toString() : null;
		}
		catch (Exception e)
		{
			LOG.error("DefaultSyncService.deviceExists: Exception while uploading image", e);
			throw new CooknServiceException(e, IMAGE_UPLOAD_FAILURE);
		}
	}

	/**
	 * Get the email last verification date
	 */
	@Override
	public int getEmailLastVerifyDate(CloudAccount account)
	{
		try
		{
			SyncUploadResult acmResult = cloudAccountMgmtClient.getEmailLastVerifyDate(account);
			if (acmResult == null) return 0;
			SyncServiceResponseKey responseKey = acmResult.responseKey();
			if (responseKey != SyncServiceResponseKey.OK) return 0;
			// The result is cast straight to Integer, so a result of another type throws and is
			// wrapped as a service failure.
			return acmResult.getResult() != null ? (Integer) acmResult.getResult() : 0;
		}
		catch (Exception e)
		{
			LOG.error("DefaultSyncService.getEmailLastVerifyDate: Error while getting email last verify update", e);
			throw new CooknServiceException(e, GET_EMAIL_LAST_UPDATE_FAILURE);
		}
	}

	/**
	 * Update the email last verification date
	 */
	@Override
	public boolean updateEmailLastVerifyDate(CloudAccount account)
	{
		try
		{
			SyncUploadResult acmResult = cloudAccountMgmtClient.updateEmailLastVerifyDate(account);
			if (acmResult == null) return false;
			SyncServiceResponseKey responseKey = acmResult.responseKey();
			if (responseKey == SyncServiceResponseKey.OK) return true;
			return false;
		}
		catch (Exception e)
		{
			LOG.error("DefaultSyncService.updateEmailLastVerifyDate: Error while updating email last verify update", e);
			throw new CooknServiceException(e, UPDATE_EMAIL_LAST_UPDATE_FAILURE);
		}
	}

	private void deleteThemeFiles()
	{
		File themes = FileSupport.getDataFile(THEME);
		if (!themes.exists()) return;
		try
		{
			for (File f : themes.listFiles())
			{
				if (f.isDirectory())
				{
					FileUtils.deleteDirectory(f);
				}
				else
				{
					f.delete();
				}
			}
		}
		catch (Exception e)
		{
			return;
		}
	}

	/**
	 * Delete the local database files from the data directory.
	 */
	private void deleteDatabaseFiles()
	{
		File data = FileSupport.getDataFile();
		if (!data.exists()) return;
		for (File f : data.listFiles())
		{
			if (f.isDirectory() == true) continue;
			// Only top-level files whose base name is "dvodb" are deleted, with any extension.
			// Subdirectories are never touched.
			if (FilenameUtils.getBaseName(f.getName()).equals(DVODB)) f.delete();
		}
	}

	/**
	 * Shut down the database and delete the database files, theme files and media data.
	 */
	@Override
	public void deleteDatabase()
	{
		// The database is shut down first so that its files are not in use when they are deleted.
		syncDao.shutdownDatabase();
		deleteDatabaseFiles();
		deleteThemeFiles();
		MediaSupport.getInstance().deleteAllMediaData();
	}

	/**
	 * Has been prompted for a phone number?
	 * @param account The cloud account.
	 * @return True if the prompt has been displayed and false otherwise.
	 */
	@Override
	public boolean hasBeenPromptedForPhoneNumber(CloudAccount account)
	{
		// A missing account or account id counts as already prompted, so no prompt is shown.
		if (account == null || account.getAccountId() == null || account.getAccountId().isEmpty())
		{
			return true;
		}
		return cloudAccountMgmtClient.hasBeenPromptedForPhoneNumber(account);
	}

	/**
	 * Sets has been prompted for a phone number.
	 * @param account The cloud account.
	 * @param prompted Prompted value to set.
	 * @return True if the value is set in the account on the ACM, otherwise false.
	 */
	@Override
	public boolean setHasBeenPromptedForPhoneNumber(CloudAccount account, boolean prompted)
	{
		if (account == null || account.getAccountId() == null || account.getAccountId().isEmpty())
		{
			// With no account id there is nothing to update remotely, and true is returned.
			return true;
		}
		return cloudAccountMgmtClient.setHasBeenPromptedForPhoneNumber(account, prompted);
	}

	/**
	 * Get the phone number in the account on the ACM.
	 * @param account The cloud account.
	 * @return The phone number if it exists in the account, otherwise null.
	 */
	@Override
	public String getPhoneNumber(CloudAccount account)
	{
		if (account == null || account.getAccountId() == null || account.getAccountId().isEmpty())
		{
			return null;
		}
		return cloudAccountMgmtClient.getPhoneNumber(account);
	}

	/**
	 * Administrative commands for direct access to the cloud accounts or the sync event log.
	 * <p style="color:red;font-weight:bold">Note: All methods in this class should be used with care.</p>
	 */
	public static interface AdminCommands
	{
		void deleteAccounts() throws Exception;

		void deleteSyncEvents() throws Exception;

		void forceInitialUpSync() throws Exception;

		void forceInitialDownSync() throws Exception;
	}

	/**
	 * Implementation of <tt>SyncLease</tt> for returning to callers as a handle to asynchronous synchronization.
	 */
	private class Lease implements SyncLease
	{
		/** The lease identifier; null value indicates invalid or expired lease */
		private String id;

		/** May contain some type of dta attached to the lease, but no convention here at this time */
		@SuppressWarnings("unused")
		private Object data;

		/** Create the lease with the specfied lease identifier */
		Lease(String id)
		{
			this.id = id;
		}

		/** Invalidate the receiver by clearing the lease identifier */
		void invalidate()
		{
			this.id = null;
		}

		/**
		 * Provide the status of this lease.
		 * @return True if this lease valid and false otherwise.
		 */
		public boolean isValid()
		{
			if (id != null) return true;
			return false;
		}

		@Override
		public int hashCode()
		{
			// After invalidation the hash falls back to identity, so an invalidated lease hashes
			// differently than before.
			return (this.id == null) ? super.hashCode() : this.id.hashCode();
		}

		@Override
		public boolean equals(Object that)
		{
			if (this == that) return true;
			if (that == null) return false;
			if (this.getClass() != that.getClass()) return false;
			if (this.id == ((Lease) that).id) return true;
			return false;
		}
	}

	private interface SyncDataProvider
	{
		/**
		 * Load up the collection of Cook'n data corresponding to the provided set of sync events.
		 * @param events The collection of sync events for which to load data,
		 * @return The collection of loaded data, in the same order as provided by the caller.
		 * @throws SQLException Thrown if there is some kind of problem with the datastore.
		 */
		List<Model> loadModels(List<SyncEvent> events) throws SQLException;

		/**
		 * Select a batch of Cook'n data according to the provided offset and limit values.
		 * @param offset The offset value.
		 * @param limit The limit value.
		 * @return The collection of loaded data, in the same order as selected.
		 */
		List<Model> loadModels(int offset, int limit);
	}

	private class BrandSyncDataProvider implements SyncDataProvider
	{
		@Override
		public List<Model> loadModels(List<SyncEvent> events) throws SQLException
		{
			List<Model> models = new ArrayList<Model>();
			for (SyncEvent event : events)
			{
				Brand brand = brandDao.selectBrand(event.getModelId());
				if (brand == null)
				{
					LOG.error("[loadModels] BRAND data logged for incremental sync cannot be found in datastore");
					throw new CooknServiceException(SyncResultStatus.LOGGED_SYNC_DATA_NOT_FOUND);
				}
				models.add(brand);
			}

			return models;
		}

		@Override
		public List<Model> loadModels(int offset, int limit)
		{
			try
			{
				List<Brand> selected = brandDao.selectAllBrands(Integer.valueOf(offset), Integer.valueOf(limit));
				List<Model> models = new ArrayList<Model>(selected);
				return models;
			}
			catch (SQLException e)
			{
				return Collections.emptyList();
			}
		}
	}

	private class CategoryMemberSyncUnitDataProvider implements SyncDataProvider
	{
		@Override
		public List<Model> loadModels(List<SyncEvent> events) throws SQLException
		{
			List<Model> models = new ArrayList<Model>();

			for (SyncEvent event : events)
			{
				CategoryMemberSyncUnit food = syncDao.selectCategoryMemberSyncUnit(event.getModelId());
				if (food == null)
				{
					LOG.error("[loadModels] CATEGORYASSOCIATION data logged for incremental sync cannot be found in datastore");
					throw new CooknServiceException(SyncResultStatus.LOGGED_SYNC_DATA_NOT_FOUND);
				}
				models.add(food);
			}

			return models;
		}

		@Override
		public List<Model> loadModels(int offset, int limit)
		{
			try
			{
				List<CategoryMemberSyncUnit> selected = syncDao.selectAllCategoryMemberSyncUnits(offset, limit);
				List<Model> models = new ArrayList<Model>(selected);
				return models;
			}
			catch (SQLException e)
			{
				return Collections.emptyList();
			}
		}
	}

	private class CategorySyncDataProvider implements SyncDataProvider
	{
		@Override
		public List<Model> loadModels(List<SyncEvent> events) throws SQLException
		{
			List<Model> models = new ArrayList<Model>();

			for (SyncEvent event : events)
			{
				Category category = categoryDao.selectCategory(event.getModelId());
				if (category == null)
				{
					LOG.error("[loadModels] CATEGORY data logged for incremental sync cannot be found in datastore");
					throw new CooknServiceException(SyncResultStatus.LOGGED_SYNC_DATA_NOT_FOUND);
				}
				models.add(category);
			}

			return models;
		}

		@Override
		public List<Model> loadModels(int offset, int limit)
		{
			try
			{
				List<Category> selected = categoryDao.selectAllCategories(Integer.valueOf(offset), Integer.valueOf(limit));
				List<Model> models = new ArrayList<Model>(selected);
				return models;
			}
			catch (SQLException e)
			{
				return Collections.emptyList();
			}
		}
	}

	private class ChapterSyncDataProvider implements SyncDataProvider
	{
		@Override
		public List<Model> loadModels(List<SyncEvent> events) throws SQLException
		{
			List<Model> models = new ArrayList<Model>();

			for (SyncEvent event : events)
			{
				Chapter chapter = folderDao.selectChapterByIdIncludeParentDescriptor(event.getModelId());
				if (chapter == null)
				{
					LOG.error("[loadModels] CHAPTER data logged for incremental sync cannot be found in datastore");
					throw new CooknServiceException(SyncResultStatus.LOGGED_SYNC_DATA_NOT_FOUND);
				}
				models.add(chapter);
			}

			return models;
		}

		@Override
		public List<Model> loadModels(int offset, int limit)
		{
			try
			{
				List<Chapter> selected = folderDao.selectAllChaptersIncludeParentDescriptor(offset, limit);
				List<Model> models = new ArrayList<Model>(selected);
				return models;
			}
			catch (SQLException e)
			{
				return Collections.emptyList();
			}
		}
	}

	private class CookbookSyncDataProvider implements SyncDataProvider
	{
		@Override
		public List<Model> loadModels(List<SyncEvent> events) throws SQLException
		{
			List<Model> models = new ArrayList<Model>();

			for (SyncEvent event : events)
			{
				CookBook cookbook = cookBookDao.selectCookBookIncludeParentDescriptor(event.getModelId());
				if (cookbook == null)
				{
					LOG.error("[loadModels] COOKBOOK data logged for incremental sync cannot be found in datastore");
					throw new CooknServiceException(SyncResultStatus.LOGGED_SYNC_DATA_NOT_FOUND);
				}
				models.add(cookbook);
			}

			return models;
		}

		@Override
		public List<Model> loadModels(int offset, int limit)
		{
			try
			{
				List<CookBook> selected = cookBookDao.selectAllCookBooksIncludeParentDescriptor(offset, limit);
				List<Model> models = new ArrayList<Model>(selected);
				return models;
			}
			catch (SQLException e)
			{
				return Collections.emptyList();
			}
		}
	}

	private class DeletionSyncDataProvider implements SyncDataProvider
	{
		@Override
		public List<Model> loadModels(List<SyncEvent> events) throws SQLException
		{
			List<Model> models = new ArrayList<Model>();

			for (SyncEvent event : events)
			{
				// Deletions need no stored model. The uuid and type from the event are enough for
				// the server.
				models.add(new DeletionSyncUnit(event.getModelUuid(), event.getModelType()));
			}
			return models;
		}

		@Override
		public List<Model> loadModels(int offset, int limit)
		{
			// Deletions are never part of initial up-sync, so paging always gives nothing.
			return Collections.<Model> emptyList();
		}
	}

	private class FoodSyncDataProvider implements SyncDataProvider
	{
		@Override
		public List<Model> loadModels(List<SyncEvent> events) throws SQLException
		{
			List<Model> models = new ArrayList<Model>();

			for (SyncEvent event : events)
			{
				Food food = foodDao.getFoodItem(event.getModelId());
				if (food == null)
				{
					LOG.error("[loadModels] FOOD data logged for incremental sync cannot be found in datastore");
					throw new CooknServiceException(SyncResultStatus.LOGGED_SYNC_DATA_NOT_FOUND);
				}
				models.add(food);
			}

			return models;
		}

		@Override
		public List<Model> loadModels(int offset, int limit)
		{
			try
			{
				List<Food> selected = foodDao.selectAllFoodsIncludeBrands(offset, limit);
				List<Model> models = new ArrayList<Model>(selected);
				return models;
			}
			catch (SQLException e)
			{
				return Collections.emptyList();
			}
		}
	}

	private class GroupSyncDataProvider implements SyncDataProvider
	{
		@Override
		public List<Model> loadModels(List<SyncEvent> events) throws SQLException
		{
			List<Model> models = new ArrayList<Model>();

			for (SyncEvent event : events)
			{
				Group group = groupDao.selectGroup(event.getModelId());
				if (group == null)
				{
					LOG.error("[loadModels] GROUP data logged for incremental sync cannot be found in datastore");
					throw new CooknServiceException(SyncResultStatus.LOGGED_SYNC_DATA_NOT_FOUND);
				}
				models.add(group);
			}

			return models;
		}

		@Override
		public List<Model> loadModels(int offset, int limit)
		{
			try
			{
				List<Group> selected = groupDao.selectAllGroups(Integer.valueOf(offset), Integer.valueOf(limit));
				List<Model> models = new ArrayList<Model>(selected);
				return models;
			}
			catch (SQLException e)
			{
				return Collections.emptyList();
			}
		}
	}

	private class LabelSyncDataProvider implements SyncDataProvider
	{
		@Override
		public List<Model> loadModels(List<SyncEvent> events) throws SQLException
		{
			List<Model> models = new ArrayList<Model>();

			for (SyncEvent event : events)
			{
				Label label = labelDao.getLabel(event.getModelId());
				if (label == null)
				{
					LOG.error("[loadModels] LABEL data logged for incremental sync cannot be found in datastore");
					throw new CooknServiceException(SyncResultStatus.LOGGED_SYNC_DATA_NOT_FOUND);
				}
				models.add(label);
			}

			return models;
		}

		@Override
		public List<Model> loadModels(int offset, int limit)
		{
			try
			{
				List<Label> selected = labelDao.selectAllLabels(offset, limit);
				List<Model> models = new ArrayList<Model>(selected);
				return models;
			}
			catch (SQLException e)
			{
				return Collections.emptyList();
			}
		}
	}

	private class MenuSyncDataProvider implements SyncDataProvider
	{
		@Override
		public List<Model> loadModels(List<SyncEvent> events) throws SQLException
		{
			List<Model> models = new ArrayList<Model>();

			for (SyncEvent event : events)
			{
				Menu menu = menuDao.getMenu(event.getModelId());
				if (menu == null)
				{
					LOG.error("[loadModels] MENU data logged for incremental sync cannot be found in datastore");
					throw new CooknServiceException(SyncResultStatus.LOGGED_SYNC_DATA_NOT_FOUND);
				}
				models.add(menu);
			}

			return models;
		}

		@Override
		public List<Model> loadModels(int offset, int limit)
		{
			try
			{
				List<Menu> selected = menuDao.selectAllMenus(offset, limit);
				List<Model> models = new ArrayList<Model>(selected);
				return models;
			}
			catch (SQLException e)
			{
				return Collections.emptyList();
			}
		}
	}

	private class PinterestBoardSyncDataProvider implements SyncDataProvider
	{
		final static String SELECTED_BOARD_FROMAT = "X|{0}";

		/** {@inheritDoc} */
		@Override
		public List<Model> loadModels(List<SyncEvent> events) throws SQLException
		{
			return getPinterestBoards();
		}

		/** {@inheritDoc} */
		@Override
		public List<Model> loadModels(int offset, int limit)
		{
			return getPinterestBoards();
		}

		/**
		 * Build a board list model from all boards and the selected boards stored in the preferences.
		 */
		private List<Model> getPinterestBoards()
		{
			List<Model> models = new ArrayList<Model>();
			List<String> boards = new ArrayList<String>();
			IPreferenceStore store = PlatformUI.getPreferenceStore();
			String board = store.getString("pinterest_all_boards");
			// Both preference values hold one board per line. Lines from the selected list are
			// prefixed by SELECTED_BOARD_FROMAT to tell them apart from the full list.
			String[] items = board.split("[\n]");
			for (String item : items)
			{
				boards.add(item);
			}
			board = store.getString("pinterest_boards");
			items = board.split("[\n]");
			for (String item : items)
			{
				boards.add(MessageFormat.format(SELECTED_BOARD_FROMAT, item));
			}
			PinterestBoardList obj = new PinterestBoardList();
			obj.setBoards(boards);
			models.add(obj);
			return models;
		}
	}

	private class RecipeSyncDataProvider implements SyncDataProvider
	{
		@Override
		public List<Model> loadModels(List<SyncEvent> events) throws SQLException
		{
			List<Model> models = new ArrayList<Model>();

			for (SyncEvent event : events)
			{
				Recipe recipe = recipeDao.selectRecipeIncludeParentDescriptor(event.getModelId());
				if (recipe == null)
				{
					LOG.error("[loadModels] RECIPE data logged for incremental sync cannot be found in datastore");
					throw new CooknServiceException(SyncResultStatus.LOGGED_SYNC_DATA_NOT_FOUND);
				}
				models.add(recipe);
			}

			return models;
		}

		@Override
		public List<Model> loadModels(int offset, int limit)
		{
			try
			{
				List<Recipe> selected = recipeDao.selectAllRecipesIncludeParentDescriptor(offset, limit);
				List<Model> models = new ArrayList<Model>(selected);
				return models;
			}
			catch (SQLException e)
			{
				return Collections.emptyList();
			}
		}
	}

	private class ThemeListSyncDataProvider implements SyncDataProvider
	{
		@Override
		public List<Model> loadModels(List<SyncEvent> events) throws SQLException
		{
			List<Model> models = new ArrayList<Model>();

			// The single theme list is loaded once per event, so several events give duplicate
			// copies of the same model.
			for (SyncEvent event : events)
			{
				ThemeList themeList = themeDao.getThemeList();
				if (themeList == null)
				{
					LOG.error("[loadModels] THEMELIST data logged for incremental sync cannot be found in datastore");
					throw new CooknServiceException(SyncResultStatus.LOGGED_SYNC_DATA_NOT_FOUND);
				}
				models.add(themeList);
			}

			return models;
		}

		@Override
		public List<Model> loadModels(int offset, int limit)
		{
			try
			{
				// The offset and limit are ignored. Every page returns the one theme list, so
				// THEME_LIST uses a single batch.
				ThemeList themeList = themeDao.getThemeList();
				List<Model> list = new ArrayList<Model>();
				list.add(themeList);
				return list;
			}
			catch (SQLException e)
			{
				return Collections.emptyList();
			}
		}
	}

	private class ThemeSyncDataProvider implements SyncDataProvider
	{
		@Override
		public List<Model> loadModels(List<SyncEvent> events) throws SQLException
		{
			List<Model> models = new ArrayList<Model>();

			for (SyncEvent event : events)
			{
				ThemeSyncUnit theme = syncDao.selectThemeSyncUnit(event.getModelId());
				// Themes not found are silently dropped. incrementalUpSyncModels then sees fewer
				// models than events and advances the work by the event count.
				if (theme != null) models.add(theme);
			}

			return models;
		}

		@Override
		public List<Model> loadModels(int offset, int limit)
		{
			try
			{
				List<ThemeSyncUnit> selected = syncDao.selectAllThemeSyncUnits(offset, limit);
				List<Model> models = new ArrayList<Model>(selected);
				return models;
			}
			catch (SQLException e)
			{
				return Collections.emptyList();
			}
		}
	}

	private class UnitSyncDataProvider implements SyncDataProvider
	{
		@Override
		public List<Model> loadModels(List<SyncEvent> events) throws SQLException
		{
			List<Model> models = new ArrayList<Model>();

			for (SyncEvent event : events)
			{
				Unit unit = unitDao.findUnit(event.getModelId());
				if (unit == null)
				{
					LOG.error("[loadModels] UNIT data logged for incremental sync cannot be found in datastore");
					throw new CooknServiceException(SyncResultStatus.LOGGED_SYNC_DATA_NOT_FOUND);
				}
				models.add(unit);
			}

			return models;
		}

		@Override
		public List<Model> loadModels(int offset, int limit)
		{
			try
			{
				List<Unit> selected = unitDao.selectAllUnits(offset, limit);
				List<Model> models = new ArrayList<Model>(selected);
				return models;
			}
			catch (SQLException e)
			{
				return Collections.emptyList();
			}
		}
	}
}
