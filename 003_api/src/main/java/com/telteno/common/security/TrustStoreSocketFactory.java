/*
 * An SSLSocketFactory whose sockets check peers against a composite trust manager: the default
 * Java trust store first, then the Windows-ROOT store when running on Windows and it can be
 * loaded. The lazily built Holder creates the trust manager once and builds the single factory
 * instance from it. getDefault and getCompositeX509TrustManager both hand out these shared
 * objects. Every socket and cipher-suite method forwards to a factory from a TLS context set up
 * with that trust manager and no client key.
 */
package com.telteno.common.security;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * TLS socket factory that trusts the certificates of the Java trust store and, on Windows, of the
 * operating system's root store. {@link #getDefault()} makes it usable as a JNDI LDAP socket
 * factory.
 */
public class TrustStoreSocketFactory extends SSLSocketFactory {

    /**
     * Initialization-on-demand holder: the JVM runs these initializers once, thread-safely, on
     * first use of getDefault or getCompositeX509TrustManager. TRUST_MANAGER is declared first
     * because INSTANCE is built from it. If either initializer throws, the class fails to
     * initialize and later accesses throw NoClassDefFoundError.
     */
    private static final class Holder {
        private static final X509TrustManager TRUST_MANAGER = createCompositeTrustManager();
        private static final TrustStoreSocketFactory INSTANCE = new TrustStoreSocketFactory(createSocketFactory(TRUST_MANAGER));
    }

    private final SSLSocketFactory delegate;

    private TrustStoreSocketFactory(final SSLSocketFactory delegate) {
        this.delegate = delegate;
    }

    /**
     * Static and public so that JNDI, when this class is named as its socket factory, can obtain
     * the instance; each call returns the same object.
     */
    public static SocketFactory getDefault() {
        return Holder.INSTANCE;
    }

    /**
     * A trust manager accepting a chain when any of the underlying trust stores accepts it.
     */
    public static X509TrustManager getCompositeX509TrustManager() {
        return Holder.TRUST_MANAGER;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        // Returns an unconnected socket from the delegate, which the caller connects later.
        return delegate.createSocket();
    }

    @Override
    public Socket createSocket(final Socket socket, final String host, final int port, final boolean autoClose) throws IOException {
        // Layers TLS over an already connected socket; when autoClose is true, closing the TLS
        // socket also closes the underlying one.
        return delegate.createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket(final String host, final int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(final String host, final int port, final InetAddress localHost, final int localPort) throws IOException {
        return delegate.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(final InetAddress host, final int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(final InetAddress address, final int port, final InetAddress localAddress, final int localPort) throws IOException {
        return delegate.createSocket(address, port, localAddress, localPort);
    }

    private static SSLSocketFactory createSocketFactory(final X509TrustManager trustManager) {
        try {
            final SSLContext context = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered; a null random lets the
            // context use its default SecureRandom.
            context.init(null, new TrustManager[]{trustManager}, null);
            return context.getSocketFactory();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot initialize TLS", e);
        }
    }

    private static X509TrustManager createCompositeTrustManager() {
        final List<X509TrustManager> trustManagers = new ArrayList<>();
        // Null makes TrustManagerFactory use the JVM's default trust store, which is therefore
        // always first in the list.
        trustManagers.add(trustManager(null));
        // Matches any os.name that starts with Windows; on other systems only the Java store is
        // used.
        if (System.getProperty("os.name", "").startsWith("Windows")) {
            try {
                final KeyStore windowsRoot = KeyStore.getInstance("Windows-ROOT");
                // The Windows-ROOT key store takes no stream or password; load reads the operating
                // system's root certificates.
                windowsRoot.load(null, null);
                trustManagers.add(trustManager(windowsRoot));
            } catch (GeneralSecurityException | IOException ignored) {
                // the Windows store is not available: the Java trust store alone is used
            }
        }
        return new CompositeTrustManager(trustManagers);
    }

    private static X509TrustManager trustManager(final KeyStore keyStore) {
        try {
            final TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init(keyStore);
            // Takes the first X509TrustManager the factory yields; finding none throws
            // IllegalStateException, just as an init failure does.
            return Arrays.stream(factory.getTrustManagers())
                    .filter(X509TrustManager.class::isInstance)
                    .map(X509TrustManager.class::cast)
                    .findFirst()
                    .orElseThrow(() -> new IllegalStateException("No X509 trust manager"));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot initialize trust store", e);
        }
    }

    /**
     * Accepts a chain when any member trust manager accepts it, trying them in list order.
     */
    private static final class CompositeTrustManager implements X509TrustManager {

        private final List<X509TrustManager> trustManagers;

        CompositeTrustManager(final List<X509TrustManager> trustManagers) {
            this.trustManagers = trustManagers;
        }

        @Override
        public void checkClientTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
            check(trustManager -> trustManager.checkClientTrusted(chain, authType));
        }

        @Override
        public void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
            check(trustManager -> trustManager.checkServerTrusted(chain, authType));
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // Concatenates the issuers of all stores in list order, so a CA present in both stores
            // appears twice.
            return trustManagers.stream()
                    .flatMap(trustManager -> Arrays.stream(trustManager.getAcceptedIssuers()))
                    .toArray(X509Certificate[]::new);
        }

        private void check(final Check check) throws CertificateException {
            CertificateException failure = null;
            // Stops at the first manager that accepts. If all reject, the last manager's exception
            // is thrown; when both the Java and Windows stores reject, that is the Windows store's
            // exception.
            for (final X509TrustManager trustManager : trustManagers) {
                try {
                    check.check(trustManager);
                    return;
                } catch (CertificateException e) {
                    failure = e;
                }
            }
            // An empty list leaves no failure to rethrow, so a generic exception is thrown
            // instead.
            throw failure != null ? failure : new CertificateException("No trust manager");
        }
    }

    /**
     * Like a Consumer but allowed to throw CertificateException, so the check lambdas can pass
     * rejections on to the caller.
     */
    @FunctionalInterface
    private interface Check {
        void check(X509TrustManager trustManager) throws CertificateException;
    }
}
