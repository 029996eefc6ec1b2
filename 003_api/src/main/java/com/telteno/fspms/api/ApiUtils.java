/*
 * Builds HTTP invoker client proxies and endpoint URLs for a server given by a base URL. The proxy
 * path wraps the service interface in a StreamHttpInvokerProxyFactoryBean and hands it a supplier,
 * so the service URL is derived from the supplier's current value whenever the bean asks for it.
 * Both URL builders keep only the protocol, host and port of the base URL, dropping any path or
 * query, and use port 8080 when none is given.
 */
package com.telteno.fspms.api;

import com.telteno.commons.java.spring.remoting.httpinvoker.StreamHttpInvokerProxyFactoryBean;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.function.Supplier;

import org.springframework.remoting.httpinvoker.HttpInvokerProxyFactoryBean;
import org.springframework.remoting.httpinvoker.HttpInvokerRequestExecutor;

public abstract class ApiUtils {

    public static <T> T createServiceRemotingProxy(String serverUrlString,
                                                   Class<T> interfaceClass,
                                                   HttpInvokerRequestExecutor requestExecutor) {
        // The fixed URL string is wrapped in a lambda so the supplier-based builder can be reused,
        // and the cast below checks the proxy against the requested interface.
        HttpInvokerProxyFactoryBean factoryBean = createHttpInvokerProxyFactoryBean(() -> serverUrlString,
                interfaceClass, requestExecutor);
        return interfaceClass.cast(factoryBean.getObject());
    }

    public static HttpInvokerProxyFactoryBean createHttpInvokerProxyFactoryBean(Supplier<String> serverUrlSupplier,
                                                                                Class interfaceClass,
                                                                                HttpInvokerRequestExecutor requestExecutor) {
        HttpInvokerProxyFactoryBean factoryBean = new StreamHttpInvokerProxyFactoryBean(
                () -> getServiceUrl(serverUrlSupplier.get(), interfaceClass));
        factoryBean.setServiceInterface(interfaceClass);
        factoryBean.setHttpInvokerRequestExecutor(requestExecutor);
        // The interface and request executor must be set before this call, because this is where
        // the proxy returned by getObject is created.
        factoryBean.afterPropertiesSet();
        return factoryBean;
    }

    private static String getServiceUrl(String serverUrlString, Class interfaceClass) {
        try {
            URL serverUrl = new URL(serverUrlString);
            return serverUrl.getProtocol() + "://" + serverUrl.getHost() + ":" + getServerPort(serverUrl)
                    + "/fspms/remoting/" + interfaceClass.getSimpleName();
        } catch (MalformedURLException e) {
            // A malformed base URL is rethrown unchecked, so callers get no checked exception.
            throw new RuntimeException(e);
        }
    }

    public static String getNotificationsUrl(String serverUrlString) {
        try {
            URL serverUrl = new URL(serverUrlString);
            return serverUrl.getProtocol() + "://" + serverUrl.getHost()
                    + ":" + getServerPort(serverUrl) + "/fspms/notification";
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }

    public static int getServerPort(URL serverUrl) {
        return replaceMissingWithDefault(serverUrl.getPort());
    }

    public static int getServerPort(URI serverUri) {
        return replaceMissingWithDefault(serverUri.getPort());
    }

    private static int replaceMissingWithDefault(int port) {
        return (port == -1) ? 8080 : port;
    }

}
