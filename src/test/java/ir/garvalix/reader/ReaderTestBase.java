package ir.garvalix.reader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubs.StubServer;

/** Launches MainActivity as the app starts it, against the stand-in server, and drives its views. */
@RunWith(RobolectricTestRunner.class)
public abstract class ReaderTestBase {
    static StubServer server;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    /** Every data source the media player was given, in order. */
    final List<DataSource> played = new ArrayList<>();

    @Before
    public void host() throws Exception {
        if (server == null) server = new StubServer(0, Path.of("stubs", "tafsir.tsv"));
        System.setProperty("reader.audioServer", "http://127.0.0.1:" + server.port());
        System.setProperty("reader.tafsirServer", "http://127.0.0.1:" + server.port());
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(60_000, 0);
        });
    }

    @After
    public void close() {
        if (controller != null) controller.pause().stop().destroy();
    }

    MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        waitFor(() -> find("صفحهٔ بعد") != null);
        return activity;
    }

    /** Runs the main looper, one millisecond at a time, until the condition holds or 60 s pass. */
    void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out; screen: " + screen());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            try {
                Thread.sleep(5);
            } catch (InterruptedException error) {
                throw new AssertionError(error);
            }
        }
        idle(0);
    }

    void idle(long milliseconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
    }

    /** The source the player was given last. */
    void assertPlaying(String source) {
        assertEquals(DataSource.toDataSource(source), played.get(played.size() - 1));
    }

    /** A server that gives every request the same answer, for the answers the stand-in never gives. */
    static HttpServer answer(int status, String type, byte[] body) throws IOException {
        HttpServer answer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        answer.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
        });
        answer.start();
        return answer;
    }

    /** The window on top: the last shown dialog still showing, else the activity. */
    View top() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) return shown.get(i).getWindow().getDecorView();
        }
        return activity.getWindow().getDecorView();
    }

    /**
     * The view showing exactly the text or described by it, else the first whose text holds it,
     * diacritics and letter forms aside.
     */
    View find(String text) {
        View exact = first(top(), view -> view.isShown() && (text.equals(view.getContentDescription())
                || view instanceof TextView && ((TextView) view).getText().toString().equals(text)));
        return exact != null ? exact : first(top(), view -> view.isShown() && view instanceof TextView
                && QuranData.normalize(((TextView) view).getText().toString()).contains(QuranData.normalize(text)));
    }

    /** Taps the view showing the text: a list's item, else the nearest clickable view. */
    void tap(String text) {
        View view = find(text);
        if (view == null) throw new AssertionError("No view shows " + text + "; screen: " + screen());
        while (!view.isClickable()) {
            View parent = (View) view.getParent();
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                idle(1);
                return;
            }
            view = parent;
        }
        view.performClick();
        idle(1);
    }

    /** Types into the top window's first text field. */
    void type(String text) {
        EditText field = (EditText) first(top(), EditText.class::isInstance);
        if (field == null) throw new AssertionError("No text field; screen: " + screen());
        field.setText(text);
        idle(1);
    }

    /** The first view of the tree, depth first, that passes the test. */
    static View first(View view, Predicate<View> test) {
        if (test.test(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = first(((ViewGroup) view).getChildAt(i), test);
                if (found != null) return found;
            }
        }
        return null;
    }

    String screen() {
        StringBuilder text = new StringBuilder();
        collect(top(), text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view instanceof TextView) text.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text);
        }
    }
}
