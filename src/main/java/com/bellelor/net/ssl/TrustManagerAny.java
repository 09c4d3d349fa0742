/*
 * Checks certificate chains by passing them to the first X509TrustManager of the platform's
 * default TrustManagerFactory. Initialising that factory with a null KeyStore makes it use the
 * default trust store. When no such manager can be obtained, both checks throw
 * CertificateException and no issuers are accepted.
 */
package com.bellelor.net.ssl;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 *
 * Checks certificates against the platform's default trust store
 */
public class TrustManagerAny implements X509TrustManager {

    /**
     * This empty array is what getAcceptedIssuers returns when there is no platform manager.
     */
    private X509Certificate[] acceptedIssuers = new X509Certificate[0];

    private final X509TrustManager platform = platformTrustManager();

    /**
     * This returns null on a GeneralSecurityException, or if the factory offers no
     * X509TrustManager.
     */
    private static X509TrustManager platformTrustManager() {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch(GeneralSecurityException gse) {
            return null;
        }
        return null;
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return platform == null ? acceptedIssuers : platform.getAcceptedIssuers();
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Without a platform manager, the chain is rejected rather than accepted.
        if (platform == null) {
            throw new CertificateException("No default trust manager available");
        }
        platform.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (platform == null) {
            throw new CertificateException("No default trust manager available");
        }
        platform.checkServerTrusted(chain, authType);
    }

}
