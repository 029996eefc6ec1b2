/*
 * Marker event published once the Solr server bean has started.
 */
package com.telteno.fspms.service.search

object SolrServerStartedEvent
