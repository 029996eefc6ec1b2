/*
 * Spring application event announcing a new latest virus-database update, whose equality depends
 * only on the update it carries.
 */
package com.telteno.fspms.service.dbupdate;

import com.telteno.common.lang.ClassExtensionsKt;
import com.telteno.fspms.api.dbupdate.DbUpdate;

import java.util.Objects;

import org.springframework.context.ApplicationEvent;

public class VirusDefinitionsUpdatedEvent extends ApplicationEvent {
    private final DbUpdate dbUpdate;

    public VirusDefinitionsUpdatedEvent(DbUpdate dbUpdate) {
        super(ClassExtensionsKt.thisClass());
        this.dbUpdate = dbUpdate;
    }

    public DbUpdate getDbUpdate() {
        return dbUpdate;
    }

    /**
     * The event counts as valid when the carried update has a version string.
     */
    public boolean isValid() {
        return dbUpdate.getVersionString() != null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        VirusDefinitionsUpdatedEvent that = (VirusDefinitionsUpdatedEvent) o;
        // The event source is ignored, so two events carrying equal updates are equal.
        return Objects.equals(dbUpdate, that.dbUpdate);
    }

    @Override
    public String toString() {
        return "VirusDefinitionsUpdatedEvent{" +
                "dbUpdate=" + dbUpdate +
                '}';
    }
}
