/*
 * Tests an HTTP client over a real loopback socket. serve starts a one-shot server thread that
 * records each line of the request head and replies with a fixed response, and each test points an
 * HttpSocketConnection at the port it returns. The first test checks the request line, header
 * order, the status, folded headers, indexed header access and the body. The second checks date
 * headers in several formats while the default time zone is moved, and the third checks which URLs
 * the constructor rejects.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;

public class HttpSocketConnectionTest
{
    /**
     * A one-request server on 127.0.0.1 that records the request head and sends the reply.
     */
    static int serve(String reply, List<String> request) throws Exception
    {
        // Port 0 lets the system pick a free port, and a backlog of 1 is enough for the single
        // accept. The socket is bound before the thread starts, so it is already listening when
        // serve returns and the client cannot connect too early.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            try (Socket s = server.accept()) {
                InputStream in = s.getInputStream();
                StringBuilder line = new StringBuilder();
                int c;
                // Reads byte by byte, dropping CR and splitting on LF, so "GET / HTTP/1.0\r\n" is
                // recorded as "GET / HTTP/1.0". The first empty line ends the head, and any bytes
                // after it are left unread.
                while ((c = in.read()) >= 0) {
                    if (c == '\n') {
                        if (line.length() == 0) {
                            break;
                        }
                        request.add(line.toString());
                        line.setLength(0);
                    } else if (c != '\r') {
                        line.append((char) c);
                    }
                }
                // The reply goes out only after the whole head has been read, so the client must
                // finish writing its request before it sees any response. ISO-8859-1 writes each
                // char as one byte.
                s.getOutputStream().write(reply.getBytes("ISO-8859-1"));
                server.close();
            } catch (Exception e) {
                // A failure here ends only this thread, so the test sees it as a client-side error
                // or a failed assertion.
                throw new RuntimeException(e);
            }
        });
        // Daemon, so a server still waiting after a failed test does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
        return server.getLocalPort();
    }

    @Test
    public void sendsTheRequestHeadAndReadsStatusHeadersAndBody() throws Exception
    {
        List<String> request = new ArrayList<>();
        // X-Long is folded over two lines, and Content-Length comes after it; the folded-header
        // and indexed-key checks below depend on this order.
        int port = serve("HTTP/1.1 404 Not Found\r\nContent-Type: text/plain\r\nX-Long: one\r\n two\r\n"
                + "Content-Length: 5\r\n\r\nhello", request);
        HttpSocketConnection c = new HttpSocketConnection("http://127.0.0.1:" + port + "/check?&p=1");
        c.setRequestProperty("user-agent", "test");
        c.setRequestProperty("Connection", "close");
        assertEquals(404, c.getResponseCode());
        assertEquals("Not Found", c.getResponseMessage());
        assertEquals("GET /check?&p=1 HTTP/1.0", request.get(0));
        assertEquals("Host: 127.0.0.1:" + port, request.get(1));
        // The lower-case "user-agent" set above must fill the third slot with the capitalised
        // name.
        assertEquals("the default replaced in place", "User-Agent: test", request.get(2));
        // The line at index 3 is not checked by these assertions.
        assertEquals("Connection: close", request.get(4));

        assertEquals("text/plain", c.getType());
        // Lookup ignores case, and the continuation line " two" is joined to "one" with a single
        // space.
        assertEquals("one two", c.getHeaderField("x-long"));
        assertEquals(5, c.getLength());
        // Indexes count from zero over the reply headers only, so 0 is Content-Type, 1 is X-Long
        // and 2 is Content-Length. Index 3 is past the end and gives null.
        assertEquals("Content-Length", c.getHeaderFieldKey(2));
        assertNull(c.getHeaderField(3));
        // "text/plain" is not a number, so the caller's default of -1 comes back.
        assertEquals(-1, c.getHeaderFieldInt("content-type", -1));
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = c.openInputStream();
        int b;
        while ((b = in.read()) >= 0) {
            body.write(b);
        }
        assertEquals("hello", body.toString());
        c.close();
    }

    @Test
    public void readsDatesInTheirThreeFormsAsGmtOnADeviceElsewhere() throws Exception
    {
        // Date, Expires, Last-Modified and X-East name the same instant in four written forms;
        // X-East is five hours behind GMT, so 03:49 EST is 08:49 GMT. X-Bad cannot be parsed.
        int port = serve("HTTP/1.0 200 OK\r\nDate: Sun, 06 Nov 1994 08:49:37 GMT\r\n"
                + "Expires: Sunday, 06-Nov-94 08:49:37 GMT\r\nLast-Modified: Sun Nov  6 08:49:37 1994\r\n"
                + "X-East: Sun, 06 Nov 1994 03:49:37 EST\r\nX-Bad: soon\r\n\r\n", new ArrayList<>());
        HttpSocketConnection c = new HttpSocketConnection("http://127.0.0.1:" + port + "/");
        TimeZone zone = TimeZone.getDefault();
        // With the default zone moved to GMT+09:00, reading the zone-less Last-Modified as local
        // time would shift it by nine hours. The assertions therefore show it is read as GMT, and
        // the finally block restores the zone for later tests.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+09:00"));
        try {
            assertEquals(784111777000L, c.getDate());
            assertEquals(784111777000L, c.getExpiration());
            assertEquals(784111777000L, c.getLastModified());
            assertEquals(784111777000L, c.getHeaderFieldDate("X-East", 0L));
            // An unparsable value returns the caller's default, here 7.
            assertEquals(7L, c.getHeaderFieldDate("X-Bad", 7L));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void rejectsOtherSchemesAndBadPorts()
    {
        // One URL uses another scheme and the other has a colon with no port digits. Each must
        // make the constructor throw an IOException whose message contains the URL; reaching the
        // AssertionError fails the test.
        for (String url : new String[] {"https://127.0.0.1/", "http://127.0.0.1:/"}) {
            try {
                new HttpSocketConnection(url);
                throw new AssertionError(url);
            } catch (java.io.IOException expected) {
                assertTrue(expected.getMessage(), expected.getMessage().contains(url));
            }
        }
    }
}
