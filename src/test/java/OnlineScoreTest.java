/*
 * Drives the game through Phone against a score server that is either started as a separate java
 * process on a free loopback port, replaced by an in-process HttpServer probe, or absent. The
 * tests check the upload question after a saved high score, the online and local tables, the
 * menu's score entry, the failure and retry dialogs, and the request's exact bytes. Each test
 * starts its own game and server, and tearDown ends them all. Requests are an int kind, then the
 * portal and game codes in clear, then name/value UTF pairs XORed with KEY.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Arrays;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;

/** The online scores, against the stand-in score server in stubs/ started on a free loopback port. */
public class OnlineScoreTest {
    /**
     * Indexed by the byte's position in the whole body, not in the XORed part, so both sides must
     * count from byte 0.
     */
    private static final byte[] KEY = "XOR_KEY".getBytes();
    private Process server;
    private HttpServer probe;

    @After
    public void tearDown() throws Exception {
        // Phone.stop waits until the MIDlet is destroyed, so the next test's start is a new run.
        Phone.stop();
        if (server != null) {
            server.destroy();
        }
        if (probe != null) {
            probe.stop(0);
        }
    }

    private static int freePort() throws Exception {
        // Port 0 lets the system pick a free port; closing the socket at return frees it for the
        // server or leaves it unused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /** Starts the stand-in with the README's command and returns its port. */
    private int startServer() throws Exception {
        int port = freePort();
        server = new ProcessBuilder("java", "stubs/ScoreServer.java", String.valueOf(port)).redirectErrorStream(true).start();
        // Blocks until the server prints its first line, so the game never starts before the
        // server listens; if the process dies, line is null and the assertion shows it.
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        assertTrue(line, line != null && line.startsWith("score server on"));
        return port;
    }

    /** Starts the game with the score server's address, and more app properties if given. */
    private static GameWorld startGame(int port, String... properties) throws Exception {
        // The score URL is appended after any extra properties.
        String[] all = Arrays.copyOf(properties, properties.length + 1);
        all[properties.length] = "ProvisionX-Highscore-Url: http://127.0.0.1:" + port + "/";
        Phone.startWith(all);
        return Phone.world();
    }

    /** Waits for a box with this title whose first line starts as given, and for it to open. */
    private static Menu box(int title, String firstLine) throws Exception {
        Phone.waitUntil("the box " + title + " " + firstLine, () -> Phone.stage() instanceof Menu
                && TextTable.getText(title).equals(((Menu) Phone.stage()).title)
                && ((Menu) Phone.stage()).items[0].startsWith(firstLine) && ((Menu) Phone.stage()).state == 1);
        return (Menu) Phone.stage();
    }

    private static String firstWords(int text) {
        // Only a six-character prefix is compared, through box's startsWith.
        return TextTable.getText(text).substring(0, 6);
    }

    /** Loses every life on level 1 and saves the name, which leaves the game at the upload question or the table. */
    private static void saveHighScore(String name) throws Exception {
        Phone.loadLevel(1);
        Phone.loseEveryLife();
        GameWorld world = Phone.world();
        // Waits until the form is the Display's current screen, not just created, before filling
        // it.
        Phone.waitUntil("the name form", () -> world.nameForm != null && Phone.current() == world.nameForm);
        world.nameField.setString(name);
        Phone.command(world.nameForm, TextTable.getText(23));
    }

    @Test
    public void yesUploadsTheSavedScoreAndShowsItInTheOnlineTable() throws Exception {
        startGame(startServer());
        saveHighScore("Ann");
        // The upload question is the world's uploadStatusDialog, checked by identity.
        Menu question = box(38, firstWords(39));
        assertSame(Phone.world().uploadStatusDialog, question);
        Phone.press(Phone.FIRE);
        // 200 is the score that losing every life on level 1 leaves, here read back from the
        // server.
        box(18, "1. Ann - 200");
    }

    @Test
    public void noShowsTheLocalTable() throws Exception {
        startGame(startServer());
        saveHighScore("Di");
        box(38, firstWords(39));
        Phone.press(Phone.RIGHT_SOFT);
        box(17, "1. Di - 200");
    }

    @Test
    public void scoreUploadInTheMenuFetchesTheOnlineTable() throws Exception {
        int port = startServer();
        GameWorld world = startGame(port);
        Menu menu = Phone.toMainMenu();
        // With upload on, the fourth item is the online table; compare the seven items in the
        // switched-off test.
        assertEquals(TextTable.getText(18), menu.items[3]);
        // Direct uploads with the world's own codes land in the table the game fetches; the server
        // inserts 7000 before 5000, so Amy comes first.
        upload(port, world, "Zed", 5000);
        upload(port, world, "Amy", 7000);
        Phone.choose(menu, TextTable.getText(18));
        Menu table = box(18, "1. Amy - 7000");
        assertEquals("2. Zed - 5000", table.items[1]);
        Phone.press(Phone.FIRE);
        Phone.waitUntil("the main menu", () -> Phone.stage() == menu);
    }

    @Test
    public void withoutAServerUploadOffersARetryAndFetchShowsTheFailure() throws Exception {
        // Nothing listens on this port, so the upload and the fetch both fail.
        startGame(freePort());
        saveHighScore("Bo");
        box(38, firstWords(39));
        Phone.press(Phone.FIRE);
        Menu failed = box(38, firstWords(40));
        assertSame(Phone.world().uploadErrorDialog, failed);
        Phone.press(Phone.FIRE);
        // Waiting for the old box to leave keeps the next box call from matching the stale failure
        // dialog.
        Phone.waitUntil("the retry", () -> Phone.stage() != failed);
        Menu failedAgain = box(38, firstWords(40));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitUntil("the local table", () -> Phone.stage() != failedAgain);
        Menu local = box(17, "1. Bo - 200");
        Phone.press(Phone.FIRE);
        Menu menu = Phone.world().menuDialog;
        Phone.choose(menu, TextTable.getText(18));
        box(18, firstWords(43));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitUntil("the main menu", () -> Phone.stage() == menu);
    }

    @Test
    public void uploadSwitchedOffLeavesSettingsInTheMenuAndAsksNothing() throws Exception {
        // Phone.newVm resets GameWorld.uploadEnabled to 1 between runs, so this switch affects
        // only this test.
        startGame(startServer(), "ms-highscoreUpload: 0");
        Menu menu = Phone.toMainMenu();
        assertEquals(7, menu.items.length);
        assertFalse(Arrays.asList(menu.items).contains(TextTable.getText(18)));
        assertEquals(TextTable.getText(19), menu.items[3]);
        saveHighScore("Cy");
        box(17, "1. Cy - 200");
    }

    @Test
    public void requestCarriesTheFieldsXoredFromThePayloadAndABadStatusFails() throws Exception {
        // A one-element array lets the handler lambda hand the body back to the test.
        byte[][] body = new byte[1][];
        probe = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        probe.createContext("/", exchange -> {
            body[0] = exchange.getRequestBody().readAllBytes();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(answer);
            out.writeLong(0);
            // Status 2 with nothing after it makes the fetch fail, which shows text 43 in box 18.
            out.writeInt(2);
            exchange.sendResponseHeaders(200, answer.size());
            try (OutputStream o = exchange.getResponseBody()) {
                o.write(answer.toByteArray());
            }
        });
        probe.start();
        GameWorld world = startGame(probe.getAddress().getPort(), "ProvisionX-Highscore-gameCode: G1", "ProvisionX-Highscore-portalCode: P2");
        Menu menu = Phone.toMainMenu();
        Phone.choose(menu, TextTable.getText(18));
        box(18, firstWords(43));

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body[0]));
        // Kind 2 is a fetch; the codes come from the two properties given at start.
        assertEquals(2, in.readInt());
        assertEquals("P2", in.readUTF());
        assertEquals("G1", in.readUTF());
        // Bytes already consumed, i.e. where the XORed fields begin.
        int start = body[0].length - in.available();
        for (int i = start; i < body[0].length; i++) {
            body[0][i] ^= KEY[i % KEY.length];
        }
        in = new DataInputStream(new ByteArrayInputStream(body[0], start, body[0].length - start));
        assertEquals("playerName", in.readUTF());
        // A fetch carries the top local name and score "0".
        assertEquals(world.highScoreNames[0][0], in.readUTF());
        assertEquals("score", in.readUTF());
        assertEquals("0", in.readUTF());
        // Exactly two pairs, nothing after them.
        assertEquals(0, in.available());
    }

    /** Sends an upload to the server as the game's protocol has it. */
    private static void upload(int port, GameWorld world, String name, int score) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        // Kind 1 is an upload; the server answers with its ten best.
        out.writeInt(1);
        out.writeUTF(world.portalCode);
        out.writeUTF(world.gameCode);
        // Only the bytes written after this point get XORed.
        int start = body.size();
        out.writeUTF("playerName");
        out.writeUTF(name);
        out.writeUTF("score");
        out.writeUTF(String.valueOf(score));
        byte[] bytes = body.toByteArray();
        for (int i = start; i < bytes.length; i++) {
            bytes[i] ^= KEY[i % KEY.length];
        }
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(bytes);
        assertEquals(200, connection.getResponseCode());
        // Reads and discards the reply to the upload.
        connection.getInputStream().readAllBytes();
    }
}
