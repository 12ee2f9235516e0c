// Stand-in for the feedback server: a small HTTP program that stores each report posted to it.
// Run with plain java: java stubs/java/feedbackserver/FeedbackServer.java <port> <folder>
// It listens on the loopback address only, stores each posted (gzip'd) report ungzipped as
// <folder>/report-<n>.proto, answers 200, and prints a line a report.
package feedbackserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

public class FeedbackServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("feedback server on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /** Starts the server on a loopback port (0: any free one), storing reports in folder. */
    public static HttpServer start(int port, final File folder) throws IOException {
        folder.mkdirs();
        final AtomicInteger count = new AtomicInteger(folder.list().length);
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            int status = 200;
            File report = new File(folder, "report-" + count.incrementAndGet() + ".proto");
            try (InputStream in = new GZIPInputStream(exchange.getRequestBody())) {
                Files.copy(in, report.toPath());
                System.out.println("stored " + report + " (" + report.length() + " bytes) from "
                        + exchange.getRequestMethod() + " " + exchange.getRequestURI());
            } catch (IOException e) {
                status = 400;
                System.out.println("refused a report: " + e);
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        return server;
    }
}
