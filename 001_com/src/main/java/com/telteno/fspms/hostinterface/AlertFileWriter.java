/*
 * Renders an Alert as the [Properties0] INI text that AlertFileParser reads, built once in the
 * constructor and handed out as UTF-8 bytes.
 */
package com.telteno.fspms.hostinterface;

import com.telteno.fspms.api.hostmessage.alerts.Alert;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class AlertFileWriter {

    private final String content;

    public AlertFileWriter(Alert alert) {
        // Time goes back from milliseconds to seconds by integer division, so any sub-second part
        // is lost; for example, 5999 is written as 5.
        StringBuilder builder = new StringBuilder("[Properties0]\nEncoding=UTF-8")
                .append("\nProdOID=").append(alert.getProductOid())
                .append("\nTrapNumber=").append(alert.getTrapNumber())
                .append("\nSeverity=").append(alert.getSeverity().getLevel())
                .append("\nTrapCount=").append(alert.getTrapCount())
                .append("\nTime=").append(alert.getTime() / 1_000);
        // Parameters are numbered from 0 by array position, which is the index the parser uses
        // when it rebuilds the list.
        for (int i = 0; i < alert.getMessageParams().length; i++) {
            String param = alert.getMessageParams()[i];
            builder.append("\nParam").append(i).append('=').append(param);
        }
        if (alert.getUserName() != null) {
            builder.append("\nUserName=").append(alert.getUserName());
        }
        if (alert.getReportId() != null) {
            // The ".htm" suffix written here is the one the parser strips before reading the id.
            builder.append("\nReportFile=").append(alert.getReportId()).append(".htm");
        }
        // Text encoded in UTF-8.
        if (alert.getNonLocalizedMessage() != null) {
            builder.append("\nNotLocalizedText=").append(alert.getNonLocalizedMessage());
        }
        content = builder.toString();
    }

    public InputStream asInputStream() {
        // Each call returns a new stream over the same content, so it can be read more than once.
        return new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
    }
}
