/*
 * Base for stored profiles that clone or rename into T and test applicability per oid.
 */
package com.telteno.fspms.api.policy.profiles

import com.telteno.fspms.api.policy.CosmosTableItem

abstract class Profile<T> : CosmosTableItem() {
    abstract fun cloneProfile(cloneName: String): T
    abstract fun withName(name: String): T
    abstract fun isApplicableFor(oid: String): Boolean
}
