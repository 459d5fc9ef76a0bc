/*
 * Checks AudioController's URL building, verse downloads and cache clearing, against the local
 * HTTP server ReaderTestBase starts or against one-answer servers made by answer(). Every download
 * goes through the download helper. It builds a one-verse list, records each progress and finished
 * report in reports, then runs the main looper until downloading is false and a finished message
 * has arrived. The tests share the Robolectric application's files, so a file written through
 * file() is what download and count see in the same test.
 */
package ir.garvalix.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AudioControllerTest extends ReaderTestBase {
    /**
     * The finished message every failing download is expected to give; assertFails compares each
     * failure with it.
     */
    private static final String FAILED = "دانلود کامل نشد؛ با تلاش مجدد از فایل‌های باقی‌مانده ادامه می‌یابد";
    private final List<String> reports = new ArrayList<>();
    private final AudioController audio = new AudioController(RuntimeEnvironment.getApplication(), null);

    @Test
    public void urlFollowsTheEditionsBitrate() {
        String host = "http://127.0.0.1:" + server.port() + "/quran/audio/";
        // The bitrate segment follows the edition: 192 for this reciter and 40 for the Persian
        // edition. The host is the local server because host() set reader.audioServer.
        assertEquals(host + "192/ar.abdurrahmaansudais/5.mp3", AudioController.url(5, "ar.abdurrahmaansudais"));
        assertEquals(host + "40/fa.hedayatfarfooladvand/6236.mp3", AudioController.url(6236, AudioController.PERSIAN));
        try {
            AudioController.url(1, "ar.unknown");
            throw new AssertionError("an unknown edition gives no url");
        } catch (IllegalArgumentException expected) {
            assertEquals("Unknown reciter", expected.getMessage());
        }
    }

    @Test
    public void downloadCountsCachedFilesWithoutARequest() throws Exception {
        Files.write(audio.file(1, "ar.husary").toPath(), new byte[300]);
        // With the server stopped, any request would fail, so a success shows the 300-byte file
        // already on disk was counted with no request. Setting server to null makes the next
        // test's host() start a new one.
        server.stop();
        server = null;
        assertEquals("دانلود کامل شد؛ صوت‌ها بدون اینترنت قابل پخش هستند", download(1, "ar.husary"));
        assertEquals("[1/1]", reports.subList(0, 1).toString());
    }

    @Test
    public void downloadRefusesTextShortAnswersAndHttpErrors() throws Exception {
        byte[] page = new byte[1000];
        assertFails(answer(200, "text/html", page));
        // A 255-byte audio answer is expected to fail just like the HTML page and the 404.
        assertFails(answer(200, "audio/mpeg", new byte[255]));
        assertFails(answer(404, "audio/mpeg", page));
    }

    private void assertFails(HttpServer answer) throws Exception {
        // Points downloads at the one-answer server. After the failure, neither the finished file
        // nor its .part file may remain.
        System.setProperty("reader.audioServer", "http://127.0.0.1:" + answer.getAddress().getPort());
        assertEquals(FAILED, download(2, "ar.alafasy"));
        answer.stop(0);
        assertFalse(audio.file(2, "ar.alafasy").exists());
        assertFalse(new File(audio.file(2, "ar.alafasy").getPath() + ".part").exists());
    }

    @Test
    public void clearIsRefusedWhileDownloading() throws Exception {
        Files.write(audio.file(3, "ar.alafasy").toPath(), "audio".getBytes(StandardCharsets.UTF_8));
        // Setting the flag directly stands for a running download, so clear() must leave the
        // single file in place.
        audio.downloading = true;
        audio.clear();
        assertEquals(1, audio.count());
        audio.downloading = false;
        audio.clear();
        assertEquals(0, audio.count());
    }

    private String download(int id, String edition) {
        QuranData.Verse verse = new QuranData.Verse();
        verse.id = id;
        reports.clear();
        audio.download(List.of(verse), edition, new AudioController.DownloadListener() {
            @Override
            public void progress(int completed, int total) {
                reports.add(completed + "/" + total);
            }

            @Override
            public void finished(String message) {
                reports.add(message);
            }
        });
        // The length test separates the finished message from progress reports such as "1/1",
        // which are at most ten characters here.
        waitFor(() -> !audio.downloading && !reports.isEmpty() && reports.get(reports.size() - 1).length() > 10);
        return reports.get(reports.size() - 1);
    }
}
