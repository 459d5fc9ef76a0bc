/*
 * Checks recitation playback, audio downloads and tafsir loading through MainActivity.
 * ReaderTestBase records every source handed to the media player in played. Each verse reports 60
 * s there, so idling for VERSE milliseconds completes the playing verse and lets the app choose
 * the next source. assertPlaying compares the last source with the expected URL or file path.
 */
package ir.garvalix.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 11 to 13: recitation, downloads and tafsir against the stand-in server. */
public class SoundTest extends ReaderTestBase {
    private static final String RECITER = "ar.alafasy";
    /** Past the 60 s every verse lasts here, so the playing verse completes. */
    private static final int VERSE = 60_001;

    @Test
    public void tappedVersePlaysAndTheNextFollowsOntoTheNextPage() {
        launch();
        tap("غير المغضوب عليهم");
        assertPlaying(AudioController.url(7, RECITER));
        // Pausing shows a paused notice. After resuming, one full verse later verse 8 plays and
        // the reader turns to page 2.
        tap("مکث  Ⅱ");
        assertNotNull(find("پخش مکث شده است"));
        tap("پخش  ▶");
        idle(VERSE);
        assertPlaying(AudioController.url(8, RECITER));
        assertTrue(screen().contains("صفحهٔ ۲ از ۶۰۴"));
        // Once the activity is paused and stopped, a whole verse of idling starts nothing new, so
        // played stays at two sources.
        controller.pause().stop();
        assertNotNull(find("پخش  ▶"));
        idle(VERSE);
        assertEquals(2, played.size());
        controller.destroy();
        // Clearing the controller keeps close() from destroying the activity a second time.
        controller = null;
    }

    @Test
    public void completionFollowsSingleVerseModeRepeatAndRange() {
        launch();
        tap("امکانات آیهٔ 1:1");
        tap("تلاوت این آیه");
        idle(VERSE);
        assertEquals("a single verse stops", 1, played.size());

        options("تکرار هر آیه");
        // With each verse repeated twice, verse 2 plays again after one verse length and verse 3
        // only after the next.
        type("2");
        tap("تأیید");
        tap("الحمد لله رب");
        idle(VERSE);
        assertPlaying(AudioController.url(2, RECITER));
        idle(VERSE);
        assertPlaying(AudioController.url(3, RECITER));
        options("تکرار هر آیه");
        type("1");
        tap("تأیید");

        options("حالت: تلاوت عربی");
        // In Arabic-then-translation mode, verse 4's recitation is followed by its Persian edition
        // and then by verse 5's recitation.
        tap("عربی سپس ترجمه");
        tap("يوم الدين");
        idle(VERSE);
        assertPlaying(AudioController.url(4, AudioController.PERSIAN));
        idle(VERSE);
        assertPlaying(AudioController.url(5, RECITER));
        options("حالت: عربی سپس ترجمه");
        tap("تلاوت عربی");

        options("محدودهٔ حفظ و تکرار");
        // The range runs from verse 2 to verse 3, so completing verse 3 returns to verse 2.
        tap("انتخاب آیهٔ آغاز و پایان");
        type("2");
        tap("تأیید");
        type("3");
        tap("تأیید");
        assertPlaying(AudioController.url(2, RECITER));
        idle(VERSE);
        assertPlaying(AudioController.url(3, RECITER));
        idle(VERSE);
        assertPlaying(AudioController.url(2, RECITER));
    }

    private void options(String option) {
        tap("تنظیم صوت");
        tap(option);
    }

    @Test
    public void downloadedPageIsCountedAndPlaysFromItsFiles() {
        launch();
        tap("منو");
        tap("دانلود و مدیریت صوت");
        tap("دانلود صفحهٔ فعلی");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("دانلود کامل شد؛ صوت‌ها بدون اینترنت قابل پخش هستند", ShadowToast.getTextOfLatestToast());
        tap("منو");
        tap("دانلود و مدیریت صوت");
        // Seven files for page 1's seven verses; they total 0.2 MB because the served WAVs of
        // silence are small.
        assertTrue(screen().contains("صوت‌های آفلاین · ۷ فایل  ·  0.2 MB"));
        ShadowDialog.getLatestDialog().dismiss();
        tap("الحمد لله رب");
        // A downloaded verse plays from its file under the app's audio directory rather than from
        // its URL.
        assertPlaying(new File(activity.getFilesDir(), "audio/ar.alafasy_2.mp3").getAbsolutePath());
        tap("منو");
        tap("دانلود و مدیریت صوت");
        tap("حذف صوت‌های دانلودشده");
        tap("حذف صوت‌ها");
        tap("منو");
        tap("دانلود و مدیریت صوت");
        assertTrue(screen().contains("صوت‌های آفلاین · ۰ فایل  ·  0.0 MB"));
    }

    @Test
    public void tafsirIsShownThenReadFromDiskWithoutTheServer() {
        launch();
        // The first pass fetches from the server and caches the entry. The server stops after it,
        // so the second pass can only read from disk.
        for (int reading = 0; reading < 2; reading++) {
            tap("امکانات آیهٔ 1:2");
            tap("تفسیر آیه");
            tap("ابن کثیر · عربی");
            waitFor(() -> !screen().contains("در حال دریافت تفسیر"));
            assertTrue(screen(), screen().contains("تفسیر ابن کثیر برای آیهٔ 1:2"));
            tap("بستن");
            if (reading == 0) server.stop();
        }
        // A new server is started by the next test's host(). Verse 1:3 with another tafsir is not
        // cached, so its fetch fails.
        server = null;
        tap("امکانات آیهٔ 1:3");
        tap("تفسیر آیه");
        tap("طبری · عربی");
        waitFor(() -> !screen().contains("در حال دریافت تفسیر"));
        assertTrue(screen().contains("تفسیر دریافت نشد"));
    }
}
