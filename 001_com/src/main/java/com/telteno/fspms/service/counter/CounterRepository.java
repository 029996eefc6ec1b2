package com.telteno.fspms.service.counter;

import com.telteno.common.io.FileSizeUtils;
import com.telteno.common.lang.EntityKt;
import com.telteno.common.util.time.TimeSource;
import com.telteno.fspms.api.notification.EventType;
import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.notification.EventSender;
import com.telteno.fspms.utils.reactive.Reactor;
import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * This repository stores and manages counters.
 */
@Repository
@Transactional(propagation = Propagation.MANDATORY)
public class CounterRepository {

    /**
     * Milliseconds, 600000 by default. Once this long has passed since a counter's event was last
     * sent, any increment is written at once, however small.
     */
    @Value("${counterRepositoryEventsTriggeringFrequency:600000}")
    private int counterRepositoryEventsTriggeringFrequency;

    /**
     * Every public method needs an existing transaction (MANDATORY), except incrementCounter,
     * which only queues.
     */
    private final DbOperations dbOperations;
    private final Reactor<CounterIncrement> counterReactor;
    private final EventSender eventSender;
    private final TimeSource timeSource;

    /**
     * Number of bytes needed to have difference in corresponding counter text representation.
     */
    private final Map<Counter, Long> incrementThresholds = new HashMap<>();

    /**
     * Map that holds times of last sent events for each event type
     */
    private final Map<EventType, Long> lastSentTime = new HashMap<>();

    public CounterRepository(DbOperations dbOperations,
                             Reactor<CounterIncrement> counterReactor,
                             EventSender eventSender,
                             TimeSource timeSource) {
        this.dbOperations = Objects.requireNonNull(dbOperations);
        this.counterReactor = Objects.requireNonNull(counterReactor);
        this.eventSender = Objects.requireNonNull(eventSender);
        this.timeSource = Objects.requireNonNull(timeSource);
        // The order matters: rows must exist before any increment is processed, because UPDATE on
        // a missing row changes nothing.
        initCounters();
        counterReactor.process(this::processCounterIncrements);
        counterReactor.onSuccess(this::sendEvents);
        counterReactor.onBackpressure(this::backpressured);
    }

    /**
     * Inserts a zero row for each counter only if none exists, so stored values survive restarts.
     */
    private void initCounters() {
        final String createDefaultRowSql =
                "INSERT INTO counters (name, value, reset_time) " +
                "SELECT ? AS name, ? AS value, ? AS reset_time FROM dual " +
                "WHERE NOT EXISTS (SELECT 1 FROM counters WHERE name = ?)";
        dbOperations.batchUpdate(createDefaultRowSql,
                Arrays.stream(Counter.values())
                        .map(counter -> new Object[]{counter.getName(), 0, timeSource.getTime(), counter.getName()})
                        .collect(Collectors.toList()));
    }

    private void processCounterIncrements(final List<CounterIncrement> increments) {
        // Several increments to one counter in a batch collapse into one sum, e.g. 100 + 250
        // becomes 350.
        Map<Counter, Long> totalIncrements = increments.stream().collect(Collectors.groupingBy(CounterIncrement::getCounter, Collectors.summingLong(CounterIncrement::getIncrement)));
        Map<Counter, Long> countersToUpdateLater = totalIncrements.entrySet().stream()
                .filter(entry -> shouldUpdateLater(entry.getKey(), entry.getValue()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        // Same map, not a copy: removing the deferred counters below also changes totalIncrements.
        Map<Counter, Long> countersToUpdateNow = totalIncrements;

        // Put small increments into reactor and update only counters that can't wait
        countersToUpdateLater.forEach((laterCounter, laterIncrement) -> {
            // A deferred sum goes back into the reactor to be merged with later batches. If the
            // emit is refused, it is written now so it isn't lost.
            if (counterReactor.emit(new CounterIncrement(laterCounter, laterIncrement))) {
                countersToUpdateNow.remove(laterCounter);
            }
        });
        // Trims the batch in place to the counters written now, so the onSuccess sendEvents fires
        // only for those.
        increments.removeIf(increment -> !countersToUpdateNow.containsKey(increment.getCounter()));

        if (!countersToUpdateNow.isEmpty()) {
            // Prepare data for file size counters in order to compare them with similar data after update in order to adjust increment thresholds
            Counter[] fileSizeCounters = countersToUpdateNow.keySet().stream().filter(Counter::isFileSize).toArray(Counter[]::new);
            // Read before and after the update in the same transaction, so the two values differ
            // only by this batch.
            Map<Counter, CounterState> oldFileSizes = getCounterStates(fileSizeCounters);

            dbOperations.batchUpdate("UPDATE counters SET value = value + ? WHERE name = ?",
                    countersToUpdateNow.entrySet().stream()
                            .map(entry -> new Object[]{entry.getValue(), entry.getKey().getName()})
                            .collect(Collectors.toList()));

            // Check how counter file size representation has been changed and adjust file size counter thresholds if necessary
            Map<Counter, CounterState> newFileSizes = getCounterStates(fileSizeCounters);
            for (Counter counter : fileSizeCounters) {
                long oldSize = oldFileSizes.get(counter).getValue();
                long newSize = newFileSizes.get(counter).getValue();
                // When the displayed size did not change, the threshold becomes the smallest jump
                // from the old value that would change it. Later smaller sums then wait.
                if (newSize != oldSize && !FileSizeUtils.displaySizeDiffersForByteCounts(oldSize, newSize)){
                    incrementThresholds.compute(counter, (k, v) -> calcNewThreshold(oldSize, newSize));
                }
            }
        }
    }

    /**
     * Checks is this a right moment to update counter value in DB or is it better to wait some time
     * @param counter Counter to check
     * @param increment Proposed increment that should be added to counter value
     * @return {@code False} if counter value should be updated, {@code true} if this value should wait
     */
    private boolean shouldUpdateLater(final Counter counter, final long increment) {
        // Defers only when both hold: the sum is below the threshold (1 by default, so any
        // positive sum qualifies) and the event was sent less than the configured interval ago.
        return increment < incrementThresholds.getOrDefault(counter, 1L) &&
                timeSource.getTime() - lastSentTime.getOrDefault(counter.getEvent(), 0L) < counterRepositoryEventsTriggeringFrequency;
    }

    /**
     * Dichotomy search is used to find a proper threshold value
     * which will help to avoid repetitive events with the same text representation of counter value.
     * @param oldSize file size in bytes before update
     * @param newSize file size in bytes after update
     * @return smallest increment that changes the text representation of the file size
     */
    private long calcNewThreshold(final long oldSize, final long newSize) {
        // Assumes newSize > oldSize. A zero difference leaves right at 0, and the loop never ends.
        long left = newSize - oldSize;
        long right = left;
        do {
            left = right;
            right *= 10;
        } while (!FileSizeUtils.displaySizeDiffersForByteCounts(oldSize, oldSize + right));
        while (left < right) {
            // Operator precedence makes this (left + right) >>> 1. The unsigned shift keeps the
            // midpoint correct even if the sum overflows.
            final long middle = left + right >>> 1;
            if (FileSizeUtils.displaySizeDiffersForByteCounts(oldSize, oldSize + middle)) {
                right = middle;
            } else {
                left = middle + 1;
            }
        }
        return right;
    }

    /**
     * Note that this method sends events immediately! To get counter states
     * in the same transaction, call {@link #getCounterStates} first.
     * @param counters Which counter or counters to reset
     */
    public void resetCounters(final Counter... counters) {
        dbOperations.batchUpdate("UPDATE counters SET value = 0, reset_time = ? WHERE name = ?",
                Arrays.stream(counters)
                        .map(counterToReset -> new Object[]{timeSource.getTime(), counterToReset.getName()})
                        .collect(Collectors.toList()));
        sendEvents(Arrays.stream(counters));
        for (Counter counter : counters) {
            // Drops the learned threshold, since it was worked out for the old value.
            incrementThresholds.keySet().remove(counter);
        }
    }

    private void sendEvents(final List<CounterIncrement> increments) {
        sendEvents(increments.stream().map(CounterIncrement::getCounter));
    }

    private void sendEvents(final Stream<Counter> counters) {
        counters.map(Counter::getEvent)
                .filter(Objects::nonNull)
                .distinct()
                .peek(event -> lastSentTime.put(event, timeSource.getTime()))
                .forEach(eventSender::sendNow);
    }

    private void backpressured(final CounterIncrement counterIncrement, final Logger logger) {
        if (logger.isDebugEnabled()) {
            logger.debug("Increment={} for counter={} was backpressured", counterIncrement, counterIncrement.getCounter());
        }
    }

    /**
     * Increment given counter. Note that the value might be updated later.
     * @param counter Counter to increment
     * @param increment Increment that will be added to corresponding counter value
     */
    @Transactional(propagation = Propagation.SUPPORTS)
    public void incrementCounter(final Counter counter, final long increment) {
        counterReactor.emit(new CounterIncrement(counter, increment));
    }

    /**
     * Retrieve values of given counters.
     * @param counters Counters to retrieve
     * @return Map with corresponding counters
     */
    public Map<Counter, CounterState> getCounterStates(final Counter... counters) {
        Map<Counter, CounterState> counterValues = new HashMap<>();
        // Skips the query when nothing is asked for, since an empty IN list is not valid SQL.
        // Counters with no row are absent from the result.
        if (counters.length > 0) {
            dbOperations.getNamedParameterJdbcOperations().query(
                    "SELECT name, value, reset_time FROM counters WHERE name IN (:counterNames)",
                    ImmutableMap.of("counterNames", Arrays.stream(counters).map(Counter::getName).collect(Collectors.toList())),
                    (RowCallbackHandler) rs -> counterValues.put(EntityKt.resolveEnum(rs.getString(1), Counter.class), new CounterState(rs.getLong(2), rs.getLong(3))));
        }
        return counterValues;
    }
}
