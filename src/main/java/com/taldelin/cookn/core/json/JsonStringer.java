package com.taldelin.cookn.core.json;

import java.io.StringWriter;

/**
 * Main entry point for generating json from data structures.
 */
public class JsonStringer extends JsonWriter {
	/**
	 * Creates a new instance.
	 */
	public JsonStringer() {
		super(new StringWriter());
	}

	@Override
	public String toString() {
		// Returns the accumulated text only in mode 'd'; in any other mode it returns null.
		return mode == 'd' ? writer.toString() : null;
	}
}
