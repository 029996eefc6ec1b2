/*
 * Contract for loading registration data through its single load method.
 */
package com.telteno.fspms.registration;

public interface RegistrationLoader {

    void load();
}
