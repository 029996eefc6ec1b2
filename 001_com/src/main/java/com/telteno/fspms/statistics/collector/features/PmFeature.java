/*
 * Features that report only a yes-or-no usage flag implement isUsed, and the default getValue
 * wraps that flag as JSON under the single key "used".
 */
package com.telteno.fspms.statistics.collector.features;

import com.telteno.common.json.util.JsonUtils;
import com.telteno.fspms.statistics.collector.ItemValue;
import com.google.common.collect.ImmutableMap;

public interface PmFeature extends ItemValue {

    boolean isUsed();

    @Override
    default String getValue() {
        return JsonUtils.toJson(ImmutableMap.of(
                "used", isUsed()
        ));
    }

}
