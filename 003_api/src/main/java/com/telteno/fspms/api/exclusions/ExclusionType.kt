/*
 * Exclusion kinds (file path, folder path, application hash, riskware name), each with a
 * snake_case DisplayableEntity id.
 */
package com.telteno.fspms.api.exclusions

import com.telteno.common.lang.DisplayableEntity

enum class ExclusionType(override val id: String) : DisplayableEntity {
    FILE_PATH("file_path"),
    FOLDER_PATH("folder_path"),
    APPLICATION_HASH("application_hash"),
    RISKWARE_SPYWARE_NAME("riskware_spyware_name")
}
