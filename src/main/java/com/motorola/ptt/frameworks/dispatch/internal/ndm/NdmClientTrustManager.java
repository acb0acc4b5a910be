/*
 * Wraps the platform's default-algorithm trust manager so that NDM TLS checks are handed to it.
 * The constructor builds a TrustManagerFactory over the key store and keeps the first
 * X509TrustManager it returns. Each check and each issuer query is then forwarded unchanged.
 * Construction must succeed before any check can run, because a failed factory lookup, or a
 * factory with no X509 manager, throws KeyStoreException.
 */
package com.motorola.ptt.frameworks.dispatch.internal.ndm;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trust manager for the NDM client's TLS connections: checks go to the platform's X509 trust
 * manager built over the given key store (null: the system trust store).
 */
class NdmClientTrustManager implements X509TrustManager {

    /**
     * Set only by the constructor, and never null once construction returns, because the
     * constructor throws otherwise.
     */
    private X509TrustManager mDefaultTrustManager;

    public NdmClientTrustManager(KeyStore keystore) throws KeyStoreException {
        TrustManagerFactory factory;
        try {
            factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        } catch (NoSuchAlgorithmException e) {
            // Wrapped so that callers handle one checked exception type for every setup failure.
            throw new KeyStoreException(e);
        }
        factory.init(keystore);
        for (TrustManager tm : factory.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                mDefaultTrustManager = (X509TrustManager) tm;
                // Only the first X509 manager the factory returns is used; any later ones are
                // ignored.
                break;
            }
        }
        if (mDefaultTrustManager == null) {
            throw new KeyStoreException("no X509 trust manager");
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        mDefaultTrustManager.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        mDefaultTrustManager.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return mDefaultTrustManager.getAcceptedIssuers();
    }
}
