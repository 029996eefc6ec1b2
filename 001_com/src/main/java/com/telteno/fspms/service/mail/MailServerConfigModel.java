/*
 * Mail server settings bound to JSON: host, sender address, protocol and a credentials id. equals
 * and hashCode compare all four fields with Objects.equals, so two instances with the same values,
 * nulls included, are equal and hash alike.
 */
package com.telteno.fspms.service.mail;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

public class MailServerConfigModel {

    /**
     * The JSON names differ from the field names: "host" maps to serverAddress, "from" to mailFrom
     * and "credentials_id" to credentialsId.
     */
    @JsonProperty("host")
    private String serverAddress;
    @JsonProperty("from")
    private String mailFrom;
    @JsonProperty("mailProtocol")
    private String mailProtocol;
    @JsonProperty("credentials_id")
    private String credentialsId;

    /**
     * The no-argument constructor and setters let Jackson create and fill instances during
     * deserialization.
     */
    public MailServerConfigModel() {
    }

    public MailServerConfigModel(String serverAddress, String mailFrom, String mailProtocol, String credentialsId) {
        this.serverAddress = serverAddress;
        this.mailFrom = mailFrom;
        this.mailProtocol = mailProtocol;
        this.credentialsId = credentialsId;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    public String getMailFrom() {
        return mailFrom;
    }

    public void setMailFrom(String mailFrom) {
        this.mailFrom = mailFrom;
    }

    public String getMailProtocol() {
        return mailProtocol;
    }

    public void setMailProtocol(String mailProtocol) {
        this.mailProtocol = mailProtocol;
    }

    public String getCredentialsId() {
        return credentialsId;
    }

    public void setCredentialsId(String credentialsId) {
        this.credentialsId = credentialsId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The instanceof check lets a subclass instance compare equal when all four fields match.
        if (!(o instanceof MailServerConfigModel)) {
            return false;
        }
        MailServerConfigModel that = (MailServerConfigModel) o;
        return Objects.equals(serverAddress, that.serverAddress) &&
                Objects.equals(mailFrom, that.mailFrom) &&
                Objects.equals(mailProtocol, that.mailProtocol) &&
                Objects.equals(credentialsId, that.credentialsId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(serverAddress, mailFrom, mailProtocol, credentialsId);
    }
}
