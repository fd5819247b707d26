/*
 * Contract for turning a JSON string into an instance of a Model subtype.
 */
package com.taldelin.cookn.sync.json;

import com.taldelin.cookn.core.model.Model;

public interface Deserializer<T extends Model> {
    T deserialize(final String json);
}
