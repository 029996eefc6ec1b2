/*
 * Carries a malware scanning report as a host message: a description, a raw byte body and the name
 * of the encoding used to turn the body into text. The product OID is stored as the message OID.
 * The body is transient and serialized by hand with a length prefix, and constructors without an
 * id pass -1 for id and domain id.
 */
package com.telteno.fspms.api.hostmessage;

import com.telteno.common.lang.StringUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Domain's malware scanning report.
 *
 * @see Severity
 */
public final class ScanningReport extends HostMessage {

    private static final long serialVersionUID = 3969478314908308856L;

    private final String description;
    /**
     * Cloned on the way in and out, so callers never share the stored array.
     */
    private transient byte[] body;
    private final String encoding;

    public ScanningReport(final boolean ack, final Severity severity, final long time, final String productOid,
            final String userName, final String description, final byte[] body, final String encoding) {
        this(-1, -1, ack, severity, time, productOid, userName, description, body, encoding);
    }

    public ScanningReport(final Severity severity, final long time, final String productOid, final String userName,
            final String description, final byte[] body, final String encoding) {
        // Same as the unsaved constructor with ack set to false.
        this(-1, -1, false, severity, time, productOid, userName, description, body, encoding);
    }

    public ScanningReport(final long id, final long domainId, final boolean ack, final Severity severity, final long time,
            final String productOid, final String userName, final String description, final byte[] body, final String encoding) {
        super(id, domainId, ack, severity, time, productOid, userName);
        this.description = description;
        this.body = body.clone();
        this.encoding = encoding;
    }

    public String getDescription() {
        return description;
    }

    public byte[] getBody() {
        return body.clone();
    }

    public String getEncoding() {
        return encoding;
    }

    public String getBodyAsString() {
        // Decodes with the named charset; an unknown charset name falls back to
        // StringUtils.getAsciiString instead of failing.
        try {
            return new String(body, encoding);
        } catch (UnsupportedEncodingException ex) {
            return StringUtils.getAsciiString(body);
        }
    }

    // Custom serialization of the transient body as a length-prefixed byte array
    private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // The length written by writeObject sizes the buffer, and readFully blocks until every
        // byte is read, since a plain read may return fewer.
        final int length = in.readInt();
        body = new byte[length];
        in.readFully(body);
    }

    private void writeObject(final ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeInt(body.length);
        out.write(body);
    }

    @Override
    public String toString() {
        // The body is left out; only its encoding name is printed.
        return new StringBuilder("ScanningReport [")
                .append("id=").append(getId())
                .append(", domainId=").append(getDomainId())
                .append(", ack=").append(isAck())
                .append(", severity=").append(getSeverity())
                .append(", time=").append(getTime())
                .append(", productOid='").append(getOid()).append('\'')
                .append(", userName='").append(getUserName()).append('\'')
                .append(", description='").append(description).append('\'')
                .append(", encoding='").append(encoding).append('\'')
                .append(']').toString();
    }
}
