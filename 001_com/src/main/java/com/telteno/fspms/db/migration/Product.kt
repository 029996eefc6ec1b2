package com.telteno.fspms.db.migration

import com.telteno.common.lang.DisplayableEntity

/**
 * @property id product identifier
 */
enum class Product(override val id: String) : DisplayableEntity {

    /**
     * Atlant product.
     */
    ATLANT("atlant");

}
