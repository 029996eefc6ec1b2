/*
 * Holds one application record as an immutable, serializable value, together with a fluent builder
 * that collects its fields one call at a time. The id and domainCount fields default to zero,
 * while the five string fields must be supplied. The builder's setters can be chained in any
 * order, and build() must be called last.
 */
package com.telteno.fspms.api.app

import java.io.Serializable

data class Application(
    val id: Long = 0,
    val domainCount: Int = 0,
    val digest: String,
    val exeName: String,
    val version: String,
    val publisher: String,
    val description: String
) : Serializable {
    companion object {
        /**
         * A fixed serialVersionUID stops Java serialization from deriving one from the class
         * shape.
         */
        private const val serialVersionUID = 3090792002487990757L
    }

    /**
     * The constructor is private, so builders are obtained only through application().
     */
    class Builder private constructor() {
        private var id: Long = 0
        private var domainCount: Int = 0
        /**
         * The string fields are lateinit, so build() throws UninitializedPropertyAccessException
         * if any of them was never set.
         */
        private lateinit var digest: String
        private lateinit var exeName: String
        private lateinit var version: String
        private lateinit var publisher: String
        private lateinit var description: String

        companion object {
            @JvmStatic
            fun application() = Builder()
        }

        /**
         * Each setter returns the same builder through apply, which lets calls chain.
         */
        fun id(id: Long) = apply { this.id = id }

        fun domainCount(domainCount: Int) = apply { this.domainCount = domainCount }

        fun digest(digest: String) = apply { this.digest = digest }

        fun exeName(exeName: String) = apply { this.exeName = exeName }

        fun version(version: String) = apply { this.version = version }

        fun publisher(publisher: String) = apply { this.publisher = publisher }

        fun description(description: String) = apply { this.description = description }

        fun build() = Application(id, domainCount, digest, exeName, version, publisher, description)
    }
}
