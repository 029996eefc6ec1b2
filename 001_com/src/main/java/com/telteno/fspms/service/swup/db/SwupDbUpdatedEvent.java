/*
 * Spring application event that carries a release date as a primitive long, so it can never be
 * null; the event source is set internally rather than passed in.
 */
package com.telteno.fspms.service.swup.db;

import com.telteno.common.lang.ClassExtensionsKt;

import org.springframework.context.ApplicationEvent;

public final class SwupDbUpdatedEvent extends ApplicationEvent {

    private final long releaseDate;

    public SwupDbUpdatedEvent(long releaseDate) {
        super(ClassExtensionsKt.thisClass());
        this.releaseDate = releaseDate;
    }

    public long getReleaseDate() {
        return releaseDate;
    }
}
