/*
 * Gson exclusion rule that keeps only the uuid field declared on AbstractPersistable and leaves
 * every other field to Gson's normal handling.
 */
package com.taldelin.cookn.sync.json;

import com.taldelin.cookn.core.model.AbstractPersistable;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

public class BasicExclusionStrategy implements ExclusionStrategy {

    @Override
    public boolean shouldSkipClass(Class<?> cls) {
        return false;
    }

    @Override
    public boolean shouldSkipField(FieldAttributes f) {
        Class<?> declaringClass = f.getDeclaringClass();
        String name = f.getName();                
        // The identity comparison matches only fields declared on AbstractPersistable itself;
        // fields declared by subclasses fall to the else branch and are kept.
        if (declaringClass == AbstractPersistable.class) {
            return !"uuid".equals(name);
        } else {
            return false;
        }
    }
}
