package com.telteno.fspms.api.policy

import com.telteno.common.lang.DisplayableEntity

enum class DefinitionScope(override val id: String) : DisplayableEntity {
    PREDEFINED("predefined"),
    MY_SCOPE("my_scope"),
    SUB_ADMIN_SCOPE("sub_admin_scope")
}

/**
 * Returns scope of the item of the table which id is {@code itemId}. The scope depends on item's owner and identifier
 * of the domain for which all domain related data should be shown.
 *
 * @param tableOid - oid of the item table
 * @param itemId - identifier of the policy item
 * @param myRootDomainId - identifier of the "my" domain
 * @return scope of the given policy item
 */
fun DomainPolicies.getDefinitionScopeByItemId(tableOid: String, itemId: String, myRootDomainId: Long): DefinitionScope {
    // The item id is turned into a row id before the owner lookup, the same as
    // getItemOwnerPathByItemId does.
    val policyRowId = PolicyTableRow.getPolicyRowId(itemId)
    return getDefinitionScopeByRowId(tableOid, policyRowId, myRootDomainId)
}

/**
 * Returns scope of the item of the table which row id is {@code rowId}. For more details,
 * @see #getDefinitionScopeByItemId
 */
fun DomainPolicies.getDefinitionScopeByRowId(tableOid: String, rowId: String, myRootDomainId: Long): DefinitionScope {
    val itemOwnerPath: String? = this.getItemOwnerPathByRowId(tableOid, rowId)

    // An item without an owner path is treated as predefined.
    return when (itemOwnerPath) {
        null -> DefinitionScope.PREDEFINED
        else -> {
            // Slashes on both sides keep an id from matching as part of a longer one, e.g. domain
            // 12 does not match "/112/".
            val ownerPath = "/$itemOwnerPath"
            val myPath = "/$myRootDomainId/"

            when {
                ownerPath.endsWith(myPath) -> DefinitionScope.MY_SCOPE
                ownerPath.contains(myPath) -> DefinitionScope.SUB_ADMIN_SCOPE
                else -> DefinitionScope.PREDEFINED
            }
        }
    }
}

/**
 * Returns tree path to the domain for which the item of the table which id is {@code itemId} is owned
 *
 * @param tableOid - oid of the item table
 * @param itemId - identifier of the policy item
 * @return path (string where items of the path separated by slash)
 */
fun DomainPolicies.getItemOwnerPathByItemId(tableOid: String, itemId: String): String? {
    val policyRowId = PolicyTableRow.getPolicyRowId(itemId)
    return getItemOwnerPathByRowId(tableOid, policyRowId)
}

/**
 * Returns path of the item of the table which row id is {@code rowId}. For more details,
 * @see #getItemOwnerPathByItemId
 */
fun DomainPolicies.getItemOwnerPathByRowId(tableOid: String, rowId: String): String? =
        getDomainPathFor(tableOid, rowId)
