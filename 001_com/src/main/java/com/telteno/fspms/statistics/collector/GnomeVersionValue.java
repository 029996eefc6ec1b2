/*
 * Supplies the GNOME version as a statistics value. It gives null on Windows, and on Linux null
 * unless the gnome-about command is found; when the command is found, the version is read from a
 * fixed XML file.
 */
package com.telteno.fspms.statistics.collector;

import com.telteno.common.util.xml.DomFacade;

import java.io.File;
import java.io.IOException;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.exec.Executor;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public final class GnomeVersionValue extends SubprocessOutputValue {

    public GnomeVersionValue(final Executor shell) {
        super(shell);
    }

    @Override
    protected String getWindowsValue() {
        return null;
    }

    @Override
    protected String getLinuxValue() {
        try {
            // The located path is only a presence check, and the version file is read from a fixed
            // location. A failing command, signalled by IOException, also yields null.
            String gnomePath = getCommandOutput("which gnome-about");
            if (gnomePath == null) {
                return null;
            }
            return getGnomeVersion();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Joins the platform, minor and micro elements with dots, so 2, 32 and 1 give 2.32.1.
     * Unreadable or malformed XML gives "unknown" rather than null.
     */
    private String getGnomeVersion() {
        try {
            Document document = DomFacade.loadXmlFile(new File("/usr/share/gnome-about/gnome-version.xml"), false);
            XPath xpath = XPathFactory.newInstance().newXPath();
            String platform = (String) xpath.evaluate("/gnome-version/platform", document, XPathConstants.STRING);
            String minor = (String) xpath.evaluate("/gnome-version/minor", document, XPathConstants.STRING);
            String micro = (String) xpath.evaluate("/gnome-version/micro", document, XPathConstants.STRING);
            if (platform == null || minor == null || micro == null) {
                return "unknown";
            }
            return platform + "." + minor + "." + micro;
        } catch (IOException | XPathExpressionException | SAXException e) {
            return "unknown";
        }
    }
}
