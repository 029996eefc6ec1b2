/*
 * Base class for this package's generators. It provides a cache key built from the request URI and
 * query, a null validity, a helper for CDATA attributes and the resolution of the requested domain
 * id against the domain_tree table.
 */
package com.telteno.fspmwr.pages;

import com.telteno.common.lang.LongUtils;
import com.telteno.fspmwr.WebReportingContext;

import java.io.Serializable;

import org.apache.cocoon.environment.ObjectModelHelper;
import org.apache.cocoon.environment.Request;
import org.apache.cocoon.generation.ServiceableGenerator;
import org.apache.excalibur.source.SourceValidity;
import org.xml.sax.helpers.AttributesImpl;

public abstract class FspmwrAbstractGenerator extends ServiceableGenerator {

    public Serializable getKey() {
        Request request = ObjectModelHelper.getRequest(objectModel);
        String uri = request.getRequestURI();
        String query = request.getQueryString();
        // A missing query becomes empty, so the key is the URI alone. No separator is added:
        // "/tree" with "id=5" gives "/treeid=5".
        query = null == query ? "" : query;

        StringBuilder builder = new StringBuilder(uri.length() + query.length());
        builder.append(uri).append(query);

        return builder.toString();
    }

    public SourceValidity getValidity() {
        // No cache validity.
        return null;
    }

    protected void addAttribute(AttributesImpl attributes, String name, String value) {
        attributes.addAttribute("", name, name, "CDATA", value);
    }

    /**
     * @return the <code>id</code> parameter value, or the root domain id when no domain with that id exists.
     */
    protected Long getDomainId() {
        // A missing "id" parameter becomes -1.
        Long domainId = LongUtils.asLong(parameters.getParameterAsLong("id", -1));

        // The id is checked against the domain_tree table; when no row matches, as with -1, the
        // root domain id is used instead.
        int count = WebReportingContext.getDbOperations().queryForInt("SELECT COUNT(*) FROM domain_tree WHERE id=?", new Object[] { domainId });
        if (count == 0) {
            domainId = LongUtils.asLong(WebReportingContext.getDomainTree().getRootDomainId());
        }
        return domainId;
    }
}
