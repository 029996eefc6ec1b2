package com.telteno.fspms.api.policy

/**
 * A factory for creating targeted policy setting generators.
 *
 * @see PolicySettingGenerator
 * */
interface PolicySettingGeneratorFactory {
    /**
     * Create a targeted [PolicySettingGenerator].
     *
     * @return A new [PolicySettingGenerator] that has access to a set of targeted configuration nodes.
     * */
    fun createSettingGenerator(): PolicySettingGenerator
}
