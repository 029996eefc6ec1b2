/*
 * Binds TableRowRepository to the search_queries table, passing the database, OID and tree
 * dependencies straight to its constructor.
 */
package com.telteno.fspms.service.search

import com.telteno.common.db.tree.TreeRepository
import com.telteno.fspms.db.DbOperations
import com.telteno.fspms.oid.OidRepository
import com.telteno.fspms.service.policy.TableRowRepository
import org.springframework.stereotype.Repository

/**
 * Spring registers this as a repository bean.
 */
@Repository
class SearchQueryRepository(
        dbOperations: DbOperations,
        oidRepository: OidRepository,
        treeRepository: TreeRepository
) : TableRowRepository(
        dbOperations,
        oidRepository,
        treeRepository,
        "search_queries"
)
