/*
 * Gives a common view of an infection alert: its infection name and the infected object.
 */
package com.telteno.fspms.api.hostmessage.alerts;

public interface InfectionData {

    String infectionName();

    String infectionObject();

    default InfectionData initializeByAlertType(String alert) {
        return this;
    }

}
