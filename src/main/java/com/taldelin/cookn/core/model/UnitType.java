/*
 * Names the two kinds of unit, volume and weight, each tied to a fixed int code that can be looked
 * up in either direction.
 */
package com.taldelin.cookn.core.model;

public enum UnitType {

    VOLUME(0),
    WEIGHT(1);

    private int value;

    private UnitType(int value) {
        this.value = value;
    }

    public int getUnitTypeValue() {
        return value;
    }

    public int value() {
        return value;
    }

    /**
     * Maps a stored code back to its constant. A code with no match, such as 7, yields WEIGHT
     * rather than null.
     */
    public static UnitType valueOf(int value) {
        for (UnitType type : UnitType.values()) {
            if (type.value == value)
                return type;
        }
        return UnitType.WEIGHT;
    }

    /**
     * Matches the constant name ignoring case, so "volume" gives VOLUME. Null, empty or unknown
     * text gives null.
     */
    public static UnitType fromString(String unitType) {
        if (unitType == null || unitType.isEmpty())
            return null;

        for (UnitType type : values()) {
            if (type.name().equalsIgnoreCase(unitType))
                return type;
        }
        return null;
    }

}
