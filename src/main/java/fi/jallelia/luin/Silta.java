/*
 * Exposes the page's JavaScript calls for changing the screen state, saving a file, copying to the
 * clipboard and fetching shared content, and hands each one to MainActivity. Every method first
 * checks the activity's luotettu flag and does nothing, or returns null, when it is false. Calls
 * arrive off the UI thread, so work that touches the activity or its views is posted with
 * runOnUiThread.
 */
package fi.jallelia.luin;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.Base64;
import android.webkit.JavascriptInterface;

/**
 * Sivun JavaScriptille näkyvä silta. Kaikki kutsut toimivat vain, kun sivu on luotettu.
 */
final class Silta {

    private final MainActivity activity;

    Silta(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void tila(boolean lukija, boolean kentta, String vari) {
        if (!activity.luotettu) {
            return;
        }
        activity.runOnUiThread(() -> {
            // The flag is read again on the UI thread because it may have been cleared after the
            // call was posted.
            if (activity.luotettu) {
                activity.tila(lukija, kentta, vari);
            }
        });
    }

    @JavascriptInterface
    public void tallenna(String nimi, String tyyppi, String base64) {
        if (!activity.luotettu || nimi == null || base64 == null) {
            return;
        }
        byte[] data;
        try {
            // Decoding happens on the calling thread, so a large payload does not hold up the UI;
            // malformed Base64 throws IllegalArgumentException and only shows the save_failed
            // message.
            data = Base64.decode(base64, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            activity.runOnUiThread(() -> activity.ilmoita(activity.getString(R.string.save_failed)));
            return;
        }
        activity.runOnUiThread(() -> activity.tallenna(nimi, tyyppi, data));
    }

    @JavascriptInterface
    public void kopioi(String teksti, String html) {
        if (!activity.luotettu || teksti == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            ClipboardManager leikepöytä =
                    (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            // Without a clipboard service the copy is dropped silently.
            if (leikepöytä == null) {
                return;
            }
            // HTML-versio mukaan, jos sellainen annettiin; muuten pelkkä teksti.
            ClipData leike = (html != null && !html.isEmpty())
                    ? ClipData.newHtmlText("Luin.", teksti, html)
                    : ClipData.newPlainText("Luin.", teksti);
            leikepöytä.setPrimaryClip(leike);
        });
    }

    /**
     * Palauttaa jaetun sisällön kerran ja tyhjentää sen.
     */
    @JavascriptInterface
    public String jaettu() {
        if (!activity.luotettu) {
            return null;
        }
        // Read and clear mean a second call returns null until the activity sets new content.
        String jaettu = activity.jaettu;
        activity.jaettu = null;
        return jaettu;
    }
}
