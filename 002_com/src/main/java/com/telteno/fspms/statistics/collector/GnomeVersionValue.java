/*
 * Reports the installed GNOME version on Linux and null on Windows. It first asks which for
 * gnome-about and gives null if there is no output or the command fails. Otherwise it reads the
 * platform, minor and micro elements from GNOME's version XML file and joins them with dots.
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

    public GnomeVersionValue(Executor executor) {
        super(executor);
    }

    @Override
    protected String getWindowsValue() {
        return null; // no gnome on Windows
    }

    @Override
    protected String getLinuxValue() {
        try {
            final String gnomeAboutPath = getCommandOutput("which gnome-about");
            if (gnomeAboutPath == null) return null; // gnome-about not present
            return getGnomeVersion();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Read, parse and XPath failures give "unknown" rather than null, so the item is still
     * reported when gnome-about exists but its version file cannot be used.
     */
    private String getGnomeVersion() {
        try {
            final Document document = DomFacade.loadXmlFile(new File("/usr/share/gnome-about/gnome-version.xml"), false);
            final XPath xPath = XPathFactory.newInstance().newXPath();
            final String majorVersion = (String) xPath.evaluate("/gnome-version/platform", document, XPathConstants.STRING);
            final String minorVersion = (String) xPath.evaluate("/gnome-version/minor", document, XPathConstants.STRING);
            final String microVersion = (String) xPath.evaluate("/gnome-version/micro", document, XPathConstants.STRING);
            return (majorVersion == null || minorVersion == null || microVersion == null)
                    ? "unknown" : majorVersion + '.' + minorVersion + '.' + microVersion;
        } catch (IOException e) {
            return "unknown";
        } catch (SAXException e) {
            return "unknown";
        } catch (XPathExpressionException e) {
            return "unknown";
        }
    }

}
