/*
 * Holds the account, device, required app versions and per-model sync batch sizes for one cloud
 * account, and answers questions derived from them. Instances are made only through the nested
 * Builder. Its setters lazily create one private instance and write into it, and build hands that
 * instance out and detaches it, so the builder does not change it afterwards. The batch sizes live
 * in one int array indexed by SyncModelType ordinal, and the batch-count, offset and next-batch
 * methods use that array to page through a model type's records. The status checks treat a null
 * date, or one of -1 or less, as missing.
 */
package com.taldelin.cookn.sync.client;

import com.taldelin.cookn.core.sync.SyncModelType;
import com.taldelin.cookn.core.util.Version;
import com.taldelin.cookn.sync.model.ModelBuilder;

import java.text.MessageFormat;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class CloudAccountConfiguration {
	
	/**
	 * Setters and build share the single value field, so a builder should serve one object and one
	 * thread at a time.
	 */
	public static class Builder implements ModelBuilder<CloudAccountConfiguration> {

		/**
		 * The instance under construction. It is null before the first setter, after build and
		 * after reset, and init creates it again on the next call.
		 */
		private CloudAccountConfiguration value;
		
		@Override
		public CloudAccountConfiguration build() {
			// init runs first so that build on a fresh or just-built builder returns an empty
			// configuration (all fields null, batch sizes 0) rather than null.
			init();
			CloudAccountConfiguration result = value;
			// Detaching the result means later setters start a new instance instead of mutating
			// the object already returned.
			value = null;
			return result;
		}

		@Override
		public void reset() {
			// Discards any half-set values, so the next setter or build starts from an empty
			// instance.
			value = null;
		}
		
		/* Account Id */
		public Builder accountId(String accountId) {
			// Every setter goes through init, so any setter can be called first without a separate
			// start step.
			init().value.accountId = accountId;
			return this;
		}
		
		/* Account data: dates */
		public Builder accountDateCreated(Long accountDateCreated) {
			init().value.accountDateCreated = accountDateCreated;
			return this;
		}
		
		public Builder accountDateActivated(Long accountDateActivated) {
			init().value.accountDateActivated = accountDateActivated;
			return this;
		}
		
		public Builder accountDateInitialized(Long accountDateInitialized) {
			init().value.accountDateInitialized = accountDateInitialized;
			return this;
		}
		
		/* Device Id and date registered */
		public Builder deviceId(String deviceId) {
			init().value.deviceId = deviceId;
			return this;
		}
		
		public Builder deviceDateRegistered(Long deviceDateRegistered) {
			init().value.deviceDateRegistered = deviceDateRegistered;
			return this;
		}
		
		public Builder deviceLastSyncTimestamp(Long deviceLastSyncTimestamp) {
			init().value.deviceLastSyncTimestamp = deviceLastSyncTimestamp;
			return this;
		}
		
		/* Cook'n version info */
		public Builder cooknCloudVersion(Integer cooknCloudVersion) {
			init().value.cooknCloudVersion = cooknCloudVersion;
			return this;
		}
		
		/* Required app associated with account */
		public Builder requiredAndroidVersion(String requiredAndroidVersion) {
			init().value.requiredAndroidVersion = requiredAndroidVersion;
			return this;
		}
		
		// sets the same field as requiredDesktopV10Version
		public Builder requiredDesktopVersion(String requiredDesktopVersion) {			
			init().value.requiredDesktopV10Version = requiredDesktopVersion;
			return this;
		}
		
		public Builder requiredDesktopV10Version(String requiredDesktopV10Version) {			
			init().value.requiredDesktopV10Version = requiredDesktopV10Version;
			return this;
		}
		
		public Builder requiredDesktopV11Version(String requiredDesktopV11Version) {			
			init().value.requiredDesktopV11Version = requiredDesktopV11Version;
			return this;
		}
		
		public Builder requiredIosVersion(String requiredIosVersion) {
			init().value.requiredIosVersion = requiredIosVersion;
			return this;
		}
		
		/* Batch sizes for syncing */
		public Builder batchSize(SyncModelType modelType, Integer size) {
			// A null size is stored as 0. isFullyInitialized reads 0 as not yet synced, and
			// getNextBatchNumber treats it as 1.
			init().value.batchSize[modelType.ordinal()] = (size == null ? 0 : size.intValue());
			return this;
		}
		
		public Builder brandBatchSize(Integer size) {
			init().value.batchSize[SyncModelType.BRAND.ordinal()] = (size == null ? 0 : size.intValue());
			return this;
		}

		public Builder categoryBatchSize(Integer size) {
			init().value.batchSize[SyncModelType.CATEGORY.ordinal()] = (size == null ? 0 : size.intValue());
			return this;
		}

		public Builder chapterBatchSize(Integer size) {
			init().value.batchSize[SyncModelType.CHAPTER.ordinal()] = (size == null ? 0 : size.intValue());
			return this;
		}

		public Builder cookbookBatchSize(Integer size) {
			init().value.batchSize[SyncModelType.COOKBOOK.ordinal()] = (size == null ? 0 : size.intValue());
			return this;
		}

		public Builder deletionBatchSize(Integer size) {
			init().value.batchSize[SyncModelType.DELETION.ordinal()] = (size == null ? 0 : size.intValue());
			return this;
		}

		public Builder foodBatchSize(Integer size) {
			init().value.batchSize[SyncModelType.FOOD.ordinal()] = (size == null ? 0 : size.intValue());
			return this;
		}

		public Builder groupBatchSize(Integer size) {
			init().value.batchSize[SyncModelType.GROUP.ordinal()] = (size == null ? 0 : size.intValue());
			return this;
		}

		public Builder labelBatchSize(Integer size) {
			init().value.batchSize[SyncModelType.LABEL.ordinal()] = (size == null ? 0 : size.intValue());
			return this;
		}

		public Builder mediaBatchSize(Integer size) {
			init().value.batchSize[SyncModelType.MEDIA.ordinal()] = (size == null ? 0 : size.intValue());
			return this;
		}

		public Builder menuBatchSize(Integer size) {
			init().value.batchSize[SyncModelType.MENU.ordinal()] = (size == null ? 0 : size.intValue());
			return this;
		}

		public Builder recipeBatchSize(Integer size) {
			init().value.batchSize[SyncModelType.RECIPE.ordinal()] = (size == null ? 0 : size.intValue());
			return this;
		}

		public Builder shoppingBatchSize(Integer size) {
			init().value.batchSize[SyncModelType.SHOPPING.ordinal()] = (size == null ? 0 : size.intValue());
			return this;
		}
		
		public Builder themeBatchSize(Integer size) {
			init().value.batchSize[SyncModelType.THEME.ordinal()] = (size == null ? 0 : size.intValue());
			return this;
		}

		public Builder unitBatchSize(Integer size) {
			init().value.batchSize[SyncModelType.UNIT.ordinal()] = (size == null ? 0 : size.intValue());
			return this;
		}
		
		public Builder themeListBatchSize(Integer size) {
			init().value.batchSize[SyncModelType.THEME_LIST.ordinal()] = (size == null ? 0 : size.intValue());
			return this;
		}
		
		public Builder capturedRecipeBatchSize(Integer size) {
			init().value.batchSize[SyncModelType.CAPTURED_RECIPE.ordinal()] = (size == null ? 0 : size.intValue());
			return this;
		}
		
		/* ========================== */
		
		private Builder init() {
			// Creates the instance only when it is missing, so values from earlier setters are
			// kept until build or reset.
			if (value == null) {
				value = new CloudAccountConfiguration();
			}
			return this;
		}
	}
	
	/* related to account; ids, dates, etc. */ 
	private String accountId;
	/**
	 * Dates are epoch milliseconds, as formatTimestamp prints them. Null, or a value of -1 or
	 * less, counts as unset in the exists, activated and initialized checks.
	 */
	private Long accountDateCreated;
	private Long accountDateActivated;
	private Long accountDateInitialized;
	private String deviceId;
	private Long deviceDateRegistered;
	private Long deviceLastSyncTimestamp;

	/* Cook'n, the app and versions */
	private Integer cooknCloudVersion;
	private String requiredAndroidVersion;
	private String requiredDesktopV10Version;
	private String requiredDesktopV11Version;
	private String requiredIosVersion;
	
	/* batch size for syncing; indexed by SyncModelType ordinal */
	private final int[] batchSize = new int[SyncModelType.values().length];

	/* ========================== */
	
	private CloudAccountConfiguration() {
		super();
		// Sets every slot to 0, the same value a new int array already holds, so every model type
		// starts with no batch size.
		for (SyncModelType modelType : SyncModelType.values()) {
			batchSize[modelType.ordinal()] = 0;
		}
	}
	
	/**
	 * Returns true only when all five version fields are set and at least one model type has a
	 * positive batch size. For example, all versions set but every size 0 gives false.
	 */
	public boolean isFullyInitialized() {
		/* if any of the required cloud versions for apps are null then we haven't performed an initial sync (successfully) */
		if (cooknCloudVersion == null ||
				requiredAndroidVersion == null ||
				requiredDesktopV10Version == null ||
				requiredDesktopV11Version == null ||
				requiredIosVersion == null) return false;
		/* if any of the batch sizes are greater than zero then we assume the sync has been done */
		for (SyncModelType modelType : SyncModelType.values()) {
			if (batchSize[modelType.ordinal()] > 0) return true;  
		}
		/* if we reach this point we haven't done a full sync at least once */
		return false;
	}

	/**
	 * Decides whether this app build may sync by comparing the running version with the desktop
	 * minimum. A missing current version, a missing desktop minimum or an unparseable minimum all
	 * yield false.
	 */
	public boolean isAppSyncable() {

		Version currentAppVersion = Version.getCurrentVersion();

		if (currentAppVersion != null) {
			if (requiredDesktopV10Version != null && requiredDesktopV11Version != null) {
				try {
					Version minServerVersion = new Version(requiredDesktopV10Version);
					
					// Major version 11 and up is checked against the V11 minimum, and anything
					// lower keeps the V10 minimum. Both strings must still be present even though
					// only one is compared.
					if (currentAppVersion.getMajor() >= 11) {
						minServerVersion = new Version(requiredDesktopV11Version);
					}

					// compareTo < 1 means the minimum is less than or equal to the current
					// version. For example, minimum 10.2 against current 10.2 gives 0, so syncing
					// is allowed.
					return minServerVersion.compareTo(currentAppVersion) < 1;
					

				} catch (IllegalArgumentException e) {
					// the required version could not be parsed; not good to sync
					return false;
				}
			} 
		} 

		return false;
	}
	
	public String getAccountId() {
		return accountId;
	}
	
	public Long getAccountDateCreated() {
		return accountDateCreated;
	}
	
	public Long getAccountDateActivated() {
		return accountDateActivated;
	}
	
	public Long getAccountDateInitialized() {
		return accountDateInitialized;
	}

	public boolean accountExists() {
		// A date of exactly 0 still counts as present; only null or -1 and below mean the account
		// was never created. The activated and initialized checks below apply the same rule to
		// their own dates.
		if (accountId == null || accountDateCreated == null || accountDateCreated <= -1) return false;
		return true;
	}
	
	public boolean isAccountActivated() {
		if (accountId == null || accountDateActivated == null || accountDateActivated <= -1) return false;
		return true;
	}
	
	public boolean isAccountInitialized() {
		if (accountId == null || accountDateInitialized == null || accountDateInitialized <= -1) return false;
		return true;
	}
	
	public String getDeviceId() {
		return deviceId;
	}

	public Long getDeviceDateRegistered() {
		return deviceDateRegistered;
	}
	
	public Long getDeviceLastSyncTimestamp() {
		return deviceLastSyncTimestamp;
	}

	public boolean deviceExists() {
		// Applies the same sentinel rule as the account checks, using the device id and
		// registration date.
		if (deviceId == null || deviceDateRegistered == null || deviceDateRegistered <= -1) return false;
		return true;
	}
	
	public Integer getCooknCloudVersion() {
		return cooknCloudVersion;
	}
	
	public String getRequiredAndroidVersion() {
		return requiredAndroidVersion;
	}
	
	// returns the same value as getRequiredDesktopV10Version
	public String getRequiredDesktopVersion() {
		return requiredDesktopV10Version;
	}
	
	public String getRequiredDesktopV10Version() {
		return requiredDesktopV10Version;
	}
	
	public String getRequiredDesktopV11Version() {
		return requiredDesktopV11Version;
	}
	
	public String getRequiredIosVersion() {
		return requiredIosVersion;
	}
	
	public int getBrandBatchSize() {
		return batchSize[SyncModelType.BRAND.ordinal()];
	}
	
	public int getCategoryBatchSize() {
		return batchSize[SyncModelType.CATEGORY.ordinal()];		
	}

	public int getChapterBatchSize() {
		return batchSize[SyncModelType.CHAPTER.ordinal()];		
	}

	public int getCookbookBatchSize() {
		return batchSize[SyncModelType.COOKBOOK.ordinal()];		
	}

	public int getDeletionBatchSize() {
		return batchSize[SyncModelType.DELETION.ordinal()];		
	}

	public int getFoodBatchSize() {
		return batchSize[SyncModelType.FOOD.ordinal()];		
	}

	public int getGroupBatchSize() {
		return batchSize[SyncModelType.GROUP.ordinal()];		
	}
	
	/**
	 * Image batches are stored under the MEDIA model type. THEME_LIST and CAPTURED_RECIPE sizes
	 * have no named getter and are read through getBatchSize.
	 */
	public int getImageBatchSize() {
		return batchSize[SyncModelType.MEDIA.ordinal()];
	}

	public int getLabelBatchSize() {
		return batchSize[SyncModelType.LABEL.ordinal()];		
	}

	public int getMenuBatchSize() {
		return batchSize[SyncModelType.MENU.ordinal()];		
	}

	public int getRecipeBatchSize() {
		return batchSize[SyncModelType.RECIPE.ordinal()];		
	}

	public int getShoppingBatchSize() {
		return batchSize[SyncModelType.SHOPPING.ordinal()];		
	}

	public int getThemeBatchSize() {
		return batchSize[SyncModelType.THEME.ordinal()];		
	}

	public int getUnitBatchSize() {
		return batchSize[SyncModelType.UNIT.ordinal()];		
	}
	
	public int getBatchCount(SyncModelType modelType, int total) {
		// Rounds up. Total 25 with batch size 10 gives 25/10 = 2, plus 1 for the remainder of 5,
		// so 3 batches, and total 0 gives 0. The batch size for the type must be non-zero, because
		// both the division and the remainder divide by it.
		return ((total / batchSize[modelType.ordinal()]) + (total % batchSize[modelType.ordinal()] > 0 ? 1 : 0));
	}

	public int getOffset(SyncModelType modelType, int batchNumber) {
		// Batch numbers are 1-based, and any number below 1 is treated as the first batch (offset
		// 0). Batch 3 with size 10 starts at offset 20.
		if (batchNumber < 1) return 0;
		return (batchSize[modelType.ordinal()] *  (batchNumber - 1));
	}
	
	public int getBatchSize(SyncModelType modelType) {
		return batchSize[modelType.ordinal()];
	}

	public int getNextBatchNumber(SyncModelType modelType, int totalWorked) {
		// Gives the 1-based number of the batch to fetch after totalWorked records. 20 worked with
		// size 10 gives 3, and 25 worked also gives 3, so a partly done batch is fetched again
		// from its start.
		int batchSize = getBatchSize(modelType);
		if (batchSize < 1) batchSize = 1; // avoid dividing by a missing batch size
		return ((totalWorked / batchSize) + 1);
	}
	
	@Override
	public String toString() {
		// SHORT_PREFIX_STYLE starts the output with the simple class name. Every field is listed,
		// and dates show as formatted text plus the raw value.
		ToStringBuilder builder = new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE);
		builder.append("accountId", accountId);
		builder.append("accountDateCreated", formatTimestamp(accountDateCreated));
		builder.append("accountDateActivated", formatTimestamp(accountDateActivated));
		builder.append("accountDateInitialized", formatTimestamp(accountDateInitialized));
		builder.append("deviceId", deviceId);
		builder.append("deviceDateRegistered", formatTimestamp(deviceDateRegistered));
		builder.append("deviceLastSyncTimestamp", formatTimestamp(deviceLastSyncTimestamp));
		builder.append("cooknCloudVersion", cooknCloudVersion);
		builder.append("requiredAndroidVersion", requiredAndroidVersion);
		// requiredDesktopVersion is listed as its own entry but prints the V10 field, matching the
		// getter of that name.
		builder.append("requiredDesktopVersion", requiredDesktopV10Version);
		builder.append("requiredDesktopV10Version", requiredDesktopV10Version);
		builder.append("requiredDesktopV11Version", requiredDesktopV11Version);
		builder.append("requiredIosVersion", requiredIosVersion);
        // Adds one entry per model type, labelled like RECIPE.batchSize, so new SyncModelType
        // values appear without edits here.
        for (SyncModelType modelType : SyncModelType.values()) {
        	builder.append(new StringBuilder(modelType.name()).append(".batchSize").toString(), batchSize[modelType.ordinal()]);
        }
		return builder.toString();
	}
	
	/* ================= */
	
	private static final DateTimeFormatter FORMATTER = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");

	/**
	 * Returns null for a missing date. Otherwise it prints the pattern yyyy-MM-dd HH:mm:ss in
	 * Joda's default time zone, followed by the raw milliseconds in parentheses, which
	 * MessageFormat writes with the locale's digit grouping.
	 */
	private String formatTimestamp(Long timestamp) {
		if (timestamp == null) return null;
		String formatted = FORMATTER.print(timestamp);
		return MessageFormat.format("{0} ({1})", formatted, timestamp);
	}
}
