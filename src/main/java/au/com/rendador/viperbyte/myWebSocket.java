/*
 * Sends one string per call to a secure websocket server. SendMessage stores the message and
 * connects to the host from shared preferences on the first listed port. When the handshake
 * completes, Open sends the message and closes the connection. On an error, TryAnotherPort moves
 * to the next port and falls back to Close once none remain. Replies from the server are ignored.
 */
package au.com.rendador.viperbyte;

import android.preference.PreferenceManager;

import java.net.URI;
import java.net.URISyntaxException;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public class myWebSocket {

    MultiplayerActivity M;
    WebSocketClient connection = null;
    boolean server_connected = false;
    int server_try_count = 0;
    /**
     * Ports are tried in order, indexed by server_try_count.
     */
    String[] server_port = new String[] {"43210"};

    String message;

    myWebSocket()
    {
        // The activity is read from a static field here, so it must be set first; it is the
        // context for the preferences.
        M = MultiplayerActivity.activity;
    }

    public void open_connection()
    {
        // Each call starts again from the first port.
        server_try_count = 0;
        connection = connectWebSocket(this, server_port[server_try_count]);
    }

    WebSocketClient connectWebSocket( myWebSocket _engine, String port) {

        myWebSocket engine = _engine;

        URI uri;
        try {
            uri = new URI("wss://" + PreferenceManager.getDefaultSharedPreferences(M).getString("server_host", "server.example") + ":" + port);
        } catch (URISyntaxException e) {

            e.printStackTrace();
            engine.Close();

            return null;
        }

        // Each client keeps the message that it was made for, so a later message cannot take its place.
        String msg = engine.message;

        // connect returns at once, and these callbacks run on the client's own thread.
        WebSocketClient client = new WebSocketClient(uri) {

            @Override
            public void onOpen(ServerHandshake serverHandshake) {
                // Only the handshake callback can send, so the message waits until here.
                engine.server_connected = true;
                engine.Open(this, msg);
            }

            @Override
            public void onMessage(String s) {
                engine.Message(s);
            }

            @Override
            public void onClose(int i, String s, boolean b) {
                engine.server_connected = false;
                engine.Close();
            }

            @Override
            public void onError(Exception ex) {
                ex.printStackTrace();
                engine.TryAnotherPort();
            }

        };

        client.connect();

        return client;
    }

    public void TryAnotherPort()
    {
        server_try_count++;
        // With the single port, the first error raises the count to 1, which is not below 1, so
        // Close runs.
        if(!server_connected && server_try_count < server_port.length)   connection = connectWebSocket(this, server_port[server_try_count]);
        else Close();
    }

    public void SendMessage(String msg)
    {
        message = msg;
        open_connection();
    }

    public void Open(WebSocketClient connection, String message)
    {
        try {
            connection.send(message);
        }catch (Exception e) { e.printStackTrace(); }
        // Each connection carries only one message.
        connection.close();
    }

    public void Message(String s)
    {
        return;
    }

    public void Close()
    {
        // Close does nothing while unconnected with ports left to try; after the last port fails,
        // the count equals the length and the connection is closed.
        if(server_connected == false && server_try_count < server_port.length)
        {
            return;
        }

        try {
            connection.close();
        } catch (Exception e) { e.printStackTrace(); }
    }
}
