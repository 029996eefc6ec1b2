/*
 * Builds the readable message, the description and a flat property map for a security event from
 * its engine, action, source and string details. getAlertMessage and getAlertDescription first try
 * an engine-specific builder that composes a resource key from detail values. That builder returns
 * null when it has no specific text for the case, and a generic per-engine resource is used
 * instead. getCustomProperties separately adds infection properties for engines whose details name
 * an object and a threat, then copies every detail under a prefixed key. The shared regexes and
 * label lists at the top keep DeepGuard parsing the same in the message and property paths.
 */
package com.telteno.fspms.connector.forwarding

import com.telteno.common.util.ResourceUtils

/**
 * Greedily matches everything up to and including the last forward or back slash, so removing the
 * match leaves only the final path component.
 */
private val directoryPathPattern = "^.*[\\\\/]".toRegex()
/**
 * Captures two decimal numbers, used as indexes into deepGuardRarities and deepGuardReputations
 * respectively.
 */
private val deepGuardRarityReputationRegex = "Rarity: (\\d+), Reputation: (\\d+)".toRegex()
private const val deepGuardRareApplicationType = "DeepGuard blocks a rare application"
/**
 * DeepGuard alert types whose message can also name the affected target; only these get the
 * '.target' key variant, and only when targetPath is defined.
 */
private val deepGuardAlertsWithTarget = setOf(
    "deep_guard.modifying_settings.block",
    "deep_guard.modifying_file_or_folder.block",
    "deep_guard.modifying_another_process.block",
    "deep_guard.ransomware.block")
/**
 * The position in each list is the number parsed from the DeepGuard name, e.g. rarity 1 maps to
 * 'rare' and reputation 3 maps to 'potentiallyUnwanted'.
 */
private val deepGuardRarities = listOf("unknown", "rare", "common")
private val deepGuardReputations = listOf("unknown", "clean", "harmful", "potentiallyUnwanted", "unwanted")

/**
 * Example: 'C:\Apps\tool.exe' becomes 'tool.exe' and '/usr/bin/curl' becomes 'curl'; a string
 * without any slash is returned unchanged.
 */
private fun String.getFileName(): String {
    return directoryPathPattern.replace(this, "")
}

internal fun getAlertMessage(engine: SecurityEventEngine,
                             action: SecurityEventAction,
                             source: String,
                             details: Map<String, String>): String {
    // The default message is built only when the engine-specific builder returns null.
    val detailedMessage = getDetailedAlertMessage(engine, action, source, details)
    val message = detailedMessage ?: getDefaultMessage(engine, action, source)
    // An unresolved resource key is replaced by a generic message
    return if (message.startsWith("severity_event_message")) {
        ResourceUtils.getResourceString("severity_event_message.not_available")
    } else message
}

/**
 * Uses the same fallback scheme as getAlertMessage, but only WEB_TRAFFIC_SCANNING has a specific
 * description, so every other engine gets the per-engine default.
 */
internal fun getAlertDescription(engine: SecurityEventEngine, details: Map<String, String>): String {
    val detailedDescription = getDetailedAlertDescription(engine, details)
    val description = detailedDescription ?: getDefaultDescription(engine)
    // An unresolved resource key is replaced by a generic description
    return if (description.startsWith("severity_event_description")) {
        ResourceUtils.getResourceString("severity_event_description.not_available")
    } else description
}

/**
 * Starts from the account name, adds infectedObject, malwareName and action for the engines listed
 * below, then copies every detail; any engine not listed gets only the account name and the
 * details.
 */
fun getCustomProperties(engine: SecurityEventEngine,
                                        details: Map<String, String>,
                                        action: SecurityEventAction,
                                        account: SecurityEventAccount): Map<String, String> {
    val properties = mutableMapOf<String, String>()
    properties["accountName"] = account.name
    when (engine) {
        SecurityEventEngine.FILE_SCANNING,
        SecurityEventEngine.MANUAL_SCANNING,
        SecurityEventEngine.REALTIME_SCANNING -> {
            // Uses the same filePath/object/path and name/infectionName precedence as the scanning
            // message, so the property and the message name the same object.
            val safeInfectedObjectPath = getSafeFilePath(details)
            val safeMalwareName = getSafeInfectionName(details)
            properties.putInfectionProperties(safeInfectedObjectPath, safeMalwareName, action)
        }
        SecurityEventEngine.DEEP_GUARD -> {
            // Names that match the rarity/reputation pattern or equal the rare-application label
            // get no infection properties; getDetailedAlertMessage formats them as separate cases,
            // and any other name is reported as the malware name.
            val isRarityReputation = deepGuardRarityReputationRegex.find(details.pull("name")) != null
            val isRareApplicationBlocked = details.pull("name") == deepGuardRareApplicationType
            if (!isRarityReputation && !isRareApplicationBlocked)
                properties.putInfectionProperties(details.pull("filePath"), details.pull("name"), action)
        }
        SecurityEventEngine.WEB_TRAFFIC_SCANNING -> {
            // The presence of alertType selects between two detail layouts, matching
            // getDetailedAlertMessage: url plus process for alerts, websiteUrl plus filePath
            // otherwise, keeping only the file name of the process or file.
            if (details.isDefined("alertType")) {
                properties.putInfectionProperties(details.pull("url"), details.pull("process").getFileName(), action)
            } else {
                properties.putInfectionProperties(details.pull("websiteUrl"), details.pull("filePath").getFileName(), action)
            }
        }
        SecurityEventEngine.AMSI ->
            properties.putInfectionProperties(details.pull("path"), details.pull("infectionName"), action)
        else -> {
            // Do not add custom properties
        }
    }
    // Each detail is copied with a 'details_' prefix, e.g. key 'name' becomes 'details_name', so
    // details cannot overwrite accountName or the infection keys set above.
    properties.putAll(details.mapKeys { "details_${it.key}" })
    return properties
}

/**
 * Writes the three keys used by every engine that reports an infection; the action is stored as
 * its id string.
 */
private fun MutableMap<String, String>.putInfectionProperties(path: String, name: String, action: SecurityEventAction) {
    this["infectedObject"] = path
    this["malwareName"] = name
    this["action"] = action.id
}

/**
 * Returns a formatted message, or null where the engine has no specific text for this case. Keys
 * are built from the engine id plus detail values, and getAlertMessage handles keys that do not
 * resolve. The when is an expression with no else branch, so every SecurityEventEngine constant
 * needs a branch here.
 */
private fun getDetailedAlertMessage(engine: SecurityEventEngine,
                                        action: SecurityEventAction,
                                        source: String,
                                        details: Map<String, String>): String? {
    return when (engine) {
        SecurityEventEngine.FILE_SCANNING,
        SecurityEventEngine.MANUAL_SCANNING,
        SecurityEventEngine.REALTIME_SCANNING -> {
            // All three scanning engines share the FILE_SCANNING key, so only the action id
            // changes the text.
            val resourceKey = "severity_event_message.${SecurityEventEngine.FILE_SCANNING.id}.${action.id}"
            when {
                // When infectionType is present, the event source supplies the file name;
                // otherwise both the malware name and the object path come from the details.
                details.isDefined("infectionType") -> {
                    val infectionType = details.getValue("infectionType")
                    ResourceUtils.getResourceString(resourceKey, infectionType, source.getFileName())
                }
                else -> {
                    val malwareName = getSafeInfectionName(details)
                    val objectPath = getSafeFilePath(details)
                    ResourceUtils.getResourceString(resourceKey, malwareName, objectPath.getFileName())
                }
            }
        }
        SecurityEventEngine.DEEP_GUARD -> {
            when {
                details.isDefined("name") -> {
                    val reputationRarityMatches = deepGuardRarityReputationRegex.find(details.pull("name"))
                    when {
                        reputationRarityMatches != null -> {
                            // Example: 'Rarity: 1, Reputation: 2' gives the key suffix
                            // 'rarity_rare.reputation_harmful'.
                            val rarity = reputationRarityMatches.groupValues[1].toInt()
                            val reputation = reputationRarityMatches.groupValues[2].toInt()
                            val rarityLabel = deepGuardRarities[rarity]
                            val reputationLabel = deepGuardReputations[reputation]
                            val resourceKey = "severity_event_message.${SecurityEventEngine.DEEP_GUARD.id}.rarity_$rarityLabel.reputation_$reputationLabel"
                            ResourceUtils.getResourceString(resourceKey, source)
                        }
                        details.pull("name") == deepGuardRareApplicationType -> {
                            val resourceKey = "severity_event_message.${SecurityEventEngine.DEEP_GUARD.id}.rare_application_blocked"
                            ResourceUtils.getResourceString(resourceKey, source)
                        }
                        else -> {
                            // Any other name becomes the first argument, with the source second,
                            // under a key chosen by the action id.
                            val resourceKey = "severity_event_message.${SecurityEventEngine.DEEP_GUARD.id}.action_${action.id}"
                            ResourceUtils.getResourceString(resourceKey, details.pull("name"), source)
                        }
                    }
                }
                else -> {
                    // Without a name, the alert type picks the key, and the source is always the
                    // first argument.
                    val alertType = details.pull("alertType")
                    val resourceKey = "severity_event_message.${SecurityEventEngine.DEEP_GUARD.id}.$alertType"
                    when {
                        details.isDefined("targetPath") && deepGuardAlertsWithTarget.contains(alertType) -> {
                            ResourceUtils.getResourceString("$resourceKey.target", source, details.pull("targetPath").getFileName())
                        }
                        else -> {
                            ResourceUtils.getResourceString(resourceKey, source)
                        }
                    }
                }
            }
        }
        SecurityEventEngine.WEB_TRAFFIC_SCANNING -> {
            when {
                details.isDefined("alertType") -> {
                    // Example: 'web_traffic_scanning.malicious.download' becomes
                    // 'malicious_download', the last segment of the alerts key.
                    val alertType = details.getValue("alertType")
                            .replace("web_traffic_scanning.", "")
                            .replace('.', '_')
                    val resourceKey = "severity_event_message.${SecurityEventEngine.WEB_TRAFFIC_SCANNING.id}.alerts.$alertType"
                    ResourceUtils.getResourceString(resourceKey, details.pull("url"), details.pull("process").getFileName())
                }
                else -> {
                    val resourceKey = "severity_event_message.${SecurityEventEngine.WEB_TRAFFIC_SCANNING.id}.actions.${action.id}"
                    ResourceUtils.getResourceString(resourceKey, details.pull("websiteUrl"), details.pull("filePath").getFileName())
                }
            }
        }
        SecurityEventEngine.AMSI -> {
            // An empty infection type becomes 'undefined', so the key keeps its three-part shape.
            val infectionType = details.pull("infectionType").ifEmpty { "undefined" }
            val resourceKey = "severity_event_message.${SecurityEventEngine.AMSI.id}.$infectionType.${action.id}"
            ResourceUtils.getResourceString(resourceKey, details.pull("path").getFileName())
        }
        SecurityEventEngine.WEB_CONTENT_CONTROL -> {
            when {
                // Only the WF_Category reason has specific text; any other reason returns null and
                // falls back to the default message.
                details.pull("reason") == "WF_Category" -> {
                    val resourceKey = "severity_event_message.${SecurityEventEngine.WEB_CONTENT_CONTROL.id}.${details.pull("reason")}.${action.id}"
                    // Only the first entry of a comma-separated list is shown, e.g. 'News,Games'
                    // yields 'News'.
                    ResourceUtils.getResourceString(resourceKey, details.pull("categories").split(',').first())
                }
                else -> {
                    // there is no alternative message for other reasons in web content control
                    null
                }
            }
        }
        SecurityEventEngine.DATA_GUARD -> {
            val resourceKey = "severity_event_message.${SecurityEventEngine.DATA_GUARD.id}.${action.id}"
            ResourceUtils.getResourceString(resourceKey, details.pull("targetData").getFileName())
        }
        SecurityEventEngine.BROWSING_PROTECTION -> {
            when {
                details.pull("reason") == "WF_Denied" -> {
                    val resourceKey = ("severity_event_message.${SecurityEventEngine.BROWSING_PROTECTION.id}" +
                            ".${details.pull("reason")}.${action.id}")
                    // This resource takes no arguments, because the key itself carries both the
                    // reason and the action.
                    ResourceUtils.getResourceString(resourceKey)
                }
                else -> {
                    // there is no alternative message for other reasons in browsing protection
                    null
                }
            }
        }
        SecurityEventEngine.CONNECTION_CONTROL -> {
            val resourceKey = "severity_event_message.${SecurityEventEngine.CONNECTION_CONTROL.id}.${action.id}"
            ResourceUtils.getResourceString(resourceKey, details.pull("process"))
        }
        SecurityEventEngine.REPUTATION_BASED_BROWSING -> {
            // Reasons outside this list return null and get the default message.
            val supportedReasons = listOf("BP_Suspicious", "BP_Harmful", "BP_Illegal")
            when {
                supportedReasons.contains(details.pull("reason")) -> {
                    val resourceKey = "severity_event_message.${SecurityEventEngine.REPUTATION_BASED_BROWSING.id}.${details.pull("reason")}.${action.id}"
                    ResourceUtils.getResourceString(resourceKey, details.pull("url"))
                }
                else -> {
                    // there is no alternative message for other reasons in reputation-based browsing
                    null
                }
            }
        }
        SecurityEventEngine.TAMPER_PROTECTION -> {
            // An explicit requestType wins; otherwise actionType maps 'service' to 'service_stop',
            // 'uninstall' to itself and anything else to 'unknown'.
            val requestType = when {
                details.isDefined("requestType") -> details.getValue("requestType")
                else -> {
                    when (details.pull("actionType")) {
                        "service" -> "service_stop"
                        "uninstall" -> "uninstall"
                        else -> "unknown"
                    }
                }
            }
            val resourceKey = "severity_event_message.${SecurityEventEngine.TAMPER_PROTECTION.id}.$requestType"
            // Each request type passes the argument set its resource expects: the rename types add
            // the target, the registry types pass the raw path, and the remaining types shorten
            // the path to a file name.
            when (requestType) {
                "uninstall" -> {
                    ResourceUtils.getResourceString(resourceKey, details.pull("initiator").getFileName())
                }
                "service_stop" -> {
                    ResourceUtils.getResourceString(resourceKey, details.pull("service"))
                }
                "rename_file", "rename_folder" -> {
                    ResourceUtils.getResourceString(
                            resourceKey,
                            details.pull("initiator").getFileName(),
                            details.pull("path"),
                            details.pull("target"))
                }
                "reg_rename_key", "reg_set_value", "reg_delete_value", "reg_delete_key" -> {
                    ResourceUtils.getResourceString(
                            resourceKey,
                            details.pull("initiator").getFileName(),
                            details.pull("path"))
                }
                else -> {
                    ResourceUtils.getResourceString(
                            resourceKey,
                            details.pull("initiator").getFileName(),
                            details.pull("path").getFileName())
                }
            }
        }
        SecurityEventEngine.FIREWALL -> {
            // The rule direction detail follows the action id as the last key segment.
            val resourceKey = "severity_event_message.${SecurityEventEngine.FIREWALL.id}.${action.id}.${details.pull("ruleDirection")}"
            ResourceUtils.getResourceString(resourceKey, details.pull("remoteAddress"), details.pull("process").getFileName())
        }
        SecurityEventEngine.CONNECTOR -> {
            val resourceKey = "severity_event_message.${SecurityEventEngine.CONNECTOR.id}.${details.pull("alertType")}"
            // daysFromLastUpdate is passed as the raw detail string.
            ResourceUtils.getResourceString(resourceKey, details.pull("daysFromLastUpdate"))
        }
        SecurityEventEngine.APPLICATION_CONTROL -> {
            val resourceKey = "severity_event_message.${SecurityEventEngine.APPLICATION_CONTROL.id}.${action.id}"
            when (action) {
                SecurityEventAction.BLOCKED,
                SecurityEventAction.REPORTED -> {
                    // An empty product name falls back to targetPath.
                    val name = when (val name = details.pull("targetProductName")) {
                        "" -> details.pull("targetPath")
                        else -> name
                    }
                    // Blocked and reported events pass ruleEvent, the target and ruleName; every
                    // other action names only the rule.
                    ResourceUtils.getResourceString(resourceKey, details.pull("ruleEvent"), name, details.pull("ruleName"))
                }
                else -> {
                    ResourceUtils.getResourceString(resourceKey, details.pull("ruleName"))
                }
            }
        }
        SecurityEventEngine.DEVICE_CONTROL -> {
            val alertType = details.pull("alertType")
            val resourceKey = "severity_event_message.${SecurityEventEngine.DEVICE_CONTROL.id}.$alertType"
            when {
                // Only blocked devices also name the applied rule.
                alertType == "device_control.device.blocked" -> {
                    ResourceUtils.getResourceString(resourceKey, details.pull("deviceName"), details.pull("appliedRule"))
                }
                else -> {
                    ResourceUtils.getResourceString(resourceKey, details.pull("deviceName"))
                }
            }
        }
        SecurityEventEngine.INTEGRITY_CHECKER -> {
            val alertType = details.pull("type")
            val resourceKey = "severity_event_message.${SecurityEventEngine.INTEGRITY_CHECKER.id}.$alertType"
            // The detection and tampering keys append the action id and tampering-action does not;
            // unknown types return null and use the default message.
            when (alertType) {
                "detection" -> {
                    ResourceUtils.getResourceString(
                        resourceKey.plus(".${action.id}"),
                        details.pull("detection.description"),
                        getSafeFilePath(details)
                    )
                }
                "tampering-action" -> {
                    ResourceUtils.getResourceString(
                        resourceKey,
                        details.pull("process-id"),
                        getSafeFilePath(details)
                    )
                }
                "tampering" -> {
                    ResourceUtils.getResourceString(
                        resourceKey.plus(".${action.id}"),
                        getSafeFilePath(details)
                    )
                }
                else -> null // Unsupported event type
            }
        }
        SecurityEventEngine.SETTING -> {
            val settingName = details.pull("settingName")
            val settingValue = details.pull("newValue")
            // Both the setting name and the new value become key segments, so each value needs its
            // own resource.
            val resourceKey = "severity_event_message.${SecurityEventEngine.SETTING.id}.$settingName.$settingValue"
            ResourceUtils.getResourceString(resourceKey)
        }
        // Ignores the details and the action and uses one fixed key.
        SecurityEventEngine.UNKNOWN -> ResourceUtils.getResourceString("severity_event_message.unknown")
    }
}

/**
 * getValue is reached only after isDefined succeeds for that key; the precedence is filePath, then
 * object, with path read through pull as the last fallback.
 */
private fun getSafeFilePath(details: Map<String, String>) = when {
    details.isDefined("filePath") -> details.getValue("filePath")
    details.isDefined("object") -> details.getValue("object")
    else -> details.pull("path")
}

/**
 * name takes precedence over infectionName, which is read through pull as the fallback.
 */
private fun getSafeInfectionName(details: Map<String, String>) = when {
    details.isDefined("name") -> details.getValue("name")
    else -> details.pull("infectionName")
}

/**
 * Only WEB_TRAFFIC_SCANNING picks a description, choosing by whether alertType is defined; every
 * other engine returns null.
 */
private fun getDetailedAlertDescription(engine: SecurityEventEngine,
                                            details: Map<String, String>): String? {
    return when (engine) {
        SecurityEventEngine.WEB_TRAFFIC_SCANNING -> {
            when {
                details.isDefined("alertType") ->
                    ResourceUtils.getResourceString("severity_event_description.${SecurityEventEngine.WEB_TRAFFIC_SCANNING.id}.alert")
                else ->
                    ResourceUtils.getResourceString("severity_event_description.${SecurityEventEngine.WEB_TRAFFIC_SCANNING.id}.action")
            }
        }
        else -> null
    }
}

/**
 * The action's localized label, looked up under 'actions.<id>', is the first argument and the raw
 * source the second, both filled into the per-engine message.
 */
private fun getDefaultMessage(engine: SecurityEventEngine,
                                  action: SecurityEventAction,
                                  source: String): String {
    return ResourceUtils.getResourceString(
        "severity_event_message.${engine.id}",
        ResourceUtils.getResourceString("actions.${action.id}"),
        source
    )
}

/**
 * Keyed only by engine id; getAlertDescription replaces the result when the key does not resolve.
 */
private fun getDefaultDescription(engine: SecurityEventEngine): String {
    return ResourceUtils.getResourceString("severity_event_description.${engine.id}")
}
