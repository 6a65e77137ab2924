/*
 * Stand-in for the MGW registration service and its portal, which can't be had here. Run it with
 *   java stubs/mgw/MgwRegistrationServer.java [port] [lifetimeSeconds]
 * (port 0 takes a free one; it prints "listening on <port>"). Registrations are kept in memory.
 *
 * The app's side (POST, query parameters as the app sends them):
 *   /mgw/registration/otpRegistration/v1          token, deviceId, userId, ...
 *   /mgw/registration/checkRegistrationStatus/v1  token, deviceId, userId
 * Answers are gzip-compressed when the request's Accept-Encoding takes gzip.
 * The portal's side (POST, query parameters; each answers the registration as JSON):
 *   /portal/token?userId=     issues a registration token
 *   /portal/confirm?token=&code=   /portal/finish?token=&pin=   /portal/cancel?token=
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

public class MgwRegistrationServer {

    static final String REGISTERED = "DEVICE_ID_REGISTERED";
    static final String CONFIRMED = "DEVICE_ID_CONFIRMED";
    static final String FINISHED = "FINISHED";
    static final List<String> FAILED = Arrays.asList("DEVICE_ID_REGISTERED_THEN_GOT_WRONG_CONFIRMATION",
            "DEVICE_ID_CONFIRMED_THEN_GOT_WRONG_PIN", "REGISTRATION_CANCELED", "EXPIRED");

    static class Registration {
        final String token = UUID.randomUUID().toString();
        final String userId;
        final long issuedAt = System.currentTimeMillis();
        String status = "ISSUED";
        String deviceId;
        String confirmationCode;
        String otpUrl;

        Registration(String userId) {
            this.userId = userId;
        }
    }

    final Map<String, Registration> registrations = new HashMap<>();
    final SecureRandom random = new SecureRandom();
    final long lifetimeMillis;

    MgwRegistrationServer(long lifetimeMillis) {
        this.lifetimeMillis = lifetimeMillis;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        long lifetime = args.length > 1 ? Long.parseLong(args[1]) : 600;
        final MgwRegistrationServer service = new MgwRegistrationServer(lifetime * 1000);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                service.handle(exchange);
            }
        });
        server.start();
        System.out.println("listening on " + server.getAddress().getPort());
    }

    synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
        String path = exchange.getRequestURI().getPath();
        Registration r = registrations.get(q.getOrDefault("token", ""));
        if (r != null && !r.status.equals(FINISHED) && !FAILED.contains(r.status)
                && System.currentTimeMillis() - r.issuedAt > lifetimeMillis) {
            r.status = "EXPIRED";
        }
        String answer;
        int code = 200;
        if (!"POST".equals(exchange.getRequestMethod())) {
            code = 405;
            answer = "POST only";
        } else if (path.endsWith("/mgw/registration/otpRegistration/v1")) {
            answer = register(r, q);
        } else if (path.endsWith("/mgw/registration/checkRegistrationStatus/v1")) {
            boolean found = r != null && r.deviceId != null && r.deviceId.equals(q.get("deviceId"))
                    && r.userId.equals(q.get("userId"));
            answer = "{\"checkRegistrationStatusResponse\":{\"checkRegistrationStatusResponse\":"
                    + "{\"statusResponseBusinessMessage\":{\"registrationStatus\":\""
                    + (found ? r.status : "NOT_FOUND") + "\"}}}}";
        } else if (path.equals("/portal/token") && q.containsKey("userId")) {
            r = new Registration(q.get("userId"));
            registrations.put(r.token, r);
            answer = json(r);
        } else if (r == null || !path.startsWith("/portal/")) {
            code = 404;
            answer = "not found";
        } else {
            if (path.equals("/portal/confirm") && r.status.equals(REGISTERED)) {
                r.status = r.confirmationCode.equals(q.get("code")) ? CONFIRMED : FAILED.get(0);
            } else if (path.equals("/portal/finish") && r.status.equals(CONFIRMED)) {
                r.status = q.getOrDefault("pin", "").matches("[0-9]{6}") ? FINISHED : FAILED.get(1);
            } else if (path.equals("/portal/cancel") && !r.status.equals(FINISHED)) {
                r.status = FAILED.get(2);
            }
            answer = json(r);
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", code == 200 ? "application/json" : "text/plain");
        if (String.valueOf(exchange.getRequestHeaders().getFirst("Accept-Encoding")).contains("gzip")) {
            ByteArrayOutputStream compressed = new ByteArrayOutputStream();
            try (GZIPOutputStream out = new GZIPOutputStream(compressed)) {
                out.write(body);
            }
            body = compressed.toByteArray();
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Records the device of an issued, unused token of this user and answers its TOTP secret and
     * the indexes of the deviceId that make the confirmation code.
     */
    String register(Registration r, Map<String, String> q) throws IOException {
        String deviceId = q.getOrDefault("deviceId", "");
        if (r == null || !r.status.equals("ISSUED") || !r.userId.equals(q.get("userId"))) {
            return error("NORRAREL_REGISTRATION_TOKEN_INVALID");
        }
        for (Registration other : registrations.values()) {
            if (deviceId.equals(other.deviceId) && !FAILED.contains(other.status)) {
                return error("NORRAREL_DEVICE_ALREADY_REGISTERED");
            }
        }
        if (deviceId.length() < 4) {
            return error("NORRAREL_DEVICE_ID_INVALID");
        }
        List<Integer> pattern = new ArrayList<>();
        StringBuilder confirmation = new StringBuilder();
        while (pattern.size() < 4) {
            int index = random.nextInt(deviceId.length());
            if (!pattern.contains(index)) {
                pattern.add(index);
                confirmation.append(deviceId.charAt(index));
            }
        }
        byte[] secret = new byte[20];
        random.nextBytes(secret);
        r.deviceId = deviceId;
        r.confirmationCode = confirmation.toString();
        r.otpUrl = "otpauth://totp/MGW:" + URLEncoder.encode(r.userId, "UTF-8").replace("+", "%20")
                + "?secret=" + base32(secret)
                + "&algorithm=SHA1&digits=6&period=60";
        r.status = REGISTERED;
        return "{\"otpRegistrationResponse\":{\"otpRegistrationResponse\":{\"deviceRegistrationResponseBusinessMessage\":"
                + "{\"otpUrl\":" + str(r.otpUrl) + ",\"deviceIdPattern\":" + pattern + "}}}}";
    }

    static String error(String code) {
        return "{\"otpRegistrationResponse\":{\"otpRegistrationResponse\":{\"errorMessages\":"
                + "{\"errorMessage\":{\"code\":\"" + code + "\"}}}}}";
    }

    static String json(Registration r) {
        return "{\"token\":" + str(r.token) + ",\"userId\":" + str(r.userId) + ",\"status\":" + str(r.status)
                + ",\"deviceId\":" + str(r.deviceId) + ",\"otpUrl\":" + str(r.otpUrl) + "}";
    }

    static String str(String s) {
        return s == null ? "null" : "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static String base32(byte[] data) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
        StringBuilder out = new StringBuilder();
        int buffer = 0;
        int bits = 0;
        for (byte b : data) {
            buffer = buffer << 8 | b & 0xff;
            bits += 8;
            while (bits >= 5) {
                out.append(alphabet.charAt(buffer >> (bits - 5) & 31));
                bits -= 5;
            }
        }
        if (bits > 0) {
            out.append(alphabet.charAt(buffer << (5 - bits) & 31));
        }
        return out.toString();
    }

    static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return q;
    }
}
