package com.taldelin.cookn.sync.model;

import com.taldelin.cookn.core.sync.SyncDirection;
import com.taldelin.cookn.core.sync.SyncModelType;
import com.taldelin.cookn.core.sync.SyncType;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * Per-model progress counters for one sync run, with the up and down dependency order between
 * model types. Arrays are indexed by SyncModelType ordinal, so reordering the enum changes which
 * slot belongs to which type but not the property keys, which use names.
 */
public class SyncWork {

	private static final String ZERO_STR = "0";
	private static final String COUNT_SUFFIX = ".count";
	private static final String WORKED_SUFFIX = ".worked";
	private static final String XFERRED_SUFFIX = ".transferred";

	public static class Builder implements ModelBuilder<SyncWork> {

		private final SyncDirection direction;
		private final SyncType type;
		private SyncWork value;
		public Builder(SyncDirection direction, SyncType type) {
			this.direction = direction;
			this.type = type;
			value = new SyncWork(direction, type);
		}
		
		/**
		 * Restores a snapshot written by toProperties(). Unknown or absent direction and type fall
		 * back to DOWN and FULL. Count values must be integer strings, or Integer.valueOf throws
		 * NumberFormatException.
		 */
		public SyncWork build(Properties props) {
			String propValue = props.getProperty("syncDirection");
			SyncDirection direction = SyncDirection.forValue(propValue);
			if (direction == null) {
				// a missing direction defaults to DOWN
				direction = SyncDirection.DOWN;
			}
			
			propValue = props.getProperty("syncType");
			SyncType type = SyncType.forValue(propValue);
			if (type == null) {
				// a missing type defaults to FULL
				type = SyncType.FULL;
			}
			
			value = new SyncWork(direction, type);
			for (SyncModelType modelType : SyncModelType.values()) {
				String count = props.getProperty(modelType.name() + COUNT_SUFFIX, ZERO_STR);
				value.modelCount[modelType.ordinal()] = Integer.valueOf(count);
				
				String worked = props.getProperty(modelType.name() + WORKED_SUFFIX, ZERO_STR);
				value.modelWorked[modelType.ordinal()] = Integer.valueOf(worked);
				
				String retrieved = props.getProperty(modelType.name() + XFERRED_SUFFIX, ZERO_STR);
				// Only a zero or missing ".transferred" value falls back to ".retrieved", so a
				// stored nonzero transferred count wins over the older key.
				if (ZERO_STR.equals(retrieved)) {
					// fall back to the legacy ".retrieved" key
					retrieved = props.getProperty(modelType.name() + ".retrieved", ZERO_STR);
				}
				
				value.modelTransferred[modelType.ordinal()] = Integer.valueOf(retrieved);
			}
			
			// Uses the freshly built value, so any counts set on this builder before are
			// discarded.
			return build();
		}
		
		@Override
		public SyncWork build() {
			init();
			SyncWork result = value;
			
			// After build() the next setter call creates a new SyncWork from the constructor's
			// direction and type.
			value = null;
			return result;
		}

		public Builder modelCount(SyncModelType modelType, Integer count) {
			// A null count becomes 0, and the worked counter is reset, so setting a count restarts
			// that model's progress.
			init();
			
			value.modelCount[modelType.ordinal()] = (count == null) ? 0 : count.intValue();
			value.modelWorked[modelType.ordinal()] = 0;
			
			return this;
		}
		
		/**
		 * Same as the two-argument form but keeps a worked value; a null worked becomes 0.
		 */
		public Builder modelCount(SyncModelType modelType, Integer count, Integer worked) {
			init();
			
			value.modelCount[modelType.ordinal()] = (count == null) ? 0 : count.intValue();
			value.modelWorked[modelType.ordinal()] = (worked == null) ? 0 : worked.intValue();
			
			return this;
		}
		
		public Builder brandModelCount(Integer count) {
			init();
			
			value.modelCount[SyncModelType.BRAND.ordinal()] = (count == null) ? 0 : count.intValue();
			value.modelWorked[SyncModelType.BRAND.ordinal()] = 0;
			
			return this;
		}

		public Builder categoryModelCount(Integer count) {
			init();
			
			value.modelCount[SyncModelType.CATEGORY.ordinal()] = (count == null) ? 0 : count.intValue();
			value.modelWorked[SyncModelType.CATEGORY.ordinal()] = 0;
			
			return this;
		}

		public Builder chapterModelCount(Integer count) {
			init();
			
			value.modelCount[SyncModelType.CHAPTER.ordinal()] = (count == null) ? 0 : count.intValue();
			value.modelWorked[SyncModelType.CHAPTER.ordinal()] = 0;
			
			return this;
		}

		public Builder cookbookModelCount(Integer count) {
			init();
			
			value.modelCount[SyncModelType.COOKBOOK.ordinal()] = (count == null) ? 0 : count.intValue();
			value.modelWorked[SyncModelType.COOKBOOK.ordinal()] = 0;
			
			return this;
		}

		public Builder deletionModelCount(Integer count) {
			init();
			
			value.modelCount[SyncModelType.DELETION.ordinal()] = (count == null) ? 0 : count.intValue();
			value.modelWorked[SyncModelType.DELETION.ordinal()] = 0;
			
			return this;
		}

		public Builder foodModelCount(Integer count) {
			init();
			
			value.modelCount[SyncModelType.FOOD.ordinal()] = (count == null) ? 0 : count.intValue();
			value.modelWorked[SyncModelType.FOOD.ordinal()] = 0;
			
			return this;
		}

		public Builder groupModelCount(Integer count) {
			init();
			
			value.modelCount[SyncModelType.GROUP.ordinal()] = (count == null) ? 0 : count.intValue();
			value.modelWorked[SyncModelType.GROUP.ordinal()] = 0;
			
			return this;
		}

		public Builder labelModelCount(Integer count) {
			init();
			
			value.modelCount[SyncModelType.LABEL.ordinal()] = (count == null) ? 0 : count.intValue();
			value.modelWorked[SyncModelType.LABEL.ordinal()] = 0;
			
			return this;
		}

		public Builder mediaCount(Integer count) {
			init();
			
			value.modelCount[SyncModelType.MEDIA.ordinal()] = (count == null) ? 0 : count.intValue();
			value.modelWorked[SyncModelType.MEDIA.ordinal()] = 0;
			
			return this;
		}
		
		public Builder menuModelCount(Integer count) {
			init();
			
			value.modelCount[SyncModelType.MENU.ordinal()] = (count == null) ? 0 : count.intValue();
			value.modelWorked[SyncModelType.MENU.ordinal()] = 0;
			
			return this;
		}

		public Builder recipeModelCount(Integer count) {
			init();
			
			value.modelCount[SyncModelType.RECIPE.ordinal()] = (count == null) ? 0 : count.intValue();
			value.modelWorked[SyncModelType.RECIPE.ordinal()] = 0;
			
			return this;
		}

		public Builder shoppingListModelCount(Integer count) {
			init();
			
			value.modelCount[SyncModelType.SHOPPING.ordinal()] = (count == null) ? 0 : count.intValue();
			value.modelWorked[SyncModelType.SHOPPING.ordinal()] = 0;
			
			return this;
		}

		public Builder themeModelCount(Integer count) {
			init();
			
			value.modelCount[SyncModelType.THEME.ordinal()] = (count == null) ? 0 : count.intValue();
			value.modelWorked[SyncModelType.THEME.ordinal()] = 0;
			
			return this;
		}

		public Builder unitModelCount(Integer count) {
			init();
			
			value.modelCount[SyncModelType.UNIT.ordinal()] = (count == null) ? 0 : count.intValue();
			value.modelWorked[SyncModelType.UNIT.ordinal()] = 0;
			
			return this;
		}
		
		public Builder categoryMemberModelCount(Integer count) {
			init();
			
			value.modelCount[SyncModelType.CATEGORY_MEBER.ordinal()] = (count == null) ? 0 : count.intValue();
			value.modelWorked[SyncModelType.CATEGORY_MEBER.ordinal()] = 0;
			
			return this;
		}
		
		public Builder themeListModelCount(Integer count) {
			init();
			
			value.modelCount[SyncModelType.THEME_LIST.ordinal()] = (count == null) ? 0 : count.intValue();
			value.modelWorked[SyncModelType.THEME_LIST.ordinal()] = 0;
			
			return this;
		}

		public Builder capturedRecipeModelCount(Integer count) {
			init();
			
			value.modelCount[SyncModelType.CAPTURED_RECIPE.ordinal()] = (count == null) ? 0 : count.intValue();
			value.modelWorked[SyncModelType.CAPTURED_RECIPE.ordinal()] = 0;
			
			return this;
		}

		private Builder init() {
			if (value == null) {
				value = new SyncWork(direction, type);				
			}
			
			return this;
		}
		
		@Override
		public void reset() {
			value = null;			
		}		
	}
	
	private final SyncDirection direction;
	
	private final SyncType type;
	
	private final int[] modelCount = new int[SyncModelType.values().length];
	
	private final int[] modelWorked = new int[SyncModelType.values().length];
	
	// Retrieved (down) or transferred (up).
	private final int[] modelTransferred = new int[SyncModelType.values().length];
	
	// Per-model weight applied to the model count when calculating the work load.
	private final int[] loadFactor = new int[SyncModelType.values().length];
	
	public SyncWork(SyncDirection direction, SyncType type) {
		this.direction = direction;
		this.type = type;
		
		// Java already zeroes int arrays; the loop makes the starting state explicit.
		for (int i = 0; i < modelCount.length; i++) {
			modelCount[i] = 0;
			modelWorked[i] = 0;
			modelTransferred[i] = 0;
		}
		
		// Default load factor for every model type.
		for (SyncModelType modelType : SyncModelType.values()) {
			// Work load weights: each item costs 2, except media at 1. Example: 10 recipes and 4
			// media give 10*2 + 4*1 = 24.
			loadFactor[modelType.ordinal()] = 2;
		}
		
		// Media objects get a lighter load factor.
		loadFactor[SyncModelType.MEDIA.ordinal()] = 1;
	}
	
	public boolean isInProgress() {
		int totalWork = getTotalWork();
		int totalWorked = getTotalWorked();
		
		// Zero worked counts as not started, and worked equal to or above the total counts as
		// finished, so neither is in progress.
		if ((totalWorked > 0) && (totalWorked < totalWork)) {
			// If work is being done, and the amount of work done is
			// less than the total amount of work to be done, then a
			// sync is in progress.
			return true;
		}
		
		return false;
	}
	
	public boolean hasOutstandingWork() {
		for (SyncModelType modelType : SyncModelType.values()) {
			if (hasOutstandingWork(modelType)) {
				return true;
			}
		}
		
		return false;
	}
	
	public boolean hasOutstandingWork(SyncModelType modelType) {
		// Worked may exceed count; a negative difference counts as no outstanding work.
		if ((modelCount[modelType.ordinal()] - modelWorked[modelType.ordinal()]) > 0) {
				return true;
		}
		
		return false;
	}
	
	public int getOutstandingWork(SyncModelType modelType) {
		int outstandingWork = modelCount[modelType.ordinal()] - modelWorked[modelType.ordinal()];
		
		// Clamped at zero so over-worked types don't cancel other types' remaining work in the
		// total.
		return (outstandingWork > 0) ? outstandingWork :0;
	}
	
	public int getOutstandingWork() {
		int outstandingWork = 0;
		for (SyncModelType modelType : SyncModelType.values()) {
			outstandingWork += getOutstandingWork(modelType);
		}
		
		return (outstandingWork > 0) ? outstandingWork : 0;
	}
	
	public int getTotalWork(SyncModelType modelType) {
		return this.modelCount[modelType.ordinal()];
	}
	
	public int getTotalWork() {
		int totalWork = 0;
		for (SyncModelType modelType : SyncModelType.values()) {
			totalWork += modelCount[modelType.ordinal()];
		}
		
		return totalWork;
	}
	
	public int getTotalWorked(SyncModelType modelType) {
		return this.modelWorked[modelType.ordinal()];
	}
	
	public int getTotalWorked() {
		int totalWorked = 0;
				
		for (SyncModelType modelType : SyncModelType.values()) {
			totalWorked += modelWorked[modelType.ordinal()];
		}
		
		return totalWorked;
	}
	
	/**
	 * The total retrieved information represents data pulled down from the
	 * cloud service.
	 * @return true if the sync total transferred is greater than or equal to
	 * the sync process total work.
	 */
	public boolean hasRetrievedAll() {
		// Compares the transferred total against the summed counts, not the worked total. With no
		// counts at all this is true.
		return (getTotalRetrieved() >= getTotalWork());
	}
	
	/**
	 * The total retrieved information represents data pulled down from the
	 * cloud service.
	 * @param modelType the <code>SyncModelType</code> to limit the scope of
	 * the completion check to a specific model type.
	 * @return true if the sync total transferred for a specific model type
	 * is greater than or equal to the total work for that model type.
	 */
	public boolean hasRetrievedAll(SyncModelType modelType) {
		return (getTotalRetrieved(modelType) >= getTotalWork(modelType));
	}
	
	public int getTotalTransferred(SyncModelType modelType) {
		return this.modelTransferred[modelType.ordinal()];
	}
	
	public int getTotalTransferred() {
		int totalTransferred= 0;
		
		for (SyncModelType modelType : SyncModelType.values()) {
			totalTransferred += modelTransferred[modelType.ordinal()];
		}
		
		return totalTransferred;
	}
	
	public int getTotalRetrieved(SyncModelType modelType) {
		return getTotalTransferred(modelType);
	}
	
	public int getTotalRetrieved() {
		return getTotalTransferred();
	}
	
	public void worked(SyncModelType modelType) {
		modelWorked[modelType.ordinal()] = modelWorked[modelType.ordinal()] + 1;
	}
	
	public void worked(SyncModelType modelType, int count) {
		// Count is not checked, so negative values lower progress; adjustForPartialBatchOverage
		// relies on that.
		modelWorked[modelType.ordinal()] = modelWorked[modelType.ordinal()] + count;
	}

	/**
	 * Retrieved and transferred share one counter; the two names only describe direction.
	 */
	public void retrieved(SyncModelType modelType, int count) {
		transferred(modelType, count);
	}

	public void transferred(SyncModelType modelType, int count) {
		modelTransferred[modelType.ordinal()] = modelTransferred[modelType.ordinal()] + count;
	}
	
	public int calculateWorkLoad() {
		int workLoad = 0;
		
		for (SyncModelType modelType : SyncModelType.values()) {
			// No overflow check; very large counts times the factor can wrap.
			workLoad += (modelCount[modelType.ordinal()] * loadFactor[modelType.ordinal()]);
		}
		
		return workLoad;
	}
	
	/**
	 * Writes every model type's three counters, including zeros, under the same keys
	 * build(Properties) reads back. A null direction or type is left out, and reads back as DOWN
	 * or FULL.
	 */
	public Properties toProperties() {
		Properties props = new Properties();
		
		if (direction != null) {
			props.put("syncDirection", direction.name());
		}
		
		if (type != null) {
			props.put("syncType", type.name());
		}
		
		for (SyncModelType modelType : SyncModelType.values()) {
			props.put(modelType.name() + COUNT_SUFFIX, Integer.toString(modelCount[modelType.ordinal()]));
			props.put(modelType.name() + WORKED_SUFFIX, Integer.toString(modelWorked[modelType.ordinal()]));
			props.put(modelType.name() + XFERRED_SUFFIX, Integer.toString(modelTransferred[modelType.ordinal()]));
		}

		return props;
	}
	
	@Override
	public String toString() {
		ToStringBuilder builder = new ToStringBuilder(this, ToStringStyle.MULTI_LINE_STYLE);
		
		builder.append("syncDirection", direction);
		builder.append("syncType", type);
		
		for (SyncModelType modelType : SyncModelType.values()) {
			// Arguments are indexed, so completed (index 2) prints last even though it is passed
			// before transferred.
			builder.append(MessageFormat.format("{0} [count={1}, transferred={3}, completed={2}]",
					modelType.name(),
					modelCount[modelType.ordinal()],
					modelWorked[modelType.ordinal()],
					modelTransferred[modelType.ordinal()]));
		}
		
		return builder.toString();
	}
	
	/**
	 * Each entry names the single type that must finish first when syncing up and when syncing
	 * down; null means no prerequisite. Chains are followed recursively, so a cycle here would
	 * overflow the stack.
	 */
	private static final Map<SyncModelType, SyncMetadata> syncDependenciesMap = new HashMap<SyncModelType, SyncMetadata>();
	
	static {
		syncDependenciesMap.put(SyncModelType.DELETION, new SyncMetadata(null, null));
		syncDependenciesMap.put(SyncModelType.GROUP, new SyncMetadata(null, SyncModelType.DELETION));
		syncDependenciesMap.put(SyncModelType.UNIT, new SyncMetadata(SyncModelType.GROUP, SyncModelType.GROUP));
		syncDependenciesMap.put(SyncModelType.BRAND, new SyncMetadata(SyncModelType.UNIT, SyncModelType.UNIT));
		syncDependenciesMap.put(SyncModelType.FOOD, new SyncMetadata(SyncModelType.BRAND, SyncModelType.BRAND));
		syncDependenciesMap.put(SyncModelType.CATEGORY, new SyncMetadata(SyncModelType.FOOD, SyncModelType.FOOD));
		syncDependenciesMap.put(SyncModelType.COOKBOOK, new SyncMetadata(SyncModelType.CATEGORY, SyncModelType.CATEGORY));
		syncDependenciesMap.put(SyncModelType.CHAPTER, new SyncMetadata(SyncModelType.COOKBOOK, SyncModelType.COOKBOOK));
		syncDependenciesMap.put(SyncModelType.RECIPE, new SyncMetadata(SyncModelType.CHAPTER, SyncModelType.CHAPTER));
		syncDependenciesMap.put(SyncModelType.CAPTURED_RECIPE, new SyncMetadata(SyncModelType.CHAPTER, SyncModelType.CHAPTER));
		syncDependenciesMap.put(SyncModelType.LABEL, new SyncMetadata(SyncModelType.RECIPE, SyncModelType.RECIPE));
		syncDependenciesMap.put(SyncModelType.MENU, new SyncMetadata(SyncModelType.LABEL, SyncModelType.LABEL));
		syncDependenciesMap.put(SyncModelType.CATEGORY_MEBER, new SyncMetadata(SyncModelType.RECIPE, SyncModelType.RECIPE));
		syncDependenciesMap.put(SyncModelType.THEME, new SyncMetadata(SyncModelType.MENU, SyncModelType.MENU));
		syncDependenciesMap.put(SyncModelType.THEME_LIST, new SyncMetadata(null, null));
		syncDependenciesMap.put(SyncModelType.MEDIA, new SyncMetadata(null, SyncModelType.THEME));
		syncDependenciesMap.put(SyncModelType.SHOPPING, new SyncMetadata(null, null));
		syncDependenciesMap.put(SyncModelType.PINTEREST_BOARD_LIST, new SyncMetadata(null, null));

		// Sanity check to make certain any new model is added to the sync dependencies
		// map:
		for (SyncModelType modelType : SyncModelType.values()) {
			// Fails class loading if any enum constant lacks an entry, so the get() calls in the
			// dependency checks never return null.
			if (syncDependenciesMap.containsKey(modelType) == false) {
				throw new RuntimeException("The syncronization dependency map is incomplete or configured incorrectly; "
						+ "sync cannot be performed until this is corrected.");
			}
		}
	}

	private static class SyncMetadata {

		SyncModelType upSyncDependency;
		SyncModelType downSyncDependency;
		
		SyncMetadata(SyncModelType upSyncDependency, SyncModelType downSyncDependency) {
			this.upSyncDependency = upSyncDependency;
			this.downSyncDependency = downSyncDependency;
		}
	}
	
	/**
	 * Cannot sync up the LABEL model if there are any outstanding tasks for
	 * RECIPE (via recursive call).
	 * 
	 * @param modelType the SyncModelType for which all dependencies must be successfully synced
	 * @return true if the model specified has all its upSync dependencies completed 
	 * successfully.
	 */
	public boolean upSyncDependenciesSatisfied(SyncModelType modelType) {
		SyncMetadata smd = syncDependenciesMap.get(modelType);
		
		// Walks the chain to the end: every ancestor must have no outstanding work, not just the
		// direct prerequisite.
		if (smd.upSyncDependency == null) {
			return true;
		}
		else if (hasOutstandingWork(smd.upSyncDependency) == false) {
			return upSyncDependenciesSatisfied(smd.upSyncDependency);
		}
		
		return false;
	}
	
	/**
	 * Cannot sync down the THEME model if there are any outstanding tasks for
	 * MENU (via recursive call).
	 * 
	 * @param modelType the SyncModelType for which all dependencies must be successfully synced
	 * @return true if the model specified has all its downSync dependencies completed 
	 * successfully.
	 */
	public boolean downSyncDependenciesSatisfied(SyncModelType modelType) {
		SyncMetadata smd = syncDependenciesMap.get(modelType);
		
		if (smd.downSyncDependency == null) {
			return true;
		}
		else if (hasOutstandingWork(smd.downSyncDependency) == false) {
			return downSyncDependenciesSatisfied(smd.downSyncDependency);
		}
		
		return false;
	}
	
	/**
	 * Generally work is completed per model in batches; for example, 100 models
	 * per marshall and transmit to the server, or 100 models per retrieval
	 * from the server. At batch boundaries that are less than the batch size,
	 * there may be an "overage", or amount of progress that was declared to be
	 * worked, but should not be credited as such for the purposes of updating
	 * the SyncWork building blocks used to advise the user of their progress
	 * during a sync operation. This simple helper method allows this overage
	 * to be deducted.
	 * @param modelType the SyncModelType for which a batch size overage should
	 * be adjusted
	 * @param batchSize the intended max size of the batch; must be a positive
	 * non-zero value
	 */
	public void adjustForPartialBatchOverage(SyncModelType modelType, int batchSize) {
		// Guards the modulo below against division by zero and negative sizes.
		if (batchSize < 1) {
			throw new IllegalArgumentException(
					MessageFormat.format("The batch size for SyncModelType {0} must be a positive non-zero value", modelType));
		}
		
		int totalWorked = getTotalWorked(modelType);
		// Example: batch 100, worked 250 gives overage 50, so worked drops to 200. An exact
		// multiple such as 300 is unchanged.
		int overage = totalWorked % batchSize;
		if (overage > 0) {
			worked(modelType, (overage * -1));
		}
	}
}
