/*
 * Drives MainActivity through ReaderTestBase's launch, tap, type, find and screen helpers. It
 * checks page turning, the index, search, bookmarks, notes, daily reading, settings, the verse
 * menu and back navigation. Views are found by their shown text or content description, so the
 * assertions compare Persian labels with Persian digits. Each test starts from its own launch. The
 * settings test closes and relaunches within one test, so what it sees afterwards must come from
 * stored state.
 */
package ir.garvalix.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowSeekBar;

/** Jobs 1 to 10: the reader, index, search, library, settings and menus, through MainActivity. */
public class ReadingTest extends ReaderTestBase {
    @Test
    public void startShowsPageOneWithVerseAndTranslation() {
        launch();
        String screen = screen();
        assertTrue(screen, screen.contains("جزء ۱") && screen.contains("الفاتحة"));
        // The first verse's Arabic card text, then its Fooladvand translation under it.
        assertTrue(screen, QuranData.normalize(screen).contains("بسم الله الرحمن الرحیم به نام خداوند رحمتگر مهربان"));
    }

    @Test
    public void buttonsSwipeAndJumpTurnPages() {
        launch();
        // Tapping previous on page 1 is expected to leave the reader on page 1.
        tap("صفحهٔ قبل");
        // Runs half a second of looper time so the page change settles before the screen is read.
        idle(500);
        assertTrue(screen().contains("صفحهٔ ۱ از ۶۰۴"));
        tap("صفحهٔ بعد");
        idle(500);
        assertTrue(screen().contains("صفحهٔ ۲ از ۶۰۴"));
        long now = SystemClock.uptimeMillis();
        // A 200 px rightward drag within 80 ms counts as a swipe and moves from page 2 to page 3.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 60, 400, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, 260, 410, 0));
        idle(500);
        assertTrue(screen().contains("صفحهٔ ۳ از ۶۰۴"));

        // The page indicator opens a jump dialog. 605 is one past the last page, so the field gets
        // an error and the dialog stays open. Persian digits are accepted afterwards.
        tap("۳ / ۶۰۴");
        type("605");
        tap("تأیید");
        EditText field = (EditText) find("605");
        assertNotNull("the dialog stays open", field);
        assertEquals("عدد بین ۱ و ۶۰۴ وارد کنید", field.getError().toString());
        type("۵۰");
        tap("تأیید");
        assertTrue(screen().contains("صفحهٔ ۵۰ از ۶۰۴"));
        // Tapping the title shows the position line: chapter, verse and page.
        tap("قــرآن کــریــم");
        assertTrue(screen().contains("آل عمران  ·  آیهٔ ۱  ·  صفحهٔ ۵۰"));
    }

    @Test
    public void indexFiltersSurahsOpensVersesAndJuz() {
        launch();
        tap("فهرست");
        // All 114 chapters are listed. Typing the number 2 leaves one row; typing a name filters
        // by name.
        assertEquals(114, list().getAdapter().getCount());
        type("۲");
        assertEquals(1, list().getAdapter().getCount());
        type("بقرة");
        tap("البقرة");
        assertEquals(286, list().getAdapter().getCount());
        // Verse 3 of chapter 2 is on page 2, and juz 2 starts on page 22.
        tap("البقرة  ·  آیهٔ ۳  ·");
        assertTrue(screen().contains("صفحهٔ ۲ از ۶۰۴"));
        tap("فهرست");
        tap("جزءها");
        assertEquals(30, list().getAdapter().getCount());
        tap("جزء ۲  ·");
        assertTrue(screen().contains("صفحهٔ ۲۲ از ۶۰۴"));
        tap("قــرآن کــریــم");
        // Starting recitation from page 2 plays verse 8, the first after page 1's verses 1 to 7.
        tap("شروع تلاوت");
        assertTrue(screen().contains("صفحهٔ ۲ از ۶۰۴"));
        assertPlaying(AudioController.url(8, "ar.alafasy"));
    }

    @Test
    public void searchFindsTextAndReferencesAndSaysWhenNothingIsFound() {
        launch();
        tap("جست‌وجو");
        search("۲:۲۵۵");
        assertTrue(screen().contains("۱ آیه پیدا شد"));
        search("zzzz");
        assertTrue(screen().contains("نتیجه‌ای پیدا نشد"));
        search("الحمد لله رب");
        tap("الفاتحة  ·  آیهٔ ۲  ·");
        assertTrue(screen().contains("صفحهٔ ۱ از ۶۰۴"));
    }

    private void search(String query) {
        type(query);
        // Both outcomes carry the same word (found or not found), so waitFor covers either result.
        idle(300);
        waitFor(() -> screen().contains("پیدا"));
    }

    @Test
    public void starBookmarksVerseForTheLibrary() {
        launch();
        // Bookmark stars are found by content descriptions that hold the ASCII verse key. Tapping
        // 1:1 twice clears it again, so the library lists only 1:2.
        tap("نشانک آیهٔ 1:1");
        tap("نشانک آیهٔ 1:2");
        assertEquals("★", ((TextView) find("نشانک آیهٔ 1:2")).getText().toString());
        tap("نشانک آیهٔ 1:1");
        assertEquals("☆", ((TextView) find("نشانک آیهٔ 1:1")).getText().toString());
        tap("کتابخانه");
        assertEquals(1, list().getAdapter().getCount());
        assertNotNull(find("الفاتحة  ·  آیهٔ ۲  ·"));
    }

    @Test
    public void noteIsWrittenShownListedAndDeleted() {
        launch();
        tap("امکانات آیهٔ 1:3");
        tap("یادداشت شخصی");
        type("یادداشت من");
        tap("ذخیره");
        // After saving, the verse shows a note marker; deleting the note removes it.
        assertNotNull(find("✎  یادداشت شما"));
        tap("کتابخانه");
        tap("یادداشت‌ها");
        assertNotNull(find("یادداشت: یادداشت من"));
        tap("مطالعه");
        tap("✎  یادداشت شما");
        tap("حذف");
        assertEquals(null, find("✎  یادداشت شما"));
    }

    @Test
    public void dailyReadingCountsPagesAgainstTheGoal() {
        launch();
        tap("این صفحه را خواندم");
        tap("کتابخانه");
        // One page read counts against the default goal of 5 and as 1 of 604 on the way to
        // finishing.
        assertTrue(screen().contains("۱ از ۵ صفحهٔ هدف روزانه"));
        assertTrue(screen().contains("مسیر ختم: ۱ از ۶۰۴ صفحه"));
        tap("تنظیم هدف روزانه");
        type("10");
        tap("تأیید");
        assertTrue(screen().contains("۱ از ۱۰ صفحهٔ هدف روزانه"));
    }

    @Test
    public void settingsSurviveARestart() {
        launch();
        tap("صفحهٔ بعد");
        idle(500);
        tap("تنظیمات");
        tap("حالت شب");
        tap("نمایش ترجمهٔ فارسی");
        tap("انیمیشن ورق‌زدن");
        // The seek bar is the view after the size label in their shared parent. Progress 10 is
        // expected to show as size 32 after the restart.
        View label = find("اندازهٔ متن قرآن  ۳۰");
        ViewGroup box = (ViewGroup) label.getParent();
        SeekBar size = (SeekBar) box.getChildAt(box.indexOfChild(label) + 1);
        ((ShadowSeekBar) shadowOf(size)).getOnSeekBarChangeListener().onProgressChanged(size, 10, true);
        tap("ترجمه: فولادوند");
        tap("ناصر مکارم شیرازی");
        // close() destroys the activity and launch() builds a new one, so night mode, the hidden
        // translation, the chosen translation and the size must all come back from storage.
        close();
        launch();
        String screen = screen();
        assertTrue(screen, screen.contains("☀") && screen.contains("صفحهٔ ۲ از ۶۰۴  •  ترجمهٔ مکارم شیرازی"));
        assertFalse("translation hidden", screen.contains("الف، لام، ميم."));
        tap("تنظیمات");
        assertTrue(screen().contains("اندازهٔ متن قرآن  ۳۲"));
    }

    @Test
    public void verseMenuCopiesAndShares() {
        launch();
        tap("امکانات آیهٔ 1:1");
        tap("کپی آیه و ترجمه");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copying puts the verse, its translation and a reference line on the clipboard.
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("به نام خداوند رحمتگر مهربان\nالفاتحة، آیهٔ ۱"));
        tap("امکانات آیهٔ 1:1");
        tap("اشتراک‌گذاری آیه");
        // Sharing starts a chooser that wraps a send intent holding the verse text.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("به نام خداوند رحمتگر مهربان"));
    }

    @Test
    public void menuReachesEachPartAboutAndBackReturnsToTheReader() {
        launch();
        tap("منو");
        tap("جست‌وجو در قرآن");
        assertNotNull(find("جست‌وجوی آفلاین در قرآن و دو ترجمه"));
        tap("منو");
        tap("منابع و دربارهٔ برنامه");
        assertTrue(screen().contains("ترجمه‌ها: محمدمهدی فولادوند و ناصر مکارم شیرازی"));
        tap("بستن");
        // The first back press leaves the about panel and returns to the reader without finishing;
        // the second finishes the activity.
        activity.onBackPressed();
        assertTrue(screen().contains("صفحهٔ ۱ از ۶۰۴") && !activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    private ListView list() {
        return (ListView) first(top(), ListView.class::isInstance);
    }
}
