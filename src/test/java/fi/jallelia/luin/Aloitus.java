/*
 * Starts MainActivity once under Robolectric, as Android would, and prints what happened. It uses
 * a launcher intent, or a plain-text ACTION_SEND carrying the jaettu system property when that
 * property is set. It then prints the address the WebView was last asked to load and the latest
 * toast, if one was shown.
 */
package fi.jallelia.luin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Käynnistys, ei testi: Robolectric käynnistää MainActivityn kuten Android, käynnistimen
 * aikomuksella tai, jos -Djaettu="…" on annettu, jaettuna tekstinä (ACTION_SEND). Tulostaa
 * osoitteen, jonka WebView pyydettiin lataamaan, ja näytetyn ilmoituksen.
 */
@RunWith(RobolectricTestRunner.class)
public class Aloitus {

    @Test
    public void kaynnista() {
        String jaettu = System.getProperty("jaettu");
        Intent aikomus = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (jaettu != null) {
            aikomus = new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, jaettu);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, aikomus).setup().get();
        // The content view's first child is the container, and its own first child is the WebView.
        // Both casts fail if that layout changes.
        ViewGroup juuri = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("Osoite: " + shadowOf((WebView) juuri.getChildAt(0)).getLastLoadedUrl());
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("Ilmoitus: " + ShadowToast.getTextOfLatestToast());
        }
    }
}
