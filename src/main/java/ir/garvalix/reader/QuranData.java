/*
 * Loads the bundled Quran text, translations, chapter table and juz starts from one JSON asset
 * into memory, then answers lookups by verse id, page and chapter and text or reference searches.
 * Each verse gets a normalized searchable string built at load time, and search normalizes the
 * query the same way before substring matching. Loading throws unless exactly 6236 verses and 114
 * chapters were read.
 */
package ir.garvalix.reader;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class QuranData {
    public static class Verse {
        public int id, surah, ayah, page, juz;
        public String arabic, farsi, makarem, searchable;
        public String key() { return surah + ":" + ayah; }
        /**
         * Index 0 selects the farsi field and any other index the makarem field.
         */
        public String translation(int index) { return index == 0 ? farsi : makarem; }
    }

    public static class Chapter {
        public int id, count, start, page;
        public String name, place;
    }

    public final ArrayList<Verse> verses = new ArrayList<>();
    public final ArrayList<Chapter> chapters = new ArrayList<>();
    /**
     * Sized 31 so juz numbers up to 30 index directly; each slot keeps the id of the first verse
     * met with that juz, and slot 0 stays unused.
     */
    public final int[] juzStart = new int[31];

    public QuranData(Context context) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (InputStream input = context.getAssets().open("quran.json")) {
            byte[] buffer = new byte[16_384];
            int size;
            while ((size = input.read(buffer)) != -1) output.write(buffer, 0, size);
        }
        JSONObject root = new JSONObject(output.toString("UTF-8"));
        JSONArray chapterArray = root.getJSONArray("chapters");
        for (int i = 0; i < chapterArray.length(); i++) {
            JSONObject value = chapterArray.getJSONObject(i);
            Chapter chapter = new Chapter();
            chapter.id = value.getInt("id"); chapter.count = value.getInt("count");
            chapter.start = value.getInt("start"); chapter.page = value.getInt("page");
            chapter.name = value.getString("name"); chapter.place = value.getString("place");
            chapters.add(chapter);
        }
        JSONArray verseArray = root.getJSONArray("verses");
        for (int i = 0; i < verseArray.length(); i++) {
            JSONObject value = verseArray.getJSONObject(i);
            Verse verse = new Verse();
            verse.id = value.getInt("id"); verse.surah = value.getInt("s"); verse.ayah = value.getInt("a");
            verse.page = value.getInt("p"); verse.juz = value.getInt("j");
            verse.arabic = value.getString("ar"); verse.farsi = value.getString("fa"); verse.makarem = value.getString("m");
            verse.searchable = normalize(verse.arabic + " " + verse.farsi + " " + verse.makarem);
            verses.add(verse);
            // Zero means not yet set, which works because verse ids start at 1.
            if (juzStart[verse.juz] == 0) juzStart[verse.juz] = verse.id;
        }
        if (verses.size() != 6236 || chapters.size() != 114) throw new IOException("Incomplete Quran data");
    }

    /**
     * Out-of-range ids are clamped rather than rejected: 0 returns verse 1 and 7000 returns verse
     * 6236.
     */
    public Verse verse(int id) { return verses.get(Math.max(1, Math.min(6236, id)) - 1); }
    public ArrayList<Verse> page(int page) {
        ArrayList<Verse> result = new ArrayList<>();
        // Linear scan over all verses, in stored order.
        for (Verse verse : verses) if (verse.page == page) result.add(verse);
        return result;
    }
    public ArrayList<Verse> chapter(int surah) {
        Chapter chapter = chapters.get(surah - 1);
        // start is a 1-based verse id, so start 8 with count 7 copies list indices 7 to 13, verses
        // 8 to 14; the copy keeps callers from changing the shared list.
        return new ArrayList<>(verses.subList(chapter.start - 1, chapter.start - 1 + chapter.count));
    }

    /**
     * Removes a fixed set of Arabic-script marks and joiner characters, folds several letter
     * variants into one form, turns zero-width non-joiners into spaces and collapses whitespace,
     * so text and queries compare by letters alone.
     */
    public static String normalize(String value) {
        return value.replaceAll("[\\u0610-\\u061A\\u064B-\\u065F\\u0670\\u06D6-\\u06ED\\u0640\\uFEFF]", "")
                .replace('ي', 'ی').replace('ى', 'ی').replace('ك', 'ک').replace('أ', 'ا')
                .replace('إ', 'ا').replace('آ', 'ا').replace('ٱ', 'ا').replace('\u200C', ' ')
                .replaceAll("\\s+", " ").trim().toLowerCase(Locale.ROOT);
    }

    public static String digits(String value) {
        StringBuilder result = new StringBuilder();
        // Character.digit recognizes any Unicode decimal digit, so Persian or Arabic-Indic digits
        // become their ASCII digits and every other character is kept.
        for (char ch : value.toCharArray()) result.append(Character.digit(ch, 10) >= 0 ? (char) ('0' + Character.digit(ch, 10)) : ch);
        return result.toString();
    }

    public ArrayList<Verse> search(String query) {
        ArrayList<Verse> result = new ArrayList<>();
        String needle = normalize(query);
        // A fullwidth colon is accepted as the reference separator.
        String numeric = digits(query).replace('：', ':').trim();
        if (needle.isEmpty()) return result;
        for (Verse verse : verses) {
            // A query containing a colon is treated as a surah:ayah reference and must equal the
            // key exactly, e.g. 2:255; otherwise the normalized text is matched as a substring.
            if (numeric.contains(":")) {
                if (verse.key().equals(numeric)) result.add(verse);
            } else if (verse.searchable.contains(needle)) result.add(verse);
        }
        return result;
    }
}
