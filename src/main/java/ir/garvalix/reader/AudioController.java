/*
 * Plays one verse recitation at a time through a MediaPlayer and downloads verse audio into a
 * private cache folder for offline use. play releases any earlier player, prefers a cached file
 * over the streaming URL, and starts sound only after preparation and audio focus both succeed;
 * pause, resume, seek, position and duration act only on a ready player. A token counter, bumped
 * by stop and checked by every player callback and the preparation timer, makes callbacks from
 * released players do nothing. Downloads run on one background thread and write through .part
 * files, and close ends both playback and downloading.
 */
package ir.garvalix.reader;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class AudioController {
    static final String PERSIAN = "fa.hedayatfarfooladvand";
    static final String[] EDITIONS = {
            "ar.alafasy", "ar.abdurrahmaansudais", "ar.abdulbasitmurattal", "ar.husary",
            "ar.minshawi", "ar.parhizgar", "ar.mahermuaiqly"};
    static final String[] NAMES = {
            "مشاری العفاسی", "عبدالرحمن السدیس", "عبدالباسط عبدالصمد", "محمود خلیل الحصری",
            "محمد صدیق المنشاوی", "شهریار پرهیزگار", "ماهر المعیقلی"};
    /**
     * Bitrate per edition, matched by index to EDITIONS; the Persian edition has no entry here and
     * gets a fixed 40 in url.
     */
    private static final int[] BITRATES = {128, 192, 192, 128, 128, 48, 128};

    interface Listener {
        void state(String text, boolean playing);

        void completed();
    }

    /**
     * Both methods are only invoked through the main-looper handler, so implementations may touch
     * views directly.
     */
    interface DownloadListener {
        void progress(int completed, int total);

        void finished(String message);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService downloads = Executors.newSingleThreadExecutor();
    private final AudioManager manager;
    private final File directory;
    private final Listener listener;
    private MediaPlayer player;
    /**
     * Session number for the current player; each callback compares its captured copy with this,
     * so a stop made after play makes that play's late callbacks return early.
     */
    private int token = 0;
    /**
     * True only after preparation finished and focus was granted; every query and control method
     * checks it because calls on an unprepared MediaPlayer are invalid.
     */
    private boolean ready = false;
    private boolean closed = false;
    /**
     * Volatile because the download thread polls it between files and between buffer reads.
     */
    private volatile boolean cancelled = false;
    volatile boolean downloading = false;
    private float speed = 1f;
    /**
     * Focus-change codes below zero are the loss kinds, so any loss, even a transient one, pauses
     * playback.
     */
    private final AudioManager.OnAudioFocusChangeListener focus = change -> {
        if (change < 0) pause();
    };

    AudioController(Context context, Listener listener) {
        this.listener = listener;
        manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        directory = new File(context.getFilesDir(), "audio");
        directory.mkdirs();
    }

    /**
     * Builds the stream URL; the bitrate comes from BITRATES at the same index as the edition in
     * EDITIONS, so the two arrays must stay aligned. Throws for an edition not in EDITIONS other
     * than PERSIAN.
     * The system property reader.audioServer replaces the scheme and host.
     */
    static String url(int id, String edition) {
        int bitrate;
        if (PERSIAN.equals(edition)) bitrate = 40;
        else {
            int index = Arrays.asList(EDITIONS).indexOf(edition);
            if (index < 0) throw new IllegalArgumentException("Unknown reciter");
            bitrate = BITRATES[index];
        }
        return System.getProperty("reader.audioServer", "https://cdn.islamic.network") + "/quran/audio/" + bitrate + "/" + edition + "/" + id + ".mp3";
    }

    /**
     * Cache name shared by play, which checks it, and download, which renames finished files to
     * it, e.g. ar.husary_255.mp3.
     */
    File file(int id, String edition) {
        return new File(directory, edition + "_" + id + ".mp3");
    }

    boolean isPlaying() {
        return player != null && ready && player.isPlaying();
    }

    boolean hasPlayer() {
        return player != null && ready;
    }

    /**
     * The speed is stored first so a player prepared later also gets it in its prepared callback.
     */
    void speed(float value) {
        speed = value;
        if (ready && player != null) {
            boolean playing = player.isPlaying();
            try {
                // Setting a nonzero speed can start a paused MediaPlayer, so playback that was
                // paused is paused again right after; a failure here is ignored and the value
                // still applies at the next play.
                player.setPlaybackParams(new PlaybackParams().setSpeed(speed));
                if (!playing) player.pause();
            } catch (Exception ignored) {
            }
        }
    }

    void play(int id, String edition) {
        // stop releases the previous player and bumps token, so the session captured next belongs
        // only to this call.
        stop();
        final int session = token;
        listener.state("در حال آماده‌سازی صوت…", false);
        try {
            MediaPlayer newPlayer = new MediaPlayer();
            // Stored before setup so that fail or stop, reached from any step below, releases this
            // half-built player.
            player = newPlayer;
            newPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build());
            File local = file(id, edition);
            newPlayer.setDataSource(local.isFile() ? local.getAbsolutePath() : url(id, edition));
            newPlayer.setOnPreparedListener(mp -> {
                if (closed || session != token) return;
                int focusResult = manager.requestAudioFocus(focus,
                        AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                if (focusResult != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    fail();
                    return;
                }
                ready = true;
                try {
                    mp.setPlaybackParams(new PlaybackParams().setSpeed(speed));
                    mp.start();
                    listener.state("در حال پخش", true);
                } catch (Exception error) {
                    fail();
                }
            });
            newPlayer.setOnCompletionListener(mp -> {
                if (session != token || closed) return;
                // Releasing before notifying lets the listener call play for the next verse right
                // away.
                stop();
                listener.completed();
            });
            newPlayer.setOnErrorListener((mp, what, extra) -> {
                if (session == token && !closed) fail();
                // Returning true marks the error as handled, so the completion callback does not
                // follow an error.
                return true;
            });
            newPlayer.prepareAsync();
            // If preparation has not finished within 25 seconds the attempt fails; a timer from an
            // older session sees a changed token and does nothing.
            handler.postDelayed(() -> {
                if (session == token && !ready && !closed) fail();
            }, 25_000);
        } catch (Exception error) {
            fail();
        }
    }

    private void fail() {
        stop();
        listener.state("صوت در دسترس نیست؛ اینترنت را بررسی و دوباره تلاش کنید", false);
    }

    void pause() {
        if (isPlaying()) {
            player.pause();
            manager.abandonAudioFocus(focus);
            listener.state("پخش مکث شده است", false);
        }
    }

    void resume() {
        if (ready && player != null
                && manager.requestAudioFocus(focus, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            player.start();
            listener.state("در حال پخش", true);
        }
    }

    /**
     * Bumping token first makes pending prepared, completion, error and timeout callbacks for the
     * released player ignore themselves.
     */
    void stop() {
        token++;
        ready = false;
        if (player != null) {
            player.release();
            player = null;
        }
        manager.abandonAudioFocus(focus);
    }

    int position() {
        return ready && player != null ? player.getCurrentPosition() : 0;
    }

    int duration() {
        return ready && player != null ? player.getDuration() : 0;
    }

    void seek(int milliseconds) {
        if (ready && player != null) player.seekTo(milliseconds);
    }

    /**
     * Only .mp3 names count, so .part files of an unfinished download are left out of the size and
     * of count.
     */
    long bytes() {
        long total = 0;
        File[] files = directory.listFiles();
        if (files != null) for (File file : files) if (file.getName().endsWith(".mp3")) total += file.length();
        return total;
    }

    int count() {
        int total = 0;
        File[] files = directory.listFiles();
        if (files != null) for (File file : files) if (file.getName().endsWith(".mp3")) total++;
        return total;
    }

    void cancelDownload() {
        cancelled = true;
    }

    void clear() {
        // Refuses while a download runs so files are not deleted under the writing thread; stop
        // first releases a player that may be reading a cached file.
        if (downloading) return;
        stop();
        File[] files = directory.listFiles();
        if (files != null) for (File file : files) file.delete();
    }

    void download(List<QuranData.Verse> verses, String edition, DownloadListener progress) {
        // downloading is set on the calling thread before the task is queued, so a second call
        // made before the task starts is still rejected.
        if (downloading) return;
        downloading = true;
        cancelled = false;
        downloads.execute(() -> {
            // This default text is kept when the loop stops because of cancel or close, and also
            // when the cancel surfaces as an exception.
            String message = "دانلود متوقف شد؛ فایل‌های کامل‌شده محفوظ هستند";
            try {
                int done = 0;
                boolean stopped = false;
                for (QuranData.Verse verse : verses) {
                    if (cancelled || closed) {
                        stopped = true;
                        break;
                    }
                    File result = file(verse.id, edition);
                    // Files already cached count as done, so a retry resumes where the last run
                    // stopped; e.g. 40 of 50 cached reports 40/50 before any network use.
                    if (result.isFile()) {
                        done++;
                        int shown = done;
                        handler.post(() -> { if (!closed) progress.progress(shown, verses.size()); });
                        continue;
                    }
                    // Data goes to a .part file and is renamed only when complete, so an
                    // interrupted transfer never leaves a name that play or count would take for
                    // finished audio.
                    File temporary = new File(result.getPath() + ".part");
                    HttpURLConnection connection = (HttpURLConnection) new URL(url(verse.id, edition)).openConnection();
                    connection.setConnectTimeout(15_000);
                    connection.setReadTimeout(20_000);
                    try {
                        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                            throw new IOException("HTTP " + connection.getResponseCode());
                        }
                        String type = connection.getContentType();
                        // A text or JSON reply, such as an error page served with status 200, is
                        // rejected instead of being cached as audio.
                        if (type != null && (type.contains("text/") || type.contains("json"))) {
                            throw new IOException("Not audio");
                        }
                        try (InputStream input = connection.getInputStream();
                             FileOutputStream output = new FileOutputStream(temporary)) {
                            byte[] buffer = new byte[16_384];
                            int size;
                            while ((size = input.read(buffer)) != -1) {
                                if (cancelled || closed) throw new InterruptedIOException();
                                output.write(buffer, 0, size);
                            }
                        }
                        // Anything under 256 bytes is treated as a broken response.
                        if (temporary.length() < 256 || !temporary.renameTo(result)) {
                            throw new IOException("Incomplete audio");
                        }
                    } finally {
                        connection.disconnect();
                        // After a successful rename the .part file no longer exists; on any
                        // failure the partial data is removed here.
                        if (temporary.exists()) temporary.delete();
                    }
                    done++;
                    // A final copy of done is needed because the posted lambda cannot capture the
                    // changing counter.
                    int shown = done;
                    handler.post(() -> { if (!closed) progress.progress(shown, verses.size()); });
                }
                if (!stopped) message = "دانلود کامل شد؛ صوت‌ها بدون اینترنت قابل پخش هستند";
            } catch (Exception error) {
                // An exception after cancel keeps the default stop message; any other error
                // reports failure, and completed files stay cached.
                if (!cancelled) message = "دانلود کامل نشد؛ با تلاش مجدد از فایل‌های باقی‌مانده ادامه می‌یابد";
            }
            downloading = false;
            String result = message;
            handler.post(() -> { if (!closed) progress.finished(result); });
        });
    }

    void close() {
        // closed is set before releasing so that callbacks already queued see it and return early.
        closed = true;
        cancelled = true;
        stop();
        downloads.shutdownNow();
        // Drops the pending preparation timer and any progress or finished posts not yet
        // delivered.
        handler.removeCallbacksAndMessages(null);
    }
}
