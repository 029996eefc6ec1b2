/*
 * Reads an import-rule XML file into a list of ImportRule objects. load gets a DOM from loadXML,
 * which drops every byte up to the first '>' of the file, puts a DTD resource (cached in a static
 * field) in front, and parses the result. processRule then turns each child of the root element
 * into one rule. A rule collects domain properties from children with an id attribute and custom
 * properties from children with a custom-name attribute, and folds the DHCP custom properties into
 * the IP and DNS domain properties. It keeps a target domain only when the id map points it at a
 * SuperDomain.
 */
package com.telteno.fspms.migrator;

import NortaZo.TelteNo.Administrator.domain.SuperDomain;

import com.telteno.common.io.ByteArray;
import com.telteno.common.io.ClosingUtils;
import com.telteno.common.lang.StringUtils;
import com.telteno.common.util.ResourceUtils;
import com.telteno.common.util.xml.DomFacade;
import com.telteno.fspms.api.domain.CoreDomainProperty;
import com.telteno.fspms.api.domain.rule.ImportRule;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class ImportRuleLoader {

    // Cached DTD
    private static byte[] curDTD = null;

    /**
     * Custom property names whose patterns replaceCustomPropertyByDomain moves into the IP and DNS
     * domain properties.
     */
    private final static String DHCP_IP_ADDRESSES = "dhcp_ip_addresses";

    private final static String DHCP_DNS_NAMES = "dhcp_dns_names";

    private final static String IP_ADDRESSES = CoreDomainProperty.IP.getId();

    private final static String DNS_NAMES = CoreDomainProperty.DNS.getId();

    /**
     * Result list reused by every load call: load clears it first and returns this same instance,
     * so a list returned earlier changes when load runs again.
     */
    private final List<ImportRule> rules;

    /**
     * Domain id to DomainPair map supplied by the caller; processRule accepts a target domain only
     * if its id is a key here and its old domain is a SuperDomain.
     */
    private final Map<Long, DomainPair> idToDomainPair;

    /**
     * Renames the PLATFORM_ID property id to the PLATFORM id; every other key is returned
     * unchanged.
     */
    private static String convertToNewName(String key) {
        if(key.equals(CoreDomainProperty.PLATFORM_ID.getId())) {
            return CoreDomainProperty.PLATFORM.getId();
        }
        return key;
    }

    public ImportRuleLoader(Map<Long, DomainPair> idToDomainPair) {
        this.idToDomainPair = idToDomainPair;
        rules = new ArrayList<ImportRule>();
    }

    /**
     * Returns an empty list when the file is missing or cannot be read or parsed, because loadXML
     * then yields null. Otherwise each child node of the root element goes to processRule in
     * document order, and each such call appends one rule.
     */
    public List<ImportRule> load(File ruleFile) {
        clear();
        Document tree = loadXML(ruleFile);
        if (tree == null) {
            return rules;
        }
        Element rulesElement = tree.getDocumentElement();
        NodeList ruleList = rulesElement.getChildNodes();
        int rulesCount = ruleList.getLength();
        for (int i = 0; i < rulesCount; i++) {
            Node ruleNode = ruleList.item(i);
            this.processRule(ruleNode);
        }
        return rules;
    }

    private void clear() {
        rules.clear();
    }

    private void processRule(Node ruleNode) {
        // Both maps are HashMaps, so a property named twice within one rule keeps the value of its
        // last element.
        Map<String,String> domainProperties  = new HashMap<String,String>();
        Map<String,String> customProperties  = new HashMap<String,String>();
        NodeList propertyMatchItems = ruleNode.getChildNodes();
        for (int i = 0; i < propertyMatchItems.getLength(); i++) {
            // Reset on each pass so an element without text never reuses the previous element's
            // value; null and empty values are never stored.
            String propertyMatchValue = null;

            Node propertyMatchNode = propertyMatchItems.item(i);
            Node idNode = propertyMatchNode.getAttributes().getNamedItem("id");
            if (idNode != null) {
                String propertyName = convertToNewName(idNode.getNodeValue());
                Node firstNode = propertyMatchNode.getFirstChild();
                if (firstNode != null) {
                    propertyMatchValue = firstNode.getNodeValue();
                }
                if (!StringUtils.isNullOrEmpty(propertyMatchValue)) {
                    domainProperties.put(propertyName, propertyMatchValue);
                }
            } else {
                // Elements without an id attribute are read as custom properties keyed by
                // custom-name; elements with neither attribute add nothing.
                idNode = propertyMatchNode.getAttributes().getNamedItem("custom-name");
                if (idNode != null) {
                    String propertyName = idNode.getNodeValue();
                    Node firstNode = propertyMatchNode.getFirstChild();
                    if (firstNode != null) {
                        propertyMatchValue = firstNode.getNodeValue();
                    }
                    if (!StringUtils.isNullOrEmpty(propertyMatchValue)) {
                        customProperties.put(propertyName, propertyMatchValue);
                    }
                }
            }
        }
        // Runs after all children are read, so the DHCP values are checked against the complete
        // domain map. For example, custom dhcp_ip_addresses="10.0.*" with no IP domain property
        // becomes the IP domain property "10.0.*" and leaves the custom map.
        replaceCustomPropertyByDomain(customProperties, DHCP_IP_ADDRESSES, domainProperties, IP_ADDRESSES);
        replaceCustomPropertyByDomain(customProperties, DHCP_DNS_NAMES, domainProperties, DNS_NAMES);
        Long domainId = null;
        String targetDomainValue =
            ruleNode.getAttributes().getNamedItem("target-domain-id").getNodeValue();
        if (targetDomainValue != null) {
            try {
                // The attribute is a base-36 domain id, for example "z" gives 35 and "10" gives
                // 36. A value that does not parse, an id missing from the map, or an old domain
                // that is not a SuperDomain leaves domainId null.
                long targetDomainId = Long.parseLong(targetDomainValue, 36);
                if (this.idToDomainPair.containsKey(targetDomainId) 
                        && this.idToDomainPair.get(targetDomainId).getOldDomain() instanceof SuperDomain) {
                    domainId = targetDomainId;
                }
            } catch (NumberFormatException ignore) {
            } catch (ClassCastException ignore) {
            }
        }

        Node enabledNode = ruleNode.getAttributes().getNamedItem("enabled");
        // A missing enabled attribute means enabled; otherwise Boolean.parseBoolean applies, so
        // only "true" in any letter case enables the rule.
        boolean enabled = (enabledNode == null
                           || Boolean.parseBoolean(enabledNode.getNodeValue()));
        // The last argument is the number of rules added before this one, so the first rule gets
        // 0, the second 1, and so on.
        this.rules.add(new ImportRule(0, domainId, enabled, domainProperties,
                                      customProperties, this.rules.size()));
    }

    /**
     * Moves a custom property into the domain map under another name. The custom entry is always
     * removed when present, but it is written to the domain map only if that key is absent, so an
     * explicit domain property wins over the DHCP one.
     */
    private static void replaceCustomPropertyByDomain(
                    Map<String, String> customProperties, 
                    String customPropertyName, 
                    Map<String, String> domainProperties, 
                    String domainPropertyName) {
        
        if (customProperties.containsKey(customPropertyName)) {
            String pattern = customProperties.get(customPropertyName);
            customProperties.remove(customPropertyName);
            if(!domainProperties.containsKey(domainPropertyName)) {
               domainProperties.put(domainPropertyName, pattern);
            }
        }
    }

    private static Document parseXml(InputStream in) throws IOException, SAXException {
        return DomFacade.createSimpleDocumentBuilder(false).
             parse(in);
    }

    /**
     * Returns null for a missing file, a read failure or a parse failure; load treats null as no
     * rules.
     */
    private Document loadXML(File ruleFile) {
        try {
            ByteArray xml = this.getXMLStream(ruleFile);
            if (xml == null) {
                return null;
            }
            // Putting the DTD first lets the parser see the document type before the root element.
            xml = addDTD(xml);

            ByteArrayInputStream bis =
            new ByteArrayInputStream(xml.getBytes(), 0, xml.getSize());
            Document doc = parseXml(bis);
            bis.close();
            return doc;
        } catch (IOException ex) {
            return null;
        } catch (SAXException e) {
            return null;
        }
    }

    private ByteArray getXMLStream(File ruleFile) {
        InputStream in = null;
        try {
            if (!ruleFile.exists()) {
                return null;
            }
            ByteArray out = new ByteArray();
            in = new FileInputStream(ruleFile);
            this.copyStreamHack(in, out, 2048);
            in.close();
            return out;
        } catch (IOException ex) {
            return null;
        } finally {
            ClosingUtils.closeQuietly(in);
        }
    }

    /**
     * Copies the stream in chunks of len bytes after discarding every byte up to and including the
     * first '>'. That first tag is expected to be the XML declaration, which may only stand at the
     * very start of the input, where addDTD now places the DTD. If no '>' occurs, nothing is
     * copied.
     */
    private void copyStreamHack(InputStream in, ByteArray out, int len) throws IOException {
        int ch;
        // We skip first line which should look like this:
        // <?xml version="1.0" encoding="ISO-8859-1"?>
        while ((ch = in.read()) != '>' && ch != -1) {
        }

        byte[] buffer = new byte[len];
        int bytesRead;
        while ((bytesRead = in.read(buffer)) != -1) {
            out.addBytes(buffer, 0, bytesRead);
        }
    }

    /**
     * Builds a new buffer sized exactly for the DTD bytes followed by the file bytes.
     */
    private static ByteArray addDTD(ByteArray file) {
        byte[] dtd = getDTD();
        ByteArray out = new ByteArray(dtd.length + file.getSize());
        out.addBytes(dtd);
        out.addBytes(file);
        return out;
    }

    /**
     * Loads the DTD resource on the first call and returns the cached bytes on later calls; an
     * empty resource on that load throws a RuntimeException.
     */
    private static byte[] getDTD() {
        if (ImportRuleLoader.curDTD == null) {
            ImportRuleLoader.curDTD = ResourceUtils.getResourceAsBytes("autoreg-import-rules.dtd");
            if (ImportRuleLoader.curDTD.length == 0) {
                throw new RuntimeException("FSPMC was built incorrectly: cannot load autoreg-import-rules.dtd file");
            }
        }
        return ImportRuleLoader.curDTD;
    }
}
