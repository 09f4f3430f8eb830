// Stand-in for SoundCloud: the HTTPS endpoints LavaPlayer's SoundCloud source uses, served from a folder of MP3s.
package standin.soundcloud;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLContext;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Usage: {@code java -Djavax.net.ssl.keyStore=server.p12 -Djavax.net.ssl.keyStorePassword=pw
 * standin.soundcloud.SoundCloudServer <catalog folder> [port]}.
 */
public class SoundCloudServer {
    record Track(int id, String title, String author, long durationMs, Path file, String permalink, byte[] artwork) {
    }

    static final int[] BITRATES_V1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    static final int[] BITRATES_V2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
    static final int[][] RATES = {{11025, 12000, 8000}, {0, 0, 0}, {22050, 24000, 16000}, {44100, 48000, 32000}};
    static final Pattern MEDIA = Pattern.compile("/media/soundcloud:tracks:(\\d+)/.*");
    static final Pattern STREAM = Pattern.compile("/stream/(\\d+)\\.mp3");
    static final Pattern ART = Pattern.compile("/(?:artworks|avatars)-(\\d+)-[a-z0-9]+\\.jpg");

    final List<Track> tracks = new ArrayList<>();
    final String clientId;
    final String scriptName;

    SoundCloudServer(Path catalog) throws IOException {
        SecureRandom random = new SecureRandom();
        byte[] bytes = new byte[12];
        random.nextBytes(bytes);
        clientId = HexFormat.of().formatHex(bytes);
        random.nextBytes(bytes);
        scriptName = "0-" + HexFormat.of().formatHex(bytes, 0, 6) + ".js";
        List<Path> files;
        try (Stream<Path> list = Files.list(catalog)) {
            files = list.filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".mp3"))
                    .sorted().toList();
        }
        for (Path file : files) {
            String name = file.getFileName().toString();
            name = name.substring(0, name.length() - 4);
            int dash = name.indexOf(" - ");
            String author = dash < 0 ? "Unknown" : name.substring(0, dash).trim();
            String title = dash < 0 ? name.trim() : name.substring(dash + 3).trim();
            int id = tracks.size() + 1;
            long duration;
            try {
                duration = mp3DurationMs(Files.readAllBytes(file));
            } catch (IOException | RuntimeException e) {
                System.out.println("skipping " + file + ": " + e.getMessage());
                continue;
            }
            String base = "https://soundcloud.com/" + slug(author) + "/" + slug(title);
            boolean taken = tracks.stream().anyMatch(t -> t.permalink().equals(base));
            String permalink = taken ? base + "-" + id : base;
            tracks.add(new Track(id, title, author, duration, file, permalink, artwork(id)));
            System.out.println("track " + id + ": " + author + " / " + title + ", " + duration + " ms, " + permalink);
        }
    }

    static String slug(String text) {
        String slug = text.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-+|-+$", "");
        return slug.isEmpty() ? "track" : slug;
    }

    /** Walks the MPEG audio frames (layer III) and adds up their samples; a leading Xing/Info frame is not audio. */
    static long mp3DurationMs(byte[] data) {
        int pos = 0;
        if (data.length > 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3') {
            pos = 10 + ((data[6] & 0x7f) << 21 | (data[7] & 0x7f) << 14 | (data[8] & 0x7f) << 7 | (data[9] & 0x7f));
            pos += (data[5] & 0x10) != 0 ? 10 : 0;
        }
        long samples = 0;
        int sampleRate = 0;
        boolean first = true;
        while (pos + 4 <= data.length && (data[pos] & 0xff) == 0xff && (data[pos + 1] & 0xe0) == 0xe0) {
            int version = (data[pos + 1] >> 3) & 3;
            int layer = (data[pos + 1] >> 1) & 3;
            int bitrateIndex = (data[pos + 2] >> 4) & 15;
            int rateIndex = (data[pos + 2] >> 2) & 3;
            if (version == 1 || layer != 1 || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) {
                break;
            }
            int bitrate = (version == 3 ? BITRATES_V1 : BITRATES_V2)[bitrateIndex];
            sampleRate = RATES[version][rateIndex];
            int length = (version == 3 ? 144000 : 72000) * bitrate / sampleRate + ((data[pos + 2] >> 1) & 1);
            String head = new String(data, pos, Math.min(64, data.length - pos), StandardCharsets.ISO_8859_1);
            if (!(first && (head.contains("Xing") || head.contains("Info")))) {
                samples += version == 3 ? 1152 : 576;
            }
            first = false;
            pos += length;
        }
        if (samples == 0) {
            throw new IllegalArgumentException("no MPEG layer III frames found");
        }
        return samples * 1000 / sampleRate;
    }

    /** A distinct coloured square per track: a hue picked by the id, a lighter disc in the middle. */
    static byte[] artwork(int id) throws IOException {
        BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        float hue = (id * 0.618034f) % 1f;
        g.setColor(Color.getHSBColor(hue, 0.8f, 0.7f));
        g.fillRect(0, 0, 200, 200);
        g.setColor(Color.getHSBColor(hue, 0.4f, 1f));
        g.fillOval(50, 50, 100, 100);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    Map<String, Object> json(Track track) {
        String media = "https://api-v2.soundcloud.com/media/soundcloud:tracks:" + track.id()
                + "/progressive/stream/progressive";
        Map<String, Object> transcoding = Map.of("url", media,
                "format", Map.of("protocol", "progressive", "mime_type", "audio/mpeg"));
        return Map.of("kind", "track", "id", track.id(), "title", track.title(),
                "user", Map.of("username", track.author(),
                        "avatar_url", "https://i1.sndcdn.com/avatars-" + track.id() + "-large.jpg"),
                "duration", track.durationMs(), "full_duration", track.durationMs(),
                "permalink_url", track.permalink(),
                "artwork_url", "https://i1.sndcdn.com/artworks-" + track.id() + "-large.jpg",
                "media", Map.of("transcodings", List.of(transcoding)));
    }

    Track byId(String id) {
        return tracks.stream().filter(t -> String.valueOf(t.id()).equals(id)).findFirst().orElse(null);
    }

    static Map<String, String> query(URI uri) {
        Map<String, String> params = new HashMap<>();
        String raw = uri.getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    static int number(String text, int fallback) {
        try {
            return text == null ? fallback : Math.max(0, Integer.parseInt(text));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * No request's client_id is checked here, while SoundCloud's api-v2 refuses requests without a
     * valid one.
     */
    void handle(HttpExchange exchange) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
        URI uri = exchange.getRequestURI();
        String path = uri.getPath();
        Map<String, String> params = query(uri);
        String line = exchange.getRequestMethod() + " " + host + uri;
        try {
            Matcher m;
            if (host.endsWith("soundcloud.com") && !host.startsWith("api") && path.equals("/")) {
                String html = "<html><body><script crossorigin src=\"https://soundcloud.com/assets/" + scriptName
                        + "\"></script></body></html>";
                send(exchange, line, 200, "text/html", html.getBytes(StandardCharsets.UTF_8));
            } else if (host.endsWith("soundcloud.com") && path.equals("/assets/" + scriptName)) {
                String script = "(function(){var e={client_id:\"" + clientId + "\",env:\"production\"};})();";
                send(exchange, line, 200, "application/javascript", script.getBytes(StandardCharsets.UTF_8));
            } else if (host.startsWith("api-v2.") && path.equals("/search/tracks")) {
                String[] words = params.getOrDefault("q", "").toLowerCase(Locale.ROOT).trim().split("\\s+");
                List<Track> found = tracks.stream().filter(t -> {
                    String text = (t.title() + " " + t.author()).toLowerCase(Locale.ROOT);
                    return Stream.of(words).allMatch(text::contains);
                }).toList();
                int offset = number(params.get("offset"), 0);
                int limit = number(params.get("limit"), 10);
                List<Map<String, Object>> collection = found.stream().skip(offset).limit(limit)
                        .map(this::json).toList();
                sendJson(exchange, line + " (" + collection.size() + " of " + found.size() + ")", 200,
                        Map.of("collection", collection, "total_results", found.size()));
            } else if (host.startsWith("api-v2.") && path.equals("/resolve")) {
                String wanted = URI.create(params.getOrDefault("url", "/").trim()).getPath().replaceAll("/+$", "");
                Track track = tracks.stream().filter(t -> URI.create(t.permalink()).getPath()
                        .equalsIgnoreCase(wanted)).findFirst().orElse(null);
                sendJson(exchange, line, track == null ? 404 : 200,
                        track == null ? Map.of("error", "not found") : json(track));
            } else if (host.startsWith("api-v2.") && (m = MEDIA.matcher(path)).matches() && byId(m.group(1)) != null) {
                String url = "https://cf-media.sndcdn.com/stream/" + m.group(1) + ".mp3";
                sendJson(exchange, line, 200, Map.of("url", url));
            } else if (host.equals("cf-media.sndcdn.com") && (m = STREAM.matcher(path)).matches()
                    && byId(m.group(1)) != null) {
                stream(exchange, line, byId(m.group(1)).file());
            } else if (host.endsWith("sndcdn.com") && (m = ART.matcher(path)).matches() && byId(m.group(1)) != null) {
                send(exchange, line, 200, "image/jpeg", byId(m.group(1)).artwork());
            } else {
                send(exchange, line, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException | RuntimeException e) {
            System.out.println(line + " -> failed: " + e);
        } finally {
            exchange.close();
        }
    }

    void stream(HttpExchange exchange, String line, Path file) throws IOException {
        long size = Files.size(file);
        long start = 0;
        long end = size - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range.trim());
        if (m != null && m.matches()) {
            start = Long.parseLong(m.group(1));
            end = m.group(2).isEmpty() ? size - 1 : Math.min(size - 1, Long.parseLong(m.group(2)));
            if (start >= size || start > end) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + size);
                send(exchange, line + " [" + range + "]", 416, "text/plain", new byte[0]);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + size);
        }
        int status = m != null && m.matches() ? 206 : 200;
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        System.out.println(line + (range == null ? "" : " [" + range + "]") + " -> " + status + " "
                + (end - start + 1));
        exchange.sendResponseHeaders(status, end - start + 1);
        try (RandomAccessFile in = new RandomAccessFile(file.toFile(), "r");
                OutputStream out = exchange.getResponseBody()) {
            in.seek(start);
            byte[] buffer = new byte[16384];
            long left = end - start + 1;
            int read;
            while (left > 0 && (read = in.read(buffer, 0, (int) Math.min(buffer.length, left))) > 0) {
                out.write(buffer, 0, read);
                left -= read;
            }
        }
    }

    static void sendJson(HttpExchange exchange, String line, int status, Object body) throws IOException {
        send(exchange, line, status, "application/json", new Gson().toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, String line, int status, String type, byte[] body) throws IOException {
        System.out.println(line + " -> " + status + " " + body.length);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1 || System.getProperty("javax.net.ssl.keyStore") == null) {
            System.err.println("usage: java -Djavax.net.ssl.keyStore=<server.p12> -Djavax.net.ssl.keyStorePassword=<pw>"
                    + " standin.soundcloud.SoundCloudServer <catalog folder> [port]");
            System.exit(2);
        }
        SoundCloudServer soundCloud = new SoundCloudServer(Path.of(args[0]));
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 443;
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", soundCloud::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("SoundCloud stand-in on https://127.0.0.1:" + port + " with " + soundCloud.tracks.size()
                + " tracks, client_id " + soundCloud.clientId);
    }
}
