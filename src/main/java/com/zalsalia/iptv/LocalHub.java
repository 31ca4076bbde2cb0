package com.zalsalia.iptv;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Locale;

/**
 * Wi-Fi sharing hub: a small HTTP/1.1 server that another device on the same network opens. GET
 * hands out the page's backup, POST hands a received backup to the page.
 */
public class LocalHub {

    private static final String TAG = "XuboIPTV";

    public interface HubListener {
        void onBackupReceived(String jsonStr);
        String onBackupRequested();
    }

    private final HubListener listener;
    private ServerSocket serverSocket;
    private Thread acceptThread;
    private String address;

    public LocalHub(HubListener listener) {
        this.listener = listener;
    }

    /**
     * Starts the server on a free port, all interfaces, and returns http://ip:port/. A second call
     * while running returns the same address.
     */
    public synchronized String start() {
        if (serverSocket != null && !serverSocket.isClosed()) return address;
        try {
            final ServerSocket socket = new ServerSocket(0);
            serverSocket = socket;
            String ip = findLanIp();
            address = "http://" + (ip == null ? "127.0.0.1" : ip) + ":" + socket.getLocalPort() + "/";
            acceptThread = new Thread(() -> acceptLoop(socket), "LocalHub");
            acceptThread.setDaemon(true);
            acceptThread.start();
            return address;
        } catch (IOException e) {
            Log.e(TAG, "LocalHub start failed", e);
            return "";
        }
    }

    /**
     * Closes the socket and waits briefly for the accept thread to end, so the port is free when
     * this returns.
     */
    public synchronized void stop() {
        if (serverSocket == null) return;
        try { serverSocket.close(); } catch (IOException ignored) {}
        try { acceptThread.join(2000); } catch (InterruptedException ignored) {}
        serverSocket = null;
        acceptThread = null;
        address = null;
    }

    private void acceptLoop(ServerSocket socket) {
        while (!socket.isClosed()) {
            try (Socket client = socket.accept()) {
                handle(client);
            } catch (IOException e) {
                if (!socket.isClosed()) Log.w(TAG, "LocalHub request failed", e);
            }
        }
    }

    private void handle(Socket client) throws IOException {
        client.setSoTimeout(15000);
        InputStream in = new BufferedInputStream(client.getInputStream());
        String requestLine = readLine(in);
        if (requestLine == null) return;
        int contentLength = 0;
        String line;
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0 && "content-length".equals(line.substring(0, colon).trim().toLowerCase(Locale.ROOT))) {
                contentLength = Integer.parseInt(line.substring(colon + 1).trim());
            }
        }
        String method = requestLine.split(" ")[0].toUpperCase(Locale.ROOT);
        OutputStream out = client.getOutputStream();
        if ("GET".equals(method)) {
            String backup = listener.onBackupRequested();
            respond(out, 200, "OK", backup == null ? "{}" : backup);
        } else if ("POST".equals(method)) {
            byte[] body = new byte[contentLength];
            int read = 0;
            while (read < contentLength) {
                int n = in.read(body, read, contentLength - read);
                if (n < 0) break;
                read += n;
            }
            listener.onBackupReceived(new String(body, 0, read, StandardCharsets.UTF_8));
            respond(out, 200, "OK", "{\"ok\":true}");
        } else {
            respond(out, 405, "Method Not Allowed", "{}");
        }
    }

    private static void respond(OutputStream out, int code, String reason, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        String head = "HTTP/1.1 " + code + " " + reason + "\r\n" +
                "Content-Type: application/json; charset=utf-8\r\n" +
                "Access-Control-Allow-Origin: *\r\n" +
                "Content-Length: " + body.length + "\r\n" +
                "Connection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0 && b != '\n') {
            if (b != '\r') line.write(b);
        }
        return b < 0 && line.size() == 0 ? null : line.toString("UTF-8");
    }

    /**
     * The first IPv4 address of an interface that is up and not loopback, site-local ones first;
     * null when there is none.
     */
    public static String findLanIp() {
        String fallback = null;
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback()) continue;
                for (InetAddress addr : Collections.list(nif.getInetAddresses())) {
                    if (!(addr instanceof Inet4Address) || addr.isLoopbackAddress()) continue;
                    if (addr.isSiteLocalAddress()) return addr.getHostAddress();
                    if (fallback == null) fallback = addr.getHostAddress();
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "findLanIp failed", e);
        }
        return fallback;
    }
}
