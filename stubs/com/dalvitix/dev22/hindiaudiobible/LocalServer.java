/*
 * Stand-in for the remote audio server and the live stream, for runs and tests: a small HTTP server
 * on localhost. It serves the files under stubs/www/ (relative to the project root) at
 * http://localhost:18233/<path>, a live stream at /stream (the MP3 frames of stubs/www/remote_tone.mp3
 * sent in a loop at the stream's bitrate until the client closes) and that stream's Shoutcast status
 * page /stream/7.html, computed from the server's real state (open /stream connections, peak,
 * unique listeners, bitrate, song title).
 */
package com.dalvitix.dev22.hindiaudiobible;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class LocalServer {
    public static final int PORT = 18233;
    public static final String STREAM_PATH = "/stream";
    public static final int STREAM_BITRATE = 16; // kbit/s, the bitrate of the looped file
    public static final int MAX_LISTENERS = 32;
    public static final String SONG_TITLE = "Local Server - Remote Test Tone";

    private static final Path ROOT = Paths.get("stubs", "www").toAbsolutePath().normalize();
    private static final String STREAM_SOURCE = "remote_tone.mp3";
    private static LocalServer running;

    private final HttpServer server;
    private final ExecutorService executor;
    private final Set<String> uniqueListeners = new HashSet<>();
    private int currentListeners;
    private int peakListeners;

    private LocalServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "LocalServer");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::serveFile);
        server.createContext(STREAM_PATH, this::serveStream);
        server.createContext(STREAM_PATH + "/7.html", this::serveStatus);
        server.start();
    }

    public static synchronized LocalServer start() {
        if (running == null) {
            try {
                running = new LocalServer();
            } catch (IOException e) {
                throw new IllegalStateException("LocalServer cannot listen on port " + PORT, e);
            }
        }
        return running;
    }

    public void stop() {
        synchronized (LocalServer.class) {
            if (running == this) {
                running = null;
            }
        }
        server.stop(0);
        executor.shutdownNow();
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        Path file = ROOT.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (!file.startsWith(ROOT) || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, contentType(file.getFileName().toString()), Files.readAllBytes(file));
    }

    private void serveStatus(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().equals(STREAM_PATH + "/7.html")) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String body;
        synchronized (this) {
            // The second field, the stream status, is always 1 here; a Shoutcast server writes 0
            // there while no source is connected.
            body = currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                    + uniqueListeners.size() + "," + STREAM_BITRATE + "," + SONG_TITLE;
        }
        send(exchange, 200, "text/html",
                ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private void serveStream(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().equals(STREAM_PATH)) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] frames = withoutId3Tag(Files.readAllBytes(ROOT.resolve(STREAM_SOURCE)));
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        int chunk = STREAM_BITRATE * 1000 / 8 / 10; // a tenth of a second of audio
        try (OutputStream out = exchange.getResponseBody()) {
            // The request's Icy-MetaData header is ignored, and no titles are sent inside the
            // audio, unlike a Shoutcast server, which interleaves them when a client asks.
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().set("Connection", "close");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(STREAM_BITRATE));
            exchange.sendResponseHeaders(200, 0);
            for (int pos = 0; !Thread.currentThread().isInterrupted(); pos = (pos + chunk) % frames.length) {
                int end = Math.min(pos + chunk, frames.length);
                out.write(frames, pos, end - pos);
                out.flush();
                Thread.sleep(100L * (end - pos) / chunk);
            }
        } catch (IOException | InterruptedException closed) {
            // the client closed the stream, or the server stops
        } finally {
            synchronized (this) {
                currentListeners--;
            }
            exchange.close();
        }
    }

    private static byte[] withoutId3Tag(byte[] data) {
        if (data.length < 10 || data[0] != 'I' || data[1] != 'D' || data[2] != '3') {
            return data;
        }
        int size = ((data[6] & 0x7f) << 21) | ((data[7] & 0x7f) << 14) | ((data[8] & 0x7f) << 7) | (data[9] & 0x7f);
        return Arrays.copyOfRange(data, 10 + size, data.length);
    }

    private static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (ext) {
            case "mp3": return "audio/mpeg";
            case "m4a": return "audio/mp4";
            case "ogg": return "audio/ogg";
            case "wav": return "audio/wav";
            case "m3u": return "audio/x-mpegurl";
            case "pls": return "audio/x-scpls";
            case "xml":
            case "rss": return "application/rss+xml";
            case "html": return "text/html";
            case "txt": return "text/plain";
            default: return "application/octet-stream";
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // no kept-alive connections: a client must not reuse one across a restart of the server
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
