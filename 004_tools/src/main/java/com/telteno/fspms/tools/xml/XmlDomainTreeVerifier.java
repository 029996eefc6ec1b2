/*
 * Compares a domain tree, or a list of newly added hosts, against an XML description and throws
 * DomainTreeVerificationException at the first difference. The tree walk is depth-first:
 * properties first, then child count, then each child by position. Status children of an element
 * do not count as children. They are compared, as one oid-to-value map, only when checkStatus is
 * set. Top-level host elements are matched to new hosts in list order, and their status is always
 * compared. Messages name the property, the domain's string form and whether it is a host or a
 * domain.
 */
package com.telteno.fspms.tools.xml;

import com.telteno.common.lang.ObjectUtils;
import com.telteno.common.util.xml.DomFacade;
import com.telteno.fspms.api.domain.Domain;
import com.telteno.fspms.api.domain.Host;

import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import static com.telteno.common.util.ResourceUtils.getCallerResourceOwner;
import static com.telteno.common.util.xml.DomFacade.getAttrValue;
import static com.telteno.common.util.xml.DomFacade.getChildren;
import static com.telteno.common.util.xml.DomFacade.getChildrenByName;

public final class XmlDomainTreeVerifier extends XmlDomainTree {

    public static void verifyDomainTreeWithResource(String resourceName, Domain rootDomain)
            throws DomainTreeVerificationException, IOException, SAXException {
        verifyDomainTreeWithResource(getCallerResourceOwner(), resourceName, rootDomain);
    }

    public static void verifyDomainTreeWithResource(Class resourceOwner, String resourceName, Domain rootDomain)
            throws DomainTreeVerificationException, IOException, SAXException {
        // Passes false for checkStatus, so these helpers ignore status differences in the tree.
        new XmlDomainTreeVerifier(resourceOwner.getResource(resourceName)).verifyDomainTree(rootDomain, false);
    }

    public static void verifyNewHostsWithResource(String resourceName, List<Host> newHosts)
            throws DomainTreeVerificationException, IOException, SAXException {
        verifyNewHostsWithResource(getCallerResourceOwner(), resourceName, newHosts);
    }

    public static void verifyNewHostsWithResource(Class resourceOwner,
                                                  String resourceName,
                                                  List<? extends Domain> newHosts)
            throws DomainTreeVerificationException, IOException, SAXException {
        // Resolves the resource relative to resourceOwner. Through verifyNewHosts, status entries
        // are always compared for each host.
        new XmlDomainTreeVerifier(resourceOwner.getResource(resourceName)).verifyNewHosts(newHosts);
    }

    public XmlDomainTreeVerifier(URL url) throws IOException, SAXException {
        super(url);
    }

    public void verifyDomainTree(Domain rootDomain, boolean checkStatus)
            throws DomainTreeVerificationException {
        Element documentElement = getDocument().getDocumentElement();
        Element rootDomainElement = DomFacade.getChildByName(documentElement, "composite-domain");
        verifyDomainTree(rootDomainElement, rootDomain, checkStatus);
    }

    /**
     * Children are paired by position, element i with domain child i. An element named status at
     * that position is not descended into. The count check runs first so the loop never indexes
     * past the domain children.
     */
    private void verifyDomainTree(Element expected,
                                  Domain actual,
                                  boolean checkStatus) throws DomainTreeVerificationException {
        verifyDomainProperties(expected, actual, checkStatus);
        verifyChildListsEqual(expected, actual);
        Domain[] domainChildren = actual.getChildren();
        List<Element> elementChildren = getChildren(expected);
        for (int i = 0; i < domainChildren.length; i++) {
            Element element = elementChildren.get(i);
            if (!element.getNodeName().equals("status")) {
                verifyDomainTree(element, domainChildren[i], checkStatus);
            }
        }
    }

    private void verifyChildListsEqual(Element expected, Domain actual)
            throws DomainTreeVerificationException {
        Domain[] domainChildren = actual.getChildren();
        List<Element> elementChildren = getChildren(expected);
        // Status elements are subtracted from the count. For example, an element with three
        // children, one of them a status, expects two domain children.
        int expectedChildCount = elementChildren.size() - getChildrenByName(expected, "status").size();
        int actualChildCount = domainChildren.length;
        if (expectedChildCount != actualChildCount) {
            String message = propertyOfDomain("The number of children", actual) +
                    " was expected to be " + expectedChildCount + " but was " + actualChildCount;
            // Only when the domain has more children than expected are the surplus children, from
            // position expectedChildCount onward, listed in the message. When it has too few, only
            // the counts appear.
            if (expectedChildCount < actualChildCount) {
                message += ", extra children: " + Arrays.asList(actual.getChildren()).subList(expectedChildCount, actualChildCount);
            }
            throw new DomainTreeVerificationException(message);
        }
    }

    private void verifyDomainProperties(Element expected,
                                        Domain actual,
                                        boolean checkStatus) throws DomainTreeVerificationException {
        // The id is compared only when the element states one, so XML without ids matches whatever
        // ids the tree assigned. The remaining properties below are compared unconditionally.
        if (getAttrValue(expected, "id") != null) {
            verifyEquals(actual, "'id' property",
                    getAttrValue(expected, "id"), Long.toString(actual.getId()));
        }
        verifyEquals(actual, "'hostIdentity' property",
                getAttrValue(expected, "hostIdentity"), actual.getHostIdentity());
        verifyEquals(actual, "'name' property",
                getAttrValue(expected, "name"), actual.getName());
        verifyEquals(actual, "'comment' property",
                getAttrValue(expected, "comment"), actual.getComment());
        // The time is compared as a decimal string, so an attribute "1500" matches a value of
        // 1500L.
        verifyEquals(actual, "'lastConnectionTime' property",
                getAttrValue(expected, "lastConnectionTime"),
                actual.getLastConnectionTime() != null ? actual.getLastConnectionTime().toString() : null);
        verifyEquals(actual, "'policyCounter' property",
                getAttrValue(expected, "policyCounter"), actual.getPolicyCounter());
        if (checkStatus) {
            verifyStatusInfo(expected, actual);
        }
    }

    private void verifyStatusInfo(Element expected, Domain actual) throws DomainTreeVerificationException {
        // Built from the status children. If an oid repeats in the XML, the last value wins in
        // this map.
        Map<String, String> expectedStatusInfo = new HashMap<>();
        for (Element element : getChildren(expected)) {
            if (element.getNodeName().equals("status")) {
                expectedStatusInfo.put(getAttrValue(element, "oid"), getAttrValue(element, "value"));
            }
        }
        // The actual entries are copied into a TreeMap, so the failure message prints them sorted
        // by oid.
        Map<String, String> actualStatusInfo = actual.getStatusInfoCopy(new TreeMap<String, String>());
        if (ObjectUtils.notEqual(expectedStatusInfo, actualStatusInfo)) {
            throw new DomainTreeVerificationException(propertyOfDomain("Status info", actual) +
                    " was expected " + getMissingAndExtraValuesMessage(expectedStatusInfo, actualStatusInfo) +
                    " but was " + actualStatusInfo);
        }
    }

    /**
     * Entry removal compares both key and value, so a changed value shows up on both sides.
     * Expected {a=1, b=2} against actual {a=1, b=3, c=4} gives "to contain {b=2} and to not
     * contain {b=3, c=4}".
     */
    private String getMissingAndExtraValuesMessage(Map<String, String> expectedStatusInfo,
                                                   Map<String, String> statusInfoCopy) {
        Map<String, String> missingStatusInfo = new TreeMap<>(expectedStatusInfo);
        missingStatusInfo.entrySet().removeAll(statusInfoCopy.entrySet());
        Map<String, String> extraStatusInfo = new TreeMap<>(statusInfoCopy);
        extraStatusInfo.entrySet().removeAll(expectedStatusInfo.entrySet());
        String missingAndExtraValuesMessage;
        if (missingStatusInfo.size() > 0 && extraStatusInfo.size() > 0) {
            missingAndExtraValuesMessage = "to contain " + missingStatusInfo + " and to not contain " + extraStatusInfo;
        } else if (missingStatusInfo.size() > 0) {
            missingAndExtraValuesMessage = "to contain " + missingStatusInfo;
        } else {
            missingAndExtraValuesMessage = "to not contain " + extraStatusInfo;
        }
        return missingAndExtraValuesMessage;
    }

    private void verifyEquals(Domain domain,
                              String propertyName,
                              Object expected,
                              Object actual) throws DomainTreeVerificationException {
        // Non-null values are wrapped in single quotes in the message, while null prints bare.
        // This keeps a missing value distinct from the string "null".
        if (ObjectUtils.notEqual(expected, actual)) {
            throw new DomainTreeVerificationException(propertyOfDomain(propertyName, domain) + " was expected to be " +
                    quoteIfNoNull(expected) + " but was " + quoteIfNoNull(actual));
        }
    }

    private String propertyOfDomain(String propertyName, Domain domain) {
        // Relies on the domain's toString for its identification, followed by "host" or "domain"
        // depending on its type.
        return propertyName + " of '" + domain + "' " + (domain instanceof Host ? "host" : "domain");
    }

    private Object quoteIfNoNull(Object value) {
        return (value != null) ? ("'" + value + "'") : null;
    }

    /**
     * The host count must match before any host is checked. Each host's properties and status are
     * then compared with the host element at the same index, and their children are not inspected.
     */
    public void verifyNewHosts(List<? extends Domain> newHosts)
            throws DomainTreeVerificationException {
        Element documentElement = getDocument().getDocumentElement();
        List<Element> newHostElements = getChildrenByName(documentElement, "host");
        if (newHostElements.size() != newHosts.size()) {
            throw new DomainTreeVerificationException("The number of new hosts was expected to be " +
                    newHostElements.size() + " but was " + newHosts.size());
        }
        for (int i = 0; i < newHosts.size(); i++) {
            Element newHostElement = newHostElements.get(i);
            Domain domain = newHosts.get(i);
            verifyDomainProperties(newHostElement, domain, true);
        }
    }

}
