package it.selderio.zenai;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Answers the app's https requests in the tests in place of the portal: one status and body for all. */
final class FakePortal extends URLStreamHandler {
    static final List<HttpURLConnection> requests = new CopyOnWriteArrayList<>();
    private static volatile int status;
    private static volatile byte[] body;

    static {
        URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new FakePortal() : null);
    }

    static void answer(int newStatus, byte[] newBody) {
        requests.clear();
        status = newStatus;
        body = newBody;
    }

    @Override
    protected URLConnection openConnection(URL url) {
        return new HttpURLConnection(url) {
            @Override
            public void connect() {
            }

            @Override
            public void disconnect() {
            }

            @Override
            public boolean usingProxy() {
                return false;
            }

            @Override
            public int getResponseCode() {
                requests.add(this);
                return status;
            }

            @Override
            public InputStream getInputStream() {
                return new ByteArrayInputStream(body);
            }
        };
    }
}
