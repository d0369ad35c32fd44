/*
 * Connects WebView callbacks to MainActivity. Main-frame navigations that osoitteet does not
 * accept are handed to avaaUlkoinen and cancelled. Page starts and history updates report the
 * address through osoiteVaihtui, and finished loads go to sivuValmis. Main-frame failures (network
 * errors, HTTP 400 and above, certificate errors) are posted to latausVirhe. A lost renderer leads
 * to luoUudelleen.
 */
package fi.jallelia.luin;

import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebViewClient, jolla sovelluksen omien osoitteiden ulkopuoliset siirtymät ohjataan järjestelmän
 * selaimeen. Reagoi latauksen virheisiin ja renderöintiprosessin sulkeutumiseen.
 */
final class LuinWebViewClient extends WebViewClient {

    private final MainActivity activity;
    private final MainActivity.Osoitteet osoitteet;

    LuinWebViewClient(MainActivity activity, MainActivity.Osoitteet osoitteet) {
        this.activity = activity;
        this.osoitteet = osoitteet;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Subframe navigations return false, so iframes load inside the WebView without being
        // checked against osoitteet.
        if (!request.isForMainFrame()) return false;
        Uri uri = request.getUrl();
        if (osoitteet.luinin(uri)) return false; // Annetaan WebViewin ladata sisäisesti.
        activity.avaaUlkoinen(uri);
        // Returning true stops the WebView's own load after the address has been passed to the
        // activity.
        return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        activity.osoiteVaihtui(url);
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        // Called here as well as in onPageStarted, so osoiteVaihtui can receive the same url more
        // than once for one load.
        activity.osoiteVaihtui(url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        activity.sivuValmis(url);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError virhe) {
        // Vain pääkehyksen latausvirheet käsitellään.
        if (!request.isForMainFrame()) return;
        int koodi = virhe.getErrorCode();
        // Only these five codes count as network errors; any other code, such as ERROR_BAD_URL,
        // gives verkko false.
        boolean verkko = koodi == WebViewClient.ERROR_HOST_LOOKUP
                || koodi == WebViewClient.ERROR_CONNECT
                || koodi == WebViewClient.ERROR_TIMEOUT
                || koodi == WebViewClient.ERROR_IO
                || koodi == WebViewClient.ERROR_UNKNOWN;
        String url = request.getUrl().toString();
        CharSequence syy = virhe.getDescription();
        // url and syy are read before posting, so latausVirhe runs after this callback has
        // returned, on the view's thread.
        view.post(() -> activity.latausVirhe(url, syy, verkko));
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse vastaus) {
        // Pääkehyksen HTTP 4xx/5xx -vastaukset käsitellään latausvirheinä.
        if (!request.isForMainFrame() || vastaus.getStatusCode() < 400) return;
        String url = request.getUrl().toString();
        String syy = "HTTP " + vastaus.getStatusCode();
        view.post(() -> activity.latausVirhe(url, syy, false));
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError virhe) {
        // Kelpaamatonta varmennetta ei hyväksytä.
        handler.cancel();
        String url = virhe.getUrl();
        // A null url is replaced with "" so that latausVirhe always receives a string; the reason
        // text comes from SslError.toString().
        view.post(() -> activity.latausVirhe(url == null ? "" : url, virhe.toString(), false));
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // Returning true tells WebView the crash was handled, so the app process keeps running;
        // the dead view is replaced through the posted luoUudelleen call.
        view.post(activity::luoUudelleen);
        return true; // Näkymä luodaan uudelleen.
    }
}
