package com.dsi.agsone.communication;

import android.util.Log;

import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Map;

/**
 * WebSocket connection that can be opened again after it is closed. Every connect() builds a new
 * Java-WebSocket client; callbacks from older clients are dropped.
 */
public class WebSocketClient {

    public interface Listener {
        void onConnect();
        void onMessage(String message);
        void onMessage(byte[] data);
        void onDisconnect(int code, String reason);
        void onError(Exception error);
    }

    private final URI m_uri;
    private final Listener m_listener;
    private final Map<String, String> mapExtraHeaders;
    private volatile Connection m_conn;

    public WebSocketClient(URI uri, Listener listener, Map<String, String> extraHeaders) {
        m_uri = uri;
        m_listener = listener;
        mapExtraHeaders = extraHeaders;
    }

    /**
     * Starts connecting on the library's own thread and returns at once. Does nothing while open.
     */
    public synchronized void connect() {
        Connection conn = m_conn;
        if (conn != null && conn.isOpen())
            return;
        if (conn != null) {
            conn.bStopped = true;
            conn.close();
        }
        m_conn = new Connection();
        m_conn.connect();
    }

    /**
     * Starts closing and returns at once; safe to call again, and from inside the callbacks.
     */
    public void disconnect() {
        Connection conn = m_conn;
        try {
            if (conn == null)
                return;
            conn.bStopped = true;
            if (!conn.isClosing() && !conn.isClosed())
                conn.close();
        } catch (Exception e) {
            Log.d("WEB SOCKET", "EXCEPTION: " + e.toString());
        }
    }

    public void send(String strMessage) {
        Connection conn = m_conn;
        try {
            if (conn != null && conn.isOpen())
                conn.send(strMessage);
        } catch (Exception e) {
            Log.d("WEB SOCKET", "EXCEPTION: " + e.toString());
        }
    }

    public boolean IsConn() {
        Connection conn = m_conn;
        return conn != null && conn.isOpen();
    }

    private class Connection extends org.java_websocket.client.WebSocketClient {
        volatile boolean bStopped = false;

        Connection() {
            super(m_uri, mapExtraHeaders);
        }

        private boolean IsCurrent() {
            return this == m_conn;
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            // A client replaced or stopped while it was still connecting (close() does nothing
            // then) is closed as soon as it opens.
            if (!IsCurrent() || bStopped) {
                close();
                return;
            }
            m_listener.onConnect();
        }

        @Override
        public void onMessage(String message) {
            if (IsCurrent())
                m_listener.onMessage(message);
        }

        @Override
        public void onMessage(ByteBuffer bytes) {
            if (!IsCurrent())
                return;
            byte[] arData = new byte[bytes.remaining()];
            bytes.get(arData);
            m_listener.onMessage(arData);
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            if (IsCurrent())
                m_listener.onDisconnect(code, reason);
        }

        @Override
        public void onError(Exception ex) {
            if (IsCurrent())
                m_listener.onError(ex);
        }
    }
}
