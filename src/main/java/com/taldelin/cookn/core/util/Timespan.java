/*
 * Named durations in milliseconds, each built from an earlier constant, so a constant must be
 * declared after the ones it refers to. Constants run from smallest to largest, and forSeconds
 * depends on that order to snap a second count down to the nearest constant. isTimestampWithin
 * checks a past timestamp against the current clock.
 */
package com.taldelin.cookn.core.util;

public enum Timespan {
	
	ONE_SECOND(1000),
	TWO_SECONDS(ONE_SECOND.milliseconds() * 2),
	THREE_SECONDS(ONE_SECOND.milliseconds() * 3),
	FOUR_SECONDS(ONE_SECOND.milliseconds() * 4),
	FIVE_SECONDS(ONE_SECOND.milliseconds() * 5),
	SEVEN_SECONDS(ONE_SECOND.milliseconds() * 7),
	TEN_SECONDS(ONE_SECOND.milliseconds() * 10),
	FIFTEEN_SECONDS(ONE_SECOND.milliseconds() * 15),
	TWENTY_SECONDS(ONE_SECOND.milliseconds() * 20),
	TWENTYFIVE_SECONDS(ONE_SECOND.milliseconds() * 25),
	THIRTY_SECONDS(ONE_SECOND.milliseconds() * 30),
	ONE_MINUTE(ONE_SECOND.milliseconds() * 60),
	TWO_MINUTES(ONE_MINUTE.milliseconds() * 2),
	THREE_MINUTES(ONE_MINUTE.milliseconds() * 3),
	FOUR_MINUTES(ONE_MINUTE.milliseconds() * 4),
	FIVE_MINUTES(ONE_MINUTE.milliseconds() * 5),
	SIX_MINUTES(ONE_MINUTE.milliseconds() * 6),
	TEN_MINUTES(ONE_MINUTE.milliseconds() * 10),
	FIFTEEN_MINUTES(ONE_MINUTE.milliseconds() * 15),
	TWENTY_MINUTES(ONE_MINUTE.milliseconds() * 20),
	TWENTYFIVE_MINUTES(ONE_MINUTE.milliseconds() * 25),
	THIRTY_MINUTES(ONE_MINUTE.milliseconds() * 30),
	ONE_HOUR(ONE_MINUTE.milliseconds() * 60),
	/**
	 * Built from three minutes times 60, which is 180,000 × 60 = 10,800,000 ms, the same as three
	 * hours.
	 */
	THREE_HOURS(THREE_MINUTES.milliseconds() * 60),
	ONE_DAY(ONE_HOUR.milliseconds() * 24),
	ONE_WEEK(ONE_DAY.milliseconds() * 7),
	;

	private final long milliseconds; 
	
	Timespan(final long milliseconds) {
		this.milliseconds = milliseconds;
	}

	/**
	 * True only when timestamp lies in [now − span, now]; a timestamp later than now returns
	 * false, even by one millisecond.
	 */
	public boolean isTimestampWithin(final long timestamp) {
		
		boolean isTimestampWithin = false; 
		
		final long now = System.currentTimeMillis();
		if (timestamp <= now) {
			final long start =  now - this.milliseconds;
			if (start <= timestamp) {
				isTimestampWithin = true;
			}
		}
		
		return isTimestampWithin;
	}
	
	public long milliseconds() {
		return this.milliseconds;
	}
	
	/**
	 * Returns the largest constant not above the given seconds, or ONE_SECOND when the input is
	 * smaller than every constant. For 45, THIRTY_SECONDS is kept, then ONE_MINUTE (60,000 >
	 * 45,000) stops the loop; for 0, the first constant is returned.
	 */
	public static Timespan forSeconds(final int seconds) {
		
		Timespan value = null;
		
		final long millis = seconds * 1000;
		
		for (Timespan span : Timespan.values()) {
			
			if (value == null) {
				value = span;
			}
			
			if (span.milliseconds == millis) {
				value = span;
				break;
			}
			else if (span.milliseconds > millis) {
				break;
			}
			else {
				value = span;
			}
		}
		
		return value;
	}

}
