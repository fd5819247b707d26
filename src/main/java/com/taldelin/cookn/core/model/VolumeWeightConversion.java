/*
 * Pairs a volume Amount with a weight Amount in one persistable record, with a multi-line toString
 * for inspection.
 */
package com.taldelin.cookn.core.model;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class VolumeWeightConversion extends AbstractPersistable {

    private static final long serialVersionUID = -3862971585641792240L;

    private Amount volume;

    private Amount weight;

    public Amount getVolume() {
        return volume;
    }

    public void setVolume(Amount volume) {
        this.volume = volume;
    }

    public Amount getWeight() {
        return weight;
    }

    public void setWeight(Amount weight) {
        this.weight = weight;
    }

    @Override
    public String toString() {
        // Unlike Unit's toString, this one also prints the id and uuid fields inherited from the
        // superclass, reading them directly.
        return new ToStringBuilder(this, ToStringStyle.MULTI_LINE_STYLE)
            .append("id", this.id)
            .append("uuid", this.uuid)
            .append("volume", this.volume)
            .append("weight", this.weight)
            .toString();
    }

}
