/*
 * Cocoon action that checks a domain id inside a transaction. A numeric id must exist in
 * domain_tree, and the current user must own that domain. If either check fails, the action throws
 * ResourceNotFoundException. Blank or non-numeric ids pass unchecked. When nothing is thrown, it
 * returns null and supplies no sitemap parameters.
 */
package com.telteno.fspms.webreporting.actions

import com.telteno.common.db.JdbcUtils
import com.telteno.common.lang.FNumberFormatException
import com.telteno.common.lang.LongUtils
import com.telteno.common.lang.StringUtils
import com.telteno.fspms.webreporting.WebReportingAccessor
import org.apache.avalon.framework.parameters.Parameters
import org.apache.avalon.framework.thread.ThreadSafe
import org.apache.cocoon.ResourceNotFoundException
import org.apache.cocoon.acting.AbstractAction
import org.apache.cocoon.environment.Redirector
import org.apache.cocoon.environment.SourceResolver
import org.springframework.security.access.AccessDeniedException

class CheckDomainIdAction : AbstractAction(), ThreadSafe {

    override fun act(redirector: Redirector, resolver: SourceResolver, objectModel: Map<*, *>, src: String?,
                     parameters: Parameters): Map<*, *>? {
        WebReportingAccessor.getTxOperations().execute {
            val domainIdStr = parameters.getParameter("id")
            if (!StringUtils.isBlank(domainIdStr)) {
                try {
                    val domainId = LongUtils.parseLong(domainIdStr)

                    // A count of zero means no such domain, for example id 42 with no row gives
                    // "Domain 42 not found".
                    if (JdbcUtils.queryForInt(WebReportingAccessor.getDbOperations(), "SELECT COUNT(*) FROM domain_tree WHERE id=?", domainId) == 0) {
                        throw ResourceNotFoundException("Domain $domainIdStr not found")
                    }

                    // Any AccessDeniedException thrown in this block is caught below.
                    WebReportingAccessor.getSecurityValidator().userOwnsDomains(domainId)
                } catch (e: AccessDeniedException) {
                    // Denied access is reported like a missing domain and without the id, so the
                    // response does not reveal whether the domain exists.
                    throw ResourceNotFoundException("Domain is not available")
                } catch (ignore: FNumberFormatException) {
                    // Non-numeric ids are not checked here.
                }
            }
        }

        return null
    }
}
