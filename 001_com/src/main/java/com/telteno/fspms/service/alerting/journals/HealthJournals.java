/*
 * Fans each server alert out to its journals in constructor order; an exception thrown by one
 * journal propagates and skips the journals after it.
 */
package com.telteno.fspms.service.alerting.journals;

import com.telteno.fspms.alert.server.HealthJournal;
import com.telteno.fspms.alert.server.ServerAlert;

import java.util.Arrays;
import java.util.List;

public class HealthJournals implements HealthJournal {

    private final List<HealthJournal> journals;

    public HealthJournals(HealthJournal... journals) {
        this.journals = Arrays.asList(journals);
    }

    @Override
    public void log(ServerAlert serverAlert) {
        journals.forEach(journal -> journal.log(serverAlert));
    }
}
