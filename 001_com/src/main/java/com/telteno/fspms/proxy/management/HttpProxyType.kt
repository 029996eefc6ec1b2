/*
 * Lists the kinds of HTTP proxy setting, each identified by its string id.
 */
package com.telteno.fspms.proxy.management

import com.telteno.common.lang.Entity

enum class HttpProxyType(override val id: String) : Entity<String> {
    NO_PROXY("no_proxy"),
    DEFAULT_PROXY("default_proxy"),
    USER_DEFINED_PROXY("user_defined")
}
