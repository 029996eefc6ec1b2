/*
 * Keeps a short in-memory history of selected Micrometer meters. On startup the registry adds
 * itself to the global Metrics composite, so meters created through that facade also exist here.
 * keepMeasurements registers name-and-tag searches. Every second, gatherMeasurements runs each
 * search and appends a timestamped snapshot of every matching meter's values to measurements.
 * Every 60 seconds, cleanup drops old records, and SearchBuilder reads the retained records back
 * by name and tags.
 */
package com.telteno.fspms.monitoring.storage;

import io.micrometer.core.instrument.Meter;
import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Statistic;
import io.micrometer.core.instrument.Tag;
import io.micrometer.core.instrument.search.Search;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.annotation.PostConstruct;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class InMemoryTimeSeriesStorage extends SimpleMeterRegistry {
    /**
     * Both the retention span and the cleanup rate, in milliseconds. Because cleanup runs at this
     * same rate, a record lives at least 60 seconds and is removed before it is about 120 seconds
     * old.
     */
    private static final long GUARANTEED_STORE_INTERVAL = 60_000;

    /**
     * Searches are stored rather than meters. Each gather re-runs them, so meters registered after
     * keepMeasurements are picked up.
     */
    private final List<Search> storageMeta = new CopyOnWriteArrayList<>();

    // Sorted, snapshots
    private final List<MeasurementRecord> measurements = new ArrayList<>();

    /**
     * Returns the same meter, so registering a meter and keeping its measurements can be chained
     * in one expression.
     */
    public <T extends Meter> T keepMeasurements(T meter) {
        Meter.Id id = meter.getId();
        keepMeasurements(id.getName(), id.getTags());
        return meter;
    }

    public void keepMeasurements(String name) {
        keepMeasurements(name, Collections.emptyList());
    }

    public void keepMeasurements(String name, Iterable<Tag> tags) {
        Search search = find(name).tags(tags);
        storageMeta.add(search);
    }

    @PostConstruct
    public void registerStorage() {
        Metrics.addRegistry(this);
    }

    @Scheduled(fixedRate = 1000)
    public void gatherMeasurements() {
        // One timestamp covers the whole sweep. Appending each sweep in run order keeps the list
        // sorted by time.
        long timestamp = System.currentTimeMillis();
        synchronized (measurements) {
            storageMeta
                    .stream()
                    .flatMap(search -> search.meters().stream())
                    .map(meter -> new MeasurementRecord(meter.getId(), timestamp, collectMeasurements(meter)))
                    .forEach(measurements::add);
        }
    }

    private List<RawMeasurement> collectMeasurements(Meter meter) {
        // Micrometer meter API does not allow linking measurement and timestamp
        // Hence, had to create this cumbersome wrapping structure
        return StreamSupport.stream(meter.measure().spliterator(), false)
                .map(mes -> new RawMeasurement(mes.getStatistic(), mes.getValue()))
                .collect(Collectors.toList());
    }

    @Scheduled(fixedRate = GUARANTEED_STORE_INTERVAL)
    public void cleanup() {
        long evictionTime = System.currentTimeMillis() - GUARANTEED_STORE_INTERVAL;
        synchronized (measurements) {
            measurements.removeIf(row -> row.getTimestamp() < evictionTime);
        }
    }

    public SearchBuilder search(String name) {
        return search(name, Collections.emptyList());
    }

    public SearchBuilder search(String name, Collection<Tag> tags) {
        return new SearchBuilder(name, tags);
    }

    public final class SearchBuilder {
        private final String name;
        private final Collection<Tag> tags;

        private SearchBuilder(String name, Collection<Tag> tags) {
            this.name = name;
            this.tags = tags;
        }

        /**
         * With 5 matching records, a limit of 3 gives from = 2 and returns indices 2 to 4; a limit
         * of 10 gives from = 0 and returns all 5. The sub-list is a view of a fresh copy, so later
         * gathers do not change it.
         */
        public List<MeasurementRecord> last(int limit) {
            // Returns a snapshot
            List<MeasurementRecord> results = getMeasurementsSnapshot();
            int from = Math.max(0, results.size() - limit);
            return from == 0 ? results : results.subList(from, from + limit);
        }

        private List<MeasurementRecord> getMeasurementsSnapshot() {
            synchronized (measurements) {
                return measurements
                        .stream()
                        .filter(record -> name.equals(record.getId().getName()))
                        .filter(record -> tags.isEmpty() || wrap(record.getId().getTags()).containsAll(tags))
                        .collect(Collectors.toList());
            }
        }

        /**
         * Copies the tags into a list so containsAll can be applied to them.
         */
        private Collection<Tag> wrap(Iterable<Tag> tags) {
            return StreamSupport.stream(tags.spliterator(), false).collect(Collectors.toList());
        }
    }

    public static final class MeasurementRecord {
        private final Meter.Id id;
        private final long timestamp;
        private final List<RawMeasurement> measurements;

        MeasurementRecord(Meter.Id id, long timestamp, List<RawMeasurement> measurements) {
            this.id = id;
            this.timestamp = timestamp;
            this.measurements = measurements;
        }

        public Meter.Id getId() {
            return id;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public List<RawMeasurement> getMeasurements() {
            return measurements;
        }

        /**
         * Equality and hash use only the id and the timestamp; the measured values are ignored.
         */
        @SuppressWarnings("SimplifiableIfStatement")
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            MeasurementRecord that = (MeasurementRecord) o;

            if (timestamp != that.timestamp) return false;
            return Objects.equals(id, that.id);
        }

        @Override
        public int hashCode() {
            return Objects.hash(id, timestamp);
        }
    }

    /**
     * Holds one statistic and its value from a meter. The value is copied out of the Micrometer
     * Measurement, so it stays fixed at what it was at gather time.
     */
    public static final class RawMeasurement {
        private final Statistic statistic;
        private final double value;

        RawMeasurement(Statistic statistic, double value) {
            this.statistic = statistic;
            this.value = value;
        }

        public Statistic getStatistic() {
            return statistic;
        }

        public double getValue() {
            return value;
        }
    }
}
