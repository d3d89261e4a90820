// A stand-in for gravatar.com's profile API, for this machine only (gravatar.com can't be reached
// here). It answers GET /HASH.json for the profiles listed in profiles.txt beside it, and 404 for
// any other hash. A program reaches it through the JVM's proxy settings, so its URLs stay as they are:
//   java stubs/gravatar/GravatarStub.java PORT      (from the project's root)
//   java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT ...

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

public class GravatarStub {

    public static void main(String[] args) throws Exception {
        // profiles.txt: an email and a user name a line
        Map<String, String> profiles = new HashMap<>();
        for (String line : Files.readAllLines(Paths.get("stubs/gravatar/profiles.txt"))) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length == 2) {
                profiles.put(md5Hex(fields[0].toLowerCase()), fields[1]);
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> answer(exchange, profiles));
        server.start();
        System.out.println("GravatarStub: listening on port " + args[0]);
    }

    private static void answer(HttpExchange exchange, Map<String, String> profiles) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String hash = path.endsWith(".json") ? path.substring(1, path.length() - 5) : "";
        String name = profiles.get(hash);
        // Only four fields are answered here; real Gravatar profiles also carry others, such as
        // displayName and thumbnailUrl.
        byte[] body = (name == null ? "\"User not found\""
                : "{\"entry\":[{\"hash\":\"" + hash + "\",\"requestHash\":\"" + hash
                  + "\",\"profileUrl\":\"http:\\/\\/gravatar.com\\/" + name
                  + "\",\"preferredUsername\":\"" + name + "\"}]}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(name == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String md5Hex(String text) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
    }
}
