package com.telteno.fspms.api.policy;

/**
 * Interface to create the PolicyTableGenerator implementation.
 */
public interface PolicyTableGeneratorFactory
{
    /**
     * Use this constant as the source oid if the table is not generated from policy data.
     */
    String NOT_FROM_POLICY = null;


    /**
     * The oid of the SNMP table which holds data on this table in the tree.
     */
    String getSourceOid();


    /**
     * Creates a generator for the given local policy version.
     */
    PolicyTableGenerator createPolicyTableGenerator(long localPolicyVersion);
}
