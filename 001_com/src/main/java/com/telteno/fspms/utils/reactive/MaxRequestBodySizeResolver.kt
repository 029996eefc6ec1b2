/*
 * Turns a MaxRequestBodySize value into a byte count: the bean factory resolves placeholders, a
 * null value becomes an empty string, and Long.MAX_VALUE goes to LongUtils as the default.
 */
package com.telteno.fspms.utils.reactive

import com.telteno.common.lang.LongUtils
import org.springframework.beans.factory.config.ConfigurableBeanFactory
import org.springframework.stereotype.Component

@Component
class MaxRequestBodySizeResolver(private val beanFactory: ConfigurableBeanFactory) : (String?) -> Long {

    override fun invoke(value: String?): Long =
        LongUtils.parseLongIfValid(beanFactory.resolveEmbeddedValue(value ?: ""), Long.MAX_VALUE)
}
