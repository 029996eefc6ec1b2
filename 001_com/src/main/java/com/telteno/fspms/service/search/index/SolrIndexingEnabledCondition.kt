/*
 * Wraps a new SolrIndexingDisabledCondition instance in NegatingCondition.
 */
package com.telteno.fspms.service.search.index

import com.telteno.commons.java.spring.context.NegatingCondition

class SolrIndexingEnabledCondition : NegatingCondition(SolrIndexingDisabledCondition())
