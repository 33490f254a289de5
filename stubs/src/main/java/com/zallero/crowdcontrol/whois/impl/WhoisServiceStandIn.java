/*
 * Plain local stand-in for the whoisxmlapi.com WhoisService that WhoisQuery calls. It is no WHOIS
 * service: it answers GET ?domainName=<domain> with the file <folder>/<domain>.xml (a WhoisRecord
 * XML document), or 404. Run: java ... WhoisServiceStandIn <port> <folder>, then run WhoisQuery
 * with -Dwhois.api.url=http://localhost:<port>/whoisserver/WhoisService.
 */
package com.zallero.crowdcontrol.whois.impl;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WhoisServiceStandIn {

    private static final Pattern DOMAIN = Pattern.compile("(?:^|&)domainName=([^&]+)");

    private final HttpServer server;
    private final Path folder;

    public WhoisServiceStandIn(int port, Path folder) throws IOException {
        this.folder = folder;
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/whoisserver/WhoisService", this::lookup);
    }

    public int start() {
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Only domainName is read; apiKey, outputFormat and any other parameters are ignored, so every
     * reply is XML and no key is checked, unlike the public WhoisService, which requires an API
     * key and can answer in JSON.
     */
    private void lookup(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        Matcher domain = DOMAIN.matcher(query == null ? "" : query);
        Path record = null;
        if (domain.find()) {
            String name = URLDecoder.decode(domain.group(1), StandardCharsets.UTF_8);
            record = folder.resolve(name + ".xml").normalize();
        }
        boolean found = record != null && record.startsWith(folder.normalize()) && Files.isRegularFile(record);
        byte[] body = found ? Files.readAllBytes(record) : "<ErrorMessage>no record</ErrorMessage>".getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml");
        exchange.sendResponseHeaders(found ? 200 : 404, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        WhoisServiceStandIn standIn = new WhoisServiceStandIn(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("WhoisService stand-in on http://localhost:" + standIn.start() + "/whoisserver/WhoisService");
    }
}
