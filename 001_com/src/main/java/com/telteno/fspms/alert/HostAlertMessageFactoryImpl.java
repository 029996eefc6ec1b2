/*
 * Spring component that builds HostAlert instances sharing one injected source resolver and MIB
 * supplier.
 */
package com.telteno.fspms.alert;

import com.telteno.fspms.api.hostmessage.alerts.Alert;
import com.telteno.fspms.api.mib.Mibs;

import java.util.Objects;
import java.util.function.Supplier;

import org.springframework.stereotype.Component;

@Component
public class HostAlertMessageFactoryImpl implements HostAlertMessageFactory {

    private final AlertSourceResolver alertSourceResolver;
    private final Supplier<Mibs> mibsSupplier;

    public HostAlertMessageFactoryImpl(AlertSourceResolver alertSourceResolver, Supplier<Mibs> mibsSupplier) {
        // Both dependencies are checked here, since HostAlert itself does not check them.
        this.alertSourceResolver = Objects.requireNonNull(alertSourceResolver);
        this.mibsSupplier = Objects.requireNonNull(mibsSupplier);
    }

    @Override
    public HostAlert createHostAlert(Alert alert, long domainId) {
        // Each call returns a new instance, so cached sources and texts are never shared between
        // calls.
        return new HostAlert(alert, domainId, alertSourceResolver, mibsSupplier);
    }
}
