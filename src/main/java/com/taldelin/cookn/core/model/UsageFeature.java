/*
 * Lists app features whose use can be recorded, each with a lowercase text key that forValue turns
 * back into the constant.
 */
package com.taldelin.cookn.core.model;

import com.taldelin.cookn.core.support.StringSupport;

public enum UsageFeature {

    LAUNCH_APP("launch_app"),
    VIEW_RECIPE("view_recipe"),
    SHARE_RECIPE("share_recipe"),
    ADD_RECIPE("add_recipe"),
    CREATE_SHOPPING_LIST("create_shopping_list"),
    CAPTURE_PINTEREST_RECIPES("capture_pinterest_recipes");

    private final String value;

    private UsageFeature(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    /**
     * The match is exact and case-sensitive on the key, not on the constant name: "view_recipe"
     * gives VIEW_RECIPE but "VIEW_RECIPE" gives null. Unknown keys also give null, as does any
     * value StringSupport.isEmpty reports as empty.
     */
    public static UsageFeature forValue(String value) {
        if (StringSupport.isEmpty(value))
            return null;

        for (UsageFeature usageFeature : values()) {
            if (usageFeature.value.equals(value))
                return usageFeature;
        }
        return null;
    }

}
