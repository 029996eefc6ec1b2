/*
 * Maps each monitored product component to the OIDs that report its version and its hotfixes, and
 * answers reverse lookups from a version OID back to its component. Each constant's lists are
 * copied into unmodifiable sets at construction. A static set, built after all constants exist,
 * collects every version OID for getProductOids. Display text comes from resources: getName uses
 * the constant name, and getSpecificVersion is overridden only by ANTI_VIRUS.
 */
package com.telteno.fspmwr.reports.status.product;

import com.telteno.common.util.ResourceUtils;
import com.telteno.fspms.api.mib.ComponentOid;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public enum ProductComponent {
	ANTI_VIRUS( 
			Arrays.asList(new ComponentOid[] {ComponentOid.FSAV_VERSION, ComponentOid.FSAVSS_LINUX_VERSION}), 
			Arrays.asList(new ComponentOid[] {ComponentOid.FSAV_HOTFIXES, ComponentOid.FSAVSS_LINUX_HOTFIXES})) {
		@Override
		public String getSpecificVersion(String oid, String version) {
			if( version == null) {
				return null;
			}
			if( ComponentOid.FSAVSS_LINUX_VERSION.getFullCode().equals( oid)) {
				return ResourceUtils.getResourceString("linux-security", new Object[] { version});
			} else {
				return version;
			}
		}
	},
	ANTI_SPYWARE( 
			Arrays.asList(new ComponentOid[] {ComponentOid.FSASW_VERSION}), 
			Arrays.asList(new ComponentOid[] {ComponentOid.FSASW_HOTFIXES})),
	MSEXCHANGE_AGENT( 
			Arrays.asList(new ComponentOid[] {ComponentOid.MSEXAGNT_VERSION}), 
			Arrays.asList(new ComponentOid[] {ComponentOid.MSEXAGNT_HOTFIXES})),
	INTERNET_SHIELD( 
			Arrays.asList(new ComponentOid[] {ComponentOid.FSFW_VERSION}), 
			Arrays.asList(new ComponentOid[] {ComponentOid.FSFW_HOTFIXES})),
	/**
	 * Email and web traffic scanning declare no hotfix OIDs, so they add nothing to getHotfixOids
	 * or to Hotfixes.
	 */
	EMAIL_SCANNING( 
			Arrays.asList(new ComponentOid[] {ComponentOid.FSES_VERSION}), 
			Collections.<ComponentOid>emptyList()),
	WEB_TRAFFIC_SCANNING( 
			Arrays.asList(new ComponentOid[] {ComponentOid.FSWTS_VERSION}), 
			Collections.<ComponentOid>emptyList()),
	BROWSING_PROTECTION(
			Arrays.asList(new ComponentOid[] {ComponentOid.FSBP_VERSION}), 
			Arrays.asList(new ComponentOid[] {ComponentOid.FSBP_HOTFIXES})),
	SYSTEM_CONTROL( 
			Arrays.asList(new ComponentOid[] {ComponentOid.FSHIPS_VERSION}), 
			Arrays.asList(new ComponentOid[] {ComponentOid.FSHIPS_HOTFIXES})),
	AUTOMATIC_UPDATE_AGENT( 
			Arrays.asList(new ComponentOid[] {ComponentOid.FSAUA_VERSION}), 
			Arrays.asList(new ComponentOid[] {ComponentOid.FSAUA_HOTFIXES})),
	MANAGEMENT_AGENT( 
			Arrays.asList(new ComponentOid[] {ComponentOid.FSMA_VERSION}), 
			Arrays.asList(new ComponentOid[] {ComponentOid.FSMA_HOTFIXES}));

	private static final Set<ComponentOid> OIDS; 

	static {
		Set<ComponentOid> oids = new HashSet<ComponentOid>();
		for (ProductComponent component : values()) {
			oids.addAll(component.getVersionOids());
		}
		OIDS = Collections.unmodifiableSet(oids);		
	}
	
	public static Collection<ComponentOid> getProductOids() {
		return OIDS;
	}
	
	/**
	 * Returns the first constant, in declaration order, whose version set holds the OID, or null
	 * if none does.
	 */
	public static ProductComponent getProductComponentByVersionOid(ComponentOid versionOid) {
		for (ProductComponent productComponent : values()) {
			if (productComponent.getVersionOids().contains( versionOid))
				return productComponent;
		}
		return null;
	}
	
	/**
	 * Compares against getFullCode of each version OID. A null or unknown string matches nothing
	 * and yields null.
	 */
	public static ProductComponent getProductComponentByVersionOid(String versionOid) {
		for (ProductComponent productComponent : values()) {
			for (ComponentOid oid : productComponent.getVersionOids()) {
				if( oid.getFullCode().equals( versionOid))
					return productComponent;
			}
		}
		return null;
	}
	
	private final Set<ComponentOid> versionOids;
	private final Set<ComponentOid> hotfixOids;

	/**
	 * Copying into HashSets means later changes to the passed lists never reach the constant, and
	 * a repeated OID is kept once.
	 */
	private ProductComponent(List<ComponentOid> versionOids, List<ComponentOid> hotfixOids) {
		this.versionOids = Collections.unmodifiableSet(new HashSet<ComponentOid>(versionOids));
		this.hotfixOids = Collections.unmodifiableSet(new HashSet<ComponentOid>(hotfixOids));
	}
	
	public Set<ComponentOid> getVersionOids() {
		return versionOids;
	}

	public Set<ComponentOid> getHotfixOids() {
		return hotfixOids;
	}
	
	public String getName() {
		return ResourceUtils.getResourceString(name());
	}
	
	public String getSpecificVersion(String oid, String version) {
		// Components may override this to present the version of a specific OID differently.
		return version;
	}
}
