/*
 * Represents a host alert identified by a trap OID, carrying its message parameters either as a
 * string array or as JSON text that is parsed on first use. The first constructor builds an
 * unsaved alert from live parameters with id and domain id -1; the second rebuilds a stored alert
 * from its JSON form. The parametrized message fills those parameters into the non-localized text
 * through MIBTrap, and the report id is transient and written by hand during serialization.
 */
package com.telteno.fspms.api.hostmessage;

import NortaZo.TelteNo.mib.MIBTrap;

import com.telteno.common.lang.AssertUtils;
import com.telteno.common.lang.LongUtils;
import com.telteno.common.lang.StringUtils;
import com.telteno.common.util.Oid;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;

import org.apache.commons.lang.ArrayUtils;

/**
 * Notification about an event which happened on a host. It is identified by its trap OID and carries message
 * parameters from which the message text can be compiled.
 */
public final class Alert extends HostMessage {

    private static final long serialVersionUID = -4238256823322291967L;

    /**
     * Set only by the stored-form constructor; the other constructor leaves it null and fills
     * messageParams instead.
     */
    private final String messageParamsInJson;

    /**
     * Not final because it caches the parsed JSON; it is not transient, so an array present at
     * serialization time is written with the alert.
     */
    private String[] messageParams;
    private final String nonLocalizedMessage;
    private final long trapCount;
    /**
     * Transient; writeObject and readObject carry it as a long, with -1 meaning null.
     */
    private transient Long reportId;

    public Alert(final boolean ack, final Severity severity, final long time, final String userName, final String oid,
            final String[] messageParams, final String nonLocalizedMessage, final long trapCount, final Long reportId) {
        super(-1, -1, ack, severity, time, oid, userName);

        AssertUtils.checkParamIsNotNull(oid);
        AssertUtils.checkParamIsNotNull(severity);
        AssertUtils.checkParamIsNotNull(messageParams);

        // Cloned so later changes to the caller's array do not alter the alert.
        this.messageParams = messageParams.clone();
        this.messageParamsInJson = null;
        this.nonLocalizedMessage = nonLocalizedMessage;
        this.trapCount = trapCount;
        this.reportId = reportId;
    }

    public Alert(final long id, final long domainId, final boolean ack, final Severity severity, final long time,
            final String userName, final String oid, final String messageParamsInJson, final String nonLocalizedMessage,
            final long trapCount, final Long reportId) {
        super(id, domainId, ack, severity, time, oid, userName);

        AssertUtils.checkParamIsNotNull(oid);
        AssertUtils.checkParamIsNotNull(severity);
        AssertUtils.checkParamIsNotNull(messageParamsInJson);

        this.messageParamsInJson = messageParamsInJson;
        this.messageParams = null;
        this.nonLocalizedMessage = nonLocalizedMessage;
        this.trapCount = trapCount;
        this.reportId = reportId;
    }

    public String[] getMessageParams() {
        return getMessageParamsInternal().clone();
    }

    /**
     * Parses the JSON only once and caches the result; malformed JSON yields an empty array rather
     * than an exception. The cached array is shared, which is why getMessageParams clones it.
     */
    private String[] getMessageParamsInternal() {
        if (messageParams == null) {
            try {
                messageParams = new Gson().fromJson(messageParamsInJson, String[].class);
            } catch (JsonParseException e) {
                messageParams = ArrayUtils.EMPTY_STRING_ARRAY;
            }
        }
        return messageParams;
    }

    public boolean isDefinedInMib() {
        // Treats any OID ending in ".0" as not defined in the MIB.
        return !getOid().endsWith(".0");
    }

    public String getProductOid() {
        // Takes the OID prefix at level 7 through Oid.atLevel and returns null when that yields
        // none.
        Oid productOid = new Oid(getOid()).atLevel(7);
        return productOid != null ? productOid.getNumberedString() : null;
    }

    public int getTrapNumber() {
        return new Oid(getOid()).getId();
    }

    /**
     * Returns the raw text when it is null or empty, or when MIBTrap rejects it with
     * IllegalArgumentException; otherwise the parameters are filled in, with "<unknown parameter>"
     * given as the fallback text.
     */
    public String getParametrizedNonLocalizedMessage() {
        try {
            if (!StringUtils.isNullOrEmpty(nonLocalizedMessage)) {
                return MIBTrap.parametrizeMessage(nonLocalizedMessage, getMessageParamsInternal(),
                        "<unknown parameter>");
            }
        } catch (IllegalArgumentException ex) {  //NOSONAR
            // Ignore
        }
        return nonLocalizedMessage;
    }

    public String getNonLocalizedMessage() {
        return nonLocalizedMessage;
    }

    public long getTrapCount() {
        return trapCount;
    }

    public Long getReportId() {
        return reportId;
    }

    private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();

        // Must be read after defaultReadObject, mirroring the write order; since -1 is the null
        // marker, a report id of -1 comes back as null.
        final long reportIdValue = in.readLong();
        reportId = reportIdValue == -1 ? null : LongUtils.asLong(reportIdValue);
    }

    private void writeObject(final ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeLong(reportId == null ? -1 : reportId);
    }

    @Override
    public String toString() {
        // Calls getMessageParamsInternal, so printing an alert built from JSON also parses and
        // caches its parameters.
        return new StringBuilder("Alert [")
                .append("id=").append(getId())
                .append(", domainId=").append(getDomainId())
                .append(", ack=").append(isAck())
                .append(", severity=").append(getSeverity())
                .append(", time=").append(getTime())
                .append(", oid='").append(getOid()).append('\'')
                .append(", userName='").append(getUserName()).append('\'')
                .append(", messageParams=").append(Arrays.asList(getMessageParamsInternal()))
                .append(", nonLocalizedMessage='").append(nonLocalizedMessage).append('\'')
                .append(", trapCount=").append(trapCount)
                .append(", reportId=").append(reportId)
                .append(']').toString();
    }
}
