/*
 * Resolves where an alert came from, given a domain ID and a component key, into an immutable
 * value holding company, product, version, host name, host identity and domain tree path.
 * AlertSource compares and hashes by all six fields, so equal sources behave as one key.
 */
package com.telteno.fspms.alert;

import java.util.Objects;

public interface AlertSourceResolver {

    /**
     * The implementation treats the second argument as a component OID and rejects null.
     */
    AlertSource determine(long domainId, String productIdPrefix);

    class AlertSource {

        public final String company;
        public final String product;
        public final String version;
        public final String hostName;
        public final String hostIdentity;
        public final String domainTreePath;

        /**
         * Short form for callers with no domain path; it stores an empty path rather than null.
         */
        public AlertSource(String company, String product, String version, String hostName, String hostIdentity) {
            this(company, product, version, hostName, hostIdentity, "");
        }

        public AlertSource(String company, String product, String version, String hostName, String hostIdentity,
                String domainTreePath) {
            // Every field must be non-null; a null argument throws NullPointerException here, so
            // readers need no null checks.
            this.company = Objects.requireNonNull(company);
            this.product = Objects.requireNonNull(product);
            this.version = Objects.requireNonNull(version);
            this.hostName = Objects.requireNonNull(hostName);
            this.hostIdentity = Objects.requireNonNull(hostIdentity);
            this.domainTreePath = Objects.requireNonNull(domainTreePath);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            // Uses getClass rather than instanceof, so a subclass instance never equals a plain
            // AlertSource.
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            AlertSource that = (AlertSource) o;
            return Objects.equals(company, that.company)
                    && Objects.equals(product, that.product)
                    && Objects.equals(version, that.version)
                    && Objects.equals(hostName, that.hostName)
                    && Objects.equals(hostIdentity, that.hostIdentity)
                    && Objects.equals(domainTreePath, that.domainTreePath);
        }

        @Override
        public int hashCode() {
            // Hashes the same six fields compared in equals, keeping the two consistent.
            return Objects.hash(company, product, version, hostName, hostIdentity, domainTreePath);
        }

        @Override
        public String toString() {
            return "AlertSource{" +
                    "company='" + company + '\'' +
                    ", product='" + product + '\'' +
                    ", version='" + version + '\'' +
                    ", hostName='" + hostName + '\'' +
                    ", hostIdentity='" + hostIdentity + '\'' +
                    ", domainTreePath='" + domainTreePath + '\'' +
                    '}';
        }
    }

}
