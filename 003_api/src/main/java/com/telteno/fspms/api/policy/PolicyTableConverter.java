package com.telteno.fspms.api.policy;

/**
 * Class that able to modify {@link PolicyTable} rows set
 */
public interface PolicyTableConverter {
    /**
     * Returns new policy table and converted content
     *
     * @param table -- Source table
     * @return -- New policy table instance with converted content
     */
    PolicyTable convert(PolicyTable table);
}
