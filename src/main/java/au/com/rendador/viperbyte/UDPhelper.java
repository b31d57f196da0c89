/*
 * Opens a UDP socket on the given port and runs two background tasks over it. One receives
 * datagrams and hands each to the engine as a string. The other sends queued strings to the named
 * host on the same port. Send adds to a queue under a lock and releases a semaphore. The sender
 * drains the queue oldest first and blocks on the semaphore when it is empty. kill sets a flag,
 * wakes the sender and closes the socket, which ends both loops.
 */
package au.com.rendador.viperbyte;

import android.os.AsyncTask;
import android.os.Build;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.LinkedList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class UDPhelper {

    private AsyncTask<Void, Void, Void> asyncRx;
    private AsyncTask<Void, Void, Void> asyncTx;
    boolean kill_server = false;
    MainGamePanel engine;
    InetAddress remotehost = null;
    DatagramSocket socket= null;

    /**
     * Send adds at the front and the sender removes from the back, so messages go out in the order
     * they were queued.
     */
    LinkedList <String> messages= new LinkedList<String>();

    /**
     * Guards the queue between the thread calling Send and the sender task.
     */
    private final Lock _mutex = new ReentrantLock(true);

    /**
     * Starts with one permit and gains one per Send and one per kill; the sender only acquires
     * when the queue is empty, so spare permits just cause another empty check.
     */
    Semaphore sem = new Semaphore(1);

    int port;

    String host;

    /**
     * The socket and both tasks start at once; if the socket cannot be opened, no task runs and
     * Send returns false.
     */
    UDPhelper(MainGamePanel _engine, String _host, int _port){
        engine = _engine;
        port = _port;
        host = _host;
        runUdpServer();

    }

    public boolean Send(String msg){

        // Socket is null if it never opened or the receive loop has ended and closed it.
        if(socket == null) {

            return false;
        }
        else {
            _mutex.lock();
            messages.addFirst(msg);
            sem.release();
            _mutex.unlock();
        }

        return true;
    }

    public void runUdpServer(){

        try{
            socket = new DatagramSocket(port);
        }
        catch(Exception e){
            e.printStackTrace();
            return;
        }

        asyncRx = new AsyncTask<Void, Void, Void>(){

            @Override
            protected Void doInBackground(Void... params) {

                // One 512-byte buffer is reused for every packet, so longer datagrams are cut to
                // 512 bytes.
                byte[] lMsg = new byte[512];

                DatagramPacket dp = new DatagramPacket(lMsg, 512);

                try{

                    while(!kill_server){

                        // receive shrinks the packet length to the last datagram's size, so it is
                        // restored before each wait.
                        dp.setLength(512);
                        socket.receive(dp);
                        engine.received_UDP=true;
                        // Only the received bytes are decoded, using the platform default charset.
                        engine.Message(new String(lMsg, 0, dp.getLength()));

                    }

                }catch(Exception e){
                    e.printStackTrace();
                    kill();
                }
                finally {
                    // Nulling the socket here makes later Send calls return false.
                    if (socket != null) {
                        socket.close();
                        socket = null;
                    }
                }
                return null;

            }

        };

        // From Honeycomb on, execute runs tasks one at a time, so the thread pool is needed for
        // the receive and send loops to run together.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) asyncRx.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else asyncRx.execute();

        asyncTx = new AsyncTask<Void, Void, Void>(){

            @Override
            protected Void doInBackground(Void... params) {

                if(socket != null) {

                    try {

                        // The host lookup runs once, on this background thread.
                        if(remotehost == null) remotehost = InetAddress.getByName(host);

                        while (!kill_server) {

                            _mutex.lock();
                            if(messages.size() == 0){
                                // The lock is released before blocking so Send can still add
                                // messages.
                                _mutex.unlock();
                                sem.acquire();
                                continue;
                            }

                            String message = messages.removeLast();
                            _mutex.unlock();

                            int msg_length = message.getBytes().length;
                            byte[] msg = message.getBytes();
                            DatagramPacket p = new DatagramPacket(msg, msg_length, remotehost, port);
                            // Blocks and throws once kill has closed the socket, ending this loop
                            // through the catch.
                            socket.send(p);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        kill();
                    }
                }

                return null;
            }

        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) asyncTx.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else asyncTx.execute();


    }

    public void kill()
    {
        // Releasing wakes a sender blocked on the semaphore, and closing makes a blocked receive
        // throw; that receive loop's catch then calls kill again.
        kill_server = true;
        sem.release();
        if(socket != null) socket.close();
    }


}
