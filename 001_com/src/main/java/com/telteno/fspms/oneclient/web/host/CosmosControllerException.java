/*
 * A ResponseStatusException that carries an HTTP status, a reason code and a set of setting
 * errors. CosmosController raises it for counter mismatches (412) and for invalid settings (422).
 */
package com.telteno.fspms.oneclient.web.host;

import com.telteno.fspms.oneclient.service.CosmosSettingsValidationException.CosmosSettingError;

import java.util.Collections;
import java.util.Set;

import org.springframework.http.HttpStatus;
import org.springframework.web.server.ResponseStatusException;

public class CosmosControllerException extends ResponseStatusException {

    /**
     * One shared instance reused for every mismatch, so its stack trace is the one captured when
     * the class was initialized.
     */
    public static final CosmosControllerException VERSION_MISMATCH =
            new CosmosControllerException(HttpStatus.PRECONDITION_FAILED, "version_mismatch");

    private final Set<CosmosSettingError> errors;

    public CosmosControllerException(HttpStatus status, String reason) {
        // Supplies an empty set, so getErrors returns an empty set rather than null for this
        // constructor.
        this(status, reason, Collections.emptySet());
    }

    public CosmosControllerException(HttpStatus status, String reason,
                                     Set<CosmosSettingError> errors) {
        super(status, reason);
        // The set is stored as given, not copied.
        this.errors = errors;
    }

    public Set<CosmosSettingError> getErrors() {
        return errors;
    }
}
