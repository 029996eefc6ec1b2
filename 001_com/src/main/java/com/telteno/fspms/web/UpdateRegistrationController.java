/*
 * Exposes an internal GET endpoint that calls RegistrationUpdater.updateRegistration and answers
 * 204 No Content; an exception from the update propagates to Spring's error handling.
 */
package com.telteno.fspms.web;

import com.telteno.fspms.registration.RegistrationUpdater;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
public class UpdateRegistrationController {

    private final RegistrationUpdater registrationUpdater;

    public UpdateRegistrationController(RegistrationUpdater registrationUpdater) {
        this.registrationUpdater = registrationUpdater;
    }

    @RequestMapping(value = "/api/internal/v1/updateRegistration.action", method = RequestMethod.GET)
    @ResponseStatus(code = HttpStatus.NO_CONTENT)
    public void updateRegistration() {
        registrationUpdater.updateRegistration();
    }
}
