/*
 * Stand-in for the game's online score server, which cannot be had. It is not part of the game:
 * a small HTTP server on the loopback address that speaks the game's score protocol, keeps each
 * game's scores in memory and answers with the ten best, highest first.
 *
 * Start it with:  java stubs/ScoreServer.java PORT
 *
 * Request (POST body): int kind (1 upload a score, 2 fetch the table), UTF portalCode,
 * UTF gameCode, then UTF "playerName", UTF name, UTF "score", UTF score, every byte of these last
 * four XORed with "XOR_KEY"[i % 7], i counted from the start of the body.
 * Answer: long time, int status (1 = ok), int 0, UTF message, int count, count x (UTF name, UTF score).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer {
    private static final byte[] KEY = "XOR_KEY".getBytes();

    /** Scores per portal and game code, each entry a name and a score. */
    private final Map<String, List<Object[]>> tables = new HashMap<>();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ScoreServer scores = new ScoreServer();
        server.createContext("/", scores::handle);
        server.start();
        System.out.println("score server on http://127.0.0.1:" + port + "/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] answer;
        try {
            answer = answer(readAll(exchange.getRequestBody()));
        } catch (IOException | RuntimeException e) {
            answer = reply(2, "bad request: " + e, new ArrayList<>());
        }
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    byte[] answer(byte[] body) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        int kind = in.readInt();
        String game = in.readUTF() + "/" + in.readUTF();
        int payloadStart = body.length - in.available();
        for (int i = payloadStart; i < body.length; i++) {
            body[i] ^= KEY[i % KEY.length];
        }
        in = new DataInputStream(new ByteArrayInputStream(body, payloadStart, body.length - payloadStart));
        Map<String, String> fields = new HashMap<>();
        while (in.available() > 0) {
            fields.put(in.readUTF(), in.readUTF());
        }
        synchronized (tables) {
            List<Object[]> table = tables.computeIfAbsent(game, g -> new ArrayList<>());
            if (kind == 1) {
                String name = fields.get("playerName");
                int score = Integer.parseInt(fields.get("score"));
                int at = 0;
                while (at < table.size() && (Integer) table.get(at)[1] >= score) {
                    at++;
                }
                table.add(at, new Object[] { name, score });
            } else if (kind != 2) {
                return reply(3, "unknown kind " + kind, new ArrayList<>());
            }
            return reply(1, "", table.subList(0, Math.min(10, table.size())));
        }
    }

    private static byte[] reply(int status, String message, List<Object[]> table) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeLong(System.currentTimeMillis());
        out.writeInt(status);
        out.writeInt(0);
        out.writeUTF(message);
        out.writeInt(table.size());
        for (Object[] entry : table) {
            out.writeUTF((String) entry[0]);
            out.writeUTF(String.valueOf(entry[1]));
        }
        return bytes.toByteArray();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) > 0;) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }
}
