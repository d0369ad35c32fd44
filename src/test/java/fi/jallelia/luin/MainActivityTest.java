/*
 * Drives MainActivity through Robolectric as Android would start it, and checks only what can be
 * seen from outside: the address the WebView loads, what the LuinApp bridge hands to the page,
 * which toasts and intents appear, and how the window colours follow the page. aloita stores the
 * controller and activity in fields, and every helper reads those fields, so the helpers work only
 * after aloita has run. The helpers reach the WebView through the content view and read its shadow
 * for the loaded address, the loaded HTML, the clients and the bridge. Work posted to the main
 * looper is flushed with odota. Asynchronous toasts are polled with odotaIlmoitusta.
 */
package fi.jallelia.luin;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.ContextCompat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Luinin työt (../shared/JOBS.md) MainActivityn kautta, kuten Android sen käynnistää. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The reader page. A plain launch with nothing saved is expected to load exactly this address.
     */
    private static final String LUIN = "https://luin.example/luin.html";
    /**
     * The typesetting page. Shared text and shared files are handed to it through the bridge.
     */
    private static final String LATOMO = "https://luin.example/luin/latomo.html";

    /**
     * Kept so a test can drive pause, stop, destroy and newIntent after setup. Each aloita call
     * replaces it.
     */
    private ActivityController<MainActivity> ohjain;
    private MainActivity activity;

    /**
     * setup runs create, start, resume and visible. A second call in the same test builds a fresh
     * activity, which is how restoring a saved address after destroy is checked.
     */
    private MainActivity aloita(Intent aikomus) {
        ohjain = Robolectric.buildActivity(MainActivity.class, aikomus).setup();
        activity = ohjain.get();
        return activity;
    }

    /**
     * Builds the same plain-text share that another app would send.
     */
    private static Intent jaa(String teksti) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, teksti);
    }

    /**
     * Looked up afresh on every call, because the renderer-crash test expects the WebView object
     * to be replaced.
     */
    private WebView verkko() {
        ViewGroup sisalto = activity.findViewById(android.R.id.content);
        return (WebView) ((ViewGroup) sisalto.getChildAt(0)).getChildAt(0);
    }

    private String ladattu() {
        return shadowOf(verkko()).getLastLoadedUrl();
    }

    /**
     * Only meaningful after the activity has called loadDataWithBaseURL. Before that the shadow
     * returns null and reading data throws, so only error-page checks use this.
     */
    private String sivu() {
        return shadowOf(verkko()).getLastLoadDataWithBaseURL().data;
    }

    private WebViewClient asiakas() {
        return shadowOf(verkko()).getWebViewClient();
    }

    private WebChromeClient kromi() {
        return shadowOf(verkko()).getWebChromeClient();
    }

    /**
     * The object registered under the name LuinApp. Tests call its methods directly, as page
     * script would.
     */
    private Silta silta() {
        return (Silta) shadowOf(verkko()).getJavascriptInterface("LuinApp");
    }

    private String ilmoitus() {
        return ShadowToast.getTextOfLatestToast();
    }

    private String teksti(int id, Object... arvot) {
        return activity.getString(id, arvot);
    }

    /**
     * Simulates the WebView starting a page. The bridge tests show that what the bridge allows
     * depends on the last address started this way.
     */
    private void sivuAlkaa(String osoite) {
        asiakas().onPageStarted(verkko(), osoite, null);
    }

    /**
     * Runs every task already posted to the main looper, such as error pages and network
     * callbacks.
     */
    private static void odota() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Only the address and the main-frame flag vary, because those are what decide whether a link
     * leaves the app.
     */
    private static WebResourceRequest pyynto(String osoite, boolean paakehys) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(osoite); }
            @Override public boolean isForMainFrame() { return paakehys; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * The description embeds the code. A host lookup error, code -2, therefore reads net::ERR_-2
     * on the error page.
     */
    private static WebResourceError virhe(int koodi) {
        return new WebResourceError() {
            @Override public int getErrorCode() { return koodi; }
            @Override public CharSequence getDescription() { return "net::ERR_" + koodi; }
        };
    }

    /**
     * Stands in for a full-screen view shown by the page. It records every key code sent to it and
     * whether the hide callback was called. It is focusable so that key events can be dispatched
     * to it.
     */
    private static final class Kokoruutu extends View implements WebChromeClient.CustomViewCallback {
        final List<Integer> napit = new ArrayList<>();
        boolean suljettu;

        Kokoruutu(Context konteksti) {
            super(konteksti);
            setFocusable(true);
            setOnKeyListener((nakyma, koodi, tapahtuma) -> napit.add(koodi));
        }

        @Override
        public void onCustomViewHidden() {
            suljettu = true;
        }
    }

    /**
     * Checks that a launcher start loads the reader page and that the paper colour is used on both
     * system bars and on the WebView background. It also checks that an open text survives destroy
     * and is restored on the next start.
     */
    @Test
    public void kaynnistinAvaaLuininTaiTallennetunTekstin() {
        aloita(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals(LUIN, ladattu());
        int paperi = ContextCompat.getColor(activity, R.color.paperi);
        assertEquals(paperi, activity.getWindow().getStatusBarColor());
        assertEquals(paperi, activity.getWindow().getNavigationBarColor());
        assertEquals(paperi, shadowOf(verkko()).getBackgroundColor());

        // The fragment id=7 marks an open text, so this is what pausing during destroy stores and
        // what the next plain ACTION_MAIN restores.
        verkko().loadUrl(LUIN + "#id=7");
        ohjain.pause().stop().destroy();
        aloita(new Intent(Intent.ACTION_MAIN));
        assertEquals(LUIN + "#id=7", ladattu());
    }

    @Test
    public void taukoMuistaaVainOmanSivunAvoimenTekstin() {
        // The first pause stores the reader page with its u fragment. After the foreign page is
        // loaded, a second pause leaves that stored value untouched. After the reader page with a
        // fragment that is not an open text, pause clears the value.
        aloita(new Intent(Intent.ACTION_VIEW, Uri.parse(LUIN + "#u=x")));
        ohjain.pause().resume();
        verkko().loadUrl("https://muu.example/sivu");
        ohjain.pause().resume();
        assertEquals(LUIN + "#u=x", activity.getSharedPreferences("luin", 0).getString("osoite", null));
        verkko().loadUrl(LUIN + "#x");
        ohjain.pause();
        assertNull(activity.getSharedPreferences("luin", 0).getString("osoite", null));
    }

    @Test
    public void jaettuLinkkiAvautuuJaonSaannoin() {
        // A share-service link with a u parameter becomes the reader page with that address
        // percent-encoded in the fragment, so that colons and slashes turn into %3A and %2F.
        aloita(jaa("https://luin.jakopalvelin.example/?u=https://x.example/a"));
        assertEquals(LUIN + "#u=https%3A%2F%2Fx.example%2Fa", ladattu());
        // An ordinary web page opened with VIEW is refused with the share_web_page toast, and the
        // plain reader page loads instead.
        aloita(new Intent(Intent.ACTION_VIEW, Uri.parse("https://uutiset.example/juttu")));
        assertEquals(teksti(R.string.share_web_page), ilmoitus());
        assertEquals(LUIN, ladattu());
    }

    @Test
    public void jaettuTekstiAnnetaanLatomolleKerran() {
        aloita(jaa("Lainaus kirjasta"));
        assertEquals(LATOMO, ladattu());
        // While a foreign page is current the bridge gives nothing out. The stored text must still
        // be there afterwards, so this read must not consume it.
        sivuAlkaa("https://muu.example/");
        assertNull(silta().jaettu());
        sivuAlkaa(LATOMO);
        assertEquals("Lainaus kirjasta", silta().jaettu());
        // The text is given out only once. A second read returns null, so reloading the
        // typesetting page does not insert it twice.
        assertNull(silta().jaettu());
    }

    /**
     * A share arriving through newIntent while a full-screen view is shown must first detach that
     * view. The stream is read as UTF-8, so the non-ASCII heading arrives intact.
     */
    @Test
    public void uusiJaettuTiedostoSuljeeKokoruudunJaAvautuuLatomoon() {
        aloita(new Intent(Intent.ACTION_MAIN));
        Kokoruutu kokoruutu = new Kokoruutu(activity);
        kromi().onShowCustomView(kokoruutu, kokoruutu);
        Uri tiedosto = Uri.parse("content://tiedostot/muistio.md");
        shadowOf(activity.getContentResolver())
                .registerInputStream(tiedosto, new ByteArrayInputStream("# Pää".getBytes(UTF_8)));
        ohjain.newIntent(new Intent(Intent.ACTION_SEND).setType("text/markdown")
                .putExtra(Intent.EXTRA_STREAM, tiedosto));
        assertNull(kokoruutu.getParent());
        assertEquals(LATOMO, ladattu());
        sivuAlkaa(LATOMO);
        assertEquals("# Pää", silta().jaettu());
    }

    @Test
    public void jaetunTiedostonRajaJaLukuvirhe() {
        aloita(new Intent(Intent.ACTION_MAIN));
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        Uri raja = Uri.parse("content://tiedostot/raja.txt");
        // Exactly 8 MiB, that is 8 × 1024 × 1024 = 8,388,608 bytes, is still accepted without a
        // toast.
        resolver.registerInputStream(raja, new ByteArrayInputStream(new byte[8 * 1024 * 1024]));
        ohjain.newIntent(new Intent(Intent.ACTION_VIEW, raja));
        assertEquals(LATOMO, ladattu());
        assertNull(ilmoitus());

        Uri suuri = Uri.parse("content://tiedostot/suuri.txt");
        resolver.registerInputStream(suuri, new ByteArrayInputStream(new byte[8 * 1024 * 1024 + 1]));
        // The reader page is loaded first, so the next checks can show that a refused file leaves
        // the current page in place.
        verkko().loadUrl(LUIN);
        ohjain.newIntent(new Intent(Intent.ACTION_VIEW, suuri));
        // One byte over the limit gives the share_too_large toast instead of opening the
        // typesetting page.
        assertEquals(teksti(R.string.share_too_large), ilmoitus());
        assertEquals(LUIN, ladattu());

        // A provider that throws on open must end as the share_unreadable toast rather than as a
        // crash.
        resolver.registerInputStreamSupplier(Uri.parse("content://tiedostot/rikki.txt"), () -> {
            throw new SecurityException("ei lupaa");
        });
        ohjain.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("content://tiedostot/rikki.txt")));
        assertEquals(teksti(R.string.share_unreadable), ilmoitus());
        assertEquals(LUIN, ladattu());
    }

    /**
     * A main-frame link to another host is claimed by the client and sent out as a browsable VIEW
     * intent. Subframe loads and the app's own pages stay in the WebView and start nothing.
     */
    @Test
    public void vierasLinkkiAvautuuUlkoisessaSovelluksessa() {
        aloita(new Intent(Intent.ACTION_MAIN));
        assertTrue(asiakas().shouldOverrideUrlLoading(verkko(), pyynto("https://muu.example/a", true)));
        Intent ulos = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, ulos.getAction());
        assertEquals("https://muu.example/a", ulos.getDataString());
        assertTrue(ulos.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertFalse(asiakas().shouldOverrideUrlLoading(verkko(), pyynto("https://muu.example/b", false)));
        assertFalse(asiakas().shouldOverrideUrlLoading(verkko(), pyynto(LATOMO, true)));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // With activity checking on, no app resolves the intent. The link is still claimed, and
        // the failure becomes the no_app_for_link toast instead of an exception.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(asiakas().shouldOverrideUrlLoading(verkko(), pyynto("https://muu.example/c", true)));
        assertEquals(teksti(R.string.no_app_for_link), ilmoitus());
    }

    /**
     * The bridge script from assets is injected only when the reader page finishes, never when a
     * foreign page does, and colour reports are ignored while a foreign page is current.
     */
    @Test
    public void siltaAjetaanVainOmalleSivulleJaSenTilaVarittaa() throws Exception {
        aloita(new Intent(Intent.ACTION_MAIN));
        sivuAlkaa("https://muu.example/");
        asiakas().onPageFinished(verkko(), "https://muu.example/");
        assertNull(shadowOf(verkko()).getLastEvaluatedJavascript());
        silta().tila(true, false, "rgb(20, 30, 40)");
        assertEquals(ContextCompat.getColor(activity, R.color.paperi), activity.getWindow().getStatusBarColor());

        sivuAlkaa(LUIN);
        asiakas().onPageFinished(verkko(), LUIN);
        // The whole injected script must equal the asset file byte for byte, read here as UTF-8
        // from the source tree.
        assertEquals(new String(Files.readAllBytes(Paths.get("src/main/assets/silta.js")), UTF_8),
                shadowOf(verkko()).getLastEvaluatedJavascript());
        silta().tila(true, false, "rgb(20, 30, 40)");
        // rgb(20, 30, 40) is 0x14, 0x1E, 0x28 in hex. With full alpha in front, this gives
        // 0xFF141E28 for both bars and the WebView background.
        assertEquals(0xFF141E28, activity.getWindow().getStatusBarColor());
        assertEquals(0xFF141E28, activity.getWindow().getNavigationBarColor());
        assertEquals(0xFF141E28, shadowOf(verkko()).getBackgroundColor());
    }

    /**
     * With the first tila flag set and the second clear, the volume keys become page-down and
     * page-up for the full-screen view, and the activity consumes them.
     */
    @Test
    public void aanenvoimakkuusnapitKaantavatSivuaLukutilassa() {
        aloita(new Intent(Intent.ACTION_MAIN));
        Kokoruutu kokoruutu = new Kokoruutu(activity);
        kromi().onShowCustomView(kokoruutu, kokoruutu);
        sivuAlkaa(LUIN + "#id=1");
        silta().tila(true, false, null);
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(List.of(KeyEvent.KEYCODE_PAGE_DOWN, KeyEvent.KEYCODE_PAGE_UP), kokoruutu.napit);

        // Setting the second flag stops the forwarding. A page start also resets the state, so
        // after returning to the reader page nothing is forwarded until the page reports again,
        // and the count stays at the two earlier keys.
        silta().tila(true, true, null);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        silta().tila(true, false, null);
        sivuAlkaa("https://muu.example/");
        sivuAlkaa(LUIN + "#id=1");
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(2, kokoruutu.napit.size());
    }

    /** MediaStore:n paikka: ottaa talteen lisätyn rivin. */
    public static final class Media extends ContentProvider {
        /**
         * The row address returned for every insert. Tests register an output stream on it to
         * capture the bytes that were written.
         */
        static final Uri RIVI = Uri.parse("content://media/external/downloads/1");
        /**
         * Holds the inserted values. update merges later values into it, so after a save it shows
         * the final state, such as IS_PENDING cleared to 0.
         */
        ContentValues lisatty;
        /**
         * Set when the activity deletes the inserted row, as it does after a failed write.
         */
        boolean poistettu;

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }

        @Override
        public Uri insert(Uri uri, ContentValues arvot) {
            lisatty = arvot;
            return RIVI;
        }

        /**
         * Answers any query with one row holding the inserted display name. MatrixCursor rejects a
         * row whose length differs from the column count, so this works only when exactly one
         * column is requested.
         */
        @Override
        public Cursor query(Uri uri, String[] sarakkeet, String ehto, String[] arvot, String jarjestys) {
            MatrixCursor kursori = new MatrixCursor(sarakkeet);
            kursori.addRow(new Object[]{lisatty.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)});
            return kursori;
        }

        @Override
        public int update(Uri uri, ContentValues arvot, String ehto, String[] ehdonArvot) {
            lisatty.putAll(arvot);
            return 1;
        }

        @Override
        public int delete(Uri uri, String ehto, String[] arvot) {
            poistettu = true;
            return 1;
        }
    }

    /**
     * Registers a fresh provider under the media authority, so inserts, queries, updates and
     * deletes made through the resolver reach it.
     */
    private Media media() {
        Media media = new Media();
        ShadowContentResolver.registerProviderInternal("media", media);
        return media;
    }

    /**
     * Polls up to 500 times, 10 ms apart, for about five seconds, running main-looper tasks each
     * round. A save reports its result by toast only later, so a single odota is not enough.
     */
    private void odotaIlmoitusta() throws InterruptedException {
        for (int i = 0; i < 500 && ilmoitus() == null; i++) {
            Thread.sleep(10);
            odota();
        }
    }

    @Test
    public void sivuTallentaaTiedostonLatauksiin() throws Exception {
        aloita(new Intent(Intent.ACTION_MAIN));
        Media media = media();
        ByteArrayOutputStream tavut = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(Media.RIVI, tavut);
        sivuAlkaa(LUIN);
        // The name a/b:c.md comes back as a_b_c.md, with the slash and the colon both replaced by
        // underscores. The .md extension overrides the given text/plain.
        silta().tallenna("a/b:c.md", "text/plain", Base64.encodeToString("# Muistio".getBytes(UTF_8), 0));
        odotaIlmoitusta();
        assertEquals(teksti(R.string.saved, "Download/Luin/a_b_c.md"), ilmoitus());
        assertArrayEquals("# Muistio".getBytes(UTF_8), tavut.toByteArray());
        assertEquals("text/markdown", media.lisatty.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals("Download/Luin", media.lisatty.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        // IS_PENDING ends at 0, so the finished file is visible in Downloads once the bytes are
        // written.
        assertEquals(0, (int) media.lisatty.getAsInteger(MediaStore.MediaColumns.IS_PENDING));

        // Ennen Android 10:tä: toinen tallennus ei korvaa avoimen valintaikkunan tavuja.
        ShadowToast.reset();
        int sdk = Build.VERSION.SDK_INT;
        // Pretends to be Android 9, where saving goes through a document-creation picker. The real
        // value is restored in finally, so later tests see the true SDK level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            silta().tallenna("eka.md", null, Base64.encodeToString("eka".getBytes(UTF_8), 0));
            // The second save arrives while the first picker is still open. It is refused with
            // save_failed and starts no second picker.
            silta().tallenna("toka.md", null, Base64.encodeToString("toka".getBytes(UTF_8), 0));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals(teksti(R.string.save_failed), ilmoitus());
        Intent valitsin = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, valitsin.getAction());
        assertNull(shadowOf(activity).getNextStartedActivity());
        ByteArrayOutputStream eka = new ByteArrayOutputStream();
        Uri valittu = Uri.parse("content://media/external/downloads/2");
        shadowOf(activity.getContentResolver()).registerOutputStream(valittu, eka);
        ShadowToast.reset();
        // Returning the picker result writes the bytes of the first save. This shows they were
        // kept while the second save was refused.
        shadowOf(activity).receiveResult(valitsin, Activity.RESULT_OK, new Intent().setData(valittu));
        odotaIlmoitusta();
        assertArrayEquals("eka".getBytes(UTF_8), eka.toByteArray());
    }

    @Test
    public void tallennuksenVirheetJaTyhjaNimi() throws Exception {
        aloita(new Intent(Intent.ACTION_MAIN));
        Media media = media();
        sivuAlkaa(LUIN);
        // "x" is not valid Base64. Decoding fails before anything is inserted, so the provider
        // never sees a row.
        silta().tallenna("x.md", "text/plain", "x");
        odota();
        assertEquals(teksti(R.string.save_failed), ilmoitus());
        assertNull(media.lisatty);

        ShadowToast.reset();
        // Opening the row for writing throws, so the inserted row must be deleted, which leaves no
        // empty pending file behind.
        shadowOf(activity.getContentResolver()).registerOutputStreamSupplier(Media.RIVI, () -> {
            throw new SecurityException("ei kirjoitusta");
        });
        // A name made only of a slash and spaces becomes a single underscore. A missing type with
        // no known extension becomes application/octet-stream.
        silta().tallenna(" / ", null, "");
        odotaIlmoitusta();
        assertEquals(teksti(R.string.save_failed), ilmoitus());
        assertEquals("_", media.lisatty.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("application/octet-stream", media.lisatty.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertTrue(media.poistettu);

        ShadowToast.reset();
        // A name that is blank after trimming falls back to luin.
        silta().tallenna("   ", null, "");
        odotaIlmoitusta();
        assertEquals("luin", media.lisatty.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
    }

    @Test
    public void sivunLatauksetBlobJaDataSivulleMuutUlos() {
        aloita(new Intent(Intent.ACTION_MAIN));
        // Blob addresses can only be read by the page, so they are handed back to its script
        // together with the file name taken from Content-Disposition.
        shadowOf(verkko()).getDownloadListener().onDownloadStart("blob:https://luin.example/1",
                "", "attachment; filename=\"teksti.md\"", "text/markdown", 5);
        // The arguments are JSON-quoted, so the slashes appear escaped as \/ inside the evaluated
        // call. The window.__luinLataa guard keeps the call harmless when the page has not defined
        // it.
        assertEquals("window.__luinLataa && window.__luinLataa(\"blob:https:\\/\\/luin.example\\/1\",\"teksti.md\")",
                shadowOf(verkko()).getLastEvaluatedJavascript());
        // Any other download, here an epub on another host, opens outside the app as a started
        // activity with that address.
        shadowOf(verkko()).getDownloadListener().onDownloadStart("https://muu.example/kirja.epub",
                "", null, "application/epub+zip", 5);
        assertEquals("https://muu.example/kirja.epub", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /**
     * The plain text and the HTML form go into a single clip item, so the pasting app can choose
     * either.
     */
    @Test
    public void kopioiLeikepoydalleTekstinJaHtml() {
        aloita(new Intent(Intent.ACTION_MAIN));
        sivuAlkaa(LUIN);
        silta().kopioi("Luin", "<b>Luin</b>");
        ClipboardManager leikepoyta = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Luin", leikepoyta.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("<b>Luin</b>", leikepoyta.getPrimaryClip().getItemAt(0).getHtmlText());
    }

    /**
     * The first host-lookup error on the main frame retries the same page in cache-else-network
     * mode. A second error shows the error page with the offline hint, the error description and a
     * retry link back to the page.
     */
    @Test
    public void verkkovirheYrittaaValimuististaKerranJaNayttaaVirhesivun() {
        aloita(new Intent(Intent.ACTION_MAIN));
        asiakas().onReceivedError(verkko(), pyynto(LUIN, true), virhe(WebViewClient.ERROR_HOST_LOOKUP));
        odota();
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, verkko().getSettings().getCacheMode());
        assertEquals(LUIN, ladattu());
        asiakas().onReceivedError(verkko(), pyynto(LUIN, true), virhe(WebViewClient.ERROR_HOST_LOOKUP));
        odota();
        assertTrue(sivu().contains(teksti(R.string.load_error)));
        assertTrue(sivu().contains(teksti(R.string.load_error_offline)));
        assertTrue(sivu().contains("net::ERR_-2"));
        assertTrue(sivu().contains("<a href='" + LUIN + "'>" + teksti(R.string.retry) + "</a>"));
    }

    /**
     * For an HTTP error on a foreign address, the retry link points to the reader page, not to the
     * failing address. For a TLS error the handler is cancelled, never proceeded, and the link
     * uses the address from the SslError, which here is the typesetting page.
     */
    @Test
    public void httpJaTlsVirheetNayttavatVirhesivunOmaanOsoitteeseen() {
        aloita(new Intent(Intent.ACTION_MAIN));
        asiakas().onReceivedHttpError(verkko(), pyynto("https://muu.example/x", true),
                new WebResourceResponse("text/html", "utf-8", 404, "Not Found", Map.of(), null));
        odota();
        assertTrue(sivu().contains("HTTP 404"));
        assertTrue(sivu().contains("<a href='" + LUIN + "'>"));

        boolean[] peruttu = {false};
        SslErrorHandler kasittelija = new SslErrorHandler() {
            @Override public void cancel() { peruttu[0] = true; }
        };
        SslCertificate varmenne = new SslCertificate("luin.example", "kuka", (Date) null, null);
        asiakas().onReceivedSslError(verkko(), kasittelija, new SslError(SslError.SSL_UNTRUSTED, varmenne, LATOMO));
        odota();
        assertTrue(peruttu[0]);
        assertTrue(sivu().contains("<a href='" + LATOMO + "'>"));
    }

    /**
     * A renderer crash replaces the WebView with a new one and reloads the reader page. Another
     * crash 59 seconds later shows renderer_gone. A crash 61 seconds after that rebuilds again
     * without an error page, so the timings bracket a window of about one minute between crashes.
     */
    @Test
    public void renderoijanKaatuminenLuoNakymanUudelleenJaToistuvaNayttaaVirheen() {
        aloita(new Intent(Intent.ACTION_MAIN));
        WebView vanha = verkko();
        asiakas().onRenderProcessGone(vanha, null);
        odota();
        assertNotSame(vanha, verkko());
        assertEquals(LUIN, ladattu());

        ShadowSystemClock.advanceBy(Duration.ofSeconds(59));
        asiakas().onRenderProcessGone(verkko(), null);
        odota();
        assertTrue(sivu().contains(teksti(R.string.renderer_gone)));

        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        asiakas().onRenderProcessGone(verkko(), null);
        odota();
        assertEquals(LUIN, ladattu());
        // The new WebView has never loaded HTML, which shows that no error page was put on it.
        assertNull(shadowOf(verkko()).getLastLoadDataWithBaseURL());
    }

    /**
     * Back first hides the full-screen view, removes it and calls its hide callback. Only then
     * does it go back in history, and only when history exists. With no history the press is
     * consumed and the activity does not finish.
     */
    @Test
    public void takaisinSuljeeKokoruudunSittenHistorian() {
        aloita(new Intent(Intent.ACTION_MAIN));
        Kokoruutu kokoruutu = new Kokoruutu(activity);
        kromi().onShowCustomView(kokoruutu, kokoruutu);
        // The full-screen view is added to the same container that holds the WebView.
        assertEquals(verkko().getParent(), kokoruutu.getParent());
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(kokoruutu.suljettu);
        assertNull(kokoruutu.getParent());

        shadowOf(verkko()).setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(verkko()).getGoBackInvocations());
        shadowOf(verkko()).setCanGoBack(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(verkko()).getGoBackInvocations());
        assertFalse(activity.isFinishing());
    }

    /** WebView-moottorin osa, jota Robolectricissa ei ole. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static final class Valinta {
        /**
         * Robolectric has no implementation of parseResult, so this shadow returns the single data
         * address on RESULT_OK and null otherwise. The picker test relies on exactly that.
         */
        @Implementation
        protected static Uri[] parseResult(int tulos, Intent data) {
            return tulos == Activity.RESULT_OK && data != null ? new Uri[]{data.getData()} : null;
        }
    }

    /**
     * Only the mode varies. createIntent returns null, so the picker intent checked below is one
     * the activity builds itself.
     */
    private static WebChromeClient.FileChooserParams valinnat(int tila) {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return tila; }
            @Override public String[] getAcceptTypes() { return new String[0]; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
    }

    /**
     * Multiple mode sets EXTRA_ALLOW_MULTIPLE, and single mode leaves it out. A cancel delivers
     * null to the callback. With no picker app, the callback still gets null and the
     * no_file_picker toast appears, so the page's file field is always answered.
     */
    @Test
    @Config(shadows = Valinta.class)
    public void tiedostokenttaAvaaValitsimenJaPalauttaaValinnan() {
        aloita(new Intent(Intent.ACTION_MAIN));
        List<Uri[]> vastaukset = new ArrayList<>();
        ValueCallback<Uri[]> paluu = vastaukset::add;
        kromi().onShowFileChooser(verkko(), paluu, valinnat(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE));
        Intent valitsin = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, valitsin.getAction());
        assertTrue(valitsin.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Uri valittu = Uri.parse("content://tiedostot/kuva.png");
        shadowOf(activity).receiveResult(valitsin, Activity.RESULT_OK, new Intent().setData(valittu));
        assertArrayEquals(new Uri[]{valittu}, vastaukset.get(0));

        kromi().onShowFileChooser(verkko(), paluu, valinnat(WebChromeClient.FileChooserParams.MODE_OPEN));
        valitsin = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertFalse(valitsin.hasExtra(Intent.EXTRA_ALLOW_MULTIPLE));
        shadowOf(activity).receiveResult(valitsin, Activity.RESULT_CANCELED, null);
        assertNull(vastaukset.get(1));

        shadowOf(activity.getApplication()).checkActivities(true);
        kromi().onShowFileChooser(verkko(), paluu, valinnat(WebChromeClient.FileChooserParams.MODE_OPEN));
        assertNull(vastaukset.get(2));
        assertEquals(teksti(R.string.no_file_picker), ilmoitus());
    }

    /**
     * With no validated network at start, pages load in cache-else-network mode. An available
     * internet network switches to the default mode. Losing that capability is noticed again on
     * resume.
     */
    @Test
    public void ilmanVerkkoaLadataanValimuistista() {
        aloita(new Intent(Intent.ACTION_MAIN));
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, verkko().getSettings().getCacheMode());
        ConnectivityManager yhteydet = activity.getSystemService(ConnectivityManager.class);
        NetworkCapabilities kyvyt = ShadowNetworkCapabilities.newInstance();
        shadowOf(kyvyt).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // The registered callbacks are called by hand to simulate the network becoming available
        // with internet capability.
        shadowOf(yhteydet).setNetworkCapabilities(yhteydet.getActiveNetwork(), kyvyt);
        for (ConnectivityManager.NetworkCallback seuraaja : shadowOf(yhteydet).getNetworkCallbacks()) {
            seuraaja.onAvailable(yhteydet.getActiveNetwork());
        }
        odota();
        assertEquals(WebSettings.LOAD_DEFAULT, verkko().getSettings().getCacheMode());
        shadowOf(yhteydet).setNetworkCapabilities(yhteydet.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
        // The capabilities are now empty. Resume rechecks the network, so the cache mode falls
        // back without any callback.
        ohjain.pause().resume();
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, verkko().getSettings().getCacheMode());
    }
}
