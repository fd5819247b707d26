/*
 * Holds one sync record: which model it concerns (id, uuid, type), the action, its state, optional
 * JSON data and a timestamp. The nested Builder fills a single instance and hands it over on
 * build(), then drops its reference so the next setter or build() starts a new one through init().
 * Both the Persistable constructor and persistable() copy the model's id and uuid, and for a
 * MediaSyncUnit its JSON data. Action, model type and state can also be read and written as
 * integers through value() and forValue().
 */
package com.taldelin.cookn.sync.model;

import com.taldelin.cookn.core.model.Persistable;
import com.taldelin.cookn.core.sync.SyncAction;
import com.taldelin.cookn.core.sync.SyncEventState;
import com.taldelin.cookn.core.sync.SyncModelType;

import java.util.Date;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class SyncEvent {

	public static class Builder implements ModelBuilder<SyncEvent> {

		/**
		 * Created eagerly, so for the first event eventDate is the time the Builder was
		 * constructed, not the time of build().
		 */
		private SyncEvent value = new SyncEvent();
		
		@Override
		public SyncEvent build() {
			// Guarantees a non-null result even when no setter ran; a second build() in a row
			// returns a new empty event rather than null.
			init();
			SyncEvent result = value;
			
			// Dropping the reference keeps later setter calls from changing the event already
			// returned.
			value = null;
			return result;
		}

		@Override
		public void reset() {
			// Any partly built event is discarded; the next setter or build() creates a new one.
			value = null;
		}

		public Builder persistable(Persistable persistable) {
			// A null source leaves modelId, modelUuid and data unset. Like the other setters
			// this one calls init(), so calling it right after build() or reset() starts a
			// fresh SyncEvent.
			init();
			if (persistable != null) {
				value.modelId = persistable.getId();
				value.modelUuid = persistable.getUuid();
				
				// Only a MediaSyncUnit supplies data. Any other type keeps whatever data() set
				// earlier, so the order of these two calls matters.
				if (persistable instanceof MediaSyncUnit) {
					value.data = ((MediaSyncUnit)persistable).getJsonData();
				}
			}
			return this;
		}
		
		public Builder id(Long id) {
			// init() returns the builder itself, so this chained write always lands on a non-null
			// instance.
			init().value.id = id;
			
			return this;
		}
		
		public Builder modelId(Long modelId) {
			init().value.modelId = modelId;
			
			return this;
		}
		
		public Builder modelUuid(String modelUuid) {
			init().value.modelUuid = modelUuid;
			
			return this;
		}
		
		public Builder modelType(SyncModelType modelType) {
			init().value.modelType = modelType;
			
			return this;
		}
		
		public Builder action(SyncAction action) {
			init().value.action = action;
			
			return this;
		}
		
		public Builder state(SyncEventState state) {
			init().value.state = state;
			
			return this;
		}
		
		public Builder data(String data) {
			init().value.data = data;
			
			return this;
		}
		
		public Builder eventDate(Date eventDate) {
			init().value.eventDate = eventDate;
			
			return this;
		}
		
		/**
		 * Lazily replaces the instance cleared by build() or reset(); its eventDate is the time of
		 * this call.
		 */
		private Builder init() {
			if (value == null) {
				value = new SyncEvent();
			}
			
			return this;
		}
	}
	
	private Long id;
	
	private Long modelId;
	
	private String modelUuid;
	
	private SyncModelType modelType;
	
	private SyncAction action;
	
	private SyncEventState state;
	
	private String data;
	
	/**
	 * Defaults to construction time; the setter may replace it with null.
	 */
	private Date eventDate = new Date();
	
	public SyncEvent() {
	}
	
	/**
	 * The specific constructor for the simplest initialization of a
	 * SyncEvent instance from a Persistable model.
	 * 
	 * NOTE: The <code>Persistable</code> parameter MUST be a persisted
	 * model or meaningless results will occur.
	 * 
	 * @param persistable the source model for this sync event.
	 */
	public SyncEvent(Persistable persistable) {
		// A null argument leaves every field at its default, with eventDate still set.
		if (persistable != null) {
			modelId = persistable.getId();
			modelUuid = persistable.getUuid();
			
			if (persistable instanceof MediaSyncUnit) {
				data = ((MediaSyncUnit)persistable).getJsonData();
			}
		}
	}
	
	public Long getId() {
		return id;
	}
	
	public void setId(Long id) {
		this.id = id;
	}
	
	public Integer getActionValue() {
		// A missing action gives null, not a numeric default, so callers must handle null.
		return ((action == null) ? null : action.value());
	}
	
	public SyncEvent setActionValue(Integer actionValue) {
		// Inverse of getActionValue; the result for an unmatched number depends entirely on
		// SyncAction.forValue.
		action = SyncAction.forValue(actionValue);
		
		return this;
	}
	
	public SyncAction getAction() {
		return action;
	}
	
	public SyncEvent setAction(SyncAction action) {
		this.action = action;
		
		return this;
	}
	
	public String getData() {
		if (data != null) {
			return data;
		}
		
		return null;
	}
	
	public SyncEvent setData(String data) {
		this.data = data;
		
		return this;
	}
	
	public Date getEventDate() {
		return eventDate;
	}
	
	public SyncEvent setEventDate(Date eventDate) {
		this.eventDate = eventDate;
		
		return this;
	}
	
	public Long getModelId() {
		return modelId;
	}
	
	public SyncEvent setModelId(Long modelId) {
		this.modelId = modelId;
		
		return this;
	}
	
	public Integer getModelTypeValue() {
		// Same null-preserving conversion as getActionValue, applied to the model type.
		return ((modelType == null) ? null : modelType.value());
	}
	
	public SyncEvent setModelTypeValue(Integer modelTypeValue) {
		modelType = SyncModelType.forValue(modelTypeValue);
		
		return this;
	}
	
	public SyncModelType getModelType() {
		return modelType;
	}
	
	public SyncEvent setModelType(SyncModelType modelType) {
		this.modelType = modelType;
		
		return this;
	}
	
	public String getModelUuid() {
		return modelUuid;
	}
	
	public SyncEvent setModelUuid(String modelUuid) {
		this.modelUuid = modelUuid;
		
		return this;
	}
	
	public Integer getStateValue() {
		// Same null-preserving conversion, applied to the event state.
		return ((state == null) ? null : state.value());
	}
	
	public SyncEvent setStateValue(Integer stateValue) {
		state = SyncEventState.forValue(stateValue);
		
		return this;
	}
	
	public SyncEventState getState() {
		return state;
	}
	
	public SyncEvent setState(SyncEventState state) {
		this.state = state;
		
		return this;
	}
	
	@Override
	public String toString() {
		// Short-prefix style prints the simple class name; data comes last, after the identifying
		// fields.
		return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
			.append("id", id)
			.append("modelId", modelId)
			.append("modelUuid", modelUuid)
			.append("modelType", modelType)
			.append("action", action)
			.append("state", state)
			.append("eventDate", eventDate)
			.append("data", data)
			.toString();
	}
}
