package com.telteno.fspms.reporting.dto

import java.io.Serializable

/**
 * Report description.
 * @param id String[Required] String ID assigned to the report
 * @param name String[Required] If available, readable name of the report is returned (else ID is returned)
 * @param categories String[Required] Additional info describing category of the report.
 * @param hasTableData Boolean[Required] A value of <code>true</code> indicates that the report gives table data and
 *                                        <code>false</code> indicates that the report does not deliver .
 * @param hasLimitOptions Boolean[Required] A value of <code>true</code> indicates that the report gives options to limit the data, like time range and
 *                                           <code>false</code> indicates that no such options are available.
 */
data class ReportDescription(val id: String,
                             val name: String = id,
                             val categories: List<String>,
                             val predefined: Boolean = false,
                             val timeDependent: Boolean,
                             val hasTableData: Boolean,
                             val hasLimitOptions: Boolean) : Serializable {
    /**
     * The fixed serialVersionUID keeps serialized instances readable while the class stays
     * compatible; a field change that breaks compatibility should change this value, otherwise
     * deserialization of old data may fail or misread fields.
     */
    companion object {
        private const val serialVersionUID = -18651692724212L
    }
}
