/*
 * Plain local stand-in for the ControlTower server's bundle import endpoint
 * (POST api/v2/dorsadex/bundle/import), which DorsaDexPublishingMojo (goal "publish") posts to.
 * It is no ControlTower: it takes a multipart upload with Basic authorization and stores the
 * "bundleFile" part in a folder. Run: java ... ControlTowerStandIn <port> <folder>, and point the
 * mojo's server url at http://localhost:<port>/.
 */
package com.dorsadex.odf.dorsadex;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ControlTowerStandIn {

    public static final String IMPORT_PATH = "/api/v2/dorsadex/bundle/import";

    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern FILE_PART = Pattern.compile("name=\"bundleFile\"(?:; filename=\"([^\"]*)\")?");

    private final HttpServer server;
    private final Path folder;

    public ControlTowerStandIn(int port, Path folder) throws IOException {
        this.folder = folder;
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(IMPORT_PATH, this::importBundle);
    }

    public int start() {
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void importBundle(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = exchange.getRequestBody().readAllBytes();
        Matcher boundary = type == null ? null : BOUNDARY.matcher(type);
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, "{\"error\":\"POST only\"}");
        } else if (auth == null || !auth.startsWith("Basic ")) {
            answer(exchange, 401, "{\"error\":\"Basic authorization required\"}");
        } else if (boundary == null || !boundary.find()) {
            answer(exchange, 400, "{\"error\":\"multipart body required\"}");
        } else {
            String name = storeBundle(body, boundary.group(1));
            if (name == null) {
                answer(exchange, 400, "{\"error\":\"no bundleFile part\"}");
            } else {
                answer(exchange, 200, "{\"imported\":\"" + name + "\"}");
            }
        }
    }

    /** Stores the bundleFile part and returns its file name, or null if there is none. */
    private String storeBundle(byte[] body, String boundary) throws IOException {
        // ISO-8859-1 keeps one char per byte, so offsets in the string are offsets in the body
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        for (int start = text.indexOf(delimiter); start >= 0; ) {
            int next = text.indexOf("\r\n" + delimiter, start + delimiter.length());
            if (next < 0) {
                break;
            }
            int headersEnd = text.indexOf("\r\n\r\n", start);
            if (headersEnd > 0 && headersEnd < next) {
                Matcher part = FILE_PART.matcher(text.substring(start, headersEnd));
                if (part.find()) {
                    String name = part.group(1) == null || part.group(1).isEmpty() ? "bundle.zip" : new File(part.group(1)).getName();
                    Files.createDirectories(folder);
                    Files.write(folder.resolve(name), Arrays.copyOfRange(body, headersEnd + 4, next));
                    return name;
                }
            }
            start = next + 2;
        }
        return null;
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        ControlTowerStandIn standIn = new ControlTowerStandIn(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("ControlTower stand-in on http://localhost:" + standIn.start() + "/");
    }
}
