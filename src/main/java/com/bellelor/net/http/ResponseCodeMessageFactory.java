/*
 * Turns HTTP response codes into status text, such as "404" plus the text found for that code,
 * using a resource bundle named after the runtime class plus "Resources". The bundle is loaded on
 * the first getMessage call and kept in the instance; getDefaultMessage goes through the shared
 * default instance. It also classifies codes as redirects, by an inclusive range or by a fixed set
 * of temporary codes.
 */
package com.bellelor.net.http;

import java.util.ListResourceBundle;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Factory for manufacturing default message given a response code
 *
 */
public class ResponseCodeMessageFactory {

    /** Defalt instace */
    protected static ResponseCodeMessageFactory defaultInstance = new ResponseCodeMessageFactory();

    /** 405 */
    public static final int METHOD_NOT_ALLOWED = 405;

    public static final int HTTPMinRedirect = 300;
    public static final int HTTPMaxRedirect = 399;
    public static final int REDIRECT_TEMP_GET = 307;

    /**
     * Convenience method for is reponsse code is a redirect
     * @param code
     * @return  HTTPMinRedirect &lt;= code &lt;= HTTPMaxRedirect
     */
    public static boolean isHttpResponseCodeRedirect(int code) {
        // The range includes both ends: 300 and 399 give true, 400 gives false.
        return   code >= HTTPMinRedirect && code <= HTTPMaxRedirect;
    }

    /**
     * Convenience method for is reponse code is a temporary redirect
     * @param responseCode
     * @return true if temporary(307) or temp(304) or determine temporary(302)
     */
    public static boolean isHttpResponseCodeRedirectTemp(int responseCode) {
        // Only 302, 307 and 304 count as temporary, so 301 or 303 give false.
        if (responseCode == 302) {
            return true;  // determine temporary
        }
        if (responseCode == REDIRECT_TEMP_GET) {
            return true; // temporary
        }
        if (responseCode == 304) {
            return true; // temporary
        }
        return false;
    }

    public static String getDefaultMessage(int code) {
        return defaultInstance.getMessage(code);
    }

    private ResourceBundle resources = null;

    private String getResourceBundleName() {
        // getClass is used so that a subclass looks up a bundle named after itself.
        return this.getClass().getName()+"Resources";
    }

    /** Null resource bundle */
    private class NullResourceBundle extends ListResourceBundle {

        @Override
        public Object[][] getContents() {
            return contents;
        }

        /**
         * The single entry has a non-numeric key, so no code key ever matches it and lookups fall
         * through to the "Unknown" text.
         */
        private final Object[][] contents = {
            {"x","x"}
        };

    }

    public String getMessage(int code) {
        // After a failed load the fallback bundle is stored, so later calls do not retry the load.
        if (resources == null) {
            try {
                String resourceBundleName = getResourceBundleName();
                ClassLoader classLoader = getClass().getClassLoader();
                if (classLoader != null) {
                    resources = ResourceBundle.getBundle(resourceBundleName, Locale.getDefault(), classLoader);
                } else {
                    resources = ResourceBundle.getBundle(resourceBundleName,Locale.getDefault());
                }
             } catch(MissingResourceException mre) {
                 Logger.getLogger(this.getClass().getName()).log(Level.WARNING, "Response codes missing", mre);
                 resources = new NullResourceBundle();
             }
        }
        String returns = null;
        String key = Integer.toString(code);
        try {
            // Positive codes get the key prepended, e.g. 404 gives "404 " plus the bundle text.
            // Zero or negative codes return the bare bundle text.
            if (code > 0) {
                returns = key + " " + resources.getString(key);
            } else {
                returns = resources.getString(key);
            }
        } catch(MissingResourceException mre) {
            try {
                // Falls back to the class key: 404/100 is 4, so the key is "4xx". If that is also
                // missing, the result is "404 Unknown".
                returns = key + ' ' + resources.getString(Integer.toString(code/100) + "xx");
            } catch(MissingResourceException mre2) {
                returns = key + " Unknown";
            }
        }
        return returns;
    }

} // EOF
