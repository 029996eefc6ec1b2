/*
 * Spring application event announcing an issued certificate, identified only by its serial.
 */
package com.telteno.fspms.https;

import java.security.cert.X509Certificate;
import java.util.Objects;

import org.springframework.context.ApplicationEvent;

public final class CertificateIssuedEvent extends ApplicationEvent {
    private final long serial;

    public CertificateIssuedEvent(final Object source, final X509Certificate certificate) {
        super(source);
        // longValue keeps only the low 64 bits of the serial, so larger serials compare by those
        // bits alone.
        this.serial = certificate.getSerialNumber().longValue();
    }

    /**
     * Equality ignores the source and the timestamp, so two events for the same serial are equal.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CertificateIssuedEvent)) {
            return false;
        }
        final CertificateIssuedEvent that = (CertificateIssuedEvent) o;
        return serial == that.serial;
    }

    @Override
    public int hashCode() {
        return Objects.hash(serial);
    }
}
