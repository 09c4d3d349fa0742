/*
 * Exercises small helpers, one test each: a short display form of URLs, removing named query
 * parameters, content type matching, an extension-based file name map installed for URLConnection,
 * UTF-8 URL encoding, a stream that detects gzip, HTTP dates in GMT and HTTP status messages.
 */
package com.bellelor.net;

import static org.junit.jupiter.api.Assertions.*;

import com.bellelor.io.GZIPAutoInputStream;
import com.bellelor.net.http.HttpDateFormatFactory;
import com.bellelor.net.http.ResponseCodeMessageFactory;
import com.bellelor.net.url.ParameterDeleter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;

class SmallToolsTest {

    @Test
    void urlFormatterShowsAShortForm() {
        UrlFormatter formatter = new UrlFormatter();
        assertEquals("page.html?x=1", formatter.urlToString("http://example.com/dir/page.html?x=1"));
        // With no path, the short form is host and port followed by a slash.
        assertEquals("example.com:8080/", formatter.urlToString("http://example.com:8080"));
        // File names are cut to the default maximum of 24 characters: the first 24 of
        // "a-rather-long-file-name-here.html" end at "name-".
        assertEquals("a-rather-long-file-name-", formatter.urlToString("http://example.com/a-rather-long-file-name-here.html"));
        // A string that is not a URL keeps its last 24 characters instead: the 28-character input
        // loses "sure".
        assertEquals("ly-not-a-url-just-a-path", formatter.urlToString("surely-not-a-url-just-a-path"));
        formatter.setMaxLength(4);
        // With the maximum at 4, "page.html" shortens to "page".
        assertEquals("page", formatter.urlToString("http://example.com/page.html"));
    }

    @Test
    void parameterDeleterRemovesNamedParameters() {
        ParameterDeleter deleter = new ParameterDeleter();
        deleter.setParameterName(new String[] {"pw", "a.b"});
        // Names match exactly and not as patterns: "a.b" does not remove aXb, and "pw" does not
        // remove pwd. The remaining pairs keep their ampersands.
        assertEquals("a=1&aXb=3&pwd=4", deleter.deleteParameters("pw=x&a=1&a.b=2&aXb=3&pwd=4"));
        // Removing the only parameter leaves an empty string.
        assertEquals("", deleter.deleteParameters("pw="));
        deleter.setParameterName(null);
        // With no names set nothing is removed, but the empty pair before the leading ampersand is
        // dropped.
        assertEquals("pw=1", deleter.deleteParameters("&pw=1"));
    }

    @Test
    void contentTypes() {
        // Matching ignores case and any parameters after the semicolon, but needs the whole type,
        // so "text/cs" fails.
        assertTrue(ContentType.isCss("Text/CSS; charset=UTF-8"));
        assertFalse(ContentType.isCss("text/cs"));
        assertTrue(ContentType.isHtml("text/html"));
        assertFalse(ContentType.isHtml(null));
        // isXml accepts a +xml suffix, while isContentType against the XML constant compares the
        // bare type, so xhtml+xml is rejected there.
        assertTrue(ContentType.isXml("application/atom+xml; charset=UTF-8"));
        assertTrue(ContentType.isXml("TEXT/XML"));
        assertFalse(ContentType.isXml("text/plain"));
        assertTrue(ContentType.isContentType("application/xml;q=1", ContentType.XML));
        assertFalse(ContentType.isContentType("application/xhtml+xml", ContentType.XML));
        // Two nulls count as a match.
        assertTrue(ContentType.isContentType(null, null));
        // The space before the semicolon is trimmed, while a value that starts with the separator
        // is returned unchanged.
        assertEquals("text/html", ContentType.stripParameters("text/html ; charset=UTF-8"));
        assertEquals(";x", ContentType.stripParameters(";x"));
    }

    @Test
    void fileNameMapOverridesByExtensionOnceInstalled() {
        MutableFileNameMap map = new MutableFileNameMap();
        map.setContentTypeForExtension("foo", "application/x-foo");
        map.setContentTypeForExtension("html", "text/x-html");
        // Once installed, URLConnection's guesses use this map: extensions match in any case, its
        // own entries win over the platform's for html, other extensions such as png fall through,
        // and a name without an extension gives null.
        map.install();
        assertEquals("application/x-foo", URLConnection.guessContentTypeFromName("Report.FOO"));
        assertEquals("text/x-html", URLConnection.guessContentTypeFromName("index.html"));
        assertEquals("image/png", URLConnection.guessContentTypeFromName("picture.png"));
        assertNull(URLConnection.guessContentTypeFromName("no-extension"));
    }

    @Test
    void urlEncodingInUtf8() {
        // Space becomes plus, reserved characters are percent-encoded, and é becomes its two UTF-8
        // bytes C3 A9.
        assertEquals("a+b%26c%2F%C3%A9", URLEncoder.urlEncode("a b&c/\u00e9"));
        assertEquals("a b&c/\u00e9", URLEncoder.urlDecode("a+b%26c%2F%C3%A9"));
        assertNull(URLEncoder.urlDecode(null));
    }

    @Test
    void gzipAutoDetection() throws IOException {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
            out.write("packed".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("packed", readAll(zipped.toByteArray()));
        assertEquals("plain", readAll("plain".getBytes(StandardCharsets.UTF_8)));
        // A single first gzip magic byte with nothing after it is passed through as data, and an
        // empty stream stays empty.
        assertEquals("\u001f", readAll(new byte[] {31}));
        assertEquals("", readAll(new byte[0]));
    }

    private static String readAll(byte[] bytes) throws IOException {
        return new String(new GZIPAutoInputStream(new ByteArrayInputStream(bytes)).readAllBytes(), StandardCharsets.ISO_8859_1);
    }

    @Test
    void httpDatesInGmt() throws Exception {
        assertEquals("Sun, 06 Nov 1994 08:49:37 GMT", HttpDateFormatFactory.format(new Date(784111777000L)));
        assertEquals(new Date(784111777000L), HttpDateFormatFactory.parse("Sun, 06 Nov 1994 08:49:37 GMT"));
        // Blank text gives null, while text that is not a date throws ParseException.
        assertNull(HttpDateFormatFactory.parse("  "));
        assertThrows(java.text.ParseException.class, () -> HttpDateFormatFactory.parse("yesterday"));
        // callers on several threads share the formatter
        assertEquals(0, java.util.stream.IntStream.range(0, 20000).parallel().filter(i -> {
            Date date = new Date(i * 86399000L);
            try {
                return !date.equals(HttpDateFormatFactory.parse(HttpDateFormatFactory.format(date)));
            } catch (Exception e) {
                return true;
            }
        }).count());
    }

    @Test
    void statusMessagesAndRedirectCodes() {
        assertEquals("404 Not Found", ResponseCodeMessageFactory.getDefaultMessage(404));
        assertEquals("307 Temporary Redirect", ResponseCodeMessageFactory.getDefaultMessage(307));
        // Codes without a known message fall back to their class: 499 gives "Client Error", and
        // 799, outside every class, gives "Unknown".
        assertEquals("499 Client Error", ResponseCodeMessageFactory.getDefaultMessage(499));
        assertEquals("799 Unknown", ResponseCodeMessageFactory.getDefaultMessage(799));
        // The redirect range ends at 399, and 307 counts as temporary while 301 does not.
        assertTrue(ResponseCodeMessageFactory.isHttpResponseCodeRedirect(399));
        assertFalse(ResponseCodeMessageFactory.isHttpResponseCodeRedirect(400));
        assertTrue(ResponseCodeMessageFactory.isHttpResponseCodeRedirectTemp(307));
        assertFalse(ResponseCodeMessageFactory.isHttpResponseCodeRedirectTemp(301));
    }
}
