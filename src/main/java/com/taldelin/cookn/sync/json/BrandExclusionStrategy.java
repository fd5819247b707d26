/*
 * Gson exclusion rule that reduces Unit, Group and AbstractPersistable fields to uuid and keeps
 * only the numerator and denominator of a Fraction. It also drops the unitPlural and foodPlural
 * fields of Amount and keeps the fields of every other declaring class. No whole class is ever
 * skipped.
 */
package com.taldelin.cookn.sync.json;

import com.taldelin.cookn.core.model.AbstractPersistable;
import com.taldelin.cookn.core.model.Amount;
import com.taldelin.cookn.core.model.Group;
import com.taldelin.cookn.core.model.Unit;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

import org.apache.commons.lang.math.Fraction;

public class BrandExclusionStrategy implements ExclusionStrategy {

    @Override
    public boolean shouldSkipClass(Class<?> clazz) {
        return false;
    }

    @Override
    public boolean shouldSkipField(FieldAttributes f) {
        Class<?> declaringClass = f.getDeclaringClass();
        String name = f.getName();                                
        if (declaringClass == Unit.class) {
            return !("uuid".equals(name));
        } else if (declaringClass == Group.class) {
            return !("uuid".equals(name));            
        } else if (declaringClass == Fraction.class) {
            // Because declaringClass is compared by identity, each branch covers only fields
            // declared on that exact class. A Fraction such as 3/4 keeps just numerator 3 and
            // denominator 4, and its other fields are skipped.
            return !("numerator".equals(name) || "denominator".equals(name));            
        } else if (declaringClass == AbstractPersistable.class) {
            return !("uuid".equals(name));            
        } else if (declaringClass == Amount.class) {
            if ("unitPlural".equals(name) || "foodPlural".equals(name)) {
                return true;
            } else {
                return false;
            }        
        } else {
            return false;
        }
    }
}
