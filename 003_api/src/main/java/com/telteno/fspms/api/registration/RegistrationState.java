package com.telteno.fspms.api.registration;

/**
 * Possible PM registration states.
 */
public enum RegistrationState {

    /**
     * The state right after fresh install. Operations allowed - registration.
     */
    AFTER_CLEAN_INSTALL( true ),

    /**
     * After upgrade with invalid customer ID. Operations allowed - fix registration key.
     */
    AFTER_UPGRADE_INVALID_CUSTOMER( true ),

    /**
     * After upgrade without connection to registration servers.
     * Operations allowed - registration.
     */
    AFTER_UPGRADE_NO_CONNECTION( true ),

    /**
     * Evaluation period just started. All features are available.
     * Operations allowed - registration.
     */
    CONFIRMED_EVALUATION( false ),

    /**
     * Evaluation period just expired. All features are disabled.
     * Operations allowed - registration, evaluation confirmation.
     */
    EVALUATION_EXPIRED( true ),

    /**
     * Blocked registration.
     * Operations allowed - fix registration key.
     */
    BLOCKED( true ),

    /**
     * Registration expires in near time. All features are available.
     * Operations allowed - fix registration key.
     */
    REGISTERED_ABOUT_TO_BLOCK( false ),

    /**
     * The registration just expired. All features are disabled.
     * Operations allowed - fix registration key.
     */
    REGISTERED_EXPIRED( true ),

    /**
     * Registration successful.
     * Operations allowed - fix registration key.
     */
    REGISTERED( false );

    /**
     * When true, registrationStateRequiresAction can report that the administrator has to act. It
     * is false only for CONFIRMED_EVALUATION, REGISTERED_ABOUT_TO_BLOCK and REGISTERED.
     */
    private final boolean requiresAction;

    RegistrationState( boolean requiresAction ) {
        this.requiresAction = requiresAction;
    }

    public boolean requiresAction() {
        return requiresAction;
    }
}
