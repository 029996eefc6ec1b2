package com.telteno.fspms.api.installation

object RepairConstraint {
    private val REPAIRERS = mapOf(
        Product.CLIENT_SECURITY to
                Product.CLIENT_SECURITY_PREMIUM
    )

    /**
     * Checks whether product can be repaired with the package or not.
     * Currently, it can re-install the same product and the same version.
     * Exception: Client Security Premium over Client Security.
     */
    @JvmStatic
    fun canBeRepaired(productVersion: ProductVersion, aPackage: InstallationPackage): Boolean {
        // A hotfix package never repairs, even for the same product and version.
        val canBeRepaired: Boolean
        if (aPackage.isHotfix) {
            canBeRepaired = false
        } else if (aPackage.targetProduct == productVersion.product &&
            aPackage.productVersion == productVersion.version
        ) {
            canBeRepaired = true
        } else if (REPAIRERS.containsKey(productVersion.product)) {
            // Client Security can be repaired by the Premium package only at the same version and
            // only when the installed product is a one-client install.
            val shiftTarget: Product = REPAIRERS[productVersion.product] ?: return false
            canBeRepaired = shiftTarget == aPackage.targetProduct && aPackage.productVersion == productVersion.version &&
                    productVersion.isOneClient
        } else {
            canBeRepaired = false
        }
        return canBeRepaired
    }
}
