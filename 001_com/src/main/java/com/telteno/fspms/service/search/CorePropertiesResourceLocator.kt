package com.telteno.fspms.service.search

import java.nio.file.Path
import org.apache.solr.core.CoreContainer
import org.apache.solr.core.CoreDescriptor
import org.apache.solr.core.CorePropertiesLocator

/**
 * Supplies the single search core directly instead of discovering core.properties files.
 */
internal class CorePropertiesResourceLocator(private val solrHome: Path) : CorePropertiesLocator(solrHome) {

    /**
     * Always reports exactly one core named "fspm" rooted at solrHome, whatever files exist on
     * disk.
     */
    override fun discover(cc: CoreContainer): List<CoreDescriptor> =
            listOf(CoreDescriptor("fspm", solrHome, cc))
}
