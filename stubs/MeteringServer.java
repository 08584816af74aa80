/*
 * A stand-in for the metering server, which can't be had here. It answers the agent's requests at
 * /api/measurements on 127.0.0.1: OPTIONS (the diagnostic tool's connectivity check) and POST of a
 * measurement log page (gzip-compressed NDJSON with the X-SAG-* headers). It prints each accepted
 * measurement line with its client, and answers 200 when all lines are accepted, 202 with the
 * rejected lines when some are not, and 400 when the headers or the log header line are missing.
 *
 * Start it with: java stubs/MeteringServer.java [port]   (the port defaults to 8090)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

public class MeteringServer {

    private static final Pattern LOG_HEADER = Pattern.compile("\\{product: \"(?<product>[^\"]+)\", client: \"(?<client>[^\"]+)\", "
            + "runtimeUId: \"(?<runtimeUId>[^\"]+)\", licenseSerialNumber: \"(?<licenseSerialNumber>[^\"]+)\"(, \\w+: \"[^\"]*\")*\\}");
    private static final Pattern MEASUREMENT = Pattern.compile("\\{tenantId: \"[^\"]+\", from: \\d+, to: \\d+, "
            + "measurements: \\{\\w+: -?\\d+(, \\w+: -?\\d+)*\\}\\}");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/measurements", MeteringServer::handle);
        server.start();
        System.out.println("Stand-in metering server listening on http://127.0.0.1:" + port + "/api/measurements");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        if ("OPTIONS".equals(method)) {
            exchange.getResponseHeaders().add("Allow", "OPTIONS, POST");
            respond(exchange, 200, "");
            return;
        }
        if (!"POST".equals(method)) {
            respond(exchange, 405, "Only OPTIONS and POST are served");
            return;
        }

        InputStream body = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            body = new GZIPInputStream(body);
        }
        List<String> lines = new String(body.readAllBytes(), StandardCharsets.UTF_8).lines()
                .filter(line -> !line.isBlank()).collect(Collectors.toList());

        String client = exchange.getRequestHeaders().getFirst("X-SAG-Client");
        String licenseKey = exchange.getRequestHeaders().getFirst("X-SAG-License-Key");
        if (client == null || client.isEmpty() || licenseKey == null || licenseKey.isEmpty()) {
            respond(exchange, 400, "The X-SAG-Client and X-SAG-License-Key headers are required");
            return;
        }
        Matcher header = LOG_HEADER.matcher(lines.isEmpty() ? "" : lines.get(0));
        if (!header.matches()) {
            respond(exchange, 400, "The first line is not a measurement log header");
            return;
        }

        System.out.printf("Page from client '%s', product '%s', runtime '%s' (integral: %s, checksum: %s)%n", client,
                header.group("product"), header.group("runtimeUId"), exchange.getRequestHeaders().getFirst("X-SAG-Integral"),
                exchange.getRequestHeaders().getFirst("X-SAG-Checksum"));
        List<String> rejected = new ArrayList<>();
        for (String line : lines.subList(1, lines.size())) {
            if (MEASUREMENT.matcher(line).matches()) {
                System.out.printf("  accepted for client '%s': %s%n", client, line);
            } else {
                rejected.add(line);
            }
        }
        if (rejected.isEmpty()) {
            respond(exchange, 200, "Accepted " + (lines.size() - 1) + " measurements");
        } else {
            System.out.printf("  rejected %d lines%n", rejected.size());
            respond(exchange, 202, "Rejected lines:\n" + String.join("\n", rejected));
        }
    }

    private static void respond(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
