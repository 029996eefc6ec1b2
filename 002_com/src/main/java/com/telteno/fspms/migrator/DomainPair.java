/*
 * Holds a legacy domain and a new API domain side by side in final fields that the constructor
 * sets once and two getters read back.
 */
package com.telteno.fspms.migrator;

import NortaZo.TelteNo.Administrator.domain.Domain;

final class DomainPair {
	
	private final Domain oldDomain;
	private final com.telteno.fspms.api.domain.Domain newDomain;
	
	public Domain getOldDomain() {
		return oldDomain;
	}
	public com.telteno.fspms.api.domain.Domain getNewDomain() {
		return newDomain;
	}
	
	public DomainPair(Domain oldDomain, com.telteno.fspms.api.domain.Domain newDomain) {
		this.oldDomain = oldDomain;
		this.newDomain = newDomain;
	}
	
}
