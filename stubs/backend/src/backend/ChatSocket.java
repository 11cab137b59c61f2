// Stand-in for the app's backend, for local runs and tests: the WebSocket (register, support chat, task notifications).
package backend;

import java.net.InetSocketAddress;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Text frames of JSON with an "Action". Register binds the socket to the user of its JWT. The support
 * side of the chat is the person at the stand-in's console: a user's message is printed there, and a
 * line typed there ({@link #answer(String)}) goes to that user's chat as a NewMessage.
 */
public class ChatSocket extends WebSocketServer {
    final Store s;
    final Map<WebSocket, Integer> userOf = new HashMap<>();
    final CountDownLatch started = new CountDownLatch(1);
    volatile Exception failure;

    ChatSocket(Store s, int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        this.s = s;
        setReuseAddr(true);
    }

    void startAndWait() throws InterruptedException {
        start();
        if (!started.await(10, TimeUnit.SECONDS) || failure != null)
            throw new IllegalStateException("WebSocket server did not start", failure);
    }

    @Override public void onStart() { started.countDown(); }

    @Override public void onOpen(WebSocket conn, ClientHandshake handshake) { }

    @Override public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        synchronized (s) { userOf.remove(conn); }
    }

    @Override public void onError(WebSocket conn, Exception ex) {
        if (conn == null) { failure = ex; started.countDown(); }
    }

    @Override public void onMessage(WebSocket conn, String text) {
        try {
            synchronized (s) { handle(conn, new JSONObject(text)); }
        } catch (Exception e) {
            // not JSON or not understood: the app ignores what it cannot read, and so does this side
        }
    }

    static String utcNow() { return LocalDateTime.now(ZoneOffset.UTC).format(Store.DATE); }

    int userOfToken(JSONObject m) {
        Integer u = s.tokens.get(m.optString("jwt"));
        return u == null ? -1 : u;
    }

    void handle(WebSocket conn, JSONObject m) throws JSONException {
        String action = m.optString("Action");
        int user = userOfToken(m);
        if (action.equalsIgnoreCase("Register")) {
            if (user > 0 && user == m.optInt("UserID", user)) userOf.put(conn, user);
            send(conn, new JSONObject().put("Action", "Register").put("Registered", user > 0));
            return;
        }
        if (user <= 0) return;
        userOf.putIfAbsent(conn, user);  // a valid JWT identifies the socket even before Register
        if (action.equalsIgnoreCase("InitializeSupportChat")) {
            JSONObject chat = chatOf(user);
            send(conn, new JSONObject().put("Action", "InitializeSupportChat").put("ChatID", chat.getInt("ChatID")));
        } else if (action.equalsIgnoreCase("GetMessages")) {
            JSONObject chat = chatOf(m.optInt("ChatID"), user);
            if (chat == null) return;
            int last = m.optInt("LastMessageID", -1), take = m.optInt("Take", 20);
            List<JSONObject> l = new ArrayList<>();
            for (JSONObject msg : s.chatMessages)
                if (msg.getInt("ChatID") == chat.getInt("ChatID") && (last < 0 || msg.getInt("ID") < last)) l.add(msg);
            JSONArray out = new JSONArray();
            List<JSONObject> page = l.subList(Math.max(0, l.size() - take), l.size());
            for (int i = page.size() - 1; i >= 0; i--) out.put(page.get(i));  // newest first: the app lays the list out from its end
            send(conn, new JSONObject().put("Action", "ReceiveMessages").put("ChatID", chat.getInt("ChatID")).put("messages", out));
        } else if (action.equalsIgnoreCase("SendMessage")) {
            JSONObject chat = chatOf(m.optInt("ChatID"), user);
            String text = m.optString("Message").trim();
            if (chat == null || text.isEmpty()) return;
            s.chatMessages.add(message(chat, user, s.userName(user), text));
            String login = s.user(user).optString("Username");
            s.console.println("--- chat from " + login + " (" + s.userName(user) + "): " + text + "\n    answer with a line \"" + login + ": <text>\"");
        }
    }

    /** One line typed on the console, "user: text": the support side's answer in that user's chat. */
    String answer(String line) throws JSONException {
        int colon = line.indexOf(':');
        JSONObject u = colon < 0 ? null : s.userByLogin(line.substring(0, colon));
        String text = colon < 0 ? "" : line.substring(colon + 1).trim();
        if (u == null || text.isEmpty()) return "Type an answer as \"user: text\", e.g. \"alex: We are on it.\"";
        JSONObject reply = message(chatOf(u.getInt("ID")), 0, s.supportName, text);
        s.chatMessages.add(reply);
        sendToUser(u.getInt("ID"), new JSONObject(reply.toString()).put("Action", "NewMessage"));
        return "Sent to " + u.getString("Username") + ".";
    }

    /** The user's support chat, opened when the user or the console first writes. */
    JSONObject chatOf(int user) throws JSONException {
        JSONObject chat = Store.find(s.chats, "UserID", user);
        if (chat == null) s.chats.add(chat = new JSONObject().put("ChatID", s.newId()).put("UserID", user).put("Created", utcNow()));
        return chat;
    }

    JSONObject chatOf(int chatId, int user) {
        JSONObject chat = Store.find(s.chats, "ChatID", chatId);
        return chat != null && chat.optInt("UserID") == user ? chat : null;
    }

    JSONObject message(JSONObject chat, int user, String from, String text) throws JSONException {
        return new JSONObject().put("ID", s.newId()).put("ChatID", chat.getInt("ChatID")).put("UserID", user)
                .put("Text", text).put("FromName", from).put("Date", utcNow());
    }

    void send(WebSocket conn, JSONObject m) {
        if (conn.isOpen()) conn.send(BackendServer.ascii(m.toString()));
    }

    /** Sends to every socket registered for the user. */
    void sendToUser(int user, JSONObject m) {
        for (Map.Entry<WebSocket, Integer> e : new ArrayList<>(userOf.entrySet()))
            if (e.getValue() == user) send(e.getKey(), m);
    }
}
