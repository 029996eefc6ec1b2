/*
 * Jackson-mapped bean for mail server settings whose JSON keys are host, from, login and
 * mailProtocol. The annotations map those keys onto fields with different Java names. Unlike
 * MailServerConfigModel, it carries login and has no credentials_id.
 */
package com.telteno.fspms.db.migration;

import com.fasterxml.jackson.annotation.JsonProperty;

class MailServerConfigData {
    @JsonProperty("host")
    private String serverAddress;
    @JsonProperty("from")
    private String mailFrom;
    @JsonProperty("login")
    private String login;
    @JsonProperty("mailProtocol")
    private String mailProtocol;

    /**
     * Jackson uses this no-argument constructor to create the object before filling its fields
     * from JSON.
     */
    public MailServerConfigData() {
    }

    public MailServerConfigData(String serverAddress, String mailFrom, String login, String mailProtocol) {
        this.serverAddress = serverAddress;
        this.mailFrom = mailFrom;
        this.login = login;
        this.mailProtocol = mailProtocol;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public String getMailFrom() {
        return mailFrom;
    }

    public String getLogin() {
        return login;
    }

    public String getMailProtocol() {
        return mailProtocol;
    }

    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    public void setMailFrom(String mailFrom) {
        this.mailFrom = mailFrom;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public void setMailProtocol(String mailProtocol) {
        this.mailProtocol = mailProtocol;
    }

}
