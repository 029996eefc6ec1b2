/*
 * Builds client endpoints for a remote server from a caller-supplied URL. Both public methods keep
 * only its protocol, host and port and append a fixed path, so any path or query in the input is
 * dropped. getPort supplies 8080 when the URL names no port, and a malformed URL is rethrown as an
 * unchecked RuntimeException.
 */
package com.telteno.fspms.api;

import com.telteno.commons.java.spring.remoting.httpinvoker.StreamHttpInvokerProxyFactoryBean;

import java.net.MalformedURLException;
import java.net.URL;

import org.springframework.remoting.httpinvoker.HttpInvokerProxyFactoryBean;
import org.springframework.remoting.httpinvoker.HttpInvokerRequestExecutor;

public abstract class ApiUtils {

    public static <T> T createFspmsRemotingProxy(final String serverUrlString, final Class<T> interfaceClass, final HttpInvokerRequestExecutor requestExecutor) {
        try {
            final URL serverUrl = new URL(serverUrlString);

            final HttpInvokerProxyFactoryBean factoryBean = new StreamHttpInvokerProxyFactoryBean();
            factoryBean.setServiceInterface(interfaceClass);
            factoryBean.setServiceUrl(serverUrl.getProtocol() + "://" + serverUrl.getHost() + ":" + getPort(serverUrl) + "/fspms/remoting/" + interfaceClass.getSimpleName());
            factoryBean.setHttpInvokerRequestExecutor(requestExecutor);
            // Must run after the setters, because it builds the proxy that getObject then returns.
            factoryBean.afterPropertiesSet();

            return interfaceClass.cast(factoryBean.getObject());
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }

    public static String getNotificationsUrl(final String serverUrlString) {
        try {
            final URL serverUrl = new URL(serverUrlString);

            return serverUrl.getProtocol() + "://" + serverUrl.getHost() + ":" + getPort(serverUrl) + "/fspms/notification";
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }

    private static int getPort(URL serverUrl) {
        int port = serverUrl.getPort();
        if (port == -1) {
            port = 8080;
        }
        return port;
    }

}
