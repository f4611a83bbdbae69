/*
 * Stand-in for the remote audio host and the live station's server, used for local runs and tests.
 *
 * Run: java stubs/server/StandInServer.java [port]   (from the repository root; default port 18457)
 * Binds 127.0.0.1 only and serves:
 *   GET /audio/<name>  the file stubs/server/files/<name> as audio/mpeg (404 if missing)
 *   GET /stream        a live stream: files/remote1.mp3 sent in a loop until the client disconnects
 *   GET /7.html        a SHOUTcast v1 style status line computed from this server's own state
 *   GET /playlist.m3u  an M3U list of the files it serves, by their tags, then the live stream
 */
package com.galbenia.app884013.stubs;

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
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class StandInServer {
    public static final int DEFAULT_PORT = 18457;
    static final Path FILES = Paths.get("stubs", "server", "files");
    static final int MAX_LISTENERS = 32;
    static final int BITRATE = 128;
    static final int CHUNK = BITRATE * 1000 / 8 / 4; // a quarter second of audio

    private final HttpServer server;
    private final ExecutorService executor;
    private final byte[] streamData;
    private final String songTitle;
    private final AtomicInteger current = new AtomicInteger();
    private final AtomicInteger peak = new AtomicInteger();
    private final Set<String> uniqueClients = ConcurrentHashMap.newKeySet();

    private StandInServer(int port) throws IOException {
        byte[] data = Files.readAllBytes(FILES.resolve("remote1.mp3"));
        boolean tagged = data.length >= 128 && new String(data, data.length - 128, 3, StandardCharsets.ISO_8859_1).equals("TAG");
        songTitle = tagged ? field(data, data.length - 125, 30) : "";
        streamData = tagged ? Arrays.copyOf(data, data.length - 128) : data; // the loop carries no tag
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    public static StandInServer start(int port) throws IOException {
        StandInServer s = new StandInServer(port);
        s.server.start();
        return s;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private static String field(byte[] data, int offset, int length) {
        return new String(data, offset, length, StandardCharsets.ISO_8859_1).replace('\0', ' ').trim();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (!"GET".equals(ex.getRequestMethod())) {
                ex.sendResponseHeaders(405, -1);
            } else if (path.startsWith("/audio/")) {
                serveFile(ex, path.substring("/audio/".length()));
            } else if (path.equals("/stream")) {
                serveStream(ex);
            } else if (path.equals("/7.html")) {
                serveStatus(ex);
            } else if (path.equals("/playlist.m3u")) {
                servePlaylist(ex);
            } else {
                ex.sendResponseHeaders(404, -1);
            }
        } finally {
            ex.close();
        }
    }

    private void serveFile(HttpExchange ex, String name) throws IOException {
        Path file = FILES.resolve(name).normalize();
        if (name.isEmpty() || name.contains("/") || !file.startsWith(FILES) || !Files.isRegularFile(file)) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
        ex.sendResponseHeaders(200, Files.size(file));
        try (OutputStream out = ex.getResponseBody()) {
            Files.copy(file, out);
        }
    }

    private void serveStream(HttpExchange ex) throws IOException {
        uniqueClients.add(ex.getRemoteAddress().getAddress().getHostAddress());
        peak.accumulateAndGet(current.incrementAndGet(), Math::max);
        try {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Only icy-name is sent here, with no icy-metaint and no in-band title metadata, even
            // if the client asks with Icy-MetaData: 1; a SHOUTcast server interleaves the current
            // title into the stream when asked.
            ex.getResponseHeaders().set("icy-name", "Stand-in Station");
            ex.sendResponseHeaders(200, 0); // chunked
            OutputStream out = ex.getResponseBody();
            for (int pos = 0; !Thread.currentThread().isInterrupted(); ) {
                int n = Math.min(CHUNK, streamData.length - pos);
                out.write(streamData, pos, n);
                out.flush();
                pos = (pos + n) % streamData.length;
                Thread.sleep(250); // about the stream's bitrate
            }
        } catch (IOException | InterruptedException disconnected) {
            // the client went away, or the server is stopping
        } finally {
            current.decrementAndGet();
        }
    }

    private void serveStatus(HttpExchange ex) throws IOException {
        // The stream-status field is fixed at 1 and the maximum at MAX_LISTENERS. A SHOUTcast
        // server reports whether a source is connected and its configured listener limit.
        String line = current.get() + ",1," + peak.get() + "," + MAX_LISTENERS + "," + uniqueClients.size()
                + "," + BITRATE + "," + songTitle;
        byte[] body = ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.ISO_8859_1);
        ex.getResponseHeaders().set("Content-Type", "text/html");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private void servePlaylist(HttpExchange ex) throws IOException {
        StringBuilder list = new StringBuilder("#EXTM3U\n");
        try (java.util.stream.Stream<Path> files = Files.list(FILES)) {
            for (Path file : (Iterable<Path>) files.sorted()::iterator) {
                byte[] data = Files.readAllBytes(file);
                boolean tagged = data.length >= 128
                        && new String(data, data.length - 128, 3, StandardCharsets.ISO_8859_1).equals("TAG");
                String name = file.getFileName().toString();
                // 128 kbps files: 16,000 bytes a second.
                list.append("#EXTINF:").append(data.length / 16000).append(',')
                        .append(tagged ? field(data, data.length - 125, 30) : name).append('\n')
                        .append("/audio/").append(name).append('\n');
            }
        }
        list.append("#EXTINF:-1,Stand-in Station\n/stream\n");
        byte[] body = list.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "audio/x-mpegurl");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Stand-in server on http://127.0.0.1:" + s.port());
    }
}
