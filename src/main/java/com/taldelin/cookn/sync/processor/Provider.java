/*
 * Maps an input of type S to a result of type I.
 */
package com.taldelin.cookn.sync.processor;

public interface Provider<I, S> {
	I provideFor(S input);
}
