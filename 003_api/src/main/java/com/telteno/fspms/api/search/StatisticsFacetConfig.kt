/*
 * Facet configuration naming a field and the statistic to compute over it.
 */
package com.telteno.fspms.api.search

data class StatisticsFacetConfig(val name: String,
                            val field: SearchField,
                            val statisticsFunction: StatisticsFunction
):  FacetConfig
