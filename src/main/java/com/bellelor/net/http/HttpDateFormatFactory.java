package com.bellelor.net.http;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Supplies one shared formatter for HTTP dates such as "Sun, 06 Nov 1994 08:49:37 GMT". Every
 * caller of getHttpDateFormat gets that same instance.
 */
public class HttpDateFormatFactory  {

    private static Logger logger = Logger.getLogger(HttpDateFormatFactory.class.getName());

    /**
     * Locale.US keeps day and month names in English, whatever the default locale is.
     */
    private static DateFormat httpDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z",Locale.US);

    static {
        // Fall back to the default time zone if GMT is not available
        TimeZone tz = TimeZone.getTimeZone("GMT");
        if (tz == null) {
            tz = TimeZone.getDefault();
            logger.log(Level.SEVERE,"GMT Timezone not available using "+tz);
        }
        // Without this the formatter would use the JVM default zone and write local times.
        httpDateFormat.setTimeZone(tz);
    }

    /**
     * Get the HTTP date format
     * @return DateFormat with appriate locale and TimeZone
     */
    public static final DateFormat getHttpDateFormat() {
        return httpDateFormat;
    }

    /**
     * Format the HTTP date using HTTP locale
     * @param date
     * @return String of formated date
     */
    public static final synchronized String format(Date date) {
        return getHttpDateFormat().format(date);
    }

    /**
     * Parse the HTTP formated date string
     * @param httpDate String
     * @return Parsed date returns null if no valid date in string
     * @throws ParseException
     */
    public static final synchronized Date parse(String httpDate) throws ParseException {
        Date  returns = null;
        if (httpDate != null) {
            String clean = httpDate.trim();
            // A null, empty or all-whitespace string gives null rather than a ParseException.
            if (clean.length() > 0) {
                returns = getHttpDateFormat().parse(httpDate);
            }
        }
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE,"parse({0}) = {1}",new Object[] {httpDate,returns});
        }
        return returns;
    }

} // EOF
