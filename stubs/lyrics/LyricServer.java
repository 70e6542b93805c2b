/*
 * Stand-in for the two online lyric services that com.music.SearchLRC asks, which cannot be
 * reached from here: a small HTTP server on loopback that answers both services' requests, as
 * SearchLRC sends and parses them, from a folder of .lrc files named "TITLE - ARTIST.lrc".
 * The player reaches it through the JVM's proxy settings, so SearchLRC's URLs stay as they are:
 *
 *   java -cp target/classes lyrics.LyricServer FOLDER PORT
 *   ... then run the player with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT
 *
 * The first service: GET /api/lyric/TITLE[/ARTIST] gives JSON {"count":n,"result":[{"lrc":URL}]},
 * and the URL (/lrc/N.lrc) gives the file in UTF-8. The second: GET /x?op=12&count=1&title=
 * TITLE$$ARTIST$$$$ gives <lrcid>N</lrcid>, and /bdlrc/(N/100)/N.lrc gives the file in GB2312.
 * A title that the folder does not hold is answered "not found": no result, no <lrcid>, or 404.
 */
package lyrics;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class LyricServer {
    private final File[] mFiles;
    private final HttpServer mServer;

    private LyricServer(File folder, int port) throws IOException {
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".lrc") && name.contains(" - "));
        mFiles = files == null ? new File[0] : files;
        Arrays.sort(mFiles);
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public static LyricServer start(File folder, int port) throws IOException {
        return new LyricServer(folder, port);
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    /**
     * The index of the first file for the title, and the artist unless that is null; -1 if none.
     */
    private int find(String title, String artist) {
        for (int i = 0; i < mFiles.length; i++) {
            String name = mFiles[i].getName();
            name = name.substring(0, name.length() - ".lrc".length());
            int dash = name.indexOf(" - ");
            if (name.substring(0, dash).equalsIgnoreCase(title)
                    && (artist == null || name.substring(dash + 3).equalsIgnoreCase(artist))) {
                return i;
            }
        }
        return -1;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        String host = exchange.getRequestHeaders().getFirst("Host");
        String body = null;
        Charset charset = StandardCharsets.UTF_8;
        if (path.startsWith("/api/lyric/")) {
            String[] parts = path.substring("/api/lyric/".length()).split("/");
            int i = find(decode(parts[0]), parts.length > 1 ? decode(parts[1]) : null);
            body = i < 0 ? "{\"count\":0,\"result\":[]}"
                    : "{\"count\":1,\"result\":[{\"lrc\":\"http://" + host + "/lrc/" + (i + 1) + ".lrc\"}]}";
        } else if (path.equals("/x") && query != null && query.contains("title=")) {
            // The title's spaces come as '+', encoded again as %2B.
            String[] parts = URLDecoder.decode(query.substring(query.indexOf("title=") + 6), "UTF-8")
                    .replace('+', ' ').split("\\$\\$");
            int i = parts.length < 2 ? -1 : find(parts[0], parts[1]);
            body = "<?xml version=\"1.0\" encoding=\"gb2312\"?><result><count>" + (i < 0 ? 0 : 1) + "</count>"
                    + (i < 0 ? "" : "<url><lrcid>" + (i + 1) + "</lrcid></url>") + "</result>";
        } else if (path.matches("/lrc/\\d+\\.lrc") || path.matches("/bdlrc/\\d+/\\d+\\.lrc")) {
            int i = Integer.parseInt(path.replaceAll(".*/(\\d+)\\.lrc", "$1")) - 1;
            if (i < mFiles.length) {
                body = new String(Files.readAllBytes(mFiles[i].toPath()), StandardCharsets.UTF_8);
                charset = path.startsWith("/bdlrc/") ? Charset.forName("GB2312") : StandardCharsets.UTF_8;
            }
        }
        byte[] bytes = body == null ? new byte[0] : body.getBytes(charset);
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String decode(String s) throws IOException {
        return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
    }

    public static void main(String[] args) throws IOException {
        LyricServer server = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("lyric services on 127.0.0.1:" + server.getPort());
    }
}
