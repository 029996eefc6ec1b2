/*
 * Decides once an hour whether statistics are due and, when they are, triggers a registration
 * update. The last planned send time and the period in force are kept in two persistent properties
 * and cached in fields. A missing time, or a configured period that differs from the stored one,
 * causes a random moment up to one period before now to be stored, so the next send falls at a
 * random offset within a period. A due send advances the planned time by whole periods and
 * persists it before calling the updater.
 */
package com.telteno.fspms.statistics.scheduler;

import com.telteno.common.lang.ClassExtensionsKt;
import com.telteno.common.lang.ThreadUtils;
import com.telteno.common.util.FCollections;
import com.telteno.common.util.time.TimeSource;
import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.registration.RegistrationUpdater;
import com.telteno.fspms.statistics.config.Config;

import java.util.Objects;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.scheduling.annotation.Scheduled;

public class Scheduler {
	/**
	 * Minimum period for statistics sending.
	 */
	public static final long MINIMUM_PERIOD = TimeUnit.DAYS.toMillis(1);

	private static final Logger logger = LoggerFactory.getLogger(ClassExtensionsKt.thisClass());

	private final DbOperations dbOperations;
	private final Config config;
	private final TimeSource timeSource;
	private final RegistrationUpdater registrationUpdater;

	/**
	 * Cached copy of the stored last planned send time; null until it is read from the database or
	 * written by this class.
	 */
	private Long lastPlannedTimeObject = null;
	/**
	 * Cached period that was in force when the planned time was stored; it stays null while the
	 * property is absent, so each call reads it again.
	 */
	private Long updatePeriod = null;

	private final Random random;

	public Scheduler(DbOperations dbOperations, Config config, TimeSource timeSource, Random random,
			RegistrationUpdater registrationUpdater) {
		this.dbOperations = Objects.requireNonNull(dbOperations);
		this.config = Objects.requireNonNull(config);
		this.timeSource = Objects.requireNonNull(timeSource);
		this.random = Objects.requireNonNull(random);
		this.registrationUpdater = Objects.requireNonNull(registrationUpdater);
	}

	/**
	 * fixedDelay counts from the end of one run, so checks happen roughly hourly and a send can
	 * start up to about an hour after its planned time.
	 */
	@Scheduled(fixedDelay = 60 * 60 * 1000 /* 1 hour */)
	void sendStatisticsBySchedule() {
		ThreadUtils.executeProtected(this::sendStatistics, logger);
	}

	/**
	 * Decides whether should we send statistics (with respect to scheduling period specified in the
	 * configuration file). If so, invokes {@link RegistrationUpdater} to send statistics.
	 */
	public void sendStatistics() {
		try {
			long currentTime = timeSource.getTime();
			long updatePeriodFromConfig = getUpdatePeriodFromConfig();
			// Must run before getUpdatePeriod: on the first run it stores a random start time
			// together with the configured period, so the comparison below sees no change.
			long lastPlannedTime = getLastPlannedTime(currentTime, updatePeriodFromConfig);
			long currentUpdatePeriod = getUpdatePeriod();
			// A changed configured period restarts the schedule from a fresh random time; this run
			// still uses the previously stored time and period.
			if (updatePeriodFromConfig != currentUpdatePeriod) {
				setLastTimeSentAndUpdatePeriod(generateRandomTimeInThePast(currentTime, updatePeriodFromConfig),
						updatePeriodFromConfig);
			}
			long currentPlannedTime = lastPlannedTime + currentUpdatePeriod;
			logger.debug("Current planned time is {}", currentPlannedTime);
			if (currentTime >= currentPlannedTime) {
				logger.debug("Current time {} >= current planned time {}, time to send upstream statistics",
						currentTime, currentPlannedTime);
				// Rounds down to the latest slot not after now, keeping the phase: with a one-day
				// period, planned time P and now P + 2.5 days, long division gives 2, so the new
				// time is P + 2 days and the next send is due at P + 3 days.
				long newPlannedTime
						= currentPlannedTime + (currentTime - currentPlannedTime) / currentUpdatePeriod * currentUpdatePeriod;
				logger.debug("New planned time is {}", newPlannedTime);
				setLastTimeSentAndUpdatePeriod(newPlannedTime, updatePeriodFromConfig);
				// Called only after the new time is stored, so a DataAccessException while storing
				// skips the send for this run.
				registrationUpdater.updateRegistration();
			}
		} catch (DataAccessException e) {
			// Only database errors are caught here; any other exception leaves this method.
			logger.error("Cannot save last planned time of upstream statistics sending to the database", e);
		}
	}

	/**
	 * A null or below-minimum stored value yields MINIMUM_PERIOD, so the division in
	 * sendStatistics never divides by zero.
	 */
	private long getUpdatePeriod() {
		if (updatePeriod == null) {
			updatePeriod = dbOperations.getPmsProperty("fspms.statistics.lastUpdatePeriod", Long.class);
		}
		return updatePeriod != null
				&& updatePeriod.longValue() >= MINIMUM_PERIOD ? updatePeriod.longValue() : MINIMUM_PERIOD;
	}

	/**
	 * Clamps the configured period up to one day; for example a configured two hours becomes
	 * 86,400,000 ms.
	 */
	private long getUpdatePeriodFromConfig() {
		long period = config.getUpdatePeriod();
		if (period < Scheduler.MINIMUM_PERIOD) {
			period = Scheduler.MINIMUM_PERIOD;
		}
		return period;
	}

	/**
	 * Returns the stored time, or creates, stores and returns a random one up to one period in the
	 * past when none is stored.
	 */
	private long getLastPlannedTime(long currentTime, long updatePeriodFromConfig) throws DataAccessException {
		long lastPlannedTime;
		Long lastPlannedTimeObject = getLastPlannedTimeObject();
		if (lastPlannedTimeObject == null) {
			lastPlannedTime = generateRandomTimeInThePast(currentTime, updatePeriodFromConfig);
			logger.debug("Setting initial planned time to {}", lastPlannedTime);
			setLastTimeSentAndUpdatePeriod(lastPlannedTime, updatePeriodFromConfig);
		} else {
			lastPlannedTime = lastPlannedTimeObject.longValue();
			logger.debug("Last planned time is {}", lastPlannedTime);
		}
		return lastPlannedTime;
	}

	private Long getLastPlannedTimeObject() {
		if (lastPlannedTimeObject == null) {
			lastPlannedTimeObject = dbOperations.getPmsProperty("fspms.statistics.lastTimeSent", Long.class);
		}
		return lastPlannedTimeObject;
	}

	/**
	 * Sets both cached fields and then writes both properties in one update, so the database
	 * receives the time and period as a matching pair.
	 */
	private void setLastTimeSentAndUpdatePeriod(long lastPlannedTime, long updatePeriod) throws DataAccessException {
		this.lastPlannedTimeObject = lastPlannedTime;
		this.updatePeriod = updatePeriod;
		dbOperations.updatePmsProperties(FCollections.asMap(
				FCollections.entry("fspms.statistics.lastTimeSent", lastPlannedTimeObject),
				FCollections.entry("fspms.statistics.lastUpdatePeriod", this.updatePeriod)));
		dbOperations.checkpointSync();
	}

	/**
	 * Picks whole seconds below the period plus up to 999 ms: a one-day period gives a bound of
	 * 86,400, so the result lies at most 86,399,999 ms before currentTime. The bound is capped at
	 * Integer.MAX_VALUE for nextInt, which also needs it positive, as the one-day minimum ensures.
	 */
	private long generateRandomTimeInThePast(long currentTime, long updatePeriod) {
		long updatePeriodInSeconds = updatePeriod / 1000;
		int secondsRange = (updatePeriodInSeconds < Integer.MAX_VALUE ? (int) updatePeriodInSeconds : Integer.MAX_VALUE);
		int randomSeconds = random.nextInt(secondsRange);
		int randomMilliseconds = random.nextInt(1000);
		// 1000L widens to long before multiplying, since seconds near the int cap would overflow
		// an int product.
		long timeShift = randomSeconds * 1000L + randomMilliseconds;
		return currentTime - timeShift;
	}

}
