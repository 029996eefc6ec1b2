/*
 * Holds a registration state, the time left and a customer number as an immutable, serializable
 * value. The constructor checks that the three values agree before storing them. equals and
 * hashCode use all three fields.
 */
package com.telteno.fspms.api.registration;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static com.telteno.common.lang.AssertUtils.checkParam;
import static com.telteno.common.lang.ObjectUtils.equal;
import static com.telteno.fspms.api.registration.RegistrationState.AFTER_CLEAN_INSTALL;
import static com.telteno.fspms.api.registration.RegistrationState.AFTER_UPGRADE_INVALID_CUSTOMER;
import static com.telteno.fspms.api.registration.RegistrationState.AFTER_UPGRADE_NO_CONNECTION;
import static com.telteno.fspms.api.registration.RegistrationState.CONFIRMED_EVALUATION;
import static com.telteno.fspms.api.registration.RegistrationState.REGISTERED_ABOUT_TO_BLOCK;
import static java.util.Objects.requireNonNull;

public final class Registration
        implements Serializable {

    private static final long serialVersionUID = 2238436146852620931L;

    private final RegistrationState state;

    private final long timeLeft;

    private final String customerNumber;

    /**
     * Copies the listed states into a set and tests whether the given state is in it. With no
     * states listed, it returns false.
     */
    private static boolean stateIn(RegistrationState state, RegistrationState... states) {
        Set<RegistrationState> set = new HashSet<RegistrationState>(Arrays.asList(states));
        return set.contains(state);
    }

    public Registration(RegistrationState state,
                        long timeLeft,
                        String customerNumber) {
        // A null state is rejected before any of the later checks run.
        requireNonNull( state );
        // A nonzero timeLeft is accepted only for these five states. For example, REGISTERED with
        // timeLeft 5 fails this check, while REGISTERED with 0 passes.
        checkParam( timeLeft == 0l || stateIn( state,
                                               AFTER_CLEAN_INSTALL,
                                               AFTER_UPGRADE_INVALID_CUSTOMER,
                                               AFTER_UPGRADE_NO_CONNECTION,
                                               CONFIRMED_EVALUATION,
                                               REGISTERED_ABOUT_TO_BLOCK ) );
        // AFTER_CLEAN_INSTALL must come without a customer number, while
        // AFTER_UPGRADE_INVALID_CUSTOMER must come with one. Other states accept either.
        checkParam( state != AFTER_CLEAN_INSTALL || customerNumber == null );
        checkParam( state != AFTER_UPGRADE_INVALID_CUSTOMER || customerNumber != null );

        this.state = state;
        this.timeLeft = timeLeft;
        this.customerNumber = customerNumber;
    }

    public RegistrationState getState() {
        return state;
    }

    public long getTimeLeft() {
        return timeLeft;
    }

    public String getCustomerNumber() {
        return customerNumber;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Registration that = (Registration) o;

        // customerNumber can be null, as AFTER_CLEAN_INSTALL requires, so it is compared through
        // equal rather than by calling equals on it.
        return timeLeft == that.timeLeft &&
               equal( customerNumber, that.customerNumber ) &&
               state == that.state;
    }

    @Override
    public int hashCode() {
        int result;
        result = (state != null
                      ? state.hashCode()
                      : 0);
        // Folds the 64-bit timeLeft into an int by XORing its high and low halves.
        result = 31 * result + (int) (timeLeft ^ (timeLeft >>> 32));
        result = 31 * result + (customerNumber != null
                                    ? customerNumber.hashCode()
                                    : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Registration{" +
               "state=" + state +
               ", timeLeft=" + timeLeft +
               ", customerNumber='" + customerNumber + '\'' +
               '}';
    }
}
