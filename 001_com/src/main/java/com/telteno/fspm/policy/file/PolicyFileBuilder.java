package com.telteno.fspm.policy.file;

/**
 * Receives the content of a policy file while it is parsed: single values, and tables as
 * startTable, their rows, endTable.
 */
public interface PolicyFileBuilder {

    void addValue(String oid, String value);

    /**
     * Every startTable is followed by its rows and then one endTable before any other call.
     */
    void startTable(String oid);

    void addRow(String[] values);

    void endTable();
}
