/*
 * Checks, without starting the activity, the pure rules the activity depends on. These are how
 * shared text maps to a target address, which addresses count as the reader's own or as an open
 * text, how a page colour string is parsed, and which MIME type a saved file gets. kohde folds the
 * three outcomes of Jako.kohde into one string, so each case is a single assertion.
 */
package fi.jallelia.luin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Säännöt, joiden varassa työt ovat: Jako.kohde, Osoitteet ja Tallennus.tyyppi. */
@RunWith(RobolectricTestRunner.class)
public class SaannotTest {

    /**
     * The base address ends with a slash. The test's own pages are resolved under it.
     */
    private final MainActivity.Osoitteet osoitteet = new MainActivity.Osoitteet("https://luin.example/");

    /**
     * Gives verkkosivu for a plain web page, otherwise the target address, which is null when the
     * text is not a usable link.
     */
    private String kohde(String teksti) {
        Jako.Kohde kohde = Jako.kohde(teksti, osoitteet);
        return kohde.verkkosivu ? "verkkosivu" : kohde.url;
    }

    @Test
    public void jaonKohde() {
        // Own pages pass through with surrounding whitespace trimmed. The share-service host
        // matches case-insensitively, and a blank u gives the plain reader page. The known file
        // host and its subdomain, and markdown names whatever their case and with the query
        // ignored, go into the fragment percent-encoded.
        assertEquals("https://luin.example/luin/a.html?u=x", kohde("  https://luin.example/luin/a.html?u=x\n"));
        assertEquals("https://luin.example/luin.html", kohde("https://LUIN.jakopalvelin.example/"));
        assertEquals("https://luin.example/luin.html", kohde("https://luin.jakopalvelin.example/?u=%20"));
        assertEquals("https://luin.example/luin.html#u=https%3A%2F%2Fdl.dropboxusercontent.com%2Fs%2Fa",
                kohde("https://dl.dropboxusercontent.com/s/a"));
        assertEquals("https://luin.example/luin.html#u=https%3A%2F%2Fdropbox.com%2Fa",
                kohde("https://dropbox.com/a"));
        assertEquals("https://luin.example/luin.html#u=http%3A%2F%2Fx.example%2FA.MarkDown%3Fv%3D1",
                kohde("http://x.example/A.MarkDown?v=1"));
        // A lookalike host, an .md followed by .html, and a reader-like name outside luin/ all
        // count as ordinary web pages.
        assertEquals("verkkosivu", kohde("https://notdropbox.com/a"));
        assertEquals("verkkosivu", kohde("https://x.example/a.md.html"));
        assertEquals("verkkosivu", kohde("https://luin.example/luinx.html"));
        // Text around a link, or a scheme other than http or https, gives no target at all.
        assertNull(kohde("Lue tämä: https://x.example/a.md"));
        assertNull(kohde("ftp://x.example/a.md"));
    }

    @Test
    public void omatOsoitteetJaAvoinTeksti() {
        // Own means https, the default port, exactly the same host, and a path that is luin.html
        // or lies below luin/. A null address is never own.
        assertTrue(osoitteet.luinin(Uri.parse("https://luin.example/luin.html?x#id=1")));
        assertTrue(osoitteet.luinin(Uri.parse("https://luin.example/luin/")));
        assertFalse(osoitteet.luinin(Uri.parse("https://luin.example/luin")));
        assertFalse(osoitteet.luinin(Uri.parse("https://luin.example/")));
        assertFalse(osoitteet.luinin(Uri.parse("http://luin.example/luin.html")));
        assertFalse(osoitteet.luinin(Uri.parse("https://luin.example:8443/luin.html")));
        assertFalse(osoitteet.luinin(Uri.parse("https://luin.example.muu/luin.html")));
        assertFalse(osoitteet.luinin(null));

        // An open text needs an id or u fragment on the reader page itself. Other fragments, no
        // fragment, and the typesetting page do not count.
        assertTrue(MainActivity.Osoitteet.avoinTeksti("https://luin.example/luin.html#id=7"));
        assertTrue(MainActivity.Osoitteet.avoinTeksti("https://luin.example/luin.html#u=x"));
        assertFalse(MainActivity.Osoitteet.avoinTeksti("https://luin.example/luin.html#x"));
        assertFalse(MainActivity.Osoitteet.avoinTeksti("https://luin.example/luin.html"));
        assertFalse(MainActivity.Osoitteet.avoinTeksti("https://luin.example/luin/latomo.html#id=7"));
    }

    @Test
    public void sivunVari() {
        // Accepts comma or space syntax with surrounding spaces. Alpha of 0.5 or more is treated
        // as opaque and dropped from the result. Alpha below 0.5, hex notation and null give null.
        assertEquals(Color.rgb(244, 236, 220), (int) MainActivity.Osoitteet.vari(" rgb(244, 236, 220) "));
        assertEquals(Color.rgb(1, 2, 3), (int) MainActivity.Osoitteet.vari("rgba(1, 2, 3, 0.5)"));
        assertEquals(Color.rgb(1, 2, 3), (int) MainActivity.Osoitteet.vari("rgb(1 2 3 / 1)"));
        assertNull(MainActivity.Osoitteet.vari("rgba(1, 2, 3, 0.49)"));
        assertNull(MainActivity.Osoitteet.vari("rgba(0, 0, 0, 0)"));
        assertNull(MainActivity.Osoitteet.vari("#f4ecdc"));
        assertNull(MainActivity.Osoitteet.vari(null));
    }

    @Test
    public void tallennuksenTyyppi() {
        // Markdown and zip names decide the type even against a given text/plain. a.htm with a
        // mixed-case type and a charset gives plain text/html. A given value that is not shaped
        // like a type, or none at all with no known extension, becomes application/octet-stream.
        assertEquals("text/markdown", Tallennus.tyyppi("Muistio.MD", "text/plain"));
        assertEquals("text/markdown", Tallennus.tyyppi("a.markdown", null));
        assertEquals("application/zip", Tallennus.tyyppi("a.zip", "text/plain"));
        assertEquals("text/html", Tallennus.tyyppi("a.htm", "Text/HTML; charset=utf-8"));
        assertEquals("application/octet-stream", Tallennus.tyyppi("a.txt", "teksti"));
        assertEquals("application/octet-stream", Tallennus.tyyppi("a", null));
    }
}
