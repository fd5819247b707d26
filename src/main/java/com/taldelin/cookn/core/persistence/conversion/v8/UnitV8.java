/*
 * Plain holder for one version 8 unit row, filled and read only through its getters and setters.
 * Every column is a wrapper type, so a column with no value stays null instead of turning into 0;
 * the setters do no checks and no conversion.
 */
package com.taldelin.cookn.core.persistence.conversion.v8;

/**
 * A version 8 unit row as read by the getAllUnits_C8 statement. adjust is 1 for true; type is the
 * numeric UnitType value.
 */
public class UnitV8 {

    /**
     * Long rather than long, so a row without a uid leaves this null instead of 0.
     */
    private Long uid;
    private String name;
    private String abbreviation;
    /**
     * Unboxing getAdjust() into an int while it is null throws NullPointerException, so callers
     * must test for null first.
     */
    private Integer adjust;
    private String conversion;
    /**
     * Held as a number, unlike conversion, which is held as text.
     */
    private Integer conversionUnit;
    private Integer frequency;
    private Integer measure;
    /**
     * Like adjust, this stays null when the row gives no value, so check it before unboxing it for
     * a UnitType lookup.
     */
    private Integer type;

    public Long getUid() {
        return uid;
    }

    public void setUid(Long uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAbbreviation() {
        return abbreviation;
    }

    public void setAbbreviation(String abbreviation) {
        this.abbreviation = abbreviation;
    }

    public Integer getAdjust() {
        return adjust;
    }

    public void setAdjust(Integer adjust) {
        this.adjust = adjust;
    }

    public String getConversion() {
        return conversion;
    }

    public void setConversion(String conversion) {
        this.conversion = conversion;
    }

    public Integer getConversionUnit() {
        return conversionUnit;
    }

    public void setConversionUnit(Integer conversionUnit) {
        this.conversionUnit = conversionUnit;
    }

    public Integer getFrequency() {
        return frequency;
    }

    public void setFrequency(Integer frequency) {
        this.frequency = frequency;
    }

    public Integer getMeasure() {
        return measure;
    }

    public void setMeasure(Integer measure) {
        this.measure = measure;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }
}
