/*
 * Serves a cached JSON file when one exists and otherwise downloads from the API. A download is
 * parsed before anything is written. It is then saved through a ".part" file renamed into place,
 * so a partly written file is never read as a cache hit.
 */
package ir.garvalix.reader;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Fetches one ayah's tafsir text from the quran.com v4 API and keeps the raw JSON under the app's
 * files directory, so each tafsir and ayah pair is downloaded once.
 * The system property reader.tafsirServer replaces the API's scheme and host.
 */
final class TafsirRepository {
    /**
     * NAMES and IDS run in parallel: NAMES[i] labels IDS[i], and tafsirIndex must be 0 to 2 or the
     * IDS lookup throws.
     */
    static final String[] NAMES = {"المیسّر · عربی", "ابن کثیر · عربی", "طبری · عربی"};
    static final int[] IDS = {16, 14, 15};

    static String load(Context context, int tafsirIndex, String ayahKey) throws Exception {
        File cacheDir = new File(context.getFilesDir(), "tafsir");
        //noinspection ResultOfMethodCallIgnored
        cacheDir.mkdirs();
        // Example: tafsirIndex 1 and ayahKey "2:255" give "14_2_255.json".
        File cache = new File(cacheDir, IDS[tafsirIndex] + "_" + ayahKey.replace(':', '_') + ".json");
        if (cache.isFile()) {
            try (InputStream input = new FileInputStream(cache)) {
                // A corrupt cached file throws here and is not downloaded again.
                return new JSONObject(read(input)).getJSONObject("tafsir").getString("text");
            }
        }
        URL url = new URL(System.getProperty("reader.tafsirServer", "https://api.quran.com") + "/api/v4/tafsirs/" + IDS[tafsirIndex] + "/by_ayah/" + ayahKey);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(20000);
        try {
            // Any status other than 200 fails before a cache file is created.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            String json;
            try (InputStream input = connection.getInputStream()) {
                json = read(input);
            }
            // Extracting the text first means a body without tafsir.text throws and is never
            // cached.
            String text = new JSONObject(json).getJSONObject("tafsir").getString("text");
            File tmp = new File(cache.getPath() + ".part");
            try (FileOutputStream output = new FileOutputStream(tmp)) {
                output.write(json.getBytes("UTF-8"));
            }
            // If the rename fails the text is still returned, and the next call downloads again.
            if (!tmp.renameTo(cache)) //noinspection ResultOfMethodCallIgnored
                tmp.delete();
            return text;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Collects the whole stream before decoding, so multibyte UTF-8 characters split across 8 KiB
     * reads decode intact.
     */
    private static String read(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = input.read(buffer)) != -1) {
            output.write(buffer, 0, count);
        }
        return output.toString("UTF-8");
    }
}
