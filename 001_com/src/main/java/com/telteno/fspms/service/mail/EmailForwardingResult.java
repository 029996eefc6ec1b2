/*
 * ForwardingResult that also lists the recipients who could not be reached. Instances are made
 * only through the Builder, which gathers failed addresses across calls and passes the inherited
 * count, last alert and abort reason along at build time.
 */
package com.telteno.fspms.service.mail;

import com.telteno.fspms.alert.AlertMessage;
import com.telteno.fspms.service.alerting.ForwardingResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class EmailForwardingResult<T extends AlertMessage> extends ForwardingResult<T> {

    private final List<String> failedRecipients;

    private EmailForwardingResult(long count, T lastAlert, Exception abortReason, List<String> failedRecipients) {
        super(count, lastAlert, abortReason);
        // A null list throws NullPointerException, and the copy keeps the built result apart from
        // later changes to the builder's list.
        this.failedRecipients = new ArrayList<>(Objects.requireNonNull(failedRecipients));
    }

    public List<String> getFailedRecipients() {
        return failedRecipients;
    }

    public static class Builder<T extends AlertMessage> extends ForwardingResult.Builder<T> {

        private List<String> failedRecipients = new ArrayList<>();

        public Builder<T> failedRecipients(List<String> failedRecipients) {
            // Each call appends, so calls with [a] and then [b] give [a, b]; duplicates are kept.
            this.failedRecipients.addAll(failedRecipients);
            return this;
        }

        @Override
        public EmailForwardingResult<T> build() {
            return new EmailForwardingResult<>(count, lastAlert, abortReason, failedRecipients);
        }
    }
}
