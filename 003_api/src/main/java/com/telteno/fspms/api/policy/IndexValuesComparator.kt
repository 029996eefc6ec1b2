/*
 * Orders policy rows, given as lists of column strings, by their index columns in index order,
 * stopping at the first difference; the constructor marks which index positions are integer
 * columns.
 */
package com.telteno.fspms.api.policy

import com.telteno.common.util.IntList
import com.telteno.fspms.api.mib.ColumnMibNode
import com.telteno.fspms.api.mib.TableMibNode
import java.util.BitSet

/**
 * Compares policy table rows by the values of the table's index columns; integer index
 * columns are compared numerically, other columns as strings.
 */
class IndexValuesComparator(node: TableMibNode) : Comparator<List<String>> {

    private val indexColumns: IntList = node.indexColumns
    private val integerIndexColumns = BitSet()

    init {
        val columns = node.columnNodes
        for (i in 0 until indexColumns.size) {
            val columnMibNode = columns[indexColumns.getInt(i)] as ColumnMibNode
            if (columnMibNode.policyFileType.isInteger) {
                // Bit i is the index position, not the column number, as compare reads it.
                integerIndexColumns.set(i)
            }
        }
    }

    override fun compare(row1: List<String>, row2: List<String>): Int {
        if (row1 === row2) return 0

        for (i in 0 until indexColumns.size) {
            val indexColumn = indexColumns.getInt(i)
            val value1 = row1[indexColumn]
            val value2 = row2[indexColumn]
            // The identity check only skips work; equal but distinct strings still compare to 0.
            if (value1 !== value2) {
                val comparisonResult = compare(value1, value2, integerIndexColumns.get(i))
                if (comparisonResult != 0) return comparisonResult
            }
        }

        return 0
    }

    private fun compare(value1: String, value2: String, integerColumn: Boolean): Int {
        if (integerColumn) {
            // A value that isn't a valid long falls through to text comparison.
            try {
                return value1.toLong().compareTo(value2.toLong())
            } catch (ignore: NumberFormatException) {
            }

        }

        val comparisonResult = value1.compareTo(value2, true)
        // Case-insensitive first; strings differing only in case, e.g. "ABC" and "abc", are then
        // ordered case-sensitively, "ABC" first.
        return if (comparisonResult == 0) value1.compareTo(value2) else comparisonResult
    }
}
