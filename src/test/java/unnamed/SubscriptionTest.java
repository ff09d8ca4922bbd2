/*
 * Runs the refusing stub server in a separate java process on a free port, points a copy of
 * subscription.jad at it and starts the game. It checks that the state moves from 1 to 2 after the
 * reply, and that the request line logged by the stub carries the descriptor's parameters. It then
 * checks that POUND ends the MIDlet; the process is destroyed in all cases.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The subscription check through the game's own request path, against the refusing stand-in
 * started as the README says.
 */
public class SubscriptionTest
{
    /**
     * Reads GameScreen's private static subscriptionState; the tests compare it with 1 for
     * validating and 2 for invalid.
     */
    static int state() throws Exception
    {
        Field f = GameScreen.class.getDeclaredField("subscriptionState");
        f.setAccessible(true);
        return f.getInt(null);
    }

    @Test
    public void theStandInRefusesAndPoundQuits() throws Exception
    {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Process server = new ProcessBuilder("java", "stubs/SubscriptionServer.java", "" + port).start();
        try {
            BufferedReader log = new BufferedReader(new InputStreamReader(server.getInputStream()));
            // Reading the stub's first output line blocks until the stub has bound its socket, so
            // the game cannot connect before the server is ready.
            assertTrue(log.readLine().startsWith("refusing subscriptions on 127.0.0.1:" + port));
            File jad = File.createTempFile("subscription", ".jad");
            jad.deleteOnExit();
            Files.write(jad.toPath(), new String(Files.readAllBytes(new File("subscription.jad").toPath()), "UTF-8")
                    .replace("127.0.0.1:8099", "127.0.0.1:" + port).getBytes("UTF-8"));

            start(jad.getPath());
            // Validation is already in progress when start returns.
            assertEquals("validating", 1, state());
            waitFor("the answer", () -> state() != 1, 10000);
            assertEquals("Invalid subscription", 2, state());
            // The stub prints only the first line of each request head, so its second log line is
            // the game's request line.
            assertEquals("GET /validate?&p=1001&c=42&source=store&uuid=p-device-7&msisdn=15550100&subid=device-7 HTTP/1.0",
                    log.readLine());
            press(POUND);
            waitFor("the MIDlet ended", () -> !(MIDletBridge.getCurrentMIDlet() instanceof game.BloonsMIDlet), 5000);
        } finally {
            server.destroy();
        }
    }
}
