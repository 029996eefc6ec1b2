package com.telteno.fspms.webreporting.pages;

import com.telteno.common.db.JdbcUtils;
import com.telteno.common.lang.StringUtils;
import com.telteno.fspms.auth.AuthUtils;
import com.telteno.fspms.webreporting.WebReportingAccessor;

import java.io.Serializable;

import org.apache.cocoon.environment.ObjectModelHelper;
import org.apache.cocoon.environment.Request;
import org.apache.cocoon.generation.ServiceableGenerator;
import org.apache.excalibur.source.SourceValidity;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Base for the report page generators: builds the cache key from the request and resolves the
 * domain a report runs for.
 */
public abstract class FspmwrAbstractGenerator extends ServiceableGenerator {

	public Serializable getKey() {
		Request request = ObjectModelHelper.getRequest(this.objectModel);
		String uri = request.getRequestURI();
		String query = StringUtils.normalizeNullToEmpty(request.getQueryString());
		// No separator is added, e.g. "/r" and "a=1" give "/ra=1"; with no query the key is the
		// URI alone.
		return uri + query;
	}

	public SourceValidity getValidity() {
		return null;
	}

	protected void addAttribute(final AttributesImpl attributes, final String name, final String value) {
		attributes.addAttribute("", name, name, "CDATA", value);
	}

	/**
	 * Returns the domain ID pointed in the request parameters ("id"). If no such domain exists or the parameter is not sent, it returns
	 * the domain ID of the authorized user as default.
	 * 
	 * @return domain id to be used
	 */
	protected long getDomainId() {
		// -1 stands in when "id" is absent; any id without a row in domain_tree falls back to the
		// user's domain.
		long domainId = this.parameters.getParameterAsLong("id", -1);
		
		// Is the ID valid?
		if (JdbcUtils.queryForInt(WebReportingAccessor.getDbOperations(), "SELECT COUNT(1) FROM domain_tree WHERE id=?",
				new Object[]{Long.valueOf(domainId)}) == 0) {
			domainId = AuthUtils.getAuthenticatedUserDomainId(WebReportingAccessor.getDbOperations());
		}
		
		return domainId;
	}
}
