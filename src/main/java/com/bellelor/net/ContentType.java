package com.bellelor.net;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This is a bit of a catch-all for content type related things.
 */
public class ContentType {

    /**
     * protected constructor
     */
    protected ContentType() {
    }
    
    private final static int CSS_LENGTH = "text/css".length();
    
    /**
     * text/css
     */
    public final static String CSS = "text/css";
    
    private final static int HTML_LENGTH = "text/html".length();
    
    /**
     * text/html
     */
    public final static String HTML = "text/html";

    /**
     * application/xml
     */
    public final static String XML = "application/xml";

    /**
     * application/xhtml+xml
     */
    public final static String XHTML = "application/xhtml+xml";

    /**
     * application/atom+xml
     */
    public final static String ATOM = "application/atom+xml";
    
    public final static String TEXT_XML = "text/xml";

    /**
     * application/
     */
    public final static String APPLICATION = "application/";

    /**
     * xml
     */
    public final static String XML_APPLICATION_SUFFIX = "xml";
    
    private static Pattern applicationXmlPattern;
    
    static {
        // Allows optional leading spaces, then text/ or application/, then "xml" anywhere after.
        // For example, "application/atom+xml; charset=UTF-8" and "TEXT/XML" both match.
        applicationXmlPattern = Pattern.compile( "^ *(text/|application/).*xml;?.*",
                Pattern.CASE_INSENSITIVE );
    }

    /**
     * @param type content type string of the content in question
     * @return true if the content type is CSS
     */
    public static boolean isCss(String type) {

        // Case-insensitive prefix test, so "Text/CSS; charset=UTF-8" matches. A type shorter than
        // eight characters never does.
        return ( type != null ) && CSS.regionMatches(true,	// ignore case
        											 0,		// this offset
        											 type,  // other offset
        											 0,     
        											 CSS_LENGTH);
    }
    
    /**
     * @param type content type string of the content in question
     * @return true if the content type is HTML
     */
    public static boolean isHtml(String type) {

        // Same prefix rule as isCss, over nine characters.
        return ( type != null ) && HTML.regionMatches(true,	// ignore case
        											 0,		// this offset
        											 type,  // other offset
        											 0,     
        											 HTML_LENGTH);
    }

    /**
     * @param toMatch content type string of the content in question
     * @param matchingContentType content type string to match
     * @return true if the content type starts with the matching content type,
     *         or both are null
     */
    public static boolean isContentType(String toMatch, String matchingContentType) {
        if (matchingContentType != null) {
            // A null pattern matches only a null type. Otherwise this is the same prefix test,
            // e.g. ("application/xml;q=1", "application/xml") is true.
            return ( toMatch != null ) && matchingContentType.regionMatches(true,	// ignore case
                                                 0,		// this offset
                                                 toMatch,  // other offset
                                                 0,
																			   matchingContentType.length());
        } else {
            return (toMatch == null);
        }
    }

    /**
     * Is the content XML. This could have errors.
     *
     * @param contentType Content Type of url (sometimes contains the character encoding)
     * @return true if the URL is XML
     */
    public static boolean isXml(String contentType) {
        if (contentType != null) {
            Matcher matcher = applicationXmlPattern.matcher(contentType);
            return matcher.matches();
        }
        return false;
    }


    public static String stripParameters(String contentType) {
        if (contentType != null) {
            int semicolonPos = contentType.indexOf(';');
            // A semicolon at index 0, or no semicolon at all, returns the input untrimmed.
            // "text/html ; charset=UTF-8" becomes "text/html".
            if (semicolonPos > 0) {
                contentType = contentType.substring(0, semicolonPos).trim();
            }
        }
        return contentType;
    }

}
