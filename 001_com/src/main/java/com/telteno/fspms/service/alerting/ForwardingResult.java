/*
 * Describes the outcome of forwarding a batch of alerts: how many were forwarded, the last one,
 * and the exception that stopped forwarding, if any. Results are assembled step by step through
 * Builder and do not change once built.
 */
package com.telteno.fspms.service.alerting;

import com.telteno.common.lang.AssertUtils;
import com.telteno.fspms.alert.AlertMessage;

import java.util.Objects;
import java.util.Optional;

public class ForwardingResult<T extends AlertMessage> {

    private final long count;
    private final T lastAlert;
    private final Exception abortReason;

    protected ForwardingResult(long count, T lastAlert, Exception abortReason) {
        // Rejects a negative count, which a Builder could otherwise pass in through count(long).
        AssertUtils.checkParam(count >= 0);
        this.count = count;
        this.lastAlert = lastAlert;
        this.abortReason = abortReason;
    }

    public Optional<Exception> getAbortReason() {
        return Optional.ofNullable(abortReason);
    }

    /**
     * A result is aborted exactly when an abort reason was recorded; the count may still be above
     * zero for alerts sent before the failure.
     */
    public boolean aborted() {
        return this.abortReason != null;
    }

    public boolean successful() {
        return !aborted();
    }

    public T getLastAlert() {
        return lastAlert;
    }

    public long getCount() {
        return count;
    }

    public static class Builder<T extends AlertMessage> {
        protected long count = 0L;
        protected T lastAlert;
        protected Exception abortReason;

        public Builder<T> count(long count) {
            this.count = count;
            return this;
        }

        /**
         * Three calls with alerts a, b and c leave count at 3 and lastAlert at c.
         */
        public Builder<T> lastAlertAndIncreaseCount(T lastAlert) {
            lastAlert(lastAlert);
            ++count;
            return this;
        }

        public Builder<T> lastAlert(T lastAlert) {
            this.lastAlert = lastAlert;
            return this;
        }

        public Builder<T> abortReason(Exception abortReason) {
            this.abortReason = Objects.requireNonNull(abortReason);
            return this;
        }

        public ForwardingResult<T> build() {
            return new ForwardingResult<>(this.count, this.lastAlert, this.abortReason);
        }
    }
}
