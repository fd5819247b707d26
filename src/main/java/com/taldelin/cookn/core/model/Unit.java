/*
 * Holds a measurement unit as a persistable model bean: its names, its UnitType, a link to another
 * Unit it converts to along with that quantity as text, and measure, adjust and frequency values.
 * The conversion quantity is stored as a string and parsed into a Fraction through
 * StringUtil.getFraction on each read. A missing or empty string is first replaced by "0".
 * Equality is by id when both units have one; otherwise the superclass decides.
 */
package com.taldelin.cookn.core.model;

import com.taldelin.cookn.core.util.StringUtil;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.apache.commons.lang.math.Fraction;

public class Unit extends AbstractPersistable implements Model {

    private static final long serialVersionUID = 8408835673971252252L;

    private String name;

    private String pluralName;
    
    private String abbreviation;

    private UnitType type;

    private Unit conversionUnit;

    private Integer measure;

    private Boolean adjust;

    private Integer frequency;

    private String conversionQuantityString;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPluralName() {
        return pluralName;
    }

    public void setPluralName(String pluralName) {
        this.pluralName = pluralName;
    }

    public String getAbbreviation() {
        return abbreviation;
    }

    public void setAbbreviation(String abbreviation) {
        this.abbreviation = abbreviation;
    }

    public UnitType getType() {
        return type;
    }

    public void setType(UnitType type) {
        this.type = type;
    }

    /**
     * Parses on every call instead of caching, so a value set through setConversionQuantityString
     * shows up at once. The string getter always supplies non-empty input, "0" at the least.
     */
    public Fraction getConversionQuantity() {
        return StringUtil.getFraction(getConversionQuantityString());
    }

    public Unit getConversionUnit() {
        return conversionUnit;
    }

    public void setConversionUnit(Unit conversionUnit) {
        this.conversionUnit = conversionUnit;
    }

    public Integer getMeasure() {
        return measure;
    }

    public void setMeasure(Integer measure) {
        this.measure = measure;
    }

    public Boolean getAdjust() {
        return adjust;
    }

    public void setAdjust(Boolean adjust) {
        this.adjust = adjust;
    }

    public Integer getFrequency() {
        return frequency;
    }

    public void setFrequency(Integer frequency) {
        this.frequency = frequency;
    }

    /**
     * Reading has a side effect: a null or empty value is overwritten with "0" and kept. After the
     * first read, toString shows "0" rather than null.
     */
    public String getConversionQuantityString() {
        if (conversionQuantityString == null || conversionQuantityString.isEmpty())
            conversionQuantityString = "0";
        return conversionQuantityString;
    }

    public void setConversionQuantityString(String conversionQuantityString) {
        this.conversionQuantityString = conversionQuantityString;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Unit) {
            Unit unit = (Unit) obj;
            if (unit.getId() != null && this.getId() != null) {
                if (unit.getId().equals(this.getId())) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        return super.equals(obj);
    }

    @Override
    public String toString() {
        // Reads the fields directly, so conversionQuantityString prints as null until the getter
        // has run. conversionUnit is printed through its own toString, which nests the linked
        // unit's fields inside this one.
        return new ToStringBuilder(this, ToStringStyle.MULTI_LINE_STYLE)
            .append("name", this.name)
            .append("pluralName", this.pluralName)
            .append("abbreviation", this.abbreviation)
            .append("type", this.type)
            .append("conversionUnit", this.conversionUnit)
            .append("measure", this.measure)
            .append("adjust", this.adjust)
            .append("frequency", this.frequency)
            .append("conversionQuantityString", this.conversionQuantityString)
            .toString();
    }

}
