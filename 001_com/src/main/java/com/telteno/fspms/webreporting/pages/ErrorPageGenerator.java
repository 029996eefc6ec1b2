/*
 * Builds the XML error page from the notification object that Cocoon places in the object model
 * under "notifying-object". It picks the notification type, an optional reason and an optional
 * message, and then streams them as SAX events. A known "cause" entry or a "REASON:" prefix on the
 * message can replace the raw message with a reason text. Every other extra description is written
 * as its own error-item.
 */
package com.telteno.fspms.webreporting.pages;

import com.telteno.common.util.ResourceUtils;
import com.telteno.fspms.webreporting.ui.UIResources;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;

import org.apache.cocoon.ProcessingException;
import org.apache.cocoon.acting.ValidatorActionResult;
import org.apache.cocoon.components.notification.Notifying;
import org.apache.cocoon.environment.Request;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Generates the error page. The generator takes the latest error from the
 * notifying object stored in the object model.
 */
public class ErrorPageGenerator extends FspmwrAbstractGenerator {

    /**
     * Prefix that marks a notification message as a reason. Example: "REASON:Disk full" becomes
     * reason "Disk full", and no message item is written.
     */
    public static final String MESSAGE_REASON = "REASON:";

    /**
     * Returns the same key for every request, whereas the base class builds it from the request
     * URI and query string.
     */
    @Override
	public Serializable getKey() {
        return "0";
    }

    @Override
	public void generate() throws SAXException, ProcessingException {
        Request request = (Request) objectModel.get("request");
        Notifying notification = (Notifying) objectModel.get("notifying-object");
        
        if (notification == null) {
            throw new ProcessingException("Constants.NOTIFYING_OBJECT == null");
        }
        
        this.contentHandler.startDocument();
        this.contentHandler.startPrefixMapping("xml", "http://www.w3.org/XML/1998/namespace");
        AttributesImpl attr = new AttributesImpl();
        attr.clear();
        
        String notificationType = notification.getType();
        String notificationMessage = notification.getMessage();
        String reason = null;
        String cause = (String) notification.getExtraDescriptions().get("cause");
        
        if (cause != null) {
        	// For a not-found cause the raw message is dropped and replaced by a resource text. If
        	// the form validator's results map has an ERROR entry under "*", the request-parameter
        	// text is appended after a space.
        	if (cause.contains("NotFoundException")) {
        		reason = ResourceUtils.getResourceString("NotFoundException");
        		notificationMessage = null;
        		Map resultMap = (Map) request.getAttribute("org.apache.cocoon.acting.FormValidatorAction.results");
        		if (resultMap != null) {
        			Object validatorAction = resultMap.get("*");
        			if (validatorAction != null) {
        				if (ValidatorActionResult.ERROR.equals(validatorAction)) {
        					reason = reason + " " + ResourceUtils.getResourceString("RequestParameterException"); 
        				}
        			}
        		}        	
        	}
        	else {
        		// Any other cause forces the type attribute to "error", whatever type the
        		// notification declared.
        		notificationType = "error";
        	}
        }
        
        if (notificationMessage != null) {
        	// This runs only when the not-found branch did not clear the message, so a "REASON:"
        	// message never overrides the not-found reason.
        	if (notificationMessage.startsWith(MESSAGE_REASON)) {
        		reason = notificationMessage.substring(MESSAGE_REASON.length());
        		notificationMessage = null;
        	}
        }
        
        this.addAttribute(attr, "type", notificationType);
        this.addAttribute(attr, "title", notification.getTitle());
        this.addAttribute(attr, "date", UIResources.getDate());
        // The attributes object is reused after this call, and createErrorItem clears it before
        // each item.
        this.contentHandler.startElement("", "error", "error", attr);
        
        if (reason != null) {
        	this.createErrorItem("reason", reason, attr);
        }
        if (notificationMessage != null) {
        	this.createErrorItem("message", notificationMessage, attr);
        }
        
        // The description item is written every time, after the reason and message items.
        this.createErrorItem("description", notification.getDescription(), attr);

        // Each extra description, including "cause", becomes an error-item named by its key, after
        // the fixed items.
        for (Iterator iter = notification.getExtraDescriptions().entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry) iter.next();
            this.createErrorItem(entry.getKey().toString(), entry.getValue().toString(), attr);
        }

        this.contentHandler.endElement("", "error", "error");
        this.contentHandler.endPrefixMapping("xml");
        this.contentHandler.endDocument();
    }

    /**
     * Clears the shared attributes first so nothing from the error element or an earlier item
     * carries over. The value is wrapped in a CDATA section.
     */
    private void createErrorItem(String name, String value, AttributesImpl attr) throws SAXException {
        attr.clear();
        this.addAttribute(attr, "name", name);
        this.contentHandler.startElement("", "error-item", "error-item", attr);
        this.lexicalHandler.startCDATA();
        this.contentHandler.characters(value.toCharArray(), 0, value.length());
        this.lexicalHandler.endCDATA();
        this.contentHandler.endElement("", "error-item", "error-item");
    }
}
