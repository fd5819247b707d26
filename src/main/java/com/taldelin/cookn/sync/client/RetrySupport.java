package com.taldelin.cookn.sync.client;

import com.taldelin.cookn.core.util.Timespan;

import java.util.Random;

/**
 * Content object intended to hold runtime retry controls and retry progress controls.
 * {@link #canRetry() }
 * {@link #incrementTryCountAndPause()}
 * @see Builder
 *
 */
public class RetrySupport {

	/**
	 * Shared by all instances so that concurrent retries get different jitter.
	 */
	private final static Random RANDOM = new Random();

	/**
	 * Upper bound (exclusive) of the random additional stall period
	 * added to each retry pause. It is recalculated on every retry
	 * so that the stall periods differ.
	 */
	private final static int MAX_RANDOM_ADDITIONAL_PAUSE_MILLIS = 250;


	/**
	 * Counts the initial try too, so up to maxRetries + 1 calls of incrementTryCountAndPause are
	 * allowed.
	 */
	private int tryCount = 0;
	private int maxRetries;
	private int maxDoublings;
	private Timespan wait;


	{
		maxRetries = 5;
		maxDoublings = 4;
		wait = Timespan.FIVE_SECONDS;
	}


	private RetrySupport() {
		super();
	}

	/**
	 * Copy constructor
	 * @param src
	 */
	public RetrySupport(final RetrySupport src) {
		// tryCount is not copied, so the copy starts fresh at zero.
		super();
		maxRetries = src.maxRetries;
		maxDoublings = src.maxDoublings;
		wait = src.wait;
	}

	/**
	 * Resets the retry counter; other settings are kept.
	 * @return this instance
	 */
	public RetrySupport init() {
		tryCount = 0;
		return this;
	}

	/**
	 * Reinitializes retry settings to be used by {@link #canRetry()}
	 * and {@link #incrementTryCountAndPause()}
	 * @param maxRetries
	 * @param maxDoublings
	 * @param initialWait
	 * @return this instance
	 */
	public RetrySupport init( final int maxRetries, final int maxDoublings, final Timespan initialWait ) {
		tryCount = 0;
		this.maxRetries = maxRetries;
		this.maxDoublings = maxDoublings;
		wait = initialWait;
		return this;
	}

	/** @param maxRetries count retry attempts not counting initial try */
	public void setMaxRetries( final int maxRetries ) {
		this.maxRetries = maxRetries;
	}

	/** @return retry attempts not counting the initial try */
	public int getMaxRetries() {
		return maxRetries;
	}

	/** @param maxDoublings how many additional pause period doublings in addition to first retry */
	public void setMaxDoublings( final int maxDoublings ) {
		this.maxDoublings = maxDoublings;
	}

	/** @return maxDoublings how many additional pause period doublings in addition to first retry */
	public int getMaxDoublings() {
		return maxDoublings;
	}

	/**
	 * Base period used while calculating the pause between retries.
	 * @param seconds base period, not the actual pause period.
	 */
	public void setWait( final int seconds ) {
		this.wait = Timespan.forSeconds( seconds );
	}

	/** @return base period in seconds used while calculating the pause between retries. */
	public int getWait() {
		// Converts the stored milliseconds back to whole seconds, truncating any remainder.
		return (int)this.wait.milliseconds() / 1000;
	}

	/** @return {@code true} if operation can be retried. */
	public boolean canRetry() {
		// With the default maxRetries of 5, this is true while tryCount is 0 to 5, which is six
		// tries in total.
		if ( tryCount < maxRetries + 1 ) {
			return true;
		}
		return false;
	}

	/**
	 * <p>
	 * Increments the try counter and pauses for the calculated period. The first try
	 * does not pause; the second pauses for {@code wait}, and each further try doubles
	 * the pause until {@code maxDoublings} doublings have been applied. A random
	 * amount of milliseconds is added to every non-zero pause.
	 * </p>
	 *
	 * @throws InterruptedException
	 * @throws IllegalStateException if you call this beyond {@code maxRetries}.
	 */
	public void incrementTryCountAndPause() throws IllegalStateException, InterruptedException {
		tryCount++;
		if ( tryCount > maxRetries + 1 ) {
			throw new IllegalStateException( "Retry count exceeded." );
		}
		// With a 5 s wait and maxDoublings 4, the pauses for tries 1 to 6 are 0, 5, 10, 20, 40 and
		// 80 s, each plus 0 to 249 ms of jitter.
		final long pause = calculatePauseMillis( tryCount );
		final long start = System.currentTimeMillis();
		if ( System.currentTimeMillis() - start < pause ) {
			try {
				Thread.sleep( pause );
			} catch (InterruptedException e) {
				// The interrupt flag is restored before rethrowing so that callers further up can
				// still see it.
				Thread.currentThread().interrupt();
				throw e;
			}
		}
	}

	/** @return time in milliseconds that your thread would go to sleep should you retry */
	public long getNextPauseMillis() {
		// Jitter is random, so this value may differ from the pause that is actually taken next.
		return calculatePauseMillis( tryCount + 1 );
	}

	/** @return pause length to spend between retries in milliseconds. */
	private long calculatePauseMillis( final int tryCount ) {
		if ( tryCount < 2 ) {
			return 0;
		}
		long pause = wait.milliseconds();
		if ( maxDoublings > 0 ) {
			// Doubling stops after maxDoublings passes, so the pause never exceeds wait times
			// 2^maxDoublings plus jitter.
			for ( int i = 2; i < tryCount; i++ ) { // doubling begins on third run
				pause *= 2;
				if ( i == ( maxDoublings + 1 ) ) {
					break; // maximum number of doublings reached.
				}
			}
		}
		return pause + RANDOM.nextInt( MAX_RANDOM_ADDITIONAL_PAUSE_MILLIS );
	}



	/**
	 * Fluent {@link RetrySupport} builder pattern.
	 *
	 */
	public static class Builder {

		private RetrySupport value;

		/**
		 * @return pass-through
		 */
		public RetrySupport build() {
			init();
			final RetrySupport result = value;
			// The value is detached so that later setter calls on this builder start a new
			// instance instead of changing the one already returned.
			value = null;
			return result;
		}

		/**
		 * @param value - pass-through
		 * @return pass-through
		 */
		public static RetrySupport clone(final RetrySupport value) {
			// Copies only the settings, so the clone starts with tryCount 0.
			return new RetrySupport.Builder().maxDoublings( value.maxDoublings ).maxRetries( value.maxRetries ).initialWait( value.wait ).build();
		}

		/**
		 * @return default init version
		 */
		public static Builder withDefaults() {
			return new Builder().init();
		}

		/**
		 * @param maxRetries: int
		 * @return pass-through
		 */
		public Builder maxRetries(final int maxRetries) {
			init();
			value.maxRetries = maxRetries;
			return this;
		}

		/**
		 * @param maxDoublings: int
		 * @return pass-through
		 */
		public Builder maxDoublings(final int maxDoublings) {
			init();
			value.maxDoublings = maxDoublings;
			return this;
		}


		/**
		 * @param initialWait: Timespan
		 * @return pass-through
		 */
		public Builder initialWait(Timespan initialWait) {
			init();
			value.wait = initialWait;
			return this;
		}


		// ======================================================================


		/**
		 * @return self reference
		 */
		private Builder init() {
			if ( value == null ) {
				value = new RetrySupport();
			}
			return this;
		}

	}

}
