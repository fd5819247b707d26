/*
 * Builds instances of T; reset discards whatever is under construction.
 */
package com.taldelin.cookn.sync.model;

public interface ModelBuilder<T> {

   T build();

   void reset();
}
