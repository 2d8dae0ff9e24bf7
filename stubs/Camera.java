/*
 * Stand-in for the camera's web server, which these machines lack; not part of the app.
 * Serves FOLDER over HTTP on 127.0.0.1: "/" lists FOLDER's subfolders and "/NAME" the files of
 * subfolder NAME, each as an element of class "link" whose text is the name; "/NAME/FILE" sends
 * that file with its Content-Length; anything else is a 404 with a short body.
 * Start: java stubs/Camera.java FOLDER [PORT]   (port 50422 unless given)
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class Camera {

    /** Starts serving folder on port (0 picks a free one); stop the returned server when done. */
    public static HttpServer start(File folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String[] parts = exchange.getRequestURI().getPath().split("/");
            int depth = parts.length <= 1 ? 0 : parts.length - 1;
            File file = folder;
            for (int i = 1; i < parts.length; i++) {
                file = new File(file, parts[i]);
            }
            int status = 200;
            byte[] body;
            if (depth < 2 && file.isDirectory()) {
                StringBuilder html = new StringBuilder("<html><body>\n");
                String[] names = file.list();
                Arrays.sort(names);
                for (String name : names) {
                    if (new File(file, name).isDirectory() == (depth == 0)) {
                        html.append("<p class=\"link\">").append(name).append("</p>\n");
                    }
                }
                body = html.append("</body></html>\n").toString().getBytes(StandardCharsets.UTF_8);
            } else if (depth == 2 && file.isFile()) {
                body = Files.readAllBytes(file.toPath());
            } else {
                status = 404;
                body = "Not found\n".getBytes(StandardCharsets.UTF_8);
            }
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 50422;
        start(new File(args[0]), port);
        System.out.println("Camera stand-in serving " + args[0] + " on http://127.0.0.1:" + port);
    }
}
