/*
 * Decides when upstream statistics are due and sends them, keeping its schedule in two database
 * properties so it survives restarts. start has the executor call run every 10 seconds. Once the
 * current time reaches the last planned time plus the period, run advances and persists the
 * planned time. Then the Collector gathers statistics, the Serializer writes them into the
 * Sender's stream and the Sender finishes. A missing planned time, or a configured period unlike
 * the stored one, resets the planned time to a random point up to one period in the past.
 */
package com.telteno.fspms.statistics.scheduler;

import com.telteno.common.lang.AssertUtils;
import com.telteno.common.lang.ClassUtils;
import com.telteno.common.lang.LongUtils;
import com.telteno.common.lang.ThreadUtils;
import com.telteno.common.util.FCollections;
import com.telteno.common.util.time.TimeSource;
import com.telteno.commons.java.upstream.Statistics;
import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.statistics.collector.Collector;
import com.telteno.fspms.statistics.config.Config;
import com.telteno.fspms.statistics.sender.Sender;
import com.telteno.fspms.statistics.serializer.Serializer;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Random;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;

public final class Scheduler implements Runnable {

	/**
	 * Lower bound in milliseconds for both the configured and the stored period.
	 */
	public static final long MINIMUM_PERIOD = TimeUnit.DAYS.toMillis(1);

	private static final Logger logger = LoggerFactory.getLogger(ClassUtils.thisClass());

	private final ScheduledExecutorService scheduledExecutor;
	private final DbOperations dbOperations;
	private final Config config;
	private final TimeSource timeSource;
	private final Collector collector;
	private final Serializer serializer;
	private final Sender sender;
	/**
	 * This field and updatePeriod cache the database values; null means not loaded or absent, so
	 * the next read queries the database again.
	 */
	private Long lastPlannedTimeObject = null;
	private Long updatePeriod = null;
	private final Random random;

	public Scheduler(final ScheduledExecutorService scheduledExecutor, final DbOperations dbOperations,
			final Config config, final TimeSource timeSource, final Random random, final Collector collector,
			final Serializer serializer, final Sender sender) {
		AssertUtils.checkParamIsNotNull(scheduledExecutor);
		AssertUtils.checkParamIsNotNull(dbOperations);
		AssertUtils.checkParamIsNotNull(config);
		AssertUtils.checkParamIsNotNull(timeSource);
		AssertUtils.checkParamIsNotNull(random);
		AssertUtils.checkParamIsNotNull(collector);
		AssertUtils.checkParamIsNotNull(serializer);
		AssertUtils.checkParamIsNotNull(sender);
		this.scheduledExecutor = scheduledExecutor;
		this.dbOperations = dbOperations;
		this.config = config;
		this.timeSource = timeSource;
		this.random = random;
		this.collector = collector;
		this.serializer = serializer;
		this.sender = sender;
	}

	/**
	 * The first check runs at once and each later one 10 seconds after the previous ends, so a
	 * slow send delays the next check; throwables reaching the handler are only logged.
	 */
	public void start() {
		scheduledExecutor.scheduleWithFixedDelay( // Use fixed delay here instead of fixed rate
				ThreadUtils.protect(this, new Thread.UncaughtExceptionHandler() {
					@Override
					public void uncaughtException(Thread t, Throwable e) {
						logger.error("Internal error", e);
					}
				}), 0, 10, TimeUnit.SECONDS);
	}

	@Override
	public void run() {
		try {
			long currentTime = this.timeSource.getTime();
			long updatePeriodFromConfig = getUpdatePeriodFromConfig();
			// Must precede getUpdatePeriod: with nothing stored this also stores the configured
			// period, which getUpdatePeriod then returns.
			long lastPlannedTime = getLastPlannedTime(currentTime, updatePeriodFromConfig);
			long currentUpdatePeriod = getUpdatePeriod();
			if (updatePeriodFromConfig != currentUpdatePeriod) {
				// Synchronize sending time if config is changed.
				setLastTimeSentAndUpdatePeriod(generateRandomTimeInThePast(currentTime, updatePeriodFromConfig),
						updatePeriodFromConfig);
			}
			long currentPlannedTime = lastPlannedTime + currentUpdatePeriod;
			logger.debug("Current planned time is {}", LongUtils.asLong(currentPlannedTime));
			if (currentTime >= currentPlannedTime) {
				logger.debug("Current time {} >= current planned time {}, time to send upstream statistics",
						LongUtils.asLong(currentTime), LongUtils.asLong(currentPlannedTime));
				// Rounds down to the last period step not after now, skipping missed periods:
				// planned 100, period 100, now 350 gives 100 + 250/100*100 = 300.
				long newPlannedTime = currentPlannedTime + (currentTime - currentPlannedTime) / currentUpdatePeriod
						* currentUpdatePeriod;
				logger.debug("New planned time is {}", LongUtils.asLong(newPlannedTime));
				// Persisted before send, so a failed send is not retried until the next period.
				setLastTimeSentAndUpdatePeriod(newPlannedTime, updatePeriodFromConfig);
				send();
			}
		} catch (DataAccessException e) {
			// A DataAccessException from anywhere in this run ends it here; the next check starts
			// over.
			logger.error("Cannot save last planned time of upstream statistics sending to the database", e);
		}
	}

	/**
	 * Loads the stored period once; a null value or one below the minimum yields MINIMUM_PERIOD.
	 */
	private long getUpdatePeriod() {
		if (this.updatePeriod == null) {
			this.updatePeriod = this.dbOperations.getPmsProperty("fspms.statistics.lastUpdatePeriod", Long.class);
		}
		return this.updatePeriod == null || this.updatePeriod < MINIMUM_PERIOD ? MINIMUM_PERIOD
				: this.updatePeriod.longValue();
	}

	private long getUpdatePeriodFromConfig() {
		long period = this.config.getUpdatePeriod();
		if (period < MINIMUM_PERIOD) {
			period = MINIMUM_PERIOD;
		}
		return period;
	}

	/**
	 * With nothing stored, persists a random time within one period before now, so the first send
	 * falls at a random moment of the coming period.
	 */
	private long getLastPlannedTime(long currentTime, long updatePeriodFromConfig) throws DataAccessException {
		Long lastPlannedTimeObject = getLastPlannedTimeObject();
		long lastPlannedTime;
		if (lastPlannedTimeObject == null) {
			lastPlannedTime = generateRandomTimeInThePast(currentTime, updatePeriodFromConfig);
			logger.debug("Setting initial planned time to {}", LongUtils.asLong(lastPlannedTime));
			setLastTimeSentAndUpdatePeriod(lastPlannedTime, updatePeriodFromConfig);
		} else {
			lastPlannedTime = lastPlannedTimeObject.longValue();
			logger.debug("Last planned time is {}", LongUtils.asLong(lastPlannedTime));
		}
		return lastPlannedTime;
	}

	private Long getLastPlannedTimeObject() {
		if (this.lastPlannedTimeObject == null) {
			this.lastPlannedTimeObject = this.dbOperations.getPmsProperty("fspms.statistics.lastTimeSent",
					Long.class);
		}
		return this.lastPlannedTimeObject;
	}

	/**
	 * Sets the cached fields first, so they hold the new values even if the write fails; both
	 * properties go in one update, followed by a checkpoint.
	 */
	private void setLastTimeSentAndUpdatePeriod(long lastPlannedTime, long updatePeriod) throws DataAccessException {
		this.lastPlannedTimeObject = LongUtils.asLong(lastPlannedTime);
		this.updatePeriod = LongUtils.asLong(updatePeriod);
		this.dbOperations.updatePmsProperties(FCollections.asMap(
				FCollections.entry("fspms.statistics.lastTimeSent", this.lastPlannedTimeObject),
				FCollections.entry("fspms.statistics.lastUpdatePeriod", this.updatePeriod)));
		this.dbOperations.update("CHECKPOINT SYNC");
	}

	/**
	 * Subtracts a random shift below updatePeriod: one day, 86,400,000 ms, gives a range of 86,400
	 * seconds and a shift of 0 to 86,399,999 ms; a period under 1000 ms would make nextInt throw,
	 * and both callers pass clamped periods.
	 */
	private long generateRandomTimeInThePast(long currentTime, long updatePeriod) {
		long updatePeriodInSeconds = (updatePeriod / 1000);
		// Clamps to the int range that Random.nextInt accepts.
		int secondsRange = updatePeriodInSeconds < Integer.MAX_VALUE ? (int) updatePeriodInSeconds : Integer.MAX_VALUE;
		int randomSeconds = this.random.nextInt(secondsRange); // Milliseconds are included in updatePeriod
		int randomMilliseconds = this.random.nextInt(1000);
		long timeShift = randomSeconds * 1000L + randomMilliseconds;
		return currentTime - timeShift;
	}

	/**
	 * Collects before opening the stream, so finishSending follows only a successful startSending;
	 * an IOException from any send step is logged and that send is dropped.
	 */
	private void send() {
		final Statistics statistics = collectStatistics();
		try {
			logger.info("Sending upstream statistics...");
			OutputStream out = sender.startSending();
			serializer.serialize(statistics, out);
			sender.finishSending();
			logger.info("Upstream statistics have been sent successfully");
		} catch (IOException e) {
			logger.error("Cannot send upstream statistics", e);
		}
	}

	private Statistics collectStatistics() {
		logger.info("Collecting upstream statistics...");
		// Wall-clock time here only times the log message; scheduling uses the TimeSource.
		long t0 = System.currentTimeMillis();
		final Statistics statistics = collector.collect();
		long t1 = System.currentTimeMillis();
		logger.info("Upstream statistics have been collected successfully in {} milliseconds",
				LongUtils.asLong(t1 - t0));
		return statistics;
	}

}
