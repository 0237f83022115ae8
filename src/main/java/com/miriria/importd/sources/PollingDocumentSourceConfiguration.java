package com.miriria.importd.sources;

/**
 * Represents a document source configuration that is polled periodically.
 */
public abstract class PollingDocumentSourceConfiguration extends DocumentSourceConfiguration {

	public static final int MIN_POLL_PERIOD_SEC = 1;

	/**
	 * 86400 seconds is 24 hours. The setter stores any value as given without checking it against
	 * these bounds.
	 */
	public static final int MAX_POLL_PERIOD_SEC = 86400;

	public static final int DEFAULT_POLL_PERIOD_SEC = 10;

	/**
	 * The amount of time in seconds that decides how often the task should be polled.
	 */
	private int pollPeriodSec = DEFAULT_POLL_PERIOD_SEC;

	public int getPollPeriodSec() {
		return pollPeriodSec;
	}

	public void setPollPeriodSec(int pollPeriodSec) {
		this.pollPeriodSec = pollPeriodSec;
	}
}
