/*
 * Aggregate functions that a statistics facet can apply to a field.
 */
package com.telteno.fspms.api.search

enum class StatisticsFunction { MIN, MAX, AVG, SUM }
