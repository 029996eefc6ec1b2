/*
 * Base for profile items that can produce renamed or cloned copies of type T and report which OIDs
 * they apply to.
 */
package com.telteno.fspms.db.migration

abstract class Profile<T> : CosmosTableItem() {
    abstract fun cloneProfile(cloneName: String): T
    abstract fun withName(name: String): T
    abstract fun isApplicableFor(oid: String): Boolean

    abstract val name: String
}
