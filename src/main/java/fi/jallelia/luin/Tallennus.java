/*
 * Saves bytes from the page as a file under Downloads/Luin and reports the outcome through
 * activity.ilmoita on the UI thread. On Android 10 and later, tallenna cleans the name, picks a
 * MIME type with tyyppi, and latauksiin writes a pending MediaStore entry on a single background
 * thread. Older versions open the system create-document picker instead: the bytes wait in odottaa
 * until the picker's callback writes them to the chosen URI. Only one picker save can be
 * outstanding; a second request while odottaa is set is refused.
 */
package fi.jallelia.luin;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Tallentaminen kansioon Lataukset/Luin. Ennen Android 10:tä tallennuspaikka kysytään käyttäjältä.
 */
final class Tallennus {

    /**
     * Used both as the MediaStore relative path and as the prefix of the path shown to the user.
     */
    private static final String KANSIO = Environment.DIRECTORY_DOWNLOADS + "/Luin";

    /**
     * A single thread runs the writes one after another, off the UI thread.
     */
    private final ExecutorService taustalla = Executors.newSingleThreadExecutor();

    private final MainActivity activity;

    /** Tiedoston luontiin käytettävä järjestelmän valintaikkuna. */
    private final ActivityResultLauncher<String> paikka;

    /** Tallennettavat tavut, jotka odottavat valintaikkunan tulosta. */
    private byte[] odottaa;

    Tallennus(MainActivity activity) {
        this.activity = activity;
        // Picker results are delivered to this callback on the UI thread.
        paikka = activity.registerForActivityResult(
                new ActivityResultContracts.CreateDocument("*/*"),
                uri -> {
                    // The bytes are taken and cleared before the null check, so a cancelled picker
                    // also frees the slot for the next save.
                    byte[] data = odottaa;
                    odottaa = null;
                    if (uri == null || data == null) {
                        return;
                    }
                    taustalla.execute(() -> {
                        boolean ok = kirjoita(activity.getContentResolver(), uri, data);
                        activity.runOnUiThread(() -> activity.ilmoita(ok
                                ? activity.getString(R.string.saved, nimi(uri))
                                : activity.getString(R.string.save_failed)));
                    });
                });
    }

    void tallenna(String nimi, String tyyppi, byte[] data) {
        // Path separators, characters reserved in file names and control characters become
        // underscores, for example "a/b:c.md" becomes "a_b_c.md".
        String tiedosto = nimi.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_").trim();
        // A name made only of blanks or nothing, such as "  ", falls back to "luin".
        if (tiedosto.isEmpty()) {
            tiedosto = "luin";
        }
        String type = tyyppi(tiedosto, tyyppi);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Ennen Android 10:tä ei ole MediaStore.Downloadsia, joten paikka kysytään.
            if (odottaa != null) {
                // A picker is still open: its bytes stay for the file chosen there.
                activity.ilmoita(activity.getString(R.string.save_failed));
                return;
            }
            // Set before launching so the callback finds the bytes; it also marks the picker as
            // open.
            odottaa = data;
            try {
                paikka.launch(tiedosto);
            } catch (ActivityNotFoundException e) {
                // Cleared when no picker app exists, otherwise every later save would be refused.
                odottaa = null;
                activity.ilmoita(activity.getString(R.string.save_failed));
            }
            return;
        }
        // Copied into a new local because tiedosto is reassigned above and the lambda needs an
        // effectively final value.
        String kohde = tiedosto;
        taustalla.execute(() -> {
            String paikka = latauksiin(kohde, type, data);
            activity.runOnUiThread(() -> activity.ilmoita(paikka != null
                    ? activity.getString(R.string.saved, paikka)
                    : activity.getString(R.string.save_failed)));
        });
    }

    /** Palauttaa tallennetun tiedoston polun, tai null, jos tallennus epäonnistui. */
    private String latauksiin(String nimi, String tyyppi, byte[] data) {
        // MediaStore.Downloads and RELATIVE_PATH exist only from Android 10, so older versions
        // report failure.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return null;
        }
        ContentResolver resolver = activity.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, nimi);
        values.put(MediaStore.MediaColumns.MIME_TYPE, tyyppi);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, KANSIO);
        // The entry stays pending, hidden from other apps, until the bytes are fully written.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri uri;
        try {
            uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
        } catch (RuntimeException e) {
            return null;
        }
        if (uri == null) {
            return null;
        }
        // A failed write removes the half-made entry so no empty file is left behind; a failing
        // delete is ignored.
        if (!kirjoita(resolver, uri, data)) {
            try {
                resolver.delete(uri, null, null);
            } catch (RuntimeException ignored) {
            }
            return null;
        }
        ContentValues valmis = new ContentValues();
        valmis.put(MediaStore.MediaColumns.IS_PENDING, 0);
        try {
            resolver.update(uri, valmis, null, null);
        } catch (RuntimeException e) {
            return null;
        }
        // The name is read back because the stored display name may differ from the requested one.
        return KANSIO + "/" + nimi(uri);
    }

    private static boolean kirjoita(ContentResolver resolver, Uri uri, byte[] data) {
        // Try-with-resources closes the stream; an IOException while closing also yields false.
        try (OutputStream out = resolver.openOutputStream(uri)) {
            if (out == null) {
                return false;
            }
            out.write(data);
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /** Järjestelmän antama näyttönimi, tai URIn viimeinen osa, jos sitä ei saada. */
    private String nimi(Uri uri) {
        // Any query failure or missing value falls through to the URI's last path segment.
        try (Cursor c = activity.getContentResolver().query(uri, new String[]{
                MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                String nimi = c.getString(0);
                if (nimi != null) {
                    return nimi;
                }
            }
        } catch (RuntimeException ignored) {
        }
        String loppu = uri.getLastPathSegment();
        return loppu == null ? "" : loppu;
    }

    /**
     * Päättelee MIME-tyypin tiedostonimen päätteestä; muuten käytetään annettua tyyppiä,
     * jos se on kelvollinen, ja lopuksi application/octet-streamia.
     */
    static String tyyppi(String nimi, String annettu) {
        // Parameters and case are dropped, e.g. "Text/Plain; charset=utf-8" becomes "text/plain".
        String annettuTyyppi = annettu == null ? "" : annettu.split(";")[0].trim().toLowerCase(Locale.ROOT);
        String pienella = nimi.toLowerCase(Locale.ROOT);
        // The extension wins over the given type, so "notes.MD" with "text/plain" gives
        // "text/markdown".
        if (pienella.endsWith(".md") || pienella.endsWith(".markdown")) {
            return "text/markdown";
        }
        if (pienella.endsWith(".zip")) {
            return "application/zip";
        }
        if (annettuTyyppi.matches("[a-z0-9.+-]+/[a-z0-9.+-]+")) {
            return annettuTyyppi;
        }
        return "application/octet-stream";
    }
}
