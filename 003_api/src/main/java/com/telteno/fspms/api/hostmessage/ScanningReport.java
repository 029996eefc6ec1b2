/*
 * Carries a scan report as a host message: a description, a raw body in a named encoding, and the
 * base message fields. A report is built from explicit values or from a DisReport, whose severity
 * is decided by testing each infected object with isNotInfected. Static helpers build localized
 * description, time, title, action, skip-reason and object-name text from resource keys. The body
 * is kept out of default serialization: writeObject writes its length and then its bytes, and
 * readObject reads them back in that order.
 */
package com.telteno.fspms.api.hostmessage;

import com.telteno.common.lang.StringUtils;
import com.telteno.common.util.ResourceUtils;
import com.telteno.fspms.api.hostmessage.ess.EssObjectType;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;

public final class ScanningReport extends HostMessage {

    private static final long serialVersionUID = 3969478314908308856L;

    /**
     * Description attribute. Description is a simple localizable string that describes report received.
     */
    private final String description;

    /**
     * The report's bytes in encoding {@link #encoding}.
     */
    private transient byte[] body; //do not use standard java serialization - customized serialization

    /**
     * The body's encoding.
     */
    private final String encoding;

    /**
     * Builds a report with the given acknowledgement flag and no id or domain yet, with -1 for
     * both.
     */
    public ScanningReport(boolean ack,
                          Severity severity,
                          long time,
                          String productOid,
                          String userName,
                          String description,
                          byte[] body,
                          String encoding) {
        this(-1, -1, ack, severity, time, productOid, userName, description, body, encoding);
    }

    public ScanningReport(Severity severity,
                          long time,
                          String productOid,
                          String userName,
                          String description,
                          byte[] body,
                          String encoding) {
        this(-1, -1, false, severity, time, productOid, userName, description, body, encoding);
    }

    /**
     * Takes the message time from the DisReport's end time, and the product oid from its source
     * passed through spaceContainsToCamelHumps. The user name is null and the report is
     * unacknowledged. Severity comes from the DisReport, which is given a test that classifies
     * each infected object with isNotInfected against the same source.
     */
    public ScanningReport(DisReport disReport, String description, byte[] body, String encoding) {
        this(-1, -1,
                false,
                disReport.getSeverity(io -> isNotInfected(io, disReport.getSource())),
                disReport.getEndTime(), StringUtils.spaceContainsToCamelHumps(disReport.getSource()), null,
                description, body, encoding);
    }

    public ScanningReport(long id, long domainId, boolean ack,
                          Severity severity, long time,
                          String productOid,
                          String userName,
                          String description,
                          byte[] body,
                          String encoding) {
        super(id, domainId, ack, severity, time, productOid, userName);
        this.description = description;
        // The array is copied so later changes by the caller do not reach the report; body must
        // not be null, since clone is called on it.
        this.body = body.clone();
        this.encoding = encoding;
    }

    /**
     * For sources starting with ods, an object counts as not infected only when its scan failed.
     * For every other source it counts as not infected unless its ESS type is VIRUS or GRAYWARE.
     */
    private static boolean isNotInfected(DisReport.InfectedObject infectedObject, String source) {
        if (onDemandScanning(source)) {
            return infectedObject.isFailed;
        }
        return infectedObject.essObjectType != EssObjectType.VIRUS && infectedObject.essObjectType != EssObjectType.GRAYWARE;
    }

    public static String buildDescription(String hostName, long time) {
        // The epoch-millisecond time is shown in the server's default zone as a long date with a
        // medium time, then passed with the host name to the description resource.
        LocalDateTime localTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(time), ZoneId.systemDefault());
        String timeLabel = localTime.format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.LONG, FormatStyle.MEDIUM));
        return ResourceUtils.getResourceString("description", hostName, timeLabel);
    }

    /**
     * @param description Counted description.
     * @return description with info about total infection count.
     * @see com.telteno.fspms.api.hostmessage.DisReportDescription
     */
    public static String buildCountedDescription(DisReportDescription description) {
        // Checks run from most to least severe. With 3 infected and 1 not handled, the first text
        // gets both counts. With 3 infected and 0 not handled, the all-handled text gets 3. With
        // nothing infected but 10 scanned, the scanned text gets 10; otherwise the no-infection
        // text is used.
        if (description.getNotHandled() > 0) {
            return ResourceUtils.getResourceString("description.dis.withInfections",
                    description.getTotalInfected(),
                    description.getNotHandled());
        } else if (description.getTotalInfected() > 0) {
            return ResourceUtils.getResourceString("description.dis.withAllHandledInfections",
                    description.getTotalInfected());
        } else if (description.getTotalScanned() > 0) {
            return ResourceUtils.getResourceString("description.dis.scannedWithoutInfections",
                    description.getTotalScanned());
        }
        return ResourceUtils.getResourceString("description.dis.withoutInfections");
    }

    public static String buildTimeString(long time) {
        LocalDateTime localTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(time), ZoneId.systemDefault());
        return localTime.format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT, FormatStyle.MEDIUM));
    }

    public static String buildTitle(String titleKey, String... params) {
        // The cast passes params as the argument array itself, so each element becomes one
        // resource argument.
        return ResourceUtils.getResourceString(titleKey, (Object[]) params);
    }

    public static String buildAction(String actionKey, String source, String... params) {
        // The key is the source, a dot, then the action key.
        return ResourceUtils.getResourceString(source + '.' + actionKey, (Object[]) params);
    }

    public static String buildSkipReason(String reason) {
        return ResourceUtils.getResourceString("skip." + reason);
    }

    public static String buildObjectName(String name, boolean isSystem, boolean isEssOnDemandScanning, boolean isMailbox) {
        // A blank name becomes localized system or unspecified text. For ESS on-demand scans the
        // name is followed by the localized mailbox or folder label in parentheses; other names
        // are returned unchanged.
        if (org.apache.commons.lang3.StringUtils.isBlank(name)) {
            return ResourceUtils.getResourceString(isSystem ? "system" : "unspecified");
        } else if (isEssOnDemandScanning) {
            return name + " (" + ResourceUtils.getResourceString("target." + (isMailbox ? "mailbox" : "folder")) + ")";
        } else {
            return name;
        }
    }

    public String getDescription() {
        return description;
    }

    public byte[] getBody() {
        // Returns a copy so callers cannot change the stored body.
        return body.clone();
    }

    public String getEncoding() {
        return encoding;
    }

    public String getBodyAsString() {
        try {
            // If the encoding name is not supported, the bytes are decoded by
            // StringUtils.getAsciiString instead of failing.
            return new String(body, encoding);
        } catch (UnsupportedEncodingException ex) {
            return StringUtils.getAsciiString(body);
        }
    }

    public static boolean onDemandScanning(String source) {
        // A source starting with essOds does not start with ods, so this test and
        // essOnDemandScanning pick different sources.
        return source.startsWith("ods");
    }

    public static boolean essOnDemandScanning(String source) {
        return source.startsWith("essOds");
    }

    public boolean isJsonReport() {
        return getOid().endsWith("report.source");
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject(); //Incredible special case - read fields creates instance, but do not call constructor (and hence without assignment!)
        // Reads what writeObject wrote after the default fields: the length, then that many bytes.
        // readFully throws rather than leaving the array partly filled.
        int length = in.readInt();
        body = new byte[length];
        in.readFully(body);
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        // The length must precede the bytes so readObject can size the array before reading.
        out.writeInt(body.length);
        out.write(body);
    }

    @Override
    public String toString() {
        return "ScanningReport [id=" + getId()
                + ", domainId=" + getDomainId()
                + ", ack=" + isAck()
                + ", severity=" + getSeverity()
                + ", time=" + getTime()
                + ", productOid='" + getOid() + '\''
                + ", userName='" + getUserName() + '\''
                + ", description='" + description + '\''
                + ", encoding='" + encoding + '\''
                + "]";
    }

}
