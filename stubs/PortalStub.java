// Stand-in for the iZeno portal at portal.example, a server that can't be had here. It answers what
// the app fetches itself: the background notifications' feed and plain files such as notification icons.
// Run: java stubs/PortalStub.java PORT FEED_FILE [FILES_DIR]. It is an HTTPS proxy on 127.0.0.1:PORT that
// answers CONNECT portal.example:443 and speaks TLS there as portal.example, with a certificate that keytool
// makes on the first start (portal.p12 beside the feed file, password changeit), the app's trust store.
// The feed file holds a line an item, "SESSION ID JSON", reread at each request: the feed of a session gives
// the items whose ID is above `after` and the highest ID as cursor; a session without items gets 403.
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.StringJoiner;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Accepts loopback connections in a loop and hands each to its own thread. Each connection carries
 * one exchange: the CONNECT head is checked, the same socket is wrapped in TLS in server mode, one
 * request line is read with its headers skipped, and a single response marked Connection: close is
 * written before the socket closes. When a known session has no newer items, the cursor stays
 * equal to `after`, so after=7 with IDs up to 7 gives cursor 7 and an empty list. Any exception is
 * only printed, and the client gets no answer.
 */
public class PortalStub {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        Path feed = Paths.get(args[1]).toAbsolutePath();
        Path files = args.length > 2 ? Paths.get(args[2]).toAbsolutePath() : feed.getParent();
        Path store = feed.resolveSibling("portal.p12");
        char[] password = "changeit".toCharArray();
        if (!Files.exists(store)) {
            new ProcessBuilder("keytool", "-genkeypair", "-keystore", store.toString(), "-storetype", "PKCS12",
                "-storepass", "changeit", "-alias", "portal", "-keyalg", "RSA", "-validity", "3650",
                "-dname", "CN=portal.example", "-ext", "san=dns:portal.example").inheritIO().start().waitFor();
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("portal.example on 127.0.0.1:" + port + ", trust store " + store);
            while (true) {
                Socket client = server.accept();
                new Thread(() -> serve(client, tls, feed, files)).start();
            }
        }
    }

    private static void serve(Socket client, SSLContext tls, Path feed, Path files) {
        try (Socket plain = client) {
            String connect = readHead(plain.getInputStream());
            if (!connect.startsWith("CONNECT portal.example:443 ")) {
                plain.getOutputStream().write("HTTP/1.1 403 Forbidden\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            plain.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(plain, "portal.example", 443, true);
            secure.setUseClientMode(false);
            URI uri = URI.create(readHead(secure.getInputStream()).split(" ")[1]);
            int status;
            byte[] body;
            if (uri.getPath().equals("/izeno-lab/console/") && "native_notification_feed".equals(query(uri, "action"))) {
                String session = query(uri, "session");
                String afterValue = query(uri, "after");
                long after = afterValue == null ? 0 : Long.parseLong(afterValue);
                long cursor = after;
                boolean known = false;
                StringJoiner items = new StringJoiner(", ");
                for (String line : Files.readAllLines(feed)) {
                    String[] parts = line.trim().split("\\s+", 3);
                    if (parts.length == 3 && parts[0].equals(session)) {
                        known = true;
                        long id = Long.parseLong(parts[1]);
                        if (id > after) {
                            items.add(parts[2]);
                            cursor = Math.max(cursor, id);
                        }
                    }
                }
                status = known ? 200 : 403;
                body = ("{\"cursor\": " + cursor + ", \"notifications\": [" + (known ? items : "") + "]}")
                    .getBytes(StandardCharsets.UTF_8);
            } else {
                Path file = files.resolve(uri.getPath().substring(1)).normalize();
                status = Files.isRegularFile(file) ? 200 : 404;
                body = status == 200 ? Files.readAllBytes(file) : new byte[0];
            }
            OutputStream out = secure.getOutputStream();
            out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(body);
            out.flush();
            System.out.println(status + " " + uri);
        } catch (Exception error) {
            System.out.println("failed: " + error);
        }
    }

    /** The first line of a request; the headers after it are read and left. */
    private static String readHead(InputStream in) throws Exception {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        while (!head.toString(StandardCharsets.US_ASCII).endsWith("\r\n\r\n")) {
            int next = in.read();
            if (next < 0) {
                break;
            }
            head.write(next);
        }
        return head.toString(StandardCharsets.US_ASCII).split("\r\n")[0];
    }

    private static String query(URI uri, String name) {
        for (String pair : uri.getQuery() == null ? new String[0] : uri.getQuery().split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return null;
    }
}
