package com.taldelin.cookn.core.json;

import java.io.Writer;

/**
 * Base for writers that generate json text onto a Writer. The mode is 'i' until the writer is
 * done, when it becomes 'd'.
 */
public class JsonWriter {
	/**
	 * The current mode: 'i' (initial) or 'd' (done).
	 */
	protected char mode;

	/**
	 * The writer that receives the output.
	 */
	protected Writer writer;

	/**
	 * Creates a new instance writing to the given writer.
	 */
	public JsonWriter(Writer w) {
		// Every writer starts in the initial mode.
		this.mode = 'i';
		// Kept as given; nothing in this class flushes or closes it.
		this.writer = w;
	}
}
