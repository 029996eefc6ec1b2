/*
 * Generator that turns the Cocoon notifying object into an error element carrying type, title and
 * date attributes. Its error-item children are an optional reason, an optional message, the
 * description and one item for each extra description. A NotFoundException cause gives a localized
 * reason and hides the message, with a note added when the form validator recorded an overall
 * error. Any other cause forces the type to "error". A message that begins with MESSAGE_REASON
 * becomes the reason instead of the message.
 */
package com.telteno.fspmwr.pages;

import com.telteno.common.util.ResourceUtils;
import com.telteno.fspmwr.ui.UIResources;

import java.io.Serializable;
import java.util.Map;

import org.apache.cocoon.ProcessingException;
import org.apache.cocoon.acting.ValidatorActionResult;
import org.apache.cocoon.components.notification.Notifying;
import org.apache.cocoon.environment.Request;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class ErrorPageGenerator extends FspmwrAbstractGenerator {

    /**
     * A message that begins with this prefix is treated as a reason for the user instead of a
     * message.
     */
    public static final String MESSAGE_REASON = "REASON:";
    
    public Serializable getKey() {
        return "0";
    }

    /**
     * Generates an <code>error</code> element with <code>error-item</code> children for the reason,
     * message, description and extra descriptions of the notifying object.
     */
    public void generate() throws SAXException, ProcessingException {
        Request request = (Request)objectModel.get("request");
        Notifying notification = (Notifying)objectModel.get("notifying-object");
        // Without a notifying object there is nothing to render, so processing stops before any
        // output is written.
        if (null == notification) {
            throw new ProcessingException("Constants.NOTIFYING_OBJECT == null");
        }

        contentHandler.startDocument();
        contentHandler.startPrefixMapping("xml", "http://www.w3.org/XML/1998/namespace");
        AttributesImpl attr = new AttributesImpl();
        
        attr.clear();
        String notificationType = notification.getType();
        String notificationMessage = notification.getMessage();
        String reason = null;

        String cause = (String) notification.getExtraDescriptions().get("cause");
        if (cause != null) {
            // This is a substring match, so any cause text that contains the class name counts.
            if (cause.contains("NotFoundException")) {
                reason = ResourceUtils.getResourceString("NotFoundException");
                notificationMessage = null;
                // FormValidatorAction stores its results in this request attribute; the "*" entry
                // holds the overall outcome of the validation.
                Map resultMap = (Map) request.getAttribute("org.apache.cocoon.acting.FormValidatorAction.results");
                if (resultMap != null) {
                    Object validatorAction = resultMap.get("*");
                    if (validatorAction != null && ValidatorActionResult.ERROR.equals(validatorAction)) {
                        reason += " " + ResourceUtils.getResourceString("RequestParameterException");
                    }
                }
            } else {
                notificationType = "error";
            }
        }
        // This check runs after the cause check and overrides its reason. For example,
        // "REASON:Disk full" yields the reason "Disk full" and no message item.
        if (notificationMessage != null && notificationMessage.startsWith(MESSAGE_REASON)) {
            reason = notificationMessage.substring(MESSAGE_REASON.length());
            notificationMessage = null;
        }

        addAttribute(attr, "type", notificationType);
        addAttribute(attr, "title", notification.getTitle());
        addAttribute(attr, "date", UIResources.getDate());
        contentHandler.startElement("", "error", "error", attr);

        // Reason
        if (null != reason) {
            createErrorItem("reason", reason, attr);
        }

        // Message
        if (null != notificationMessage) {
            createErrorItem("message", notificationMessage, attr);
        }

        // Description
        createErrorItem("description", notification.getDescription(), attr);

        // Details
        for (Object o : notification.getExtraDescriptions().entrySet()) {
            // The extra descriptions include "cause" when present, so the cause is also written as
            // its own item.
            Map.Entry entry = (Map.Entry)o;
            createErrorItem(entry.getKey().toString(), entry.getValue().toString(), attr);
        }

        contentHandler.endElement("", "error", "error");
        contentHandler.endPrefixMapping("xml");
        contentHandler.endDocument();
    }

    private void createErrorItem(String name, String value, AttributesImpl attr) throws SAXException  {
        // One attributes object is shared across items, so it is cleared to keep one name
        // attribute per item. The value must not be null.
        attr.clear();
        addAttribute(attr, "name", name);
        contentHandler.startElement("", "error-item", "error-item", attr);
        lexicalHandler.startCDATA();
        contentHandler.characters(value.toCharArray(), 0, value.length());
        lexicalHandler.endCDATA();
        contentHandler.endElement("", "error-item", "error-item");
    }
}
