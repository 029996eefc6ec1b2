package com.telteno.common.security;

import com.google.common.net.InetAddresses;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;

/**
 * Helpers for the certificates of the Policy Manager certificate authority and its TLS
 * credentials.
 */
public final class CertificateUtils {

    /**
     * Common name of the Policy Manager CA certificate, which issues the TLS certificates.
     */
    public static final String FSPM_CA_COMMON_NAME = "Acme Policy Manager CA";

    /**
     * A CA certificate is reissued when it has less than this left, so that certificates it
     * issues never outlive it.
     */
    private static final long CA_REISSUE_PERIOD = TimeUnit.DAYS.toMillis(365);

    /**
     * Digest parts of signature algorithm names as getSigAlgName spells them, e.g. "SHA1" in
     * "SHA1withRSA".
     */
    private static final Set<String> WEAK_DIGESTS = Set.of("MD2", "MD5", "SHA1");

    private CertificateUtils() {
    }

    /**
     * Subject, issuer, serial number, validity, key and signature algorithm; the signature bytes
     * and extensions are left out.
     */
    public static String toStringWithoutSignature(final X509Certificate certificate) {
        // The serial number is printed in hexadecimal and the dates as UTC instants.
        return "[Subject: " + certificate.getSubjectX500Principal().getName()
                + ", Issuer: " + certificate.getIssuerX500Principal().getName()
                + ", Serial number: " + certificate.getSerialNumber().toString(16)
                + ", Valid from: " + certificate.getNotBefore().toInstant()
                + ", Valid until: " + certificate.getNotAfter().toInstant()
                + ", Key: " + certificate.getPublicKey().getAlgorithm()
                + ", Signature algorithm: " + certificate.getSigAlgName() + "]";
    }

    public static ZonedDateTime expirationTime(final ZonedDateTime notBefore, final long validityMillis) {
        // E.g. notBefore plus 86_400_000 ms is exactly one day later.
        return notBefore.plus(validityMillis, ChronoUnit.MILLIS);
    }

    /**
     * True once {@code now} plus the renewal period passes the end of validity.
     */
    public static boolean isItTimeToRenew(final X509Certificate certificate, final long now, final long renewalPeriod) {
        // The comparison is strict: with period 0 the result turns true only once now is past
        // notAfter.
        return now + renewalPeriod > certificate.getNotAfter().getTime();
    }

    /**
     * A CA certificate is reissued when less than a year of validity is left, or when it is
     * signed with a weak digest.
     */
    public static boolean isItTimeToReissueCaCertificate(final X509Certificate certificate) {
        // Upper-casing lets "SHA1withRSA" match "SHA1WITH"; the appended "WITH" makes the whole
        // digest part count.
        return isItTimeToRenew(certificate, System.currentTimeMillis(), CA_REISSUE_PERIOD)
                || WEAK_DIGESTS.stream().anyMatch(d -> certificate.getSigAlgName().toUpperCase(Locale.ROOT).startsWith(d + "WITH"));
    }

    /**
     * TLS certificates used to be self-signed; those are replaced by CA-issued ones.
     */
    public static boolean isDeprecatedSelfSigned(final X509Certificate certificate) {
        // Equal names are a cheap first test; the signature is checked only after it.
        if (!certificate.getSubjectX500Principal().equals(certificate.getIssuerX500Principal())) {
            return false;
        }
        try {
            // The check uses the certificate's own key, so a certificate that only shares its
            // issuer's name returns false.
            certificate.verify(certificate.getPublicKey());
            return true;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    public static boolean isFspmCaSigned(final X509Certificate certificate) {
        try {
            // Decided by the issuer's CN alone: the type is compared case-insensitively, the value
            // exactly. No signature is checked here.
            return new LdapName(certificate.getIssuerX500Principal().getName()).getRdns().stream()
                    .anyMatch(rdn -> "CN".equalsIgnoreCase(rdn.getType()) && FSPM_CA_COMMON_NAME.equals(rdn.getValue()));
        } catch (InvalidNameException e) {
            return false;
        }
    }

    /**
     * A CA certificate: basic constraints allow issuing and, when key usage is given, it
     * includes certificate signing.
     */
    public static boolean isCertificateAuthority(final X509Certificate certificate) {
        final boolean[] keyUsage = certificate.getKeyUsage();
        // getBasicConstraints is -1 for a non-CA; key usage bit 5 is keyCertSign. A certificate
        // without key usage is not restricted.
        return certificate.getBasicConstraints() >= 0 && (keyUsage == null || (keyUsage.length > 5 && keyUsage[5]));
    }

    public static AuthorityKeyIdentifier getAuthorityKeyIdentifierExtension(final X509Certificate issuerCertificate) {
        try {
            return new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(issuerCertificate);
        } catch (CertificateEncodingException | NoSuchAlgorithmException e) {
            // Both failures are rethrown unchecked, so callers need no handling.
            throw new IllegalStateException("Cannot create authority key identifier", e);
        }
    }

    /**
     * "OU=" with the local host name, to tell apart the certificates of different installations.
     */
    public static String getLocalHostOrganizationUnit() {
        // Escapes ',', '+', '=' and similar characters in the host name so that it stays one RDN
        // value.
        return "OU=" + Rdn.escapeValue(getLocalHostName());
    }

    public static String getLocalHostSubjectName() {
        // The builder escapes the host name for the CN value.
        return new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, getLocalHostName()).build().toString();
    }

    /**
     * DNS names of the local host (short and fully qualified, plus "localhost") and the IP
     * addresses of its network interfaces.
     */
    public static Collection<GeneralName> getLocalHostSubjectAlternativeNames() {
        // Keeps insertion order and drops repeats, e.g. when the short and canonical names are
        // equal.
        final Set<GeneralName> names = new LinkedHashSet<>();
        try {
            final InetAddress localHost = InetAddress.getLocalHost();
            names.add(new GeneralName(GeneralName.dNSName, localHost.getHostName()));
            names.add(new GeneralName(GeneralName.dNSName, localHost.getCanonicalHostName()));
        } catch (UnknownHostException ignored) {
            // no resolvable host name: only the addresses are listed
        }
        // Always listed, even when the host name cannot be resolved.
        names.add(new GeneralName(GeneralName.dNSName, "localhost"));
        try {
            for (final NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp()) {
                    for (final InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                        // Link-local addresses are left out because they are valid only on their
                        // own link.
                        if (!address.isLinkLocalAddress()) {
                            // Rebuilding from the raw bytes drops the IPv6 scope id, so the
                            // literal has no "%eth0"-style suffix.
                            final String literal = address instanceof Inet6Address
                                    ? InetAddress.getByAddress(address.getAddress()).getHostAddress() : address.getHostAddress();
                            names.add(new GeneralName(GeneralName.iPAddress, literal));
                        }
                    }
                }
            }
        } catch (SocketException | UnknownHostException ignored) {
            // interfaces cannot be listed: only the names are used
        }
        // Host name lookups return the IP text when no name is found; such entries are removed
        // from the DNS names.
        names.removeIf(name -> name.getTagNo() == GeneralName.dNSName && InetAddresses.isInetAddress(name.getName().toString()));
        return names;
    }

    private static String getLocalHostName() {
        try {
            // Falls back to "localhost" so that subject names can always be built.
            return InetAddress.getLocalHost().getCanonicalHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }
}
