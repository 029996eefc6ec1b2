/*
 * Public Jackson-mapped bean for mail server settings, with JSON keys host, from, mailProtocol and
 * credentials_id. It matches MailServerConfigData except that a credentials_id reference takes the
 * place of the login field.
 */
package com.telteno.fspms.db.migration;

import com.fasterxml.jackson.annotation.JsonProperty;

public class MailServerConfigModel {
    @JsonProperty("host")
    private String serverAddress;
    @JsonProperty("from")
    private String mailFrom;
    @JsonProperty("mailProtocol")
    private String mailProtocol;
    /**
     * Serialized as credentials_id. Only the id string is held here, not the credentials
     * themselves.
     */
    @JsonProperty("credentials_id")
    private String credentialsId;

    /**
     * Used by Jackson to create the object before it sets the fields from JSON.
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
}
