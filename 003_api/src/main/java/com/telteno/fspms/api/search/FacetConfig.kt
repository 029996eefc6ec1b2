package com.telteno.fspms.api.search

import java.io.Serializable

/**
 * Describes field for facet aggregation.
 */
interface FacetConfig : Serializable
