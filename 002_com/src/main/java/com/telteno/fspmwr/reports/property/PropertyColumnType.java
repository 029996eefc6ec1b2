/*
 * Converts a column's raw string into display text. getVisualRepresentation returns null or empty
 * input unchanged and otherwise calls the constant's own implementation. DATE and DELTA read the
 * value as seconds, and the other types pass text through or map it to resource strings.
 */
package com.telteno.fspmwr.reports.property;

import com.telteno.common.lang.LongUtils;
import com.telteno.common.lang.StringUtils;
import com.telteno.common.util.ResourceUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public enum PropertyColumnType {
    TEXT_STRING {
        @Override
        protected String getVisualRepresentationImpl(String value) {
            return value;
        }
    },
    LONG {
        @Override
        protected String getVisualRepresentationImpl(String value) {
            return value;
        }
    },
    DATE {
        private final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        @Override
        public String getVisualRepresentationImpl(String value) {
            // One formatter is shared by every caller of this constant, and SimpleDateFormat is
            // not thread-safe, so calls are serialized.
            synchronized (DATE_FORMAT) {
                // Non-numeric input becomes 0, which is the epoch. The time is formatted in the
                // JVM's default time zone.
                long time = LongUtils.parseLongIfValid(value, 0) * 1000;
                return DATE_FORMAT.format(new Date(time));
            }
        }
    },
    DELTA {
        private static final long MILLIS_IN_HOUR = 1000 * 60 * 60L;
        private static final long MILLIS_IN_DAY = MILLIS_IN_HOUR * 24L;

        @Override
        public String getVisualRepresentationImpl(String value) {
            // Seconds become whole days and hours, and minutes are dropped. For example, 90000
            // becomes 90,000,000 ms, which is 1 day with 3,600,000 ms left, so 1 hour.
            long time = LongUtils.parseLongIfValid(value, 0) * 1000;

            int sign = (time < 0) ? -1 : 1;
            time *= sign;

            long days = 0;
            if (time > MILLIS_IN_DAY) {
                days = time / MILLIS_IN_DAY;
                time -= days * MILLIS_IN_DAY;
            }

            long hours = time / MILLIS_IN_HOUR;

            return ResourceUtils.getResourceString("delta",
                    sign < 0 ? "-" : "",
                    days,
                    hours
            );
        }
    },
    BOOLEAN {
        @Override
        public String getVisualRepresentationImpl(String value) {
            // Only "1" reads as enabled; any other non-empty text reads as disabled.
            return StringUtils.equalIgnoreCase(value, "1") ?
                    ResourceUtils.getResourceString("enabled") :
                    ResourceUtils.getResourceString("disabled");
        }
    };

    public String getVisualRepresentation(final String value) {
        if (StringUtils.isNullOrEmpty(value))
            return value;

        return getVisualRepresentationImpl(value);
    }

    protected abstract String getVisualRepresentationImpl(final String value);
}
