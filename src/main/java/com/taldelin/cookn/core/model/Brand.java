/*
 * Persistable entity for a branded product. It holds a name, group, divide flag, price, package
 * and serving sizes as Amounts, servings per container, a UPC code, nutrients and volume-weight
 * conversions. Servings per container is stored as text and converted to a Fraction through
 * StringUtil each time it is read. toString lists every field, including the inherited id and
 * uuid, in multi-line style.
 */
package com.taldelin.cookn.core.model;

import com.taldelin.cookn.core.util.StringUtil;

import java.util.Collection;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.apache.commons.lang.math.Fraction;

/**
 * Entity relating nutrient data to a gtin code
 * 
 */
public class Brand extends AbstractPersistable implements Model {
	/**
	 * Fixed serialization id. Changing it makes Brand objects serialized under the old id fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = -7707025327282916597L;
	
	private String name;
	private Group group;
	private Boolean divide;
	private Money price;
	private Amount packageSize;
	private Amount servingSize;
	/**
	 * Text form of the servings count. The getter turns null or empty into a stored "0".
	 */
	private String servingsPerContinerString;
	private String upc;
	/**
	 * Both collections are stored and returned as the same references, so a caller that changes a
	 * returned collection changes this Brand's contents.
	 */
	private Collection<Nutrient> nutrients;
	private Collection<VolumeWeightConversion> volumeWeightConversions;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Group getGroup() {
		return group;
	}

	public void setGroup(Group group) {
		this.group = group;
	}

	public Boolean getDivide() {
		return divide;
	}

	public void setDivide(Boolean divide) {
		this.divide = divide;
	}
	
	public Collection<Nutrient> getNutrients() {
		return nutrients;
	}

	public void setNutrients(Collection<Nutrient> nutrients) {
		this.nutrients = nutrients;
	}

	public Collection<VolumeWeightConversion> getVolumeWeightConversions() {
		return volumeWeightConversions;
	}

	public void setVolumeWeightConversions(Collection<VolumeWeightConversion> volumeWeightConversions) {
		this.volumeWeightConversions = volumeWeightConversions;
	}

	public Money getPrice() {
		return price;
	}

	public void setPrice(Money price) {
		this.price = price;
	}
	
	public Amount getPackageSize() {
		return packageSize;
	}

	public void setPackageSize(Amount packageSize) {
		this.packageSize = packageSize;
	}
	
	public Amount getServingSize() {
		return servingSize;
	}

	public void setServingSize(Amount servingSize) {
		this.servingSize = servingSize;
	}
	
	/**
	 * Parses on each call with no cache. A missing servings value is read as "0" through the
	 * getter.
	 */
	public Fraction getServingsPerContainer() {
		return StringUtil.getFraction(getServingsPerContinerString());
	}

	public String getUpc() {
		return upc;
	}

	public void setUpc(String upc) {
		this.upc = upc;
	}

	public String getServingsPerContinerString() {
		// The getter writes "0" into the field, so a null value never survives a read.
		if ((servingsPerContinerString == null) || servingsPerContinerString.isEmpty()) {
			servingsPerContinerString = "0";
		}
		return servingsPerContinerString;
	}
	
	public void setServingsPerContinerString(String servingsPerContinerString) {
		this.servingsPerContinerString = servingsPerContinerString;
	}

	/**
	 * @see Object#toString()
	 */
	public String toString() {
		// The id and uuid values come from AbstractPersistable. Nested values such as group, the
		// Amounts and both collections are printed through their own toString.
		return new ToStringBuilder(this, ToStringStyle.MULTI_LINE_STYLE)
			.append("id", this.id)
			.append("uuid", this.uuid)
			.append("name", this.name)
			.append("group", this.group)
			.append("divide", this.divide)
			.append("price", this.price)
			.append("packageSize", this.packageSize)
			.append("servingSize", this.servingSize)
			.append("servingsPerContinerString", this.servingsPerContinerString)
			.append("upc", this.upc)
			.append("nutrients", this.nutrients)
			.append("volumeWeightConversions", this.volumeWeightConversions)
			.toString();
	}
}
