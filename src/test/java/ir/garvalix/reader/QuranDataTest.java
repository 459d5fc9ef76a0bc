/*
 * Checks QuranData's verse lookup, page and chapter lists, text normalization, digit conversion
 * and search, all over the data shipped with the app. The data field is static and is filled on
 * the first @Before call only, so the load runs once and later tests reuse it.
 */
package ir.garvalix.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QuranDataTest {
    private static QuranData data;

    @Before
    public void load() throws Exception {
        if (data == null) data = new QuranData(RuntimeEnvironment.getApplication());
    }

    @Test
    public void verseIdsAreClampedAtBothEnds() {
        // Ids below 1 give the first verse and ids above 6236 give the last. Id 262 is 2:255
        // because chapter 1 has 7 verses (7 + 255 = 262).
        assertEquals(1, data.verse(0).id);
        assertEquals(6236, data.verse(7000).id);
        assertEquals("2:255", data.verse(262).key());
    }

    @Test
    public void pagesAndChaptersListTheirVerses() {
        // Page 1 holds exactly verses 1 to 7, and the last page ends on verse 6236.
        assertEquals(ids(1, 7), ids(data.page(1)));
        assertEquals(6236, data.page(604).get(data.page(604).size() - 1).id);
        ArrayList<QuranData.Verse> baqara = data.chapter(2);
        assertEquals(286, baqara.size());
        assertEquals("2:1", baqara.get(0).key());
        assertEquals("2:286", baqara.get(285).key());
    }

    @Test
    public void normalizeDropsMarksAndUnifiesLetterForms() {
        assertEquals("بسم", QuranData.normalize("بِسۡمِ"));
        assertEquals("الله", QuranData.normalize("اللــه"));
        // Arabic yeh and alef maksura both become the Persian yeh, and the Arabic kaf becomes the
        // Persian kaf.
        assertEquals("ی ی ک", QuranData.normalize("ي ى ك"));
        assertEquals("اااا", QuranData.normalize("أإآٱ"));
        // The zero-width non-joiner turns into a space and the outer spaces are trimmed.
        assertEquals("می شود", QuranData.normalize("  می\u200Cشود "));
    }

    @Test
    public void digitsTurnPersianAndArabicIndicDigitsToAscii() {
        assertEquals("2:255", QuranData.digits("۲:۲۵۵"));
        assertEquals("114", QuranData.digits("١١٤"));
    }

    @Test
    public void searchMatchesTextOrAReferenceAndNothingForAnEmptyQuery() {
        ArrayList<QuranData.Verse> text = data.search("رحمتگر مهربان");
        assertEquals("1:1", text.get(0).key());
        assertTrue(text.size() > 1);
        assertEquals("2:255", single(data.search("۲:۲۵۵")));
        // A query holding a colon is read only as a reference, so one with a non-numeric chapter
        // finds nothing, even though its text would match.
        assertEquals("a reference never falls back to text", 0, data.search("الله:").size());
        assertEquals(0, data.search("  ").size());
    }

    private static String single(ArrayList<QuranData.Verse> verses) {
        assertEquals(1, verses.size());
        return verses.get(0).key();
    }

    private static ArrayList<Integer> ids(int first, int last) {
        ArrayList<Integer> ids = new ArrayList<>();
        for (int id = first; id <= last; id++) ids.add(id);
        return ids;
    }

    private static ArrayList<Integer> ids(ArrayList<QuranData.Verse> verses) {
        ArrayList<Integer> ids = new ArrayList<>();
        for (QuranData.Verse verse : verses) ids.add(verse.id);
        return ids;
    }
}
