/*
 * Stand-in for the book content server of the app's maker, which can't be had here. It serves the
 * files of one folder over HTTP on 127.0.0.1 (JDK com.sun.net.httpserver):
 * GET /<name> -> 200 and the file; with "Range: bytes=N-" -> 206, Content-Range and the file from
 * byte N (416 if N is past the end); a missing file -> 404.
 * Settings: system property content.server.port (default 18080) and content.server.root (default
 * stubs/server/www, relative to the working directory). Tests can read the Range header of the last
 * request with getLastRange().
 * Standalone, from the project root: java stubs/server/contentserver/ContentServer.java
 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContentServer {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");

    private final int mPort;
    private final File mRoot;
    private HttpServer mServer;
    private ExecutorService mExecutor;
    private volatile String mLastRange;

    /** Port and folder from the system properties content.server.port and content.server.root. */
    public ContentServer() {
        this(Integer.getInteger("content.server.port", 18080),
                new File(System.getProperty("content.server.root", "stubs/server/www")));
    }

    /** Port 0 picks a free port; getPort() tells which. */
    public ContentServer(int port, File root) {
        mPort = port;
        mRoot = root;
    }

    public static void main(String[] args) throws IOException {
        ContentServer server = new ContentServer().start();
        System.out.println("Serving " + server.getRoot().getAbsolutePath() + " at " + server.getUrl());
    }

    public synchronized ContentServer start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), mPort), 0);
        mServer.createContext("/", this::handle);
        mExecutor = Executors.newCachedThreadPool();
        mServer.setExecutor(mExecutor);
        mServer.start();
        return this;
    }

    public synchronized void stop() {
        if (mServer != null) {
            mServer.stop(0);
            mExecutor.shutdownNow();
            mServer = null;
        }
    }

    public int getPort() {
        return mServer != null ? mServer.getAddress().getPort() : mPort;
    }

    public File getRoot() {
        return mRoot;
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    /** The Range header of the last request, or null if it had none. */
    public String getLastRange() {
        return mLastRange;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String range = ex.getRequestHeaders().getFirst("Range");
            mLastRange = range;
            String name = ex.getRequestURI().getPath().substring(1);
            File file = new File(mRoot, name);
            if (name.isEmpty() || name.contains("..") || !file.isFile()) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            long length = file.length();
            long start = 0;
            Matcher m = RANGE.matcher(range != null ? range.trim() : "");
            boolean partial = m.matches();
            if (partial) {
                start = Long.parseLong(m.group(1));
                if (start >= length) {
                    ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
                    ex.sendResponseHeaders(416, -1);
                    return;
                }
                ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (length - 1) + "/" + length);
            }
            if (name.endsWith(".html")) {
                ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            }
            ex.sendResponseHeaders(partial ? 206 : 200, length - start);
            try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = ex.getResponseBody()) {
                in.seek(start);
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            }
        } finally {
            ex.close();
        }
    }
}
