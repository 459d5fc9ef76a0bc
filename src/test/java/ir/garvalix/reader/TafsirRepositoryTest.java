/*
 * Checks that TafsirRepository.load fetches an entry and caches it as a file under tafsir named by
 * tafsir id and verse key. It also checks that a cached file is read with no server, and that an
 * answer lacking text caches nothing. The second argument selects the tafsir: 0 gives id 16, 1
 * gives 14 and 2 gives 15, as the expected file names show.
 */
package ir.garvalix.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class TafsirRepositoryTest extends ReaderTestBase {
    private final Context context = RuntimeEnvironment.getApplication();
    private final File cache = new File(context.getFilesDir(), "tafsir");

    @Test
    public void answerIsCachedUnderTheTafsirIdAndAyahKey() throws Exception {
        assertTrue(TafsirRepository.load(context, 0, "2:255").contains("تفسیر المیسّر برای آیهٔ 2:255"));
        assertTrue(new File(cache, "16_2_255.json").isFile());
    }

    @Test
    public void cachedEntryIsReadWithoutTheServer() throws Exception {
        cache.mkdirs();
        // The file holds JSON with tafsir.text, and load returns that text unchanged, HTML tags
        // included.
        Files.write(new File(cache, "14_3_7.json").toPath(),
                "{\"tafsir\":{\"text\":\"<p>cached</p>\"}}".getBytes(StandardCharsets.UTF_8));
        server.stop();
        server = null;
        assertEquals("<p>cached</p>", TafsirRepository.load(context, 1, "3:7"));
    }

    @Test
    public void answerWithoutTextIsNotCached() throws Exception {
        HttpServer answer = answer(200, "application/json", "{\"tafsir\":{}}".getBytes(StandardCharsets.UTF_8));
        System.setProperty("reader.tafsirServer", "http://127.0.0.1:" + answer.getAddress().getPort());
        try {
            // A JSONException is expected, and neither the cache file nor its .part file may exist
            // afterwards.
            TafsirRepository.load(context, 2, "1:1");
            throw new AssertionError("an answer without tafsir.text gives no text");
        } catch (org.json.JSONException expected) {
            assertFalse(new File(cache, "15_1_1.json").exists() || new File(cache, "15_1_1.json.part").exists());
        } finally {
            answer.stop(0);
        }
    }
}
