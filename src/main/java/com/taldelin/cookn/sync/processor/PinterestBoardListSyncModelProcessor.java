/*
 * Applies a synced Pinterest board list to the workbench preference store. processJson
 * deserializes the JSON and passes the result to processModel, which files each board name under
 * one of two newline-separated preference keys. Any failure sends the raw JSON to logError.
 */
package com.taldelin.cookn.sync.processor;

import com.taldelin.cookn.core.model.PinterestBoardList;
import com.taldelin.cookn.core.sync.SyncModelType;
import com.taldelin.cookn.sync.json.JsonSerialization;

import java.text.MessageFormat;

import org.apache.log4j.Logger;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.PlatformUI;

public class PinterestBoardListSyncModelProcessor extends AbstractSyncModelProcessor<PinterestBoardList> {
	private final Logger LOG = Logger.getLogger("ModelProcessor");
	
	private JsonSerialization<PinterestBoardList> serialization;
	
	public void setSerialization(JsonSerialization<PinterestBoardList> serialization) {
		this.serialization = serialization;
	}
	
	@Override
	protected boolean processModel(PinterestBoardList model) {
		if (model == null) {
			return false;
		}
		
		if (model.getBoards() != null && !model.getBoards().isEmpty()) {
			//boards prefixed with "X|" are my boards; all others go to the 'all boards' list
			IPreferenceStore store = PlatformUI.getPreferenceStore();
			for (String board : model.getBoards()) {
				// Only the text after the X| prefix is stored. For example, if pinterest_boards
				// holds Soups, the entry X|Bread turns it into Soups, a newline, then Bread.
				if (board.startsWith("X|")) {
					// The stored value is read again for each board, so names added earlier in
					// this loop count in the check below.
					StringBuilder value = new StringBuilder(store.getString("pinterest_boards"));
					String boardValue = board.substring(2);
					// The check looks at the whole stored text, so a name already present anywhere
					// in it is not added again. The newline is added only when the value is
					// non-empty, so the first entry has no leading separator.
					if (false == value.toString().contains(boardValue)) {
						if (!value.toString().isEmpty()) {
							value.append("\n");
						}
						value.append(boardValue);
						store.putValue("pinterest_boards", value.toString());
					}
				}
				else {
					StringBuilder value = new StringBuilder(store.getString("pinterest_all_boards"));
					if (false == value.toString().contains(board)) {
						if (!value.toString().isEmpty()) {
							value.append("\n");
						}
						value.append(board);
						store.putValue("pinterest_all_boards", value.toString());
					}
				}
			}
		}
		
		// A null or empty board list still counts as success and changes nothing.
		return true;
	}
	
	public boolean processJson(String json) {
		boolean result = false;
		
		try {			
			PinterestBoardList model = serialization.deserialize(json);
			if (model != null) {
				result = processModel(model);
			}
			else {
				result = false;
				LOG.error(MessageFormat.format("Unable to deserialize Pinterest Board association {0}", json));
			}
		}
		catch(Exception e) {
			result = false;
			LOG.error(MessageFormat.format("Exception processing Pinterest Board association {0}", json), e);
		}

		// Both a null deserialization result and any exception end here, for example a null board
		// entry failing in startsWith.
		if (result == false) {
			logError(json, SyncModelType.PINTEREST_BOARD_LIST);
			LOG.warn("Unable to process Pinterest Board; logged to error file");
		}
		
		return result;
	}
}
