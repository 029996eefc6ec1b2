/*
 * Mutable, serializable holder of mail server settings (server address, sender, login, protocol),
 * mapped to JSON through Jackson property names that differ from some field names.
 */
package com.telteno.fspms.api.mail;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class MailServerConfigData  implements Serializable {

    private static final long serialVersionUID = 8891272432636239244L;

    /**
     * Appears in JSON as "host", so renaming the field leaves the JSON unchanged, but changing
     * this key does not.
     */
    @JsonProperty("host")
    private String serverAddress;

    /**
     * Serialized under the key "from" rather than the field name.
     */
    @JsonProperty("from")
    private String mailFrom;

    @JsonProperty("login")
    private String login;

    @JsonProperty("mailProtocol")
    private String mailProtocol;

    /**
     * Jackson needs this no-argument constructor to create an instance before filling the
     * annotated fields.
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
