/*
 * Holds an amount as a BigDecimal together with a Joda CurrencyUnit, which is null unless one is
 * given. Every arithmetic method returns a new Money, but setValue and setCurrency change an
 * instance in place. Constructors taking isCents treat the input as hundredths and divide by 100,
 * rounding half-down to two places. add and subtract need matching currencies, while multiply,
 * divide and percent keep this instance's currency.
 */
package com.taldelin.cookn.core.model;

import java.math.BigDecimal;

import org.apache.commons.lang.builder.CompareToBuilder;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.joda.money.CurrencyUnit;

public class Money implements Comparable<Money> {
	/**
	 * Because this is null, every constructor without a currency argument leaves the currency
	 * null.
	 */
	private static final CurrencyUnit DEFAULT_CURRENCY = null;
	private static final BigDecimal BIG_DEC_100 = new BigDecimal(100);

	private CurrencyUnit currency = null;
	private BigDecimal value = null;
	
	public Money() {
		currency = DEFAULT_CURRENCY;
		value = new BigDecimal(0);
	}
	
	public Money(String value) {
		currency = DEFAULT_CURRENCY;
		this.value = new BigDecimal(value);
	}
	
	/**
	 * With isCents, "1234" becomes 12.34 and "5" becomes 0.05. Without it, "1234" is stored as
	 * 1234.
	 */
	public Money(String value, boolean isCents) {
		this(value);
		if (isCents) {
			this.value = this.value.divide(BIG_DEC_100, 2, BigDecimal.ROUND_HALF_DOWN);
		}
	}
	
	public Money(String value, String currency) {
		// CurrencyUnit.getInstance looks up a code such as "USD" and throws when the code is
		// unknown.
		this.currency = CurrencyUnit.getInstance(currency);
		this.value = new BigDecimal(value);
	}
	
	public Money(String value, String currency, boolean isCents) {
		this(value, currency);
		if (isCents) {
			this.value = this.value.divide(BIG_DEC_100, 2, BigDecimal.ROUND_HALF_DOWN);
		}
	}
	
	public Money(int value) {
		currency = DEFAULT_CURRENCY;
		this.value = new BigDecimal(value);
	}
	
	public Money(int value, boolean isCents) {
		this(value);
		if (isCents) {
			this.value = this.value.divide(BIG_DEC_100, 2, BigDecimal.ROUND_HALF_DOWN);
		}
	}
	
	public Money(int value, String currency) {
		this.currency = CurrencyUnit.getInstance(currency);
		this.value = new BigDecimal(value);
	}
	
	public Money(int value, String currency, boolean isCents) {
		this(value, currency);
		if (isCents) {
			this.value = this.value.divide(BIG_DEC_100, 2, BigDecimal.ROUND_HALF_DOWN);
		}
	}

	public Money(long value) {
		currency = DEFAULT_CURRENCY;
		this.value = new BigDecimal(value);
	}
	
	public Money(long value, boolean isCents) {
		this(value);
		if (isCents) {
			this.value = this.value.divide(BIG_DEC_100, 2, BigDecimal.ROUND_HALF_DOWN);
		}
	}

	public Money(long value, String currency) {
		this.currency = CurrencyUnit.getInstance(currency);
		this.value = new BigDecimal(value);
	}
	
	public Money(long value, String currency, boolean isCents) {
		this(value, currency);
		if (isCents) {
			this.value = this.value.divide(BIG_DEC_100, 2, BigDecimal.ROUND_HALF_DOWN);
		}
	}

	/**
	 * new BigDecimal(double) keeps the exact binary value of the double, so 0.1 is stored with
	 * many digits rather than as 0.1.
	 */
	public Money(double value) {
		currency = DEFAULT_CURRENCY;
		this.value = new BigDecimal(value);
	}
	
	public Money(double value, boolean isCents) {
		this(value);
		if (isCents) {
			this.value = this.value.divide(BIG_DEC_100, 2, BigDecimal.ROUND_HALF_DOWN);
		}
	}

	public Money(double value, String currency) {
		this.currency = CurrencyUnit.getInstance(currency);
		this.value = new BigDecimal(value);
	}
	
	public Money(double value, String currency, boolean isCents) {
		this(value, currency);
		if (isCents) {
			this.value = this.value.divide(BIG_DEC_100, 2, BigDecimal.ROUND_HALF_DOWN);
		}
	}

	/**
	 * The given BigDecimal is stored as is. A null value is accepted here, but arithmetic on it
	 * will then throw.
	 */
	public Money(BigDecimal value) {
		currency = DEFAULT_CURRENCY;
		this.value = value;
	}
	
	public Money(BigDecimal value, boolean isCents) {
		this(value);
		if (isCents) {
			this.value = this.value.divide(BIG_DEC_100, 2, BigDecimal.ROUND_HALF_DOWN);
		}
	}
	
	public Money(BigDecimal value, String currency) {
		this.currency = CurrencyUnit.getInstance(currency);
		this.value = value;
	}
	
	public Money(BigDecimal value, String currency, boolean isCents) {
		this(value, currency);
		if (isCents) {
			this.value = this.value.divide(BIG_DEC_100, 2, BigDecimal.ROUND_HALF_DOWN);
		}
	}
	
	public Money(BigDecimal value, CurrencyUnit currency) {
		this.currency = currency;
		this.value = value;
	}
	
	public Money(BigDecimal value, CurrencyUnit currency, boolean isCents) {
		this(value, currency);
		if (isCents) {
			this.value = this.value.divide(BIG_DEC_100, 2, BigDecimal.ROUND_HALF_DOWN);
		}
	}
	
	public void setCurrency(CurrencyUnit currency) {
		this.currency = currency;
	}
	
	public CurrencyUnit getCurrency() {
		return currency;
	}

	/**
	 * Returns null while no currency is set.
	 */
	public String getCurrencyCode() {
		return currency == null ? null : currency.getCurrencyCode();
	}
	
	public void setValue(BigDecimal value) {
		this.value = value;
	}
	
	public BigDecimal getBigDecimalValue() {
		return value;
	}
	
	/**
	 * The temporary Money has a null currency, so this only succeeds when this instance's currency
	 * is also null. Otherwise add throws.
	 */
	public Money add(int value) {
		return add(new Money(value));
	}
	
	/**
	 * Currencies match when they are the same reference or equal, so two nulls pass. A null on
	 * only one side throws a RuntimeException. A null argument returns this instance itself, not a
	 * copy.
	 */
	public Money add(Money value) {
		if (value == null) {
			return this;
		}
		if (currency != value.currency) {
			if (currency == null || !currency.equals(value.currency)) {
				throw new RuntimeException("Can't add values, the currencies don't match.");
			}
		}
		return new Money(this.value.add(value.getBigDecimalValue()), currency);
	}
	
	public Money subtract(int value) {
		return subtract(new Money(value));
	}
	
	/**
	 * Follows the same null and currency rules as add(Money).
	 */
	public Money subtract(Money value) {
		if (value == null) {
			return this;
		}
		if (currency != value.currency) {
			if (currency == null || !currency.equals(value.currency)) {
				throw new RuntimeException("Can't subtract values, the currencies don't match.");
			}
		}
		return new Money(this.value.subtract(value.getBigDecimalValue()), currency);
	}
	
	public Money multiply(int value) {
		return multiply(new BigDecimal(value));
	}
	
	/**
	 * BigDecimal multiplication adds the scales, so 2.50 × 3 gives 7.50 and 2.50 × 1.5 gives
	 * 3.750.
	 */
	public Money multiply(BigDecimal value) {
		return new Money(this.value.multiply(value), currency);
	}
	
	public Money divide(int value) {
		return divide(new BigDecimal(value));
	}
	
	/**
	 * The result keeps this value's scale and rounds half-down. For example, 10.00 / 3 gives 3.33
	 * and 10 / 4 gives 2. A zero divisor throws ArithmeticException.
	 */
	public Money divide(BigDecimal value) {
		return new Money(this.value.divide(value, BigDecimal.ROUND_HALF_DOWN), currency);
	}
	
	/**
	 * Shifting the decimal point two places turns 15 into 0.15, so 200.00 with percent(15) gives
	 * 30.0000.
	 */
	public Money percent(int value) {
		BigDecimal percent = (new BigDecimal(value)).movePointLeft(2);
		return new Money(this.value.multiply(percent), currency);
	}
	
	public Money percent(BigDecimal value) {
		BigDecimal percent = value.movePointLeft(2);
		return new Money(this.value.multiply(percent), currency);
	}

	/**
	 * BigDecimal.equals also compares scale, so 1.0 and 1.00 are not equal here. hashCode uses the
	 * same two fields, which keeps it consistent with equals.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Money)) {
			return false;
		}
		Money that = (Money) o;
		EqualsBuilder equalsBuilder = new EqualsBuilder();
		equalsBuilder.append(currency, that.currency).append(value, that.value);
		return equalsBuilder.isEquals();
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder().append(currency).append(value).toHashCode();
	}
	
	/**
	 * Compares currency first and then value. Value comparison ignores scale, so 1.0 and 1.00
	 * compare as 0 even though equals returns false for them.
	 */
	@Override
	public int compareTo(Money that) {
		CompareToBuilder compareToBuilder = new CompareToBuilder();
		compareToBuilder.append(currency, that.currency).append(value, that.value);
		return compareToBuilder.toComparison();
	}

	@Override
	public String toString() {
		ToStringBuilder toStringBuilder = new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE);
		toStringBuilder.append("currency", currency);
		toStringBuilder.append("value", value);
		return toStringBuilder.toString();
	}
}
