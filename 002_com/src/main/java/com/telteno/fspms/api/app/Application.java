/*
 * Immutable, serializable record of an application seen in a domain. The constructor passes each
 * string to AssertUtils.checkParamIsNotNull before storing it, so equals and hashCode dereference
 * digest directly. Identity is domainId plus digest only. Two instances that differ just in exe
 * name, version, publisher or description are therefore equal, and sets or maps keyed by
 * Application keep only one of them.
 */
package com.telteno.fspms.api.app;

import com.telteno.common.lang.AssertUtils;

import java.io.Serializable;

public final class Application implements Serializable {

    private static final long serialVersionUID = 3090792002487990757L;

    private final long domainId;

    private final String digest;
    private final String exeName;
    private final String version;
    private final String publisher;
    private final String description;

    public Application(final long domainId, final String digest, final String exeName, final String version, final String publisher, final String description) {
        AssertUtils.checkParamIsNotNull(digest);
        AssertUtils.checkParamIsNotNull(exeName);
        AssertUtils.checkParamIsNotNull(version);
        AssertUtils.checkParamIsNotNull(publisher);
        AssertUtils.checkParamIsNotNull(description);

        this.domainId = domainId;
        this.digest = digest;
        this.exeName = exeName;
        this.version = version;
        this.publisher = publisher;
        this.description = description;
    }

    public long getDomainId() {
        return domainId;
    }

    public String getDigest() {
        return digest;
    }

    public String getExeName() {
        return exeName;
    }

    public String getVersion() {
        return version;
    }

    public String getPublisher() {
        return publisher;
    }

    public String getDescription() {
        return description;
    }

    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        } else if (o instanceof Application) {
            final Application that = (Application) o;
            return domainId == that.domainId && digest.equals(that.digest);
        }
        return false;
    }

    public int hashCode() {
        // Folds the 64-bit domainId into an int the same way Long.hashCode does, then mixes in the
        // digest with the usual multiplier of 31. It uses the same two fields as equals, so equal
        // objects hash alike.
        int result = (int) (domainId ^ (domainId >>> 32));
        result = 31 * result + digest.hashCode();
        return result;
    }

    public String toString() {
        return "Application [domainId=" + domainId + ", digest='" + digest + '\'' + ", exeName='" + exeName + '\''
                + ", version='" + version + '\'' + ", publisher='" + publisher + '\'' + ", description='"
                + description + '\'' + ']';
    }

}
