/*
 * Spring condition that holds only when ProxyInstanceChecker reports this instance as a reverse
 * proxy.
 */
package com.telteno.fspms.proxy;

import com.telteno.commons.java.spring.context.BooleanCondition;
import com.telteno.fspms.ProxyInstanceChecker;

public class ReverseProxyCondition extends BooleanCondition {

    @Override
    public boolean matches() {
        return ProxyInstanceChecker.isReverseProxy();
    }
}
