import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for the subscription (licence) server, which can't be had here. It listens on
 * 127.0.0.1 only and answers every request with a refusal: the body "X", which the game reads
 * as an invalid subscription. It never answers valid, whatever it is sent.
 * Start: java stubs/SubscriptionServer.java [port]   (default 8099)
 */
public class SubscriptionServer
{
    public static void main(String[] args) throws Exception
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        try (ServerSocket server = new ServerSocket(port, 10, InetAddress.getByName("127.0.0.1"))) {
            System.out.println("refusing subscriptions on 127.0.0.1:" + port);
            while (true) {
                try (Socket client = server.accept()) {
                    client.setSoTimeout(5000);
                    InputStream in = client.getInputStream();
                    StringBuilder head = new StringBuilder();
                    int c;
                    // the request head ends with an empty line
                    while ((c = in.read()) >= 0 && !(head.length() > 1 && c == '\n' && head.toString().endsWith("\n\r"))) {
                        head.append((char) c);
                    }
                    System.out.println(head.toString().split("\r?\n")[0]);
                    OutputStream out = client.getOutputStream();
                    out.write("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\nContent-Length: 1\r\nConnection: close\r\n\r\nX".getBytes("ISO-8859-1"));
                    out.flush();
                } catch (Exception e) {
                    System.out.println("request failed: " + e);
                }
            }
        }
    }
}
