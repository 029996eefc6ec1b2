/*
 * Receives one call per Cosmos setting path while a schema is walked.
 */
package com.telteno.fspms.service.policy;

public interface CosmosSchemaVisitor {

    void visitCosmosSetting(String path);
}
