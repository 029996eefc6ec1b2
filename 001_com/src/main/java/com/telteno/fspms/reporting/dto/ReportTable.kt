package com.telteno.fspms.reporting.dto

import com.fasterxml.jackson.annotation.JsonInclude
import java.io.Serializable

/**
 * Table data.
 *
 * @param columnTypes Map[String, ReportColumnType]
 *        Columns of the table and their related ReportColumnType descriptions.
 * @param rows List&lt;Map&lt;String, Any>[Required]
 *        Array of table row objects.
 *        Each row is a map containing table column IDs as attribute values.
 * @param totalCount Number[Required]
 * Total number of items in the table. Might include items that are not returned, subject to limit/offset parameters.
 * @param columnNames Map[String, String]
 *        Columns of the table and their display names.
 * @param name String[Optional] Title of the table
 */
data class ReportTable(val rows: List<Map<String, Any?>>,
                       val columnTypes: Map<String, ReportColumnType>,
                       val totalCount: Long,
                       val name:String = "",
                       @JsonInclude(JsonInclude.Include.NON_EMPTY)
                       val columnNames: Map<String,String> = emptyMap()) : Serializable {
    /**
     * The fixed serialVersionUID ties the serialized form to this value; changing fields
     * incompatibly without changing it can break reading previously serialized tables.
     */
    companion object {
        private const val serialVersionUID = -6682571L
    }
}
