/*
 * Hosts one full-window WebView that shows the app's own pages under a fixed base address and
 * hands other links and downloads to outside apps. onCreate builds the view and picks a start
 * address: shared or opened content from the intent comes first, then the last open text, then the
 * default page. tila takes the page's reading mode, text-field focus and color, which drive
 * volume-key paging and the system bar colors. A failed own page is retried once from cache and
 * then replaced by a generated error page. luoUudelleen rebuilds the WebView. Network changes
 * switch the cache mode, and onPause records which own page to reopen.
 */
package fi.jallelia.luin;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Cap for shared content read by lueJaettu: 8 * 1024 * 1024 = 8,388,608 bytes. A larger stream
     * is dropped with a toast instead of being loaded.
     */
    private static final int JAKO_RAJA = 8 * 1024 * 1024;

    /** Paikallinen tallennustieto: viimeisin avoin osoite. */
    private static final String TALLE = "luin";
    /**
     * Key that onPause writes and onCreate reads back in the TALLE preferences.
     */
    private static final String TALLE_OSOITE = "osoite";

    /** Sovelluksen omat osoitteet, joihin luotetaan. */
    private final Osoitteet osoitteet = new Osoitteet("https://luin.example/");

    /**
     * The current WebView. luoUudelleen swaps in a new instance, so code must read this field each
     * time rather than keep its own reference.
     */
    private WebView verkko;
    /**
     * Root container. The WebView is inserted at index 0, so a fullscreen view added later lies
     * above it.
     */
    private FrameLayout juuri;
    private Tallennus tallennus;
    /**
     * Registered in onCreate because result launchers must be registered before the activity
     * starts. Kromi uses it to open the system picker.
     */
    private ActivityResultLauncher<Intent> tiedostoValitsin;

    /**
     * Pending answer for the page's file input. It gets the picker result, or null when a newer
     * request replaces it, no picker exists, or the activity is destroyed.
     */
    private ValueCallback<Uri[]> tiedostoPaluu;

    /**
     * Non-null only while a fullscreen view is shown. This changes how back, focus and the volume
     * keys behave.
     */
    private View kokoNakyma;
    private WebChromeClient.CustomViewCallback kokoPaluu;

    /** Sivun ilmoittama lukutila. */
    private boolean lukija;

    /** Sivun ilmoittama tieto siitä, onko tekstikenttä fokuksessa. */
    private boolean kentta;

    /**
     * elapsedRealtime of the previous luoUudelleen call, or 0 before the first. It is used to spot
     * a second rebuild within 60 seconds.
     */
    private long kaatui;

    /** Omille sivuille ajettava silta.js. */
    private String silta = "";

    /** Viimeksi jaettu teksti. */
    volatile String jaettu;

    /** Onko nykyinen osoite sovelluksen oma. */
    volatile boolean luotettu;

    /**
     * Address last passed to avaa. It is the fallback target when the current or failing address
     * is not an own page.
     */
    private String pyydetty;

    /**
     * Own-page address already retried from cache after a load error. latausVirhe retries it only
     * once, and avaa clears it.
     */
    private String valimuistista;
    /**
     * Kept so onDestroy can unregister it. It is null when there is no ConnectivityManager or
     * registration threw.
     */
    private ConnectivityManager.NetworkCallback verkkoSeuraaja;
    /**
     * Last opaque bar color applied, null before the first call. asetaVari uses it to skip
     * repeats.
     */
    private Integer palkkiVari;

    @Override
    protected void onCreate(Bundle tila) {
        super.onCreate(tila);

        juuri = new FrameLayout(this);
        juuri.setBackgroundColor(ContextCompat.getColor(this, R.color.paperi));
        setContentView(juuri);

        // asetaVari sets juuri's background, so the root must exist first. verkko is still null
        // here and is skipped.
        asetaVari(ContextCompat.getColor(this, R.color.paperi));

        // Read once per activity. An empty result turns off the script injection in sivuValmis.
        silta = lueAsset("silta.js");
        tallennus = new Tallennus(this);

        // parseResult turns the result code and data into the chosen Uris, or null when the result
        // is not OK. The field is then cleared so the same callback is not answered twice.
        tiedostoValitsin = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                tulos -> {
                    if (tiedostoPaluu != null) {
                        tiedostoPaluu.onReceiveValue(
                                WebChromeClient.FileChooserParams.parseResult(tulos.getResultCode(), tulos.getData()));
                        tiedostoPaluu = null;
                    }
                });

        luoVerkko();

        // Back is always intercepted (enabled = true) and routed to takaisin.
        getOnBackPressedDispatcher().addCallback(this,
                new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        takaisin();
                    }
                });

        seuraaVerkkoa();

        // Jaettu sisältö ohittaa tallennetun osoitteen
        String aloitus = kasitteleAikomus(getIntent());
        // A saved address is used only if it still passes luinin. For example, one with another
        // scheme or host falls back to osoitteet.luin().
        if (aloitus == null) {
            SharedPreferences tallennettu = getSharedPreferences(TALLE, MODE_PRIVATE);
            aloitus = tallennettu.getString(TALLE_OSOITE, null);
            if (aloitus == null || !osoitteet.luinin(Uri.parse(aloitus))) {
                aloitus = osoitteet.luin();
            }
        }
        avaa(aloitus);
    }

    /**
     * Builds and wires a fresh WebView. It is called from onCreate and again from luoUudelleen
     * after the old view is destroyed.
     */
    private void luoVerkko() {
        verkko = new WebView(this);
        verkko.setBackgroundColor(ContextCompat.getColor(this, R.color.paperi));
        verkko.setVerticalScrollBarEnabled(false);
        verkko.setHorizontalScrollBarEnabled(false);
        verkko.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        juuri.addView(verkko, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        WebSettings asetukset = verkko.getSettings();
        asetukset.setJavaScriptEnabled(true);
        asetukset.setDomStorageEnabled(true);
        asetukset.setAllowFileAccess(false);
        asetukset.setAllowContentAccess(false);
        // Fixed at 100 percent, so the WebView does not rescale page text.
        asetukset.setTextZoom(100);
        asetukset.setUseWideViewPort(true);
        asetukset.setSupportMultipleWindows(false);
        // setForceDark exists from Q. The upper bound leaves API 33 and later unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            // Sivu hoitaa oman teemansa, joten pakotettu tumma tila pois
            asetukset.setForceDark(WebSettings.FORCE_DARK_OFF);
        }
        // verkko is now set, so the cache mode can be chosen from current connectivity.
        paivitaVerkko();

        // Exposes a Silta bound to this activity as window.LuinApp to scripts in this WebView.
        verkko.addJavascriptInterface(new Silta(this), "LuinApp");
        verkko.setWebViewClient(new LuinWebViewClient(this, osoitteet));
        verkko.setWebChromeClient(new Kromi());
        verkko.setDownloadListener((osoite, agentti, esitystapa, tyyppi, koko) -> {
            // blob:- ja data:-osoitteet elävät vain sivulla, joten sivu tallentaa ne itse
            if (osoite.startsWith("blob:") || osoite.startsWith("data:")) {
                String nimi = URLUtil.guessFileName(osoite, esitystapa, tyyppi);
                // JSONObject.quote makes both values valid JavaScript string literals. The &&
                // guard skips the call when the page defines no __luinLataa.
                verkko.evaluateJavascript("window.__luinLataa && window.__luinLataa("
                        + JSONObject.quote(osoite) + "," + JSONObject.quote(nimi) + ")", null);
            } else {
                avaaUlkoinen(Uri.parse(osoite));
            }
        });
        verkko.requestFocus();
    }

    /**
     * Records the target for error fallbacks and clears the cache-retry marker so a new failure
     * may retry again. It also resets the cache mode before loading, which undoes the cache-only
     * mode latausVirhe may have forced.
     */
    void avaa(String osoite) {
        pyydetty = osoite;
        valimuistista = null;
        paivitaVerkko();
        verkko.loadUrl(osoite);
    }

    /**
     * Sivun lukutila nollataan, kun luotettavuus muuttuu tai ollaan vieraalla sivulla.
     */
    void osoiteVaihtui(String osoite) {
        boolean luinta = osoite != null && osoitteet.luinin(Uri.parse(osoite));
        // Resets unless both the previous and the new address are own pages. For example, own to
        // own keeps the reading mode, while own to foreign, or foreign to foreign, clears it.
        if (luinta != luotettu || !luinta) {
            lukija = false;
            kentta = false;
        }
        luotettu = luinta;
    }

    /**
     * Sivu on latautunut: omille sivuille ajetaan silta.
     */
    void sivuValmis(String osoite) {
        // The bridge script runs only on own pages, and only if the asset was read. Focus returns
        // to the WebView unless a fullscreen view holds it.
        if (osoite != null && osoitteet.luinin(Uri.parse(osoite)) && !silta.isEmpty()) {
            verkko.evaluateJavascript(silta, null);
        }
        if (kokoNakyma == null) {
            verkko.requestFocus();
        }
    }

    /**
     * Example: own page A fails with valimuisti true. The marker becomes A, the mode becomes
     * LOAD_CACHE_ELSE_NETWORK, and A reloads after the current call returns. If A fails again,
     * osoite equals the marker and the error page is built.
     */
    void latausVirhe(String osoite, CharSequence virhe, boolean valimuisti) {
        // Oma sivu yritetään ensin kerran välimuistista
        if (valimuisti && !osoite.equals(valimuistista)
                && osoitteet.luinin(Uri.parse(osoite))) {
            valimuistista = osoite;
            verkko.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            String uusi = osoite;
            verkko.post(() -> verkko.loadUrl(uusi));
            return;
        }

        // The retry link only ever points to an own page or to the last requested address.
        if (!osoitteet.luinin(Uri.parse(osoite))) {
            osoite = pyydetty;
        }
        // Drops the alpha byte and formats six hex digits for CSS. For example, 0xFFF5EEDD gives
        // "#f5eedd".
        String tausta = String.format(Locale.ROOT, "#%06x",
                ContextCompat.getColor(this, R.color.paperi) & 0xFFFFFF);
        String linkki = String.format(Locale.ROOT, "#%06x",
                ContextCompat.getColor(this, R.color.ruoste) & 0xFFFFFF);
        // Text colors follow the background: light when luminance is 0.5 or less, dark above it.
        boolean vaalea = ColorUtils.calculateLuminance(
                ContextCompat.getColor(this, R.color.paperi)) > 0.5;
        String teksti = vaalea ? "#231c14" : "#ebdfca";
        String himmea = vaalea ? "#67553f" : "#b09b7e";
        // Every inserted text is HTML-encoded. The offline note appears only when verkossa is
        // false, and the error detail only when it is non-empty.
        String sivu = "<!doctype html><html lang=fi><head><meta charset=utf-8>"
                + "<meta name=viewport content='width=device-width,initial-scale=1'>"
                + "<style>body{margin:0;padding:48px 24px;background:" + tausta + ";color:"
                + teksti + ";font:18px/1.5 Literata,Georgia,'Noto Serif',serif}"
                + "p{max-width:30em}.d{color:" + himmea + ";font-size:.85em}"
                + "a{color:" + linkki + ";display:inline-block;padding:10px 0}</style></head><body><p>"
                + TextUtils.htmlEncode(getString(R.string.load_error)) + "</p>"
                + (verkossa() ? "" : "<p class=d>" + TextUtils.htmlEncode(getString(R.string.load_error_offline)) + "</p>")
                + (!TextUtils.isEmpty(virhe) ? "<p class=d>" + TextUtils.htmlEncode(virhe.toString()) + "</p>" : "")
                + "<p><a href='" + TextUtils.htmlEncode(osoite) + "'>"
                + TextUtils.htmlEncode(getString(R.string.retry)) + "</a></p></body></html>";
        // With no base URL the page is not on the app's host. Its link is the way back.
        verkko.loadDataWithBaseURL(null, sivu, "text/html", "utf-8", null);
    }

    /**
     * The address is read before the old WebView is destroyed. Example: rebuilds at 100000 and
     * 130000 ms are 30000 apart, under 60000, so the second shows an error page. A third at 200000
     * is 70000 after the second and reloads, because kaatui moves on each call.
     */
    void luoUudelleen() {
        String osoite = verkko.getUrl();
        if (osoite == null || !osoitteet.luinin(Uri.parse(osoite))) {
            osoite = pyydetty;
        }
        long nyt = SystemClock.elapsedRealtime();
        boolean toistuva = kaatui != 0
                && nyt - kaatui < 60_000;
        kaatui = nyt;
        // Clears fullscreen state tied to the old WebView before it is removed.
        piilotaKokoruutu();
        juuri.removeView(verkko);
        verkko.destroy();
        luoVerkko();
        // Toistuvan kaatumisen jälkeen näytetään virhesivu eikä ladata uudelleen
        if (toistuva) {
            // Set here because avaa is skipped, so later fallbacks still have a target.
            pyydetty = osoite;
            latausVirhe(osoite, getString(R.string.renderer_gone), false);
        } else {
            avaa(osoite);
        }
    }

    /**
     * BROWSABLE limits matches to activities that accept links. A missing handler or a refused
     * launch shows a toast instead of throwing.
     */
    void avaaUlkoinen(Uri uri) {
        Intent aikomus = new Intent(Intent.ACTION_VIEW, uri);
        aikomus.addCategory(Intent.CATEGORY_BROWSABLE);
        aikomus.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(aikomus);
        } catch (ActivityNotFoundException | SecurityException e) {
            ilmoita(getString(R.string.no_app_for_link));
        }
    }

    void ilmoita(String viesti) {
        Toast.makeText(this, viesti, Toast.LENGTH_LONG).show();
    }

    /**
     * Order: leave fullscreen first, then go back in page history, else move the task to the
     * background instead of finishing.
     */
    private void takaisin() {
        if (kokoNakyma != null) {
            if (kokoPaluu != null) {
                kokoPaluu.onCustomViewHidden();
            }
            piilotaKokoruutu();
        } else if (verkko.canGoBack()) {
            verkko.goBack();
        } else {
            moveTaskToBack(true);
        }
    }

    /**
     * Äänenvoimakkuusnapit kääntävät sivua omalla sivulla lukutilassa,
     * kun tekstikenttä ei ole fokuksessa.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent tapahtuma) {
        int nappi = tapahtuma.getKeyCode();
        // Paging needs an own page, reading mode on and no focused text field. Otherwise the keys
        // keep their normal volume behavior.
        if ((nappi == KeyEvent.KEYCODE_VOLUME_UP || nappi == KeyEvent.KEYCODE_VOLUME_DOWN)
                && luotettu && lukija && !kentta) {
            View kohde = verkko;
            if (kokoNakyma != null) {
                kohde = kokoNakyma.findFocus();
                if (kohde == null) {
                    kohde = kokoNakyma;
                }
            }
            int koodi = nappi == KeyEvent.KEYCODE_VOLUME_UP
                    ? KeyEvent.KEYCODE_PAGE_UP
                    : KeyEvent.KEYCODE_PAGE_DOWN;
            // Down and up events are each forwarded with their own action and repeat count, so the
            // target sees matched PAGE_UP/PAGE_DOWN pairs. Returning true keeps the volume from
            // changing.
            kohde.dispatchKeyEvent(new KeyEvent(tapahtuma.getDownTime(),
                    tapahtuma.getEventTime(), tapahtuma.getAction(), koodi,
                    tapahtuma.getRepeatCount(), tapahtuma.getMetaState(),
                    tapahtuma.getDeviceId(), 0, tapahtuma.getFlags(),
                    InputDevice.SOURCE_KEYBOARD));
            return true;
        }
        return super.dispatchKeyEvent(tapahtuma);
    }

    /**
     * Flags are always updated. The bars change only when vari parses the string as an
     * opaque-enough rgb color.
     */
    void tila(boolean onkoLukija, boolean onkoKentta, String vari) {
        lukija = onkoLukija;
        kentta = onkoKentta;
        Integer arvo = Osoitteet.vari(vari);
        if (arvo != null) {
            asetaVari(arvo);
        }
    }

    private void asetaVari(int vari) {
        // Forces full alpha. For example, 0x00F5EEDD becomes 0xFFF5EEDD, so the comparison below
        // ignores the input's alpha.
        int naytto = vari | 0xFF000000;
        if (palkkiVari != null && palkkiVari == naytto) {
            return;
        }
        palkkiVari = naytto;
        getWindow().setStatusBarColor(naytto);
        getWindow().setNavigationBarColor(naytto);
        getWindow().setBackgroundDrawable(new ColorDrawable(naytto));
        juuri.setBackgroundColor(naytto);
        if (verkko != null) {
            verkko.setBackgroundColor(naytto);
        }
        // Above 0.5 luminance the bars use dark icons.
        boolean kirkas = ColorUtils.calculateLuminance(naytto) > 0.5;
        WindowInsetsControllerCompat paneelit = WindowCompat.getInsetsController(
                getWindow(), getWindow().getDecorView());
        paneelit.setAppearanceLightStatusBars(kirkas);
        paneelit.setAppearanceLightNavigationBars(kirkas);
    }

    private void naytaKokoruutu(View nakyma, WebChromeClient.CustomViewCallback paluu) {
        // Only one fullscreen view at a time. A second request is declined at once through its own
        // callback.
        if (kokoNakyma != null) {
            paluu.onCustomViewHidden();
            return;
        }
        kokoNakyma = nakyma;
        kokoPaluu = paluu;
        nakyma.setBackgroundColor(Color.BLACK);
        juuri.addView(nakyma, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams p = getWindow().getAttributes();
            p.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
            getWindow().setAttributes(p);
        }
        WindowInsetsControllerCompat paneelit = WindowCompat.getInsetsController(
                getWindow(), getWindow().getDecorView());
        paneelit.setSystemBarsBehavior(
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        // Hides the system bars; a swipe shows them only briefly.
        paneelit.hide(WindowInsetsCompat.Type.systemBars());
        nakyma.requestFocus();
    }

    private void piilotaKokoruutu() {
        // No-op when nothing is shown. It does not call onCustomViewHidden itself; takaisin does
        // that first.
        if (kokoNakyma == null) {
            return;
        }
        juuri.removeView(kokoNakyma);
        kokoNakyma = null;
        kokoPaluu = null;
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView())
                .show(WindowInsetsCompat.Type.systemBars());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams p = getWindow().getAttributes();
            p.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
            getWindow().setAttributes(p);
        }
        verkko.requestFocus();
    }

    boolean verkossa() {
        ConnectivityManager yhteydet = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // Without the service, assumes online. Otherwise it needs an active network with the
        // INTERNET capability, which does not prove the network is validated.
        if (yhteydet == null) {
            return true;
        }
        Network verkko = yhteydet.getActiveNetwork();
        NetworkCapabilities ominaisuudet = verkko != null ? yhteydet.getNetworkCapabilities(verkko) : null;
        return ominaisuudet != null && ominaisuudet.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    private void paivitaVerkko() {
        if (verkko != null) {
            // Ilman verkkoa ladataan välimuistista
            verkko.getSettings().setCacheMode(
                    verkossa() ? WebSettings.LOAD_DEFAULT : WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
    }

    private void seuraaVerkkoa() {
        ConnectivityManager yhteydet = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (yhteydet == null) {
            return;
        }
        verkkoSeuraaja = new ConnectivityManager.NetworkCallback() {
            // Callbacks arrive off the main thread, so the cache-mode update is posted to the UI
            // thread.
            @Override public void onAvailable(Network verkko) { runOnUiThread(MainActivity.this::paivitaVerkko); }
            @Override public void onLost(Network verkko) { runOnUiThread(MainActivity.this::paivitaVerkko); }
        };
        try {
            yhteydet.registerDefaultNetworkCallback(verkkoSeuraaja);
        } catch (RuntimeException e) {
            // A failed registration leaves the field null, so onDestroy skips unregistering.
            verkkoSeuraaja = null;
        }
    }

    void tallenna(String nimi, String tyyppi, byte[] sisalto) {
        tallennus.tallenna(nimi, tyyppi, sisalto);
    }

    @Override
    protected void onNewIntent(Intent aikomus) {
        super.onNewIntent(aikomus);
        String osoite = kasitteleAikomus(aikomus);
        // Only intents that yield an address interrupt the current page; fullscreen is closed
        // first.
        if (osoite != null) {
            piilotaKokoruutu();
            avaa(osoite);
        }
    }

    /**
     * Palauttaa jaetusta tai avatusta sisällöstä avattavan osoitteen, tai null.
     */
    private String kasitteleAikomus(Intent aikomus) {
        if (aikomus == null) {
            return null;
        }
        String toiminto = aikomus.getAction();
        Uri tiedosto = null;
        String teksti = null;
        // For ACTION_SEND a stream wins over text when both are present.
        if (Intent.ACTION_SEND.equals(toiminto)) {
            tiedosto = aikomus.getParcelableExtra(Intent.EXTRA_STREAM);
            CharSequence sisalto = aikomus.getCharSequenceExtra(Intent.EXTRA_TEXT);
            teksti = sisalto != null ? sisalto.toString() : null;
        } else if (Intent.ACTION_VIEW.equals(toiminto) && aikomus.getData() != null) {
            Uri osoite = aikomus.getData();
            String skeema = osoite.getScheme();
            // http and https views count as link text. Any other scheme is read as file content.
            if ("http".equals(skeema) || "https".equals(skeema)) {
                teksti = osoite.toString();
            } else {
                tiedosto = osoite;
            }
        } else {
            return null;
        }

        // File content goes to jaettu, and the latomo page is opened to show it. An unreadable
        // file opens nothing.
        if (tiedosto != null) {
            String sisalto = lueJaettu(tiedosto);
            if (sisalto == null) {
                return null;
            }
            jaettu = sisalto;
            return osoitteet.latomo();
        }
        // Blank text is ignored.
        if (teksti == null || teksti.trim().isEmpty()) {
            return null;
        }
        Jako.Kohde kohde = Jako.kohde(teksti, osoitteet);
        // Jako.kohde decides. A url result is opened, a web-page flag only shows a message, and
        // anything else is kept in jaettu for latomo.
        if (kohde.url != null) {
            return kohde.url;
        }
        if (kohde.verkkosivu) {
            ilmoita(getString(R.string.share_web_page));
            return null;
        }
        jaettu = teksti;
        return osoitteet.latomo();
    }

    private String lueJaettu(Uri tiedosto) {
        try (InputStream tulo = getContentResolver().openInputStream(tiedosto)) {
            if (tulo == null) {
                ilmoita(getString(R.string.share_unreadable));
                return null;
            }
            ByteArrayOutputStream ulos = new ByteArrayOutputStream();
            byte[] puskuri = new byte[16 * 1024];
            int luettu;
            // Reads in 16 KiB chunks and checks the size after each write, so at most 8 MiB plus
            // one chunk is held before giving up.
            while ((luettu = tulo.read(puskuri)) != -1) {
                ulos.write(puskuri, 0, luettu);
                if (ulos.size() > JAKO_RAJA) {
                    ilmoita(getString(R.string.share_too_large));
                    return null;
                }
            }
            // Decoded as UTF-8; malformed bytes become replacement characters instead of an error.
            return ulos.toString(StandardCharsets.UTF_8.name());
        } catch (IOException | SecurityException e) {
            ilmoita(getString(R.string.share_unreadable));
            return null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        String osoite = verkko.getUrl();
        SharedPreferences.Editor editori = getSharedPreferences(TALLE, MODE_PRIVATE).edit();
        // Omalta sivulta muistetaan vain avoin teksti
        if (osoite != null && osoitteet.luinin(Uri.parse(osoite)) && Osoitteet.avoinTeksti(osoite)) {
            editori.putString(TALLE_OSOITE, osoite);
        } else if (osoite != null && osoitteet.luinin(Uri.parse(osoite))) {
            editori.remove(TALLE_OSOITE);
        }
        editori.apply();
        // Runs after reading getUrl and saving.
        verkko.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        verkko.onResume();
        // Connectivity may have changed while paused, so the cache mode is chosen again.
        paivitaVerkko();
    }

    @Override
    protected void onDestroy() {
        // Unregistration errors are ignored so teardown continues.
        if (verkkoSeuraaja != null) {
            ConnectivityManager yhteydet = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            try {
                yhteydet.unregisterNetworkCallback(verkkoSeuraaja);
            } catch (RuntimeException e) {
            }
        }
        if (tiedostoPaluu != null) {
            // A pending file input gets null so the page is not left waiting.
            tiedostoPaluu.onReceiveValue(null);
            tiedostoPaluu = null;
        }
        if (verkko != null) {
            juuri.removeView(verkko);
            verkko.destroy();
            verkko = null;
        }
        super.onDestroy();
    }

    /**
     * Reads the whole asset as UTF-8, or returns "" if it cannot be opened or read.
     */
    private String lueAsset(String nimi) {
        try (InputStream tulo = getAssets().open(nimi)) {
            ByteArrayOutputStream ulos = new ByteArrayOutputStream();
            byte[] puskuri = new byte[8192];
            int luettu;
            while ((luettu = tulo.read(puskuri)) != -1) {
                ulos.write(puskuri, 0, luettu);
            }
            return ulos.toString(StandardCharsets.UTF_8.name());
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Sovelluksen omat osoitteet.
     */
    static final class Osoitteet {

        /**
         * luin() and latomo() append to this base by string concatenation, so it must end in a
         * slash, as the one given here does.
         */
        private final Uri juuri;

        Osoitteet(String pohja) {
            this.juuri = Uri.parse(pohja);
        }

        String luin() {
            return juuri + "luin.html";
        }

        String latomo() {
            return juuri + "luin/latomo.html";
        }

        /**
         * Onko osoite samalla palvelimella ja polussa /luin.html tai /luin/.
         */
        boolean luinin(Uri osoite) {
            // Scheme, host and port must match exactly. getPort is -1 when no port is written, so
            // an explicit :443 does not match a base without a port. "/luin" and "/luinx" fail,
            // while "/luin/latomo.html" passes.
            return osoite != null
                    && TextUtils.equals(osoite.getScheme(), juuri.getScheme())
                    && TextUtils.equals(osoite.getHost(), juuri.getHost())
                    && osoite.getPort() == juuri.getPort()
                    && osoite.getPath() != null
                    && (osoite.getPath().equals("/luin.html") || osoite.getPath().startsWith("/luin/"));
        }

        /**
         * Onko osoitteessa avoinna teksti (ankkurissa id= tai u=).
         */
        static boolean avoinTeksti(String osoite) {
            // Checks only the path and fragment, not the host, so onPause calls luinin first. For
            // example, "#id=5" or "#u=x" is true, and "#q=5" or no fragment is false.
            Uri uri = Uri.parse(osoite);
            String ankkuri = uri.getFragment();
            return "/luin.html".equals(uri.getPath())
                    && ankkuri != null
                    && (ankkuri.startsWith("id=") || ankkuri.startsWith("u="));
        }

        /**
         * Tulkitsee CSS:n rgb()- tai rgba()-värin; läpikuultava väri hylätään.
         */
        static Integer vari(String arvo) {
            if (arvo == null) {
                return null;
            }
            // matches() requires the whole trimmed string to fit. Example: "rgb(10 20 30 / 0.8)"
            // gives Color.rgb(10,20,30), "rgba(10,20,30,0.4)" is rejected as too transparent, and
            // "50%" alpha does not match at all.
            Matcher osumat = RGB.matcher(arvo.trim());
            if (!osumat.matches()) {
                return null;
            }
            if (osumat.group(4) != null && Float.parseFloat(osumat.group(4)) < 0.5f) {
                return null;
            }
            return Color.rgb(Integer.parseInt(osumat.group(1)),
                    Integer.parseInt(osumat.group(2)),
                    Integer.parseInt(osumat.group(3)));
        }

        private static final Pattern RGB = Pattern.compile(
                "rgba?\\(\\s*(\\d+)[,\\s]+(\\d+)[,\\s]+(\\d+)(?:[,\\s/]+([\\d.]+))?\\s*\\)");
    }

    private final class Kromi extends WebChromeClient {
        @Override
        public void onShowCustomView(View nakyma, CustomViewCallback paluu) {
            naytaKokoruutu(nakyma, paluu);
        }

        @Override
        public void onHideCustomView() {
            piilotaKokoruutu();
        }

        @Override
        public boolean onShowFileChooser(WebView nakyma, ValueCallback<Uri[]> paluu,
                                         FileChooserParams asetukset) {
            // An older pending request is answered with null before the new one takes its place.
            if (tiedostoPaluu != null) {
                tiedostoPaluu.onReceiveValue(null);
            }
            tiedostoPaluu = paluu;
            Intent aikomus = new Intent(Intent.ACTION_GET_CONTENT);
            aikomus.addCategory(Intent.CATEGORY_OPENABLE);
            // Any MIME type is offered.
            aikomus.setType("*/*");
            if (asetukset.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) {
                aikomus.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }
            try {
                tiedostoValitsin.launch(aikomus);
            } catch (ActivityNotFoundException e) {
                tiedostoPaluu = null;
                paluu.onReceiveValue(null);
                ilmoita(getString(R.string.no_file_picker));
            }
            // true tells the WebView this class has taken the request and will answer paluu,
            // including the null answer after a missing picker.
            return true;
        }
    }
}
