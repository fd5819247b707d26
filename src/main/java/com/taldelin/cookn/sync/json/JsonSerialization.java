/*
 * Combines deserializing, serializing and eventizing of one model type into the single contract
 * each sync JSON class implements.
 */
package com.taldelin.cookn.sync.json;

import com.taldelin.cookn.core.model.Model;

public interface JsonSerialization<T extends Model> extends Deserializer<T>, Serializer<T>, Eventizer {

}
