/*
 * Builds a policy file in two stages: a Writer renders the header and the tree into an in-memory
 * body, then the body is signed and written to out after the signature block. The Writer keeps the
 * current nesting level; openBrace and closeBrace turn it into a newline plus indentation, and
 * openNode/closeNode, writeTable and writeRow raise and lower it in pairs. Values, final flags and
 * restrictions come from EffectivePolicies over the domain's policies. Every value, including each
 * choice, passes through writeValue, which checks it against its type and writes strings with
 * their UTF-8 byte length. Optional row filters, keyed by table OID, drop rows, and node names are
 * appended as " // " comments when includeComments is set.
 */
package com.telteno.fspm.policy.file;

import NortaZo.TelteNo.mib.MIB;
import NortaZo.TelteNo.mib.MIBCompany;
import NortaZo.TelteNo.mib.MIBLeaf;
import NortaZo.TelteNo.mib.MIBNode;
import NortaZo.TelteNo.mib.MIBProduct;
import NortaZo.TelteNo.mib.MIBTable;
import NortaZo.TelteNo.mib.MIBTrapRoot;
import NortaZo.TelteNo.mib.MIBTree;
import NortaZo.TelteNo.policy.impl.PolicyChoice;
import NortaZo.TelteNo.policy.impl.PolicyRange;
import NortaZo.TelteNo.policy.impl.PolicyRestriction;

import com.telteno.fspm.policy.DomainPolicies;
import com.telteno.fspm.policy.EffectivePolicies;
import com.telteno.fspm.policy.PolicyTable;
import com.telteno.fspm.policy.PolicyTableRow;
import com.telteno.fspms.api.mib.PolicyFileSettingType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes the policy file of a domain from the product MIBs: a signature block, the header (format
 * version, policy counter, host identities) and the settings and tables of each product MIB at
 * the version the domain's hosts use (the latest one when unknown), grouped by company under the
 * enterprises OID. The format is the one OldPolicyFileParser reads.
 */
public final class PolicyFileGenerator {

    /**
     * The leading '-' is what OldPolicyFileParser recognises as the start of a signature block.
     */
    private static final byte[] BEGIN_SIGNATURE =
            ascii("------------------------BEGIN SIGNATURE------------------------\n");
    // Written in place of a signature when there is no signer
    private static final byte[] FAKE_SIGNATURE =
            ascii("abcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyzabcdefghijk=");
    /**
     * It starts with a newline so the signature bytes end their own line; the parser skips to the
     * end of this marker's line.
     */
    private static final byte[] END_SIGNATURE =
            ascii("\n-------------------------END SIGNATURE-------------------------\n");
    /**
     * A length-prefixed header string, giving the 8-byte text "version1".
     */
    private static final byte[] FORMAT_VERSION = ascii("8:version1\n");

    public void generate(List<String> identities, String policyCounter, Signature signer, List<MIB> mibs,
                         Map<String, Integer> productOidToProductVersionMap, DomainPolicies domainPolicies,
                         Map<String, PolicyTableRowFilter> oidToRowFilterMap, Indentation indentation,
                         boolean includeComments, OutputStream out) throws PolicyFileGenerationException, IOException {
        // The body is collected first because its signature, computed over the whole body, has to
        // be written before it.
        Writer writer = new Writer(new EffectivePolicies(domainPolicies), oidToRowFilterMap, indentation, includeComments);
        writer.writeHeader(policyCounter, identities);
        writer.writeTree(mibs, productOidToProductVersionMap);
        byte[] body = writer.body.toByteArray();
        // Only the body is signed; the BEGIN and END lines and the signature itself are not
        // covered.
        byte[] signature = sign(signer, body);
        out.write(BEGIN_SIGNATURE);
        out.write(signature);
        out.write(END_SIGNATURE);
        out.write(body);
    }

    private static byte[] sign(Signature signer, byte[] body) throws PolicyFileGenerationException {
        // Without a signer, a fixed placeholder of the same shape keeps the file layout unchanged.
        if (signer == null) {
            return FAKE_SIGNATURE;
        }
        try {
            // The signer must already be initialised for signing. A SignatureException from update
            // or sign becomes a PolicyFileGenerationException.
            signer.update(body);
            return Base64.getEncoder().encode(signer.sign());
        } catch (SignatureException e) {
            throw new PolicyFileGenerationException("Cannot sign policy file", e);
        }
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    private static final class Writer {
        /**
         * The whole body is buffered here; 64 KiB is only the starting capacity.
         */
        final ByteArrayOutputStream body = new ByteArrayOutputStream(64 * 1024);
        private final EffectivePolicies policies;
        private final Map<String, PolicyTableRowFilter> oidToRowFilterMap;
        private final Indentation indentation;
        private final boolean includeComments;
        /**
         * The current nesting depth used for indentation; every increase is matched by a decrease.
         */
        private int level;

        Writer(EffectivePolicies policies, Map<String, PolicyTableRowFilter> oidToRowFilterMap,
               Indentation indentation, boolean includeComments) {
            this.policies = policies;
            this.oidToRowFilterMap = oidToRowFilterMap;
            this.indentation = indentation;
            this.includeComments = includeComments;
        }

        void writeHeader(String policyCounter, List<String> identities) throws IOException {
            body.write(FORMAT_VERSION);
            // The counter is written as plain text directly after the version string, and a null
            // counter writes nothing.
            body.write(ascii(policyCounter == null ? "" : policyCounter));
            // Each identity goes on its own line as 'H' plus "length:bytes", so "ab" becomes
            // "H2:ab".
            for (String identity : identities) {
                body.write('\n');
                body.write('H');
                writeString(body, identity);
            }
        }

        void writeTree(List<MIB> mibs, Map<String, Integer> productOidToProductVersionMap)
                throws IOException, PolicyFileGenerationException {
            // The LinkedHashMap keeps companies in the order they are first seen, so MIBs of the
            // same company end up under one company node, which uses the company of the group's
            // first MIB.
            Map<String, List<MIB>> companyOidToMibs = new LinkedHashMap<>();
            for (MIB mib : mibs) {
                companyOidToMibs.computeIfAbsent(mib.getCompany().getOid(), oid -> new ArrayList<>()).add(mib);
            }
            openBrace();
            // The root node's id is the enterprises OID, and no comment is written for it.
            body.write(ascii(MIBNode.ENTERPRISES_OID));
            level++;
            for (List<MIB> companyMibs : companyOidToMibs.values()) {
                MIBCompany company = companyMibs.get(0).getCompany();
                openNode(company);
                for (MIB mib : companyMibs) {
                    MIBProduct product = mib.getCompany().getProduct();
                    Integer knownVersion = productOidToProductVersionMap.get(product.getOid());
                    // A known version is capped at the MIB's latest: known 7 with latest 5 gives
                    // 5, known 3 gives 3, and an unknown version gives 5.
                    int version = knownVersion == null || knownVersion > mib.getLatestVersion()
                            ? mib.getLatestVersion() : knownVersion;
                    openNode(product);
                    for (MIBNode child : product.getChildrenAsList(version)) {
                        // At product level, only MIBTree children that are not trap roots are
                        // written.
                        if (child instanceof MIBTree && !(child instanceof MIBTrapRoot)) {
                            writeNode(child, version);
                        }
                    }
                    closeNode();
                }
                closeNode();
            }
            level--;
            closeBrace();
        }

        private void writeNode(MIBNode node, int version) throws IOException, PolicyFileGenerationException {
            // The leaf and table tests come before the tree test, so a node that matches more than
            // one of these types is written as a leaf or a table.
            if (node instanceof MIBLeaf) {
                writeSetting((MIBLeaf) node, version);
            } else if (node instanceof MIBTable) {
                writeTable((MIBTable) node, version);
            } else if (node instanceof MIBTree && !(node instanceof MIBTrapRoot)) {
                openNode(node);
                for (MIBNode child : ((MIBTree) node).getChildrenAsList(version)) {
                    writeNode(child, version);
                }
                closeNode();
            }
        }

        private void writeSetting(MIBLeaf leaf, int version) throws IOException, PolicyFileGenerationException {
            // The leaf's type number is used as an index into PolicyFileSettingType.values(), so
            // it must match the enum's order.
            PolicyFileSettingType type = PolicyFileSettingType.values()[leaf.getType()];
            String value = policies.getLeafSetting(leaf);
            openBrace();
            body.write(ascii(Long.toString(leaf.getId())));
            body.write(':');
            body.write(ascii(type.getPolicyFileName()));
            body.write('=');
            writeValue(body, leaf, type, value);
            // The restriction is looked up for the MIB version being written.
            writeAttributes(leaf, type, policies.isFinal(leaf), policies.getRestriction(leaf, version));
            body.write('}');
            // The comment follows the '}', where the parser's comment skipping covers it.
            writeComment(leaf.getName());
        }

        private void writeTable(MIBTable table, int version) throws IOException, PolicyFileGenerationException {
            int columnCount = table.getColumnCount(version);
            List<MIBLeaf> columns = new ArrayList<>(columnCount);
            List<PolicyRestriction> restrictions = new ArrayList<>(columnCount);
            List<Long> indexIds = new ArrayList<>();
            // Index column ids are collected so that matching columns get an 'i' prefix in the
            // table header.
            for (long id : table.getIndexes()) {
                indexIds.add(id);
            }
            openBrace();
            body.write(ascii(Long.toString(table.getId())));
            body.write(ascii(":Table("));
            // Column types are written comma-separated in column order, and the column leaves and
            // their restrictions are kept for each row.
            for (int i = 0; i < columnCount; i++) {
                MIBLeaf column = table.getColumnNode(i, version);
                columns.add(column);
                restrictions.add(policies.getRestriction(column, version));
                if (i > 0) {
                    body.write(',');
                }
                if (indexIds.contains(column.getId())) {
                    body.write('i');
                }
                body.write(ascii(PolicyFileSettingType.values()[column.getType()].getPolicyFileName()));
            }
            body.write(ascii(")="));
            // The table comment comes after ")=" and before the first row, which starts on a new
            // line.
            writeComment(table.getName());
            level++;
            boolean finalTable = policies.isFinal(table);
            // A null filter keeps every row.
            PolicyTableRowFilter rowFilter = oidToRowFilterMap.get(table.getOid());
            PolicyTable policyTable = policies.getTable(table, version);
            boolean tableIsEmpty = true;
            for (PolicyTableRow row : policyTable.getRows()) {
                if (rowFilter == null || rowFilter.include(row)) {
                    writeRow(columns, restrictions, finalTable, row);
                    tableIsEmpty = false;
                }
            }
            if (finalTable) {
                // With no rows, " (fixedsize)" would otherwise follow ")=" and the table-name
                // comment on the same line, where the parser's "//" skipping would swallow it; the
                // newline puts it on its own line.
                if (tableIsEmpty) {
                    body.write('\n');
                    indentation.write(body, level);
                }
                // After rows, it follows the last row's closing brace on that brace's line.
                body.write(ascii(" (fixedsize)"));
            }
            level--;
            closeBrace();
        }

        private void writeRow(List<MIBLeaf> columns, List<PolicyRestriction> restrictions, boolean finalTable,
                              PolicyTableRow row) throws IOException, PolicyFileGenerationException {
            openBrace();
            level++;
            // Missing trailing values are written as "": two values under three columns leave the
            // third field empty.
            List<String> values = row.getValues();
            for (int i = 0; i < columns.size(); i++) {
                MIBLeaf column = columns.get(i);
                PolicyFileSettingType type = PolicyFileSettingType.values()[column.getType()];
                openBrace();
                writeValue(body, column, type, i < values.size() ? values.get(i) : "");
                // In a final table, every field is marked final; each column's restriction applies
                // to that field in every row.
                writeAttributes(column, type, finalTable, restrictions.get(i));
                body.write('}');
                writeComment(column.getName());
            }
            level--;
            closeBrace();
        }

        /**
         * Writes " (final,range:a:b)" or " (choice:x:y)" as far as they apply.
         */
        private void writeAttributes(MIBLeaf leaf, PolicyFileSettingType type, boolean isFinal,
                                     PolicyRestriction restriction) throws IOException, PolicyFileGenerationException {
            // There are at most two attributes: final, and either a range or a choice.
            List<byte[]> attributes = new ArrayList<>(2);
            if (isFinal) {
                attributes.add(ascii("final"));
            }
            if (restriction instanceof PolicyRange) {
                PolicyRange range = (PolicyRange) restriction;
                attributes.add(ascii("range:" + range.getLongLower() + ":" + range.getLongHigher()));
            } else if (restriction instanceof PolicyChoice && ((PolicyChoice) restriction).size() > 0) {
                // Choices are written into their own buffer through writeValue, so they are
                // validated and encoded like the value itself, with string choices
                // length-prefixed.
                ByteArrayOutputStream choice = new ByteArrayOutputStream();
                choice.write(ascii("choice"));
                for (String value : ((PolicyChoice) restriction).getValueToChoiceItemMap().keySet()) {
                    choice.write(':');
                    writeValue(choice, leaf, type, value);
                }
                attributes.add(choice.toByteArray());
            }
            // For example, final together with a 1 to 10 range gives " (final,range:1:10)"; with
            // no attributes, nothing is written.
            if (!attributes.isEmpty()) {
                body.write(ascii(" ("));
                for (int i = 0; i < attributes.size(); i++) {
                    if (i > 0) {
                        body.write(',');
                    }
                    body.write(attributes.get(i));
                }
                body.write(')');
            }
        }

        private void writeValue(OutputStream target, MIBLeaf leaf, PolicyFileSettingType type, String value)
                throws IOException, PolicyFileGenerationException {
            // A null value is treated as empty, and an empty value is not validated.
            String text = value == null ? "" : value;
            if (!text.isEmpty() && !type.isValidValue(text)) {
                throw new PolicyFileGenerationException(
                        "Value \"" + text + "\" of " + leaf.getOid() + " is not a valid " + type.getPolicyFileName());
            }
            // String types are written as "length:bytes", NULL writes nothing (the parser returns
            // "" for it), and every other type writes its raw UTF-8 text.
            if (type.isString()) {
                writeString(target, text);
            } else if (type != PolicyFileSettingType.NULL) {
                target.write(text.getBytes(StandardCharsets.UTF_8));
            }
        }

        private void writeString(OutputStream target, String value) throws IOException {
            // The length counts UTF-8 bytes, not characters: "héllo" is written as "6:héllo", and
            // the parser reads exactly that many bytes.
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            target.write(ascii(Integer.toString(bytes.length)));
            target.write(':');
            target.write(bytes);
        }

        /**
         * The name comment stays on the id's line, and raising the level afterwards indents the
         * children one step deeper.
         */
        private void openNode(MIBNode node) throws IOException {
            openBrace();
            body.write(ascii(Long.toString(node.getId())));
            writeComment(node.getName());
            level++;
        }

        private void closeNode() throws IOException {
            // The level is lowered before the brace, so the closing brace lines up with its
            // opening one.
            level--;
            closeBrace();
        }

        private void writeComment(String comment) throws IOException {
            // A null name produces no comment.
            if (includeComments && comment != null) {
                body.write(ascii(" // "));
                body.write(comment.getBytes(StandardCharsets.UTF_8));
            }
        }

        private void openBrace() throws IOException {
            // Every brace starts on a new line, indented by the current level; Indentation.OFF
            // writes no indentation.
            body.write('\n');
            indentation.write(body, level);
            body.write('{');
        }

        private void closeBrace() throws IOException {
            body.write('\n');
            indentation.write(body, level);
            body.write('}');
        }
    }
}
