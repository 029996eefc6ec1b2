package com.telteno.fspms.utils;

import com.telteno.common.lang.Entity;

import java.util.Objects;

/**
 * A time to store for the entity with the given id (a user name, a resource id); batched reactors
 * coalesce updates of one id keeping the greatest time.
 */
public final class TimeUpdate implements Entity<String> {

    private final String id;
    private final long time;

    public TimeUpdate(String id, long time) {
        this.id = id;
        this.time = time;
    }

    @Override
    public String getId() {
        return id;
    }

    public long getTime() {
        return time;
    }

    /**
     * The time is part of equality, so two updates of one id with different times are unequal.
     * Coalescing by id has to use getId, not equals.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TimeUpdate)) {
            return false;
        }
        TimeUpdate that = (TimeUpdate) o;
        return time == that.time && Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, which keeps the two consistent.
        return Objects.hash(id, time);
    }

    @Override
    public String toString() {
        return "TimeUpdate{id=" + id + ", time=" + time + "}";
    }
}
