/*
 * Base for statistics items whose value is a JSON object saying whether any host uses the feature
 * and how many hosts do.
 */
package com.telteno.fspms.statistics.collector.features

import com.telteno.common.json.util.JsonUtils
import com.telteno.fspms.statistics.collector.ItemValue
import java.time.Period

internal abstract class ClientFeature : ItemValue {

    companion object {
        @JvmField
        val OUTDATED_PERIOD: Period = Period.ofDays(30)
    }

    abstract val usingHostsCount: Int

    /**
     * Zero hosts gives used false and count 0, and three hosts gives used true and count 3.
     */
    override fun getValue(): String =
            JsonUtils.toJson(
                    mapOf(
                        "used" to (usingHostsCount > 0),
                        "usingHostsCount" to usingHostsCount
                    )
            )
}
