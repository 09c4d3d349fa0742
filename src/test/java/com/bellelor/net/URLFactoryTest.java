/*
 * Exercises URLFactory, which builds, normalises, resolves and caches URLs and sorts schemes into
 * known, unknown and unsupported. Normalising lowercases the scheme and host, drops the default
 * port and removes dot segments; a URL that needs no change comes back as the same object. Unknown
 * and unsupported schemes still give URLs whose connections throw, while getSupportedURL refuses
 * them with MalformedURLException.
 */
package com.bellelor.net;

import static org.junit.jupiter.api.Assertions.*;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class URLFactoryTest {

    private final URLFactory factory = URLFactory.getInstance();

    @Test
    void buildsNormalisesResolvesAndCachesUrls() throws Exception {
        URL url = factory.getURL("HTTP://Example.COM:80/a/b/../c?x=1#top");
        // The scheme and host are lowercased, :80 is dropped and b/.. removed, while the query and
        // fragment stay.
        assertEquals("http://example.com/a/c?x=1#top", url.toExternalForm());
        // The normalised URL is cached, so asking for its normalised text again returns the same
        // object.
        assertSame(url, factory.getURL("http://example.com/a/c?x=1#top"));
        assertFalse(factory.isUnsupported(url));

        URL context = factory.getSupportedURL("http://example.com/dir/page.html");
        assertEquals("http://example.com/dir/other.html",
                     factory.getSupportedURL(context, "other.html").toExternalForm());
        // Relative specs resolve against the context's directory, and .. climbs out of it.
        assertEquals("http://example.com/up.html", factory.getURL(context, "../up.html").toExternalForm());

        List<Object> known = new ArrayList<>();
        // knownURLs yields an Iterator, which is copied into a list so contains can be checked.
        factory.knownURLs().forEachRemaining(known::add);
        assertTrue(known.contains(context));
        assertTrue(Arrays.asList(factory.getKnownSchemas()).containsAll(Arrays.asList("http", "mailto", "telnet")));
    }

    @Test
    void normaliseRemovesDotSegmentsWithTheirSeparators() throws Exception {
        assertEquals("http://example.com/a/b", factory.getURL("http://example.com/a/./b").toExternalForm());
        // Each .. removes the segment before it together with its slash: /a/b/../../c becomes /c.
        assertEquals("http://example.com/c", factory.getURL("http://example.com/a/b/../../c").toExternalForm());
        // A trailing .. or . keeps the slash of the parent directory.
        assertEquals("http://example.com/a/", factory.getURL("http://example.com/a/b/..").toExternalForm());
        assertEquals("http://example.com/a/", factory.getURL("http://example.com/a/.").toExternalForm());
        // A .. above the root is dropped.
        assertEquals("http://example.com/a", factory.getURL("http://example.com/../a").toExternalForm());
        // The empty segment between // counts as a segment, so .. removes it and /a//../b becomes
        // /a/b.
        assertEquals("http://example.com/a/b", factory.getURL("http://example.com/a//../b").toExternalForm());
        assertEquals("http://www.x.org/a/b", factory.normalize(new URL("http://WWW.X.ORG:80/a/./b")).toExternalForm());
        // The https default port 443 is dropped, and an empty path becomes /.
        assertEquals("https://x.org/", factory.normalize(new URL("https://x.org:443")).toExternalForm());
        URL plain = new URL("http://x.org:8080/a//b");
        // Port 8080 is not a default and // holds no dot segment, so nothing changes and the same
        // object is returned.
        assertSame(plain, factory.normalize(plain));
    }

    @Test
    void unknownAndUnsupportedProtocolsGiveUrlsThatDoNotOpen() throws Exception {
        URL unknown = factory.getURL("nosuch://host/path");
        assertEquals("nosuch://host/path", unknown.toExternalForm());
        // An unknown scheme and an unsupported one fail with different exception types when
        // opened.
        assertThrows(UnknownURISchemaException.class, unknown::openConnection);
        assertThrows(MalformedURLException.class, () -> factory.getSupportedURL("nosuch2://host/path"));

        URL unsupported = factory.getURL("gopher://host/path");
        assertThrows(UnsupportedURISchemaException.class, unsupported::openConnection);
        assertThrows(MalformedURLException.class, () -> factory.getSupportedURL("gopher://other/path"));

        // the (protocol, host, port, file) form registers the fallback handler, which isUnsupported reads
        URL registered = factory.getURL("news", "Host", -1, "group");
        assertTrue(factory.isUnsupported(registered));
        assertThrows(MalformedURLException.class, () -> factory.getSupportedURL("news://host/other"));
        // A null URL also counts as unsupported.
        assertTrue(factory.isUnsupported(null));
        // Even the registered URL's own external form is refused.
        assertThrows(MalformedURLException.class, () -> factory.getSupportedURL(registered.toExternalForm()));
    }

    @Test
    void relativeSpecNeedsAContext() throws Exception {
        assertThrows(MalformedURLException.class, () -> factory.getSupportedURL("just/a/path"));
        // getURL still builds a URL from a spec with no scheme, putting the whole spec in the file
        // part, whereas getSupportedURL refuses it.
        URL recovered = factory.getURL("just/a/path");
        assertEquals("just/a/path", recovered.getFile());
        // A space inside the host is refused.
        assertThrows(MalformedURLException.class, () -> factory.getSupportedURL("http://exa mple.com/"));
    }

    @Test
    void malformedUrlsParseButDoNotOpen() throws Exception {
        // The malformed-URL handler still parses the fragment, and only opening fails.
        URL url = new URL(null, "x:a b#top", MalformedURLStreamHandler.getInstance());
        assertEquals("top", url.getRef());
        assertThrows(MalformedURLException.class, url::openConnection);
    }

    @Test
    void staticChecks() {
        // The schema is the text before the first colon; with no colon, or nothing before it, the
        // result is null.
        assertEquals("http", URLFactory.getSchema("http://x"));
        assertNull(URLFactory.getSchema("no schema"));
        assertNull(URLFactory.getSchema(":x"));
        // Dots are allowed in a protocol, but a colon or an empty string is not.
        assertTrue(URLFactory.isProtocolValid("soap.beep"));
        assertFalse(URLFactory.isProtocolValid("http:"));
        assertFalse(URLFactory.isProtocolValid(""));
        assertTrue(URLFactory.isHostValid("www.example-1.com"));
        // A host may not start with a hyphen or contain a space, and null is invalid.
        assertFalse(URLFactory.isHostValid("-example.com"));
        assertFalse(URLFactory.isHostValid("ex ample.com"));
        assertFalse(URLFactory.isHostValid((String) null));
    }
}
