/*
 * Supplies TLS sockets whose enabled cipher suites are narrowed to a single RSA AES-128 CBC suite,
 * on top of an SSLContext initialised with an NdmClientTrustManager. Each createSocket overload
 * delegates to the context's factory and then restricts the returned socket to the same list that
 * both cipher-suite queries report.
 */
package com.motorola.ptt.frameworks.dispatch.internal.ndm;

import com.motorola.ptt.frameworks.logger.OLog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

class NdmClientSSLFactory extends SSLSocketFactory {
    private static final String TAG = NdmClientSSLFactory.class.getSimpleName();

    private final SSLSocketFactory factory;

    /**
     * Initialises a TLS context with null key managers, an NdmClientTrustManager built with null,
     * and a fresh SecureRandom. If any of the three caught exceptions occurs, it is logged and
     * factory stays null.
     */
    public NdmClientSSLFactory() {
        SSLContext context = null;
        try {

            context = SSLContext.getInstance("TLS");

            // Create the NDM client TrustManager
            TrustManager myTM[] = { new NdmClientTrustManager(null) };

            // Initialize the SSLContext with our TrustManager
            context.init(null, myTM, new SecureRandom());

        } catch (NoSuchAlgorithmException e) {
            OLog.e(TAG, "NoSuchAlgorithmException: ", e);
        } catch (KeyStoreException e) {
            OLog.e(TAG, "KeyStoreException: ", e);
        } catch (KeyManagementException e) {
            OLog.e(TAG, "KeyManagementException: ", e);
        }

        factory = (context != null) ? context.getSocketFactory() : null;
    }

    /**
     * The one suite used both when reporting suites and when enabling suites on every created
     * socket.
     */
    private final String[] ciphers = new String[] {
        "TLS_RSA_WITH_AES_128_CBC_SHA",
    };

    @Override
    public String[] getDefaultCipherSuites() {
        return ciphers;
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return ciphers;
    }

    @Override
    public Socket createSocket() throws IOException {
        // The cast relies on the delegate returning an SSLSocket. Enabling only the listed suite
        // limits the handshake to it, and setEnabledCipherSuites throws IllegalArgumentException
        // if the platform does not support that suite.
        Socket ret = factory.createSocket();
        ((SSLSocket) ret).setEnabledCipherSuites(ciphers);
        return ret;
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        Socket ret = factory.createSocket(host, port);
        ((SSLSocket) ret).setEnabledCipherSuites(ciphers);
        return ret;
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
            throws IOException {
        Socket ret = factory.createSocket(address, port, localAddress, localPort);
        ((SSLSocket) ret).setEnabledCipherSuites(ciphers);
        return ret;
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over an already connected socket; autoClose decides whether closing the TLS
        // socket also closes the underlying one.
        Socket ret = factory.createSocket(socket, host, port, autoClose);
        ((SSLSocket) ret).setEnabledCipherSuites(ciphers);
        return ret;
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        Socket ret = factory.createSocket(host, port);
        ((SSLSocket) ret).setEnabledCipherSuites(ciphers);
        return ret;
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        Socket ret = factory.createSocket(host, port, localHost, localPort);
        ((SSLSocket) ret).setEnabledCipherSuites(ciphers);
        return ret;
    }

}
