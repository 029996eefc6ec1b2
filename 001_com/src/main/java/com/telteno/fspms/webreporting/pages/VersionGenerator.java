/*
 * Writes a version element with major, minor, service-pack and build children. Their values come
 * from an FscVersion obtained for the class given by ClassExtensionsKt.thisClass(). Each part is
 * written as plain character data, not CDATA, and every element shares one empty attribute set.
 */
package com.telteno.fspms.webreporting.pages;

import com.telteno.common.lang.ClassExtensionsKt;
import com.telteno.commons.java.util.version.FscVersion;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class VersionGenerator extends FspmwrAbstractGenerator {

	@Override
	public void generate() throws SAXException {
        contentHandler.startDocument();
        contentHandler.startPrefixMapping("xml", "http://www.w3.org/XML/1998/namespace");
        // Nothing is ever added to this set, so every element is written without attributes.
        AttributesImpl attrs = new AttributesImpl();
        contentHandler.startElement("", "version", "version", attrs);
        
        final FscVersion version = FscVersion.versionOf(ClassExtensionsKt.thisClass());
        
		// Each part is written in a fixed order: major, minor, service pack, then build number.
		char[] value = version.getMajorVersionString().toCharArray();
		contentHandler.startElement("", "version-major", "version-major", attrs);
		contentHandler.characters(value, 0, value.length);
		contentHandler.endElement("", "version-major", "version-major");
				
		value = version.getMinorVersionString().toCharArray();
		contentHandler.startElement("", "version-minor", "version-minor", attrs);
		contentHandler.characters(value, 0, value.length);
		contentHandler.endElement("", "version-minor", "version-minor");
		
		value = version.getServiceReleaseVersionString().toCharArray();
		contentHandler.startElement("", "version-servicepack", "version-servicepack", attrs);
		contentHandler.characters(value, 0, value.length);
		contentHandler.endElement("", "version-servicepack", "version-servicepack");
		
		value = version.getBuildNumberString().toCharArray();
		contentHandler.startElement("", "version-build", "version-build", attrs);
		contentHandler.characters(value, 0, value.length);
		contentHandler.endElement("", "version-build", "version-build");
        
        contentHandler.endElement("", "version", "version");
        contentHandler.endPrefixMapping("xml");
        contentHandler.endDocument();
	}
}
