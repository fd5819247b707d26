/*
 * Finds the processor for a sync model type by looking it up in a map supplied through
 * setProcessorMap. A type with no entry yields null, and the map must be set before provideFor is
 * called.
 */
package com.taldelin.cookn.sync.processor;

import com.taldelin.cookn.core.sync.SyncModelType;

import java.util.Map;

public class SyncModelProcessorProvider implements Provider<SyncModelProcessor<?>, SyncModelType> {
	private Map<SyncModelType, SyncModelProcessor<?>> processorMap;
	
	public void setProcessorMap(Map<SyncModelType, SyncModelProcessor<?>> processorMap) {
		this.processorMap = processorMap;
	}

	@Override
	public SyncModelProcessor<?> provideFor(SyncModelType modelType) {
		return processorMap.get(modelType);
	}
}
