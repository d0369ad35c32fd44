/*
 * Turns shared text into a Kohde: a URL to load in the app, a flag marking an ordinary web page,
 * or neither (null url, false). The checks run in order: the text must be one http(s) URL, the
 * app's own addresses pass unchanged, the share server's "u" parameter and Dropbox or text-file
 * URLs are wrapped into the osoitteet.luin() address after "#u=", and anything else is a web page.
 */
package fi.jallelia.luin;

import android.net.Uri;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Muuntaa jaetun tekstin ladattavaksi kohteeksi.
 */
final class Jako {

    private static final String JAKO_PALVELIN = "luin.jakopalvelin.example";

    private static final Pattern OSOITE = Pattern.compile("https?://\\S+");
    /**
     * Tested against the lowercased path only, so "/Notes.MD" matches while the query string is
     * ignored.
     */
    private static final Pattern MD = Pattern.compile(".*\\.(md|markdown|txt)$");

    private Jako() {}

    static Kohde kohde(String teksti, MainActivity.Osoitteet osoitteet) {
        String arvo = teksti.trim();
        if (!OSOITE.matcher(arvo).matches()) {
            // Ei URL-osoitetta.
            return new Kohde(null, false);
        }
        Uri uri = Uri.parse(arvo);
        if (osoitteet.luinin(uri)) {
            return new Kohde(arvo, false);
        }
        // Locale.ROOT keeps the comparison independent of the device language; a missing host
        // becomes "" and matches no host branch.
        String isanta = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
        if (isanta.equals(JAKO_PALVELIN)) {
            // Jakopalvelimen URL kantaa varsinaisen osoitteen parametrissa "u";
            // ilman sitä ladataan etusivu.
            String alkuperainen = uri.getQueryParameter("u");
            if (alkuperainen != null && !alkuperainen.trim().isEmpty()) {
                return new Kohde(osoitteet.luin()
                        + "#u=" + Uri.encode(alkuperainen.trim()), false);
            }
            return new Kohde(osoitteet.luin(), false);
        }
        // Dropbox-osoitteet ja Markdown-/tekstitiedostot avataan lukijassa,
        // muut osoitteet ovat tavallisia verkkosivuja.
        String polku = uri.getPath() == null ? "" : uri.getPath().toLowerCase(Locale.ROOT);
        // The exact name or a dotted suffix is required, so "notdropbox.com" is not treated as
        // Dropbox.
        boolean dropbox = isanta.equals("dropbox.com")
                || isanta.endsWith(".dropbox.com")
                || isanta.endsWith(".dropboxusercontent.com");
        if (dropbox || MD.matcher(polku).matches()) {
            return new Kohde(osoitteet.luin() + "#u=" + Uri.encode(arvo), false);
        }
        return new Kohde(null, true);
    }

    static final class Kohde {
        final String url;
        final boolean verkkosivu;

        Kohde(String url, boolean verkkosivu) {
            this.url = url;
            this.verkkosivu = verkkosivu;
        }
    }
}
