package com.zaltator.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * Stands in for the OTA server at http://ota.example (FmUpgradeManager, VersionCheckHelper): an HTTP
 * server on 127.0.0.1 that the JVM's http.proxyHost/http.proxyPort point at, so it sees the app's
 * absolute URIs. It answers /ota2/ctupgrade/check.php from a firmware catalogue folder
 * (catalogue.properties: &lt;model&gt;.FileName, .Version, .Build; the files beside it), serves
 * /ota2/files/&lt;FileName&gt; and records the query of each /ota/ctupgrade/success.php report.
 */
public class OtaServer {
    private final File mDir;
    private final HttpServer mServer;
    private final List<String> mReports = Collections.synchronizedList(new ArrayList<>());

    /** Starts the server and routes the JVM's plain HTTP through it. */
    public static OtaServer start(File catalogueDir) throws IOException {
        OtaServer server = new OtaServer(catalogueDir);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.mServer.getAddress().getPort()));
        System.setProperty("http.nonProxyHosts", "");
        return server;
    }

    private OtaServer(File dir) throws IOException {
        mDir = dir;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /** The query strings of the success.php reports received so far. */
    public List<String> reports() {
        return new ArrayList<>(mReports);
    }

    public void stop() {
        mServer.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String path = uri.getPath();
        byte[] body = null;
        if (path.equals("/ota2/ctupgrade/check.php")) {
            body = check(param(uri.getRawQuery(), "devicemodel"), exchange.getRequestHeaders().getFirst("Host"));
        } else if (path.equals("/ota/ctupgrade/success.php")) {
            mReports.add(uri.getRawQuery());
            body = new byte[0];
        } else if (path.startsWith("/ota2/files/")) {
            File file = new File(mDir, new File(path).getName());
            if (file.isFile()) body = Files.readAllBytes(file.toPath());
        }
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null || body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) out.write(body);
        }
    }

    /** UpdateData JSON of the model's firmware; empty for a model not in the catalogue. */
    private byte[] check(String model, String host) throws IOException {
        Properties catalogue = new Properties();
        try (Reader reader = new FileReader(new File(mDir, "catalogue.properties"))) {
            catalogue.load(reader);
        }
        if (model != null && model.startsWith("DFU_")) model = model.substring(4); // a bootloader gets its model's firmware
        String fileName = model == null ? null : catalogue.getProperty(model + ".FileName");
        if (fileName == null) return new byte[0];
        String json = String.format("{\"DeviceType\":\"%s\",\"FileName\":\"%s\",\"Version\":%s,\"Build\":\"%s\",\"FileSize\":%d,\"FileURL\":\"http://%s/ota2/files/%s\"}",
                model, fileName, catalogue.getProperty(model + ".Version"), catalogue.getProperty(model + ".Build"),
                new File(mDir, fileName).length(), host, fileName);
        return json.getBytes(StandardCharsets.UTF_8);
    }

    private static String param(String query, String name) {
        if (query == null) return null;
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
        }
        return null;
    }
}
