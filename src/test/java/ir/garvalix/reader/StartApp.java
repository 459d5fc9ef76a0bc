package ir.garvalix.reader;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The app's start here (not a test): scripts/app.sh start runs the stand-in server and this class,
 * which launches MainActivity under Robolectric, waits for the data load and prints the reader.
 */
public class StartApp extends ReaderTestBase {
    @Override
    public void host() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
    }

    @Test
    public void start() {
        launch();
        System.out.println(screen());
    }
}
