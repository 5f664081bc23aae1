// Stand-in for the style-transfer web service and the app's file host: a small loopback HTTP
// server (JDK's com.sun.net.httpserver) over a data folder (styles/, art/, apps/, more_apps.json).
// It hands out sessions, lists the style images, blends an uploaded picture with the chosen style
// in the background, reports the submission's status, and serves the images and the more-apps list.
// Alone: java -cp target/test-classes com.dalnetec.cartoon.artphotoeffects.stubs.ServiceStandIn PORT FOLDER
package com.dalnetec.cartoon.artphotoeffects.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

public class ServiceStandIn {

    private final HttpServer server;
    private final File folder;
    private final File generated;
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final Map<Long, String> statuses = new ConcurrentHashMap<>();
    private final AtomicLong submissions = new AtomicLong();
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /** Every path asked for, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public ServiceStandIn(int port, File folder) throws IOException {
        this.folder = folder;
        generated = Files.createTempDirectory("generated").toFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static void main(String[] args) throws IOException {
        ServiceStandIn service = new ServiceStandIn(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Service stand-in at " + service.address());
    }

    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        worker.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws Exception {
        // The app asks for "<service>//images/...", which URI parsing would take for a host name:
        // read the raw target, where the doubled slash names the same file.
        String path = exchange.getRequestURI().toString().replaceAll("\\?.*", "").replaceAll("^/+", "/");
        requests.add(path);
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String session = query.get("sessionId");
        switch (path) {
            case "/service/GetSessionTokenV1":
                session = UUID.randomUUID().toString();
                sessions.add(session);
                sendJson(exchange, 200, "{\"data\":{\"sessionId\":\"" + session + "\"}}");
                return;
            case "/service/ListStyles":
                List<String> styles = new ArrayList<>();
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                File[] files = styleFiles();
                for (int i = 0; i < files.length; i++) {
                    styles.add(String.format("{\"id\":%d,\"filePath\":\"%s\",\"insertTime\":\"%s\"}", i + 1,
                            files[i].getName(), dateFormat.format(new Date(files[i].lastModified()))));
                }
                sendJson(exchange, 200, "{\"data\":[" + String.join(",", styles) + "]}");
                return;
            case "/service/UploadV2":
                int style = Integer.parseInt(query.getOrDefault("styleId", "0")) - 1;
                if (!sessions.contains(session) || style < 0 || style >= styleFiles().length) {
                    sendJson(exchange, 200, "{\"data\":null,\"error\":\"unknown session or style\"}");
                    return;
                }
                byte[] body = exchange.getRequestBody().readAllBytes();
                long id = submissions.incrementAndGet();
                statuses.put(id, "processing");
                worker.submit(() -> statuses.put(id, stylize(body, styleFiles()[style], id)));
                sendJson(exchange, 200, "{\"data\":" + id + "}");
                return;
            case "/service/GetSubmissionResultV2":
                String status = statuses.get(Long.valueOf(query.getOrDefault("submissionId", "0")));
                if (!sessions.contains(session) || status == null) {
                    sendJson(exchange, 404, "{\"error\":\"unknown submission\"}");
                    return;
                }
                boolean done = status.equals("done");
                sendJson(exchange, 200, String.format("{\"data\":{\"status\":\"%s\",\"imageId\":%s,\"filepath\":%s}}", status,
                        done ? query.get("submissionId") : "null", done ? "\"" + query.get("submissionId") + ".png\"" : "null"));
                return;
            case "/more_apps.json":
                String list = new String(Files.readAllBytes(new File(folder, "more_apps.json").toPath()), StandardCharsets.UTF_8);
                sendJson(exchange, 200, list.replace("{base}", address()));
                return;
            default:
                File file = path.startsWith("/images/generated/") ? new File(generated, path.substring(18))
                        : new File(folder, path.replaceFirst("^/images/", "/"));
                if (file.isFile()) {
                    send(exchange, 200, path.endsWith(".jpg") ? "image/jpeg" : "image/png", Files.readAllBytes(file.toPath()));
                } else {
                    send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                }
        }
    }

    private File[] styleFiles() {
        File[] files = new File(folder, "styles").listFiles();
        Arrays.sort(files);
        return files;
    }

    /** Blends each pixel of the uploaded picture half and half with the style image tiled over it. */
    private String stylize(byte[] body, File styleFile, long id) {
        try {
            BufferedImage picture = ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(body)));
            BufferedImage style = ImageIO.read(styleFile);
            if (picture == null) {
                return "error";
            }
            BufferedImage result = new BufferedImage(picture.getWidth(), picture.getHeight(), BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < picture.getHeight(); y++) {
                for (int x = 0; x < picture.getWidth(); x++) {
                    int a = picture.getRGB(x, y);
                    int b = style.getRGB(x % style.getWidth(), y % style.getHeight());
                    result.setRGB(x, y, (a >> 1 & 0x7F7F7F) + (b >> 1 & 0x7F7F7F));
                }
            }
            ImageIO.write(result, "png", new File(generated, id + ".png"));
            return "done";
        } catch (Exception e) {
            return "error";
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static void sendJson(HttpExchange exchange, int code, String json) throws IOException {
        send(exchange, code, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
