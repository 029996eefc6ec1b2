/*
 * Spring condition configured with the name indexingDisabled and the value false.
 */
package com.telteno.fspms.service.search.index

import com.telteno.commons.java.spring.context.BooleanSystemPropertyCondition

class SolrIndexingDisabledCondition : BooleanSystemPropertyCondition("indexingDisabled", false)
