package rentarel.ssi.core.comm;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rentarel.ssi.core.util.ListenerList;

/**
 * This class implements a simple server/router for streaming data to
 * subscribers.  This class listens for subscription requests from clients.
 * Each subscription request specifies the type of data the client would like
 * to receive.  This class routes every packet delivered to this class to
 * subscribers to packet's type.  Listeners can also be registered to be
 * notified when the set of data types for which there are subscriptions
 * changes.
 *<p>
 * Each packet has a string type and object data.
 * This class does not care how the packet data is interpreted.
 * Subscriptions are requested by clients sending a one-line packet to
 * this server consisting of one or more subscription declarations of the form
 *<pre>'+'|'-' type</pre>
 * For example, the following subscription request subscribes to two data types
 * and unsubscribes from a third.
 *<pre>+moon -star +milkyway</pre>
 * The form <pre>subscribe type = TYPE | {TYPE_1 TYPE_2 ...}</pre> (or
 * unsubscribe) is accepted as well.
 *<p>Packets are delivered to subscribers as the string form of the
 * packet data.
 *
 * A client that disconnects is unsubscribed from all data types.
 */

public class StreamingServerSocket
{
    private final SocketConnectionArray connArray;

    protected final LinkedBlockingQueue q = new LinkedBlockingQueue();
    protected final DeliverThread deliverThread = new DeliverThread();
    private int outputDelim = 0;

    // A map of all packet data types for which there are subscriptions.

    protected HashMap deliverMap = new HashMap();

    // ArrayList indexed by connection ID.  Each element is a LinkedList
    // of subscription types for the subscription the client has made.

    protected ArrayList subscriptionList = new ArrayList();

    // Listeners are notified when deliverMap changes in response to a
    // subscription being added for a new data type or the last subscription
    // for a data type being cancelled.

    protected final ListenerList listeners = new ListenerList();

    /**
     * Simple test function.
     * @param argc_array command-line args
     */

    public static void main(final String[] argc_array)
    {
        final StreamingServerSocket sss = new StreamingServerSocket(2016);
        try {
            sss.start();
            System.out.println("Server listening on port 2016");
            }
        catch(IOException ex) {
            System.err.println("Error starting server: " + ex.getMessage());
            return;
            }
        Runtime.getRuntime().addShutdownHook(
            new Thread("Streaming server socket shutdown hook") {
                public void run() {sss.stop();}
                }
            );

        // When the server receives the first subscription request for a data
        // type, deliver test msgs every 2 seconds until there are no more
        // subscriptions.

        final Timer timer = new Timer();
        sss.addSubscriptionListener(new StreamingServerListener() {
            public boolean deliveryRequested(String s) {
                timer.schedule(new TestTimerTask(sss, s), 2000, 2000);
                return true;
                }
            public void deliveryCancelled(String s) {}
            });
        }

    /**
     * Create a new streaming server socket.
     * @param port server port.
     */

    public StreamingServerSocket(int port) {this(port, 100);}

    /**
     * Create a new streaming server socket.
     * @param port server port
     * @param num_connections # of accepted concurrent connections.
     */

    public StreamingServerSocket(int port, int num_connections)
    {
        connArray = new SocketConnectionArray(new SSSConnArrayHandler(),
                                              port, num_connections);
        }

    /**
     * Return current output deliminator.
     * @return output deliminator.
     */

    public int getOutputDelim() {return outputDelim;}

    /**
     * Set delim character appended by server at end of every outgoing
     * client message (defaults to 0).
     * @param outputDelim new delim character
     */

    public void setOutputDelimiter(int outputDelim)
        {this.outputDelim = outputDelim;}

    /**
     * Start the subscription server.
     * @throws IOException
     */

    public void start()
        throws IOException
    {
        if(!deliverThread.isAlive())
            deliverThread.start();
        connArray.start();
        }

    /**
     * Stop the subscription server.
     */

    public void stop() {connArray.stop();}

    /**
     * Disconnect all clients.
     */

    public void disconnectAll() {connArray.closeAllConnections();}

    /**
     * Add listener that is notified when  a subscription request is made
     * for a message for which there previously were no subscribers.
     * @param l new listener
     */

    public void addSubscriptionListener(StreamingServerListener l) {
        listeners.add(l);
        }

    /**
     * Remove listener.
     * @param l listener to be removed
     */

    public void removeSubscriptionListener(StreamingServerListener l) {
        listeners.remove(l);
        }

    public void deliver(String type, Object data)
    {
        try {q.put(new Message(type, data));}
        catch(InterruptedException ex) {throw new RuntimeException(ex);}
        }

    /**
     * Disconnect specified client.
     * @param conn_id client ID.
     */

    protected void disconnect(int conn_id)
    {
        connArray.closeConnection(conn_id);
        // Deliver message to client deliver thread so that subscription
        // data structures modified only by deliver thread.

        deliver("#" + conn_id, "none");
        }

    /**
     * Subscribe specified client to specified packet type.
     * @param conn_id client connection ID
     * @param type packet type the client subscribes to
     */

    protected void subscribe(int conn_id, String type)
    {
        // Make sure subscription hasn't already been seen

        LinkedList list = (LinkedList)deliverMap.get(type);
        if(list != null) {
            for(Iterator iter = list.iterator(); iter.hasNext();)
                if(((Subscription)iter.next()).connId == conn_id) return;
            }

        // Create OutputStream to deliver messages to client.
        // If allocation fails, disconnect client.

        Subscription subscription = null;
        try {
            subscription = new Subscription(conn_id, connArray.getOutputStream(
                conn_id));
            }
        catch(IOException ex) {disconnect(conn_id); return;}

        // If client specifies new subscription, add to global list.

        boolean new_type = false;
        if(list == null) {
            new_type = true;
            deliverMap.put(type, list = new LinkedList());
            }

        // Add subscription to subscriber list for this type

        list.addLast(subscription);

        // Make sure we have a list for the client.

        for(int i = conn_id; i >= subscriptionList.size();)
            subscriptionList.add(null);
        LinkedList client_list = (LinkedList)subscriptionList.get(conn_id);
        if(client_list == null)
            subscriptionList.set(conn_id, client_list = new LinkedList());
        client_list.addLast(type);

        // If new data type added, notify listeners.

        if(new_type) synchronized(listeners) {
            EventListener[] l_array = listeners.getListenerList();
            for(int i = 0; i < l_array.length; ++i)
                ((StreamingServerListener)l_array[i]).deliveryRequested(type);
            }
        }

    /**
     * Remove any subscription made by specified client for the provided
     * message type.
     * @param conn_id client connection ID
     * @param type client wants to unsubscribe from this string
     */

    protected void unsubscribe(int conn_id, String type)
    {
        // If no subscribers exists with that type, return.

        boolean deleted = false;
        LinkedList list = (LinkedList)deliverMap.get(type);
        if(list == null) return;

        // Unsubscribe specified client

        for(Iterator iter = list.iterator(); iter.hasNext();)
            if(((Subscription)iter.next()).connId == conn_id) {
                iter.remove();
                if(list.size() == 0) {
                    deliverMap.remove(type);
                    deleted = true;
                    }
                break;
                }

        // Remove type from client's list of subscriptions.

        LinkedList client_list = conn_id < subscriptionList.size() ?
            (LinkedList)subscriptionList.get(conn_id) : null;
        if(client_list !=null) {
            client_list.remove(type);
            if(client_list.size() == 0)
                subscriptionList.set(conn_id, null);
            }

        // If no subscribers for this type left, notify listeners.

        if(deleted) synchronized(listeners) {
            EventListener l_array[] = listeners.getListenerList();
            for(int i = 0; i < l_array.length; ++i)
                ((StreamingServerListener)l_array[i]).deliveryCancelled(type);
            }
        }

    /**
     * Remove all subscriptions for specified client.
     * @param conn_id client connection ID
     */

    protected void unsubscribeAll(int conn_id)
    {
        // Clients that never subscribed have no list.

        if(conn_id >= subscriptionList.size()) return;
        LinkedList client_list = (LinkedList)subscriptionList.get(conn_id);
        if(client_list == null) return;
        while(client_list.size() > 0)
            unsubscribe(conn_id, client_list.getFirst().toString());
        }

    /**
     * Deliver specified packet to all current subscribers of packet's type.
     * @param msg message and its type
     */

    protected void deliverToSubscribers(Message msg)
    {
        LinkedList list = (LinkedList)deliverMap.get(msg.type);
        if(list == null) return;

        // Deliver to each subscriber.  If we cannot deliver, the client
        // connection has been lost, so remove the client from our lists.

        for(Iterator iter = list.iterator(); iter.hasNext();) {
            Subscription subscription = (Subscription)iter.next();
            try {subscription.send(msg.data.toString());}
            catch(IOException ex) {disconnect(subscription.connId);}
            }
        }

    /**
     * Parse subscription request string in buf.
     * @param buf client data
     * @return true if the string is parsable.
     */

    private static boolean parseInput(StringBuffer buf)
    {
        char c = buf.charAt(0);
        if(c == 'S' || c == 's' || c == 'U' || c == 'u')
            return parseTclFormat(buf);
        return parseRegularFormat(buf);
        }

    /**
     * Parse packet of form [+-]type [+-]type ..., with optional white space
     * between the entries, and strip the white space.
     * @param buf client data
     * @return true if the string is parsable.
     */

    private static boolean parseRegularFormat(StringBuffer buf)
    {
        Pattern p = Pattern.compile("\\s*([+-]\\w+)\\s*");
        Matcher m = p.matcher(buf.subSequence(0, buf.length()));

        int last = 0;
        int len = buf.length();
        buf.setLength(0);
        while(m.find()) {
            if(m.start() != last) return false;
            last = m.end();
            buf.append(m.group(1));
            }
        return last == len;
        }

    /**
     * Parse packet of form subscribe type = TYPE |  {TYPE_1 TYPE_2 ...}
     * and convert to a program-readable form.
     * @param buf client data
     * @return true if the string is parsable.
     */

    private static boolean parseTclFormat(StringBuffer buf)
    {
        Matcher m = Pattern.compile("(sub|unsub)(scribe)? +type += +" +
            "(\\{ *([\\w]+[\\w ]*)\\}|([\\w]+))",
            Pattern.CASE_INSENSITIVE).matcher(buf.subSequence(0, buf.length()));

        // If packet doesn't match required format, return false.

        if(!m.matches()) return false;

        buf.setLength(0);
        int op = m.group(1).equalsIgnoreCase("sub") ? '+' : '-';
        String s = m.group(4);

        // If no '{' type '}' type found, assume simple single subscription

        if(s == null) {
            buf.append((char)op);
            buf.append(m.group(5));
            return true;
            }

        // If found '{' type1 type2 ... '}', assume compound statement
        // with several subscriptions.

        StringTokenizer tok = new StringTokenizer(s);

        // If '{' type '}' with nothing specified for type, fail.

        if(!tok.hasMoreTokens()) return false;

        while(tok.hasMoreTokens()) {
            buf.append((char)op);
            buf.append(tok.nextToken());
            }
        return true;
        }

    /**
     * The TCP/IP connection array calls us when a new connection has been
     * accepted.
     */

    private class SSSConnArrayHandler implements ConnectionArrayHandler
    {
        public void connectionCreated(int conn_id)
        {
            new SubscriptionThread(conn_id).start();
            }
        }

    /**
     * Listen for subscription requests from a client.
     */

    private class SubscriptionThread extends Thread
    {
        private final int id;

        public SubscriptionThread(int id)
        {
            super("SSS Subscription Thread " + id);
            this.id = id;
            }

        public void run()
        {
            try {
                // Set up input stream and get client input data.

                BufferedInputStream in = new
                    BufferedInputStream(connArray.getInputStream(id));
                StringBuffer buf = new StringBuffer(100);
                int i;

                for(i = in.read(); i != -1; i = in.read()) {

                    // Append chars from client to buffer until we see an
                    // end-of-data marker.  If found, convert data buffer into
                    // a subscription request and pass it to the deliver
                    // thread.  An unparsable request ends the connection.

                    if(i == 10 || i == 13 || i == 0) {
                        // Skip empty lines, e.g. the LF of a CR-LF pair.
                        if(buf.length() == 0) continue;
                        if(!parseInput(buf)) break;
                        deliver("#" + id, buf.toString());
                        buf.setLength(0);
                        }
                    else
                        buf.append((char)i);
                    }
                }
            catch(IOException ex) {
                }
            disconnect(id);
            }
        }

    /**
     * Message deliver thread.
     */

    private class DeliverThread extends Thread
    {
        public DeliverThread() {super("SSS Deliver Thread");}

        public void run()
        {
            try {
                while(true) {
                    Message msg = (Message)q.take();

                    // If the message has an integer type, then it describes
                    // a change in the subscription status of some client,
                    // so modify the client's subscription.

                    int conn_id = msg.getConnId();
                    if(conn_id == -1) {
                        System.out.println(msg);
                        deliverToSubscribers(msg);
                        }
                    else if(msg.data.equals("none")) // Client disconnected
                        unsubscribeAll(conn_id);
                    else {
                        StringTokenizer tok = new StringTokenizer(
                            msg.data.toString(), "+-", true);
                        while(tok.hasMoreTokens()) {
                            String op = tok.nextToken();
                            String sub = tok.nextToken();
                            if(op.charAt(0) == '+')
                                subscribe(conn_id, sub);
                            else {
                                assert(op.charAt(0) == '-');
                                unsubscribe(conn_id, sub);
                                }
                            }
                        }
                    }
                }
            catch(InterruptedException ex) {
                return;
                }
            }
        }

    /**
     * Associates a client connection ID with a TextWriter for delivering
     * messages to the client.
     */

    protected class Subscription
    {
        public final TextWriter out;
        public final int connId;

        public Subscription(int conn_id, OutputStream out) {
            connId = conn_id;
            this.out = new TextWriter(out, outputDelim);
            }

        public void send(String msg) throws IOException {out.write(msg);}
        }

    protected class Message
    {
        public final String type;
        public final Object data;

        public Message(String type, Object data) {
            assert(type != null && data != null);
            this.type = type;
            this.data = data;
            }

        /**
         * If this message represents a subscription change, return
         * the connection ID that subscribes.  Otherwise, return -1.
         */

        public int getConnId()
        {
            try {
                if(type.length() >= 2 && type.charAt(0) == '#')
                    return Integer.parseInt(type.substring(1));
                }
            catch(NumberFormatException ex) {
                }
            return -1;
            }

        public String toString() {return type + ':' + data;}
        }

    private static class TestTimerTask extends TimerTask
        implements StreamingServerListener
    {
        private final StreamingServerSocket sss;
        private final String type;

        public TestTimerTask(StreamingServerSocket sss, String type)
        {
            this.sss = sss;
            this.type = type;
            sss.addSubscriptionListener(this);
            }

        public void run()
        {
            sss.deliver(type, '[' + type + "] " + System.currentTimeMillis());
            }

        public boolean deliveryRequested(String s) {return false;}
        public void deliveryCancelled(String s)
        {
            if(type.equals(s)) cancel();
            }
        }
    }
