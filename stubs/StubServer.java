/*
 * Stand-in for the two servers the app reaches, neither of which can be had here: the verse-audio
 * CDN that AudioController.url addresses and the quran.com v4 tafsir API that TafsirRepository
 * addresses. Point the app at it with -Dreader.audioServer=http://127.0.0.1:PORT and
 * -Dreader.tafsirServer=http://127.0.0.1:PORT. Audio is a WAV of silence made for each request;
 * tafsir entries come from stubs/tafsir.tsv (a few stand-in verses for the ids 14, 15 and 16).
 * Run: java stubs/StubServer.java PORT
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StubServer {
    /** The bitrate at which the CDN serves each edition. */
    private static final Map<String, Integer> EDITIONS = Map.of(
            "ar.alafasy", 128, "ar.abdurrahmaansudais", 192, "ar.abdulbasitmurattal", 192, "ar.husary", 128,
            "ar.minshawi", 128, "ar.parhizgar", 48, "ar.mahermuaiqly", 128, "fa.hedayatfarfooladvand", 40);
    private static final Pattern AUDIO = Pattern.compile("/quran/audio/(\\d+)/([\\w.]+)/(\\d+)\\.mp3");
    private static final Pattern TAFSIR = Pattern.compile("/api/v4/tafsirs/(\\d+)/by_ayah/(\\d+:\\d+)");
    private static final int RATE = 8000;

    private final HttpServer server;
    private final Map<String, String> tafsir = new HashMap<>();

    public StubServer(int port, Path tafsirData) throws IOException {
        for (String line : Files.readAllLines(tafsirData, StandardCharsets.UTF_8)) {
            String[] fields = line.split("\t", 3);
            if (fields.length == 3) tafsir.put(fields[0] + "/" + fields[1], fields[2]);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Matcher audio = AUDIO.matcher(path), entry = TAFSIR.matcher(path);
        int id = audio.matches() ? Integer.parseInt(audio.group(3)) : 0;
        String text = entry.matches() ? tafsir.get(entry.group(1) + "/" + entry.group(2)) : null;
        if (id >= 1 && id <= 6236 && Integer.valueOf(audio.group(1)).equals(EDITIONS.get(audio.group(2)))) {
            send(exchange, 200, "audio/wav", silence(id));
        } else if (text != null) {
            String json = "{\"tafsir\":{\"resource_id\":" + entry.group(1) + ",\"text\":\"" + escape(text) + "\"}}";
            send(exchange, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A mono 8-bit WAV of silence lasting one to five seconds, following from the verse id. */
    static byte[] silence(int id) {
        int samples = RATE * (1 + id % 5);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
        writeInt(out, 36 + samples);
        out.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        writeInt(out, 16);
        writeInt(out, 1 | 1 << 16); // PCM, one channel
        writeInt(out, RATE);
        writeInt(out, RATE); // bytes per second
        writeInt(out, 1 | 8 << 16); // block align 1, 8 bits per sample
        out.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
        writeInt(out, samples);
        for (int i = 0; i < samples; i++) out.write(128);
        return out.toByteArray();
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        for (int i = 0; i < 4; i++) out.write(value >>> (8 * i));
    }

    private static String escape(String text) {
        StringBuilder result = new StringBuilder();
        for (char ch : text.toCharArray()) {
            if (ch == '"' || ch == '\\') result.append('\\').append(ch);
            else if (ch < 0x20) result.append(String.format("\\u%04x", (int) ch));
            else result.append(ch);
        }
        return result.toString();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        StubServer server = new StubServer(Integer.parseInt(args[0]), Path.of("stubs", "tafsir.tsv"));
        System.out.println("Stand-in server on http://127.0.0.1:" + server.port());
    }
}
