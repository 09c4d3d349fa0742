package com.bellelor.net.ssl;

import java.io.Serializable;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Default hostname verifier. Hands over to the platform's default hostname verifier.
 */
public class DefaultHostnameVerifier implements HostnameVerifier, Serializable {

    /**
     * Protected, so callers share the single instance from getDefaultInstance.
     */
    protected DefaultHostnameVerifier() {
        super();
    }

    /** Platform hostname verifier, taken before any replacement */
    private static final HostnameVerifier platformVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

    /** Instance */
    private static DefaultHostnameVerifier instance = new DefaultHostnameVerifier();

    /**
     * Return default instance
     * @return A DefaultHostnameVerifier
     */
    public static DefaultHostnameVerifier getDefaultInstance() {
        return instance;
    }

    /**
     * Verifies the requested hostname matches the hostname in the cert
     * @param urlHostname The hostname requested
     * @param certHostname The hostname in the cert returned
     * @return Boolean result - true if the hostnames match
     */
    public boolean verify(String urlHostname, String certHostname) {
        // A plain case-insensitive name comparison. A null requested name never matches.
        return urlHostname != null && urlHostname.equalsIgnoreCase(certHostname);
    }

    /**
     * Verifies using the platform's default hostname verifier
     * @param hostname The hostname requested
     * @param session The SSLSession being used
     * @return Boolean result of the platform verifier
     */
    @Override
    public boolean verify(String hostname, SSLSession session) {
        // Rejects every host when no platform verifier was captured. The instanceof check stops
        // verify from delegating back into this class if it was itself the captured default.
        return platformVerifier != null
                && !(platformVerifier instanceof DefaultHostnameVerifier)
                && platformVerifier.verify(hostname, session);
    }



}
// EOF DefaultHostnameVerifier
