/*
 * Renders a PolicyExport into the policy file format as a stream of data buffers. An instance
 * holds per-call state in fields, so both static entry points create a fresh one. generate loads
 * the export's effective policies, generators and row filters into fields, writes a header and
 * then walks the Mibs tree. The visitor callbacks append braces, IDs, type names, values and
 * attribute lists to the shared policyFile buffer, while currentIndentationLevel tracks nesting.
 * The body is written through a signing wrapper when the export has a signer, and the output is
 * emitted as begin marker, signature, end marker, then body.
 */
package com.telteno.fspms.hostinterface;

import static com.telteno.common.lang.StringUtils.getAsciiBytes;
import static com.telteno.fspms.api.mib.PolicyFileSettingType.NULL;

import NortaZo.TelteNo.mib.MIBNode;

import com.telteno.common.lang.StringUtils;
import com.telteno.common.util.UnicodeUtils;
import com.telteno.commons.java.spring.reactive.DataBufferUtils;
import com.telteno.commons.java.spring.reactive.SignatureDataBuffer;
import com.telteno.commons.java.spring.reactive.SplittingDataBuffer;
import com.telteno.fspms.api.domain.Domain;
import com.telteno.fspms.api.mib.ColumnMibNode;
import com.telteno.fspms.api.mib.Mibs;
import com.telteno.fspms.api.mib.MibsVisitor;
import com.telteno.fspms.api.mib.PolicyFileSettingType;
import com.telteno.fspms.api.mib.SettingMibNode;
import com.telteno.fspms.api.mib.SubtreeMibNode;
import com.telteno.fspms.api.mib.TableMibNode;
import com.telteno.fspms.api.policy.MibEffectivePoliciesWrapper;
import com.telteno.fspms.api.policy.PolicyChoice;
import com.telteno.fspms.api.policy.PolicyExport;
import com.telteno.fspms.api.policy.PolicyRange;
import com.telteno.fspms.api.policy.PolicySetting;
import com.telteno.fspms.api.policy.PolicySettingGenerator;
import com.telteno.fspms.api.policy.PolicyTable;
import com.telteno.fspms.api.policy.PolicyTableColumn;
import com.telteno.fspms.api.policy.PolicyTableGenerator;
import com.telteno.fspms.api.policy.PolicyTableRow;
import com.telteno.fspms.api.policy.PolicyTableRowFilter;
import com.telteno.fspms.api.policy.PolicyValidationException;
import com.telteno.fspms.service.policy.PolicyTreeValidator;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.DataBufferFactory;

import reactor.core.publisher.Flux;

public final class PolicyFileGenerator extends PolicyTreeValidator implements MibsVisitor {

    /**
     * Begin and end markers frame the Base64 signature that precedes the body.
     */
    private static final byte[] BEGIN_SIGNATURE = getAsciiBytes(
            "------------------------BEGIN SIGNATURE------------------------\n");

    // Used in place of a signature when the export has no signer.
    private static final byte[] FAKE_SIGNATURE = getAsciiBytes(
            "abcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyzabcdefghijk=");

    /**
     * The trailing newline ends the signature block, so the body's format-version line starts on a
     * fresh line.
     */
    private static final byte[] END_SIGNATURE = getAsciiBytes(
            "\n-------------------------END SIGNATURE-------------------------\n");

    // Automatically added header, giving OID of all policy contents.
    private static final byte[] ENTERPRISES_OID = getAsciiBytes(MIBNode.ENTERPRISES_OID);

    /**
     * Always the first bytes of the body, followed by a newline.
     */
    private static final byte[] POLICY_FILE_FORMAT_VERSION = getAsciiBytes("8:version1");

    /**
     * A table header reads ID, then ":Table(", then the comma-separated column types, then ")=".
     */
    private static final byte[] TABLE_START = getAsciiBytes(":Table(");
    private static final byte[] TABLE_HEADER_END = getAsciiBytes(")=");
    private static final byte[] FIXED_SIZE_ATTR = getAsciiBytes(" (fixedsize)");

    /**
     * Attribute lists take the form " (final,range:B:E,choice:V1:V2)", with any subset present in
     * that order.
     */
    private static final byte[] ATTR_LIST_START = getAsciiBytes(" (");
    private static final byte[] FINAL_ATTR = getAsciiBytes("final");
    private static final byte[] RANGE_START = getAsciiBytes("range:");
    private static final byte[] CHOICE_START = getAsciiBytes("choice");

    private static final byte[] COMMENT_START = getAsciiBytes(" // ");

    private final DataBufferFactory dataBufferFactory;

    /**
     * These maps are keyed by node OID; a missing entry means the default applies, either no row
     * filtering or values taken from mibPolicies.
     */
    private Map<String, PolicyTableRowFilter> oidToRowFilterMap;
    private Map<String, PolicyTableGenerator> oidToPolicyTableGenerator;
    private Map<String, PolicySettingGenerator> oidToPolicySettingGenerator;

    private Indentation indentation;
    private boolean includeComments;
    /**
     * Target of every write: either the splitting body buffer itself or a SignatureDataBuffer
     * wrapping it.
     */
    private DataBuffer policyFile;
    private int currentIndentationLevel;
    /**
     * Reset in enterTable and used only to put commas between column types.
     */
    private int columnIndex;

    /**
     * Pretty format turns on both tab indentation and name comments; otherwise indentation is OFF
     * and no comments are written.
     */
    public static Flux<DataBuffer> generatePolicyFile(PolicyExport policyExport, boolean prettyFormat, 
            DataBufferFactory dataBufferFactory) throws PolicyValidationException {
        return new PolicyFileGenerator(dataBufferFactory).generate(
                policyExport, prettyFormat ? Indentation.TABS : Indentation.OFF, prettyFormat);
    }

    /**
     * Blocking variant: blockLast drains the stream, writing each buffer to out in order. An
     * IOException is rethrown unchecked and ends the stream.
     */
    public static void generatePolicyFile(PolicyExport policyExport, boolean prettyFormat, OutputStream out) 
            throws PolicyValidationException {
        generatePolicyFile(policyExport, prettyFormat, DataBufferUtils.DEFAULT_DATA_BUFFER_FACTORY)
                .map(DataBufferUtils::dataBufferToBytes).doOnNext(bytes -> {
            try {
                out.write(bytes);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }).blockLast();
    }

    private PolicyFileGenerator(DataBufferFactory dataBufferFactory) {
        this.dataBufferFactory = dataBufferFactory;
    }

    private Flux<DataBuffer> generate(PolicyExport policyExport, Indentation indentation, boolean includeComments)
            throws PolicyValidationException {
        // The fields are set before any writing because the visitor callbacks read them;
        // mibPolicies is inherited from PolicyTreeValidator.
        this.mibPolicies = new MibEffectivePoliciesWrapper(policyExport.getEffectivePolicies());
        this.oidToRowFilterMap = policyExport.getOidToRowFilterMap();
        this.oidToPolicyTableGenerator = policyExport.getOidToPolicyTableGeneratorMap();
        this.oidToPolicySettingGenerator = policyExport.getOidToPolicySettingGeneratorMap();
        this.indentation = indentation;
        this.includeComments = includeComments;
        this.setValidateOnlyAdminPolicies(policyExport.isAdminPolicies());
        this.currentIndentationLevel = 0;
        // Body output is split into chunks of 64 * 1024 = 65536 bytes.
        var policyFileBody = new SplittingDataBuffer(dataBufferFactory, 64 * 1024);
        try {
            // The signature depends on the complete body, so the whole body is written before the
            // Flux is built, and the signature goes ahead of it.
            byte[] signature = writePolicyFileSigningIfNeeded(policyExport, policyFileBody);
            DataBuffer beginSignatureBuffer = dataBufferFactory.wrap(BEGIN_SIGNATURE);
            DataBuffer signatureBuffer = dataBufferFactory.wrap(signature);
            DataBuffer endSignatureBuffer = dataBufferFactory.wrap(END_SIGNATURE);
            return Flux.just(beginSignatureBuffer, signatureBuffer, endSignatureBuffer).concatWith(policyFileBody.toFlux());
        } catch (Throwable e) {
            // On any failure the partly written body buffers are released before rethrowing, since
            // no subscriber will ever consume them.
            org.springframework.core.io.buffer.DataBufferUtils.release(policyFileBody);
            throw e;
        }
    }

    private byte[] writePolicyFileSigningIfNeeded(PolicyExport policyExport, SplittingDataBuffer policyFileBody) {
        byte[] signature;
        Signature signer = policyExport.getSigner();
        if (signer != null) {
            // getSignature runs only after writePolicyFile has sent the full body through this
            // wrapper, which holds the signer.
            policyFile = new SignatureDataBuffer(policyFileBody, signer);
            writePolicyFile(policyExport);
            signature = getSignature(signer);
        } else {
            policyFile = policyFileBody;
            writePolicyFile(policyExport);
            signature = FAKE_SIGNATURE;
        }
        return signature;
    }

    private void writePolicyFile(PolicyExport policyExport) {
        writeHeader(policyExport.getPolicyCounter(), policyExport.getDomain());
        writeObject(policyExport.getMibs(), policyExport.getProductOidToProductVersionMap());
    }

    private void writeHeader(String policyCounter, Domain domain) {
        writeFormatVersion();
        // The counter follows the version line with no separator and no newline of its own; the
        // host identity line supplies its own leading newline.
        writePolicyCounter(policyCounter);
        writeHostIdentity(domain);
    }

    private void writeFormatVersion() {
        policyFile.write(POLICY_FILE_FORMAT_VERSION);
        policyFile.write((byte) '\n');
    }

    private void writePolicyCounter(String policyCounter) {
        policyFile.write(getAsciiBytes(policyCounter));
    }

    private void writeHostIdentity(Domain domain) {
        // A null domain or a null identity leaves out the H line entirely.
        String hostIdentity = domain != null ? domain.getHostIdentity() : null;
        if (hostIdentity != null) {
            policyFile.write((byte) '\n');
            // For example, identity "abc" yields "\nH3:abc".
            policyFile.write((byte) 'H');
            writeStringValue(hostIdentity);
        }
    }

    private void writeObject(Mibs mibs, Function<String, Integer> productOidToProductVersionMap) 
            throws PolicyValidationException {
        // The outermost object holds ENTERPRISES_OID, with every MIB node nested one level deeper.
        writeOpeningBrace();
        policyFile.write(ENTERPRISES_OID);
        currentIndentationLevel++;
        mibs.accept(this, productOidToProductVersionMap);
        currentIndentationLevel--;
        writeClosingBrace();
    }

    @Override
    public void enterSubtree(SubtreeMibNode node) {
        writeOpeningBrace();
        node.addIdBytes(policyFile);
        writeComment(node.getName());
        // Incremented after the header so children indent one deeper; leaveSubtree decrements
        // before the closing brace so it lines up with the opening one.
        currentIndentationLevel++;
    }

    @Override
    public void leaveSubtree(SubtreeMibNode node) {
        currentIndentationLevel--;
        writeClosingBrace();
    }

    @Override
    public void visitSetting(SettingMibNode node) {
        super.visitSetting(node);
        // A custom generator registered for this OID takes precedence over the effective policy
        // value.
        PolicySetting setting = Optional.ofNullable(oidToPolicySettingGenerator.get(node.getOid()))
                .map(generator -> generator.createPolicySetting(mibPolicies, node))
                .orElseGet(() -> mibPolicies.getSetting(node));

        // A setting is written on one line as "{ID:TYPE=VALUE (attrs)}", with the optional comment
        // after it. Its closing brace is written inline, not through writeClosingBrace.
        writeOpeningBrace();
        node.addIdBytes(policyFile);
        policyFile.write((byte) ':');
        node.getPolicyFileType().addNameBytes(policyFile);
        policyFile.write((byte) '=');
        writeSettingValue(node, setting);
        writeValueAttributes(node, setting.isLockedOnClient(), setting.getPolicyChoices(), setting.getRange());
        policyFile.write((byte) '}');
        writeComment(node.getName());
    }

    private void writeSettingValue(SettingMibNode node, PolicySetting setting) {
        PolicyFileSettingType type = node.getPolicyFileType();
        // String types get a UTF-8 byte-length prefix, so "hello" becomes "5:hello"; the NULL type
        // writes no value at all.
        if (type.isString()) {
            setting.addValueLengthBytes(policyFile);
            policyFile.write((byte) ':');
        }
        if (type != NULL) {
            setting.addValueBytes(policyFile);
        }
    }

    @Override
    public void enterTable(TableMibNode node) {
        super.enterTable(node);
        writeOpeningBrace();
        node.addIdBytes(policyFile);
        policyFile.write(TABLE_START);
        // Reset so the first column of this table gets no leading comma.
        columnIndex = 0;
    }

    @Override
    public void visitColumn(ColumnMibNode node) {
        // With an index column of type A followed by a column of type B, the header reads
        // ":Table(iA,B)=".
        if (columnIndex > 0) {
            policyFile.write((byte) ',');
        }
        if (node.isIndex()) {
            policyFile.write((byte) 'i');
        }
        node.getPolicyFileType().addNameBytes(policyFile);
        columnIndex++;
    }

    @Override
    public void leaveTable(TableMibNode node) {
        // Called after all column callbacks, so the header is closed here and the rows follow.
        policyFile.write(TABLE_HEADER_END);
        writeComment(node.getName());
        PolicyTable table = getTable(node);
        writeTableContent(node, table);
        writeClosingBrace();
    }

    private PolicyTable getTable(TableMibNode node) {
        // Without a custom generator for this OID, the table comes from
        // mibPolicies.getClientOnlyTable.
        PolicyTableGenerator customTableGenerator = oidToPolicyTableGenerator.get(node.getOid());
        return customTableGenerator != null ? customTableGenerator.createPolicyTable(mibPolicies, node) 
                : mibPolicies.getClientOnlyTable(node);
    }

    private void writeTableContent(TableMibNode node, PolicyTable table) {
        currentIndentationLevel++;

        // No filter for this OID means every row is written.
        PolicyTableRowFilter rowFilter = oidToRowFilterMap.get(node.getOid());
        List<ColumnMibNode> columnNodes = node.getColumnNodes();
        boolean tableIsEmpty = true;
        boolean lockedOnClient = table.isLockedOnClient();

        for (PolicyTableRow row : table) {
            if (rowFilter == null || rowFilter.include(row)) {
                writeTableRow(columnNodes, table, row);
                tableIsEmpty = false;
            }
        }

        // tableIsEmpty counts only rows that passed the filter, so a table whose rows were all
        // filtered out is treated as empty.
        writeTableAttributes(lockedOnClient, tableIsEmpty);

        currentIndentationLevel--;
    }

    private void writeTableRow(List<ColumnMibNode> columnNodes, PolicyTable table, PolicyTableRow row) {
        writeOpeningBrace();
        currentIndentationLevel++;

        // Cells are paired by position: column node i goes with table.getColumns().get(i) and row
        // field i. The table's columns must follow the node's column order and number at least as
        // many.
        for (int i = 0, columnNum = columnNodes.size(); i < columnNum; ++i) {
            writeTableCell(columnNodes.get(i), table.isLockedOnClient(), 
                    table.getColumns().get(i), row, i);
        }

        currentIndentationLevel--;
        writeClosingBrace();
    }

    private void writeTableCell(ColumnMibNode node, boolean lockedOnClient, PolicyTableColumn column, 
            PolicyTableRow row, int fieldIndex) {
        // A cell is laid out like a setting value but with no ID or type, and every cell takes the
        // table-level lock flag.
        writeOpeningBrace();
        writeTableCellValue(node, row, fieldIndex);
        writeValueAttributes(node, lockedOnClient, column.getPolicyChoices(), column.getRange());
        policyFile.write((byte) '}');
        writeComment(node.getName());
    }

    private void writeTableCellValue(ColumnMibNode node, PolicyTableRow row, int fieldIndex) {
        PolicyFileSettingType type = node.getPolicyFileType();
        if (type.isString()) {
            row.addValueLengthBytes(fieldIndex, policyFile);
            policyFile.write((byte) ':');
        }
        if (type != NULL) {
            row.addValueBytes(fieldIndex, policyFile);
        }
    }

    private void writeValueAttributes(SettingMibNode node, boolean lockedOnClient, List<PolicyChoice> policyChoices, 
            PolicyRange range) {
        // needBracket stays true until the first attribute opens " ("; needComma becomes true once
        // any attribute is written. For example, a locked value with range 1..10 gives "
        // (final,range:1:10)".
        boolean needBracket = true, needComma = false;
        if (lockedOnClient) {
            policyFile.write(ATTR_LIST_START);
            needBracket = false;
            policyFile.write(FINAL_ATTR);
            needComma = true;
        }
        if (range != null) {
            if (needBracket) {
                policyFile.write(ATTR_LIST_START);
                needBracket = false;
            }
            if (needComma) {
                policyFile.write((byte) ',');
            }
            policyFile.write(RANGE_START);
            range.addBeginBytes(policyFile);
            policyFile.write((byte) ':');
            range.addEndBytes(policyFile);
            needComma = true;
        }
        if (CollectionUtils.isNotEmpty(policyChoices)) {
            if (needBracket) {
                policyFile.write(ATTR_LIST_START);
                needBracket = false;
            }
            // needComma is set by final or range, so a choice list is separated from either by a
            // comma.
            if (needComma) {
                policyFile.write((byte) ',');
            }
            policyFile.write(CHOICE_START);
            for (PolicyChoice choice : policyChoices) {
                policyFile.write((byte) ':');
                writeChoiceValue(node, choice);
            }
        }
        // The list is closed only if something opened it; with no attributes nothing is written.
        if (!needBracket) {
            policyFile.write((byte) ')');
        }
    }

    private void writeChoiceValue(SettingMibNode node, PolicyChoice choice) {
        PolicyFileSettingType type = node.getPolicyFileType();
        // Each choice uses the same length-prefixed form, so string choices "a" and "bc" give
        // "choice:1:a:2:bc".
        if (type.isString()) {
            choice.addValueLengthBytes(policyFile);
            policyFile.write((byte) ':');
        }
        if (type != NULL) {
            choice.addValueBytes(policyFile);
        }
    }

    /**
     * fixedsize is written only for locked tables. When no row was written, it goes on a new
     * indented line; otherwise it would land after the header's comment.
     */
    private void writeTableAttributes(boolean lockedOnClient, boolean tableIsEmpty) {
        if (lockedOnClient) {
            if (tableIsEmpty) {
                policyFile.write((byte) '\n');
                indentation.write(policyFile, currentIndentationLevel);
            }
            policyFile.write(FIXED_SIZE_ATTR);
        }
    }

    private void writeComment(String comment) {
        // Names are written as UTF-8, so comments may contain non-ASCII text.
        if (includeComments) {
            policyFile.write(COMMENT_START);
            UnicodeUtils.addUtf8Bytes(comment, policyFile);
        }
    }

    private void writeOpeningBrace() {
        policyFile.write((byte) '\n');
        indentation.write(policyFile, currentIndentationLevel);
        policyFile.write((byte) '{');
    }

    private void writeClosingBrace() {
        policyFile.write((byte) '\n');
        indentation.write(policyFile, currentIndentationLevel);
        policyFile.write((byte) '}');
    }

    private void writeStringValue(String value) {
        // The prefix counts UTF-8 bytes, not characters: "é" is written as "2:" followed by two
        // bytes.
        policyFile.write(StringUtils.getAsciiBytes(Integer.toString(UnicodeUtils.getUtf8Length(value))));
        policyFile.write((byte) ':');
        UnicodeUtils.addUtf8Bytes(value, policyFile);
    }

    private byte[] getSignature(Signature signer) {
        try {
            // Base64 keeps the signature printable between the text markers; SignatureException is
            // rethrown unchecked so it can escape the visitor flow.
            return Base64.getEncoder().encode(signer.sign());
        } catch (SignatureException ex) {
            throw new RuntimeException(ex);
        }
    }
}
