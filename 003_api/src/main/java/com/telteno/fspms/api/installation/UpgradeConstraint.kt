package com.telteno.fspms.api.installation

object UpgradeConstraint {
    private val SHIFT_UPGRADES = mapOf(
        Product.CLIENT_SECURITY to setOf(
            Product.CLIENT_SECURITY_PREMIUM
        ),
        Product.SERVER_SECURITY to setOf(
            Product.SERVER_SECURITY_PREMIUM,
            Product.EMAIL_AND_SERVER_SECURITY,
            Product.EMAIL_AND_SERVER_SECURITY_PREMIUM
        ),
        Product.SERVER_SECURITY_PREMIUM to setOf(
            Product.EMAIL_AND_SERVER_SECURITY_PREMIUM
        ),
        Product.EMAIL_AND_SERVER_SECURITY to setOf(
            Product.EMAIL_AND_SERVER_SECURITY_PREMIUM
        )
    )

    /**
     * Checks whether product can be upgraded with the package or not.
     * Currently, it can upgrade the same product with higher version or
     * shift to one of the allowed target products with the same or higher version.
     */
    @JvmStatic
    fun canBeUpgraded(productVersion: ProductVersion, aPackage: InstallationPackage): Boolean {
        // A hotfix package never upgrades, whatever its product or version.
        val canBeUpgraded: Boolean
        val installedVersion = productVersion.version
        if (aPackage.isHotfix) {
            canBeUpgraded = false
        } else if (aPackage.targetProduct == productVersion.product &&
            installedVersion != null &&
            aPackage.productVersion > installedVersion
        ) {
            canBeUpgraded = true
        } else if (SHIFT_UPGRADES.containsKey(productVersion.product)) {
            // A shift to another product also accepts the same version, so Server Security at a
            // version can move to Email and Server Security at that same version.
            val shiftTargets = SHIFT_UPGRADES[productVersion.product] ?: return false
            canBeUpgraded = shiftTargets.contains(aPackage.targetProduct) &&
                    installedVersion != null &&
                    aPackage.productVersion >= installedVersion
        } else {
            canBeUpgraded = false
        }
        return canBeUpgraded
    }
}
