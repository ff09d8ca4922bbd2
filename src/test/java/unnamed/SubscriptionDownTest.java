/*
 * Checks that when nothing listens at the subscription address, validation ends as invalid (state
 * 2), and the right soft key then ends the MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.GameHarness.*;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class SubscriptionDownTest
{
    @Test
    public void noAnswerIsNoSubscription() throws Exception
    {
        int port;
        // Binding to port 0 and closing again leaves a port that nothing listens on, so the game's
        // request fails to connect.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        File jad = File.createTempFile("subscription", ".jad");
        jad.deleteOnExit();
        // Writes a temporary copy of subscription.jad with only the address's port replaced.
        Files.write(jad.toPath(), new String(Files.readAllBytes(new File("subscription.jad").toPath()), "UTF-8")
                .replace("127.0.0.1:8099", "127.0.0.1:" + port).getBytes("UTF-8"));
        start(jad.getPath());
        // Polls for up to 10 seconds until the state leaves 1, the validating state.
        waitFor("the answer", () -> SubscriptionTest.state() != 1, 10000);
        assertEquals("Invalid subscription", 2, SubscriptionTest.state());
        press(SOFT_RIGHT);
        waitFor("the MIDlet ended", () -> !(MIDletBridge.getCurrentMIDlet() instanceof game.BloonsMIDlet), 5000);
    }
}
