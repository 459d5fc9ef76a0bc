package ir.garvalix.reader;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ReadingTest extends ReaderTestBase {
    @Test
    public void startShowsPageOneWithVerseAndTranslation() {
        launch();
        String screen = screen();
        assertTrue(screen, screen.contains("جزء ۱") && screen.contains("الفاتحة"));
        // The first verse's Arabic card text, then its Fooladvand translation under it.
        assertTrue(screen, QuranData.normalize(screen).contains("بسم الله الرحمن الرحیم به نام خداوند رحمتگر مهربان"));
    }
}
