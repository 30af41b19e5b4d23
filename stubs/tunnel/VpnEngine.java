/*
 * Stand-in for the VPN engine (a native library) and the phone's tunnel device, which don't run here.
 * It fails when the server's address does not resolve, takes the credentials as given (the gateway's
 * sign-in is not rebuilt), then holds a UDP tunnel to the server, a keepalive a second, until stopped,
 * counting the bytes it carries.
 */
package tunnel;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

public class VpnEngine {

    private static final int PORT = 443;

    public volatile long txBytes;
    public volatile long rxBytes;

    private InetAddress server;
    private byte[] keepalive;
    private volatile DatagramSocket socket;
    private volatile boolean stopped;

    public void authenticate(String host, String user, String pass) throws IOException {
        server = InetAddress.getByName(host);
        keepalive = ("KEEPALIVE " + user).getBytes(StandardCharsets.UTF_8);
    }

    public void openTunnel() throws IOException {
        socket = new DatagramSocket();
        socket.setSoTimeout(1000);
        if (stopped) socket.close();
    }

    /** Carries the tunnel's traffic until stop() is called. */
    public void run() {
        byte[] buffer = new byte[1500];
        while (!stopped) {
            try {
                socket.send(new DatagramPacket(keepalive, keepalive.length, server, PORT));
                txBytes += keepalive.length;
                DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
                socket.receive(reply);
                rxBytes += reply.getLength();
            } catch (SocketTimeoutException e) {
                // a quiet second: send the next keepalive
            } catch (IOException e) {
                return;
            }
        }
    }

    public void stop() {
        stopped = true;
        if (socket != null) socket.close();
    }
}
