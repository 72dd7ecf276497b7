package rentarel.ssi.core.tcl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;

import rentarel.ssi.core.Status;
import rentarel.ssi.core.util.ListenerList;

import tcl.lang.InternalRep;
import tcl.lang.Interp;
import tcl.lang.Notifier;
import tcl.lang.ReflectObject;
import tcl.lang.TCL;
import tcl.lang.TclBoolean;
import tcl.lang.TclDouble;
import tcl.lang.TclEvent;
import tcl.lang.TclException;
import tcl.lang.TclInteger;
import tcl.lang.TclList;
import tcl.lang.TclObject;
import tcl.lang.TclString;

/******************************************************************************
*   File:   TclThread.java
******************************************************************************/
public class TclThread {
    /**
     * Resource directory prefix; each core script is loaded through the class loader as
     * "tcl/<script>".
     */
    private static final String TCL_DIR = "tcl/";

    static {
        // Jacl reads its init.tcl through java.lang.Class's own getResourceAsStream, which finds no
        // class path resource since Java 9, so every new Interp fails. Its cached class literal is
        // pointed at Interp, whose loader finds the script.
        try {
            Field classLiteral = Interp.class.getDeclaredField("class$java$lang$Class");
            classLiteral.setAccessible(true);
            classLiteral.set(null, Interp.class);
        } catch (Exception e) {
            System.err.println("Unable to let Jacl find its library: " + e);
        }
    }
    /**
     * Every instance made by getDefaultInstance or getInstance evaluates these scripts in this
     * order. Position 0 is Tcl's queue tail, so they run first-queued first.
     */
    private static final String[] CORE_SCRIPTS = new String[] { "lremove.tcl", "istrue.tcl", "loadscript.tcl" };

    /**
     * Created on the first getDefaultInstance call, or taken from getInstance("default"), and stored
     * under "default" in INSTANCES.
     */
    private static TclThread defaultInstance;
    /**
     * Maps an instance name to its TclThread. Entries are added but never removed.
     */
    private static final HashMap INSTANCES = new HashMap();

    private static final ListenerList instanceListeners = new ListenerList();
    
    public interface InstanceListener extends EventListener {
        void newInstance(String name);
    }
    
    /**
     * Starts the thread before queuing the scripts because eval needs interp, which only the new
     * thread creates. start blocks until that is done. The scripts are queued without waiting. A
     * missing or empty resource is reported and skipped. Listeners are told about "default" on
     * every call, not only when it is created.
     */
    public static TclThread getDefaultInstance() {
        // One that getInstance("default") already made is the default instance.
        if (defaultInstance == null) defaultInstance = (TclThread) INSTANCES.get("default");
        if (defaultInstance == null) {
            defaultInstance = new TclThread("default");
            defaultInstance.start();
            INSTANCES.put("default", defaultInstance);
            for (int i = 0; i < CORE_SCRIPTS.length; i++) {
                String data = readResourceAsString(defaultInstance.getClass().getClassLoader(), TCL_DIR + CORE_SCRIPTS[i]);
                if (data != null) defaultInstance.eval(data, defaultInstance);
            }
            Status.registerStatusCommand(defaultInstance);
        }
        fireNewInstance("default");
        return defaultInstance;
    }

    /**
     * Returns the named instance, creating, starting and initialising it the same way as the
     * default one on first use. fireNewInstance runs on every call, even when the instance already
     * existed.
     */
    public static TclThread getInstance(String name) {
        TclThread result = (TclThread) INSTANCES.get(name);
        if (result == null) {
            result = new TclThread(name);
            result.start();
            INSTANCES.put(name, result);
            for (int i = 0; i < CORE_SCRIPTS.length; i++) {
                String data = readResourceAsString(result.getClass().getClassLoader(), TCL_DIR + CORE_SCRIPTS[i]);
                if (data != null) result.eval(data, result);
            }
            Status.registerStatusCommand(result);
        }
        fireNewInstance(name);
        return result;
    }
    
    /**
     * Returns a snapshot of the registered names. Later additions do not show in the returned
     * array.
     */
    public static String[] getInstanceNames() {
        Set set = INSTANCES.keySet();
        String[] names = new String[set.size()];
        names = (String[]) set.toArray(names);
        return names;
    }
    
    public static void addInstanceListener(InstanceListener l) {
        instanceListeners.add(l);
    }
    
    /**
     * The listener list is static, so this removes the listener for all instances, whichever
     * instance it is called on.
     */
    public void removeInstanceListener(InstanceListener l) {
        instanceListeners.remove(l);
    }
    
    /**
     * Listeners run on the caller's thread, inside getInstance or getDefaultInstance.
     */
    private static void fireNewInstance(String name) {
        EventListener[] listeners = instanceListeners.getListenerList();
        for (int i = 0; i < listeners.length; i++) {
            ((InstanceListener)listeners[i]).newInstance(name);
        }
    }

    /**
     * Joins all lines with '\n' and ends the text with a trailing '\n', so "a\r\nb" becomes
     * "a\nb\n". Uses the platform default charset. Returns null for a missing resource, an empty
     * resource or a read error.
     */
    public static String readResourceAsString(ClassLoader loader, String name) {
        BufferedReader objByteReader = null;
        StringBuffer sbuf = new StringBuffer();
        InputStream objByteStream = loader.getResourceAsStream(name);
        if (objByteStream != null) {
            objByteReader = new BufferedReader(new InputStreamReader(objByteStream));
            String str = null;
            try {
                for(str = objByteReader.readLine(); str != null; str = objByteReader.readLine()) {
                    sbuf.append(str);
                    sbuf.append('\n');
                }
                // An empty resource is treated the same as a failed read.
                if (sbuf.length() > 0) return sbuf.toString(); // not much of a test, but better than nothing
            }
            catch (IOException e) {}
            finally {
                try {
                    objByteReader.close();
                }
                catch (IOException e) {}
            }
        }
        System.err.println("Error reading resource " + name);
        return null;
    }
    
    // Implementation:
    
    private final Thread thread; // the thread associated with this TclThread
    private Interp interp;       // the Tcl interpreter associated with this TclThread
    /**
     * Volatile because stop() writes it from another thread while the event loop reads it.
     */
    private volatile boolean running = false; // true if the thread is running
    private final TclListenerList listeners = new TclListenerList();
    /**
     * Keyed by command name. An entry is created on demand, outlives deleteCommand, and keeps its
     * listeners for a later command of the same name.
     */
    private final Map commandMap = new Hashtable();
    
    /**************************************************************************
    *   Constructs a new TclThread.
    *   <b>Notes</b><br>The new thread represented by this object is not
    *   created until its <code>start</code> method is called.
    **************************************************************************/
    public TclThread() {
        this("");
    }

    /**************************************************************************
    *   Constructs a new TclThread.
    *   @param name the name of the TclThread for display purposes.
    *   <b>Notes</b><br>The new thread represented by this object is not
    *   created until its <code>start</code> method is called.
    **************************************************************************/
    public TclThread(final String name) {
        final String threadName;
        // An empty name gives "TclThread". Otherwise "TclThread - <name>", for example "TclThread
        // - default".
        if (name.length() == 0) {
            threadName = "TclThread";
        }
        else {
            threadName = "TclThread - " + name;
        }
        // Only builds the thread. interp stays null until start() has run, so no queue or eval
        // method may be used before then.
        this.thread = new Thread(threadName) {
            public void run() {
                runTclThread();
            }
        };
    }
    
    /**************************************************************************
    *   Returns true if the caller is the same as this object's thread.
    *   @return true if the caller is the same as this object's thread
    **************************************************************************/
    public boolean isCurrentThread() {
        return Thread.currentThread() == thread;
    }
    
    /**************************************************************************
    *   Starts the associated thread.
    **************************************************************************/
    public synchronized void start() {
        // Blocks until runTclThread has created interp and set running. This is what lets every
        // other method use interp right after start() returns.
        if (running) return; // already running
        thread.start(); // wait until the thread is running
        try {
            while(!running) wait();
        }
        catch (InterruptedException e) {
        }
    }
    
    /**************************************************************************
    *   Requests that the associated thread stop.
    **************************************************************************/
    public synchronized void stop() {
        // The event loop checks this flag only after doOneEvent returns. The thread therefore ends
        // only once one more event has been processed, for example one queued by sync().
        running = false;
    }
    
    /**************************************************************************
    *   Synchronizes the caller with the associated TclThread.
    *   <b>Notes</b><br>The caller blocks until and unless the TclThread
    *   processes its event queue.
    **************************************************************************/
    public void sync() {
        // Queues an empty event and blocks until the thread has processed it. Everything queued
        // earlier at the tail has then been handled too.
        queueEventAndWait(new TclEvent() {
            public int processEvent(int flags) {
                return 1;
            }
        }, TCL.QUEUE_TAIL);
    }
    
    /**
     * Overload for plain TclEvents, which need no interp set on them.
     */
    private void queueEventAndWait(TclEvent event, int position) {
        Notifier notifier = interp.getNotifier();
        notifier.queueEvent(event, position);
        event.sync();
    }

    /**************************************************************************
    *   Queues a TclThreadEvent and waits for processing to complete.
    *   @param event the event to queue
    *   @param position the position in the event queue
    **************************************************************************/
    public void queueEventAndWait(TclThreadEvent event, int position) {
        // The interp must be set before queuing, because processEvent runs the Tcl operations
        // against it.
        event.setInterp(interp);
        Notifier notifier = interp.getNotifier();
        notifier.queueEvent(event, position);
        event.sync();
    }

    /**************************************************************************
    *   Queues a TclThreadEvent and waits for processing to complete.
    *   @param event the event to queue
    **************************************************************************/
    public void queueEventAndWait(TclThreadEvent event) {
        queueEventAndWait(event, TCL.QUEUE_TAIL);
    }

    /**************************************************************************
    *   Queues a TclThreadEvent.
    *   @param event the event to queue
    *   @param position the position in the event queue
    **************************************************************************/
    public void queueEvent(TclThreadEvent event, int position) {
        // Returns at once. Completion is reported only through TclListeners and the event itself.
        event.setInterp(interp);
        Notifier notifier = interp.getNotifier();
        notifier.queueEvent(event, position);
    }

    /**************************************************************************
    *   Queues an event to evaluate a Tcl script.
    *   @param script the Tcl script to evaluate
    *   @param caller the caller object; used to associate the caller with the
    *   eval request for triggering event completion notifications
    **************************************************************************/
    public void eval(String script, Object caller) {
        // Asynchronous. caller becomes the source matched by addTclListener.
        queueEvent(new TclEvalEvent(this, caller, script), TCL.QUEUE_TAIL);
    }
    
    /**************************************************************************
    *   Queues an event to evaluate a Tcl script.
    *   @param script the Tcl script to evaluate
    *   @param caller the caller object; used to associate the caller with the
    *   eval request for triggering event completion notifications
    *   @param errorLevel an override error level, used when there is an
    *   exception; logs to this level instead of Level.ERROR
    **************************************************************************/
    public void eval(String script, Object caller, Level errorLevel) {
        TclEvalEvent event = new TclEvalEvent(this, caller, script);
        event.setErrorLevel(errorLevel);
        queueEvent(event, TCL.QUEUE_TAIL);
    }
    
    /**************************************************************************
    *   Queues an event to evalaute the contents of a Tcl file.
    *   @param filename the name of the file to read
    *   @param caller the caller object; used to associate the caller with the
    *   eval request for triggering event completion notifications
    **************************************************************************/
    public void evalFile(String filename, Object caller) {
        queueEvent(new TclEvalFileEvent(this, caller, filename), TCL.QUEUE_TAIL);
    }

    /**************************************************************************
    *   Tests the input string to see if it can be parsed into a Tcl command
    *   as either a single command or series of complete commands - i.e.:
    *   contains balanced curly braces and quotes.
    *   Returns true if the input can be parsed as a single command or a
    *   series of commands; false otherwise.
    *   @param script the string to test
    *   @return true if the input can be parsed as a single command or a
    *   series of commands; false otherwise
    **************************************************************************/
    public boolean commandComplete(String script) {
        // Blocks the caller until the Tcl thread has checked the script.
        TclCommandCompleteEvent event = new TclCommandCompleteEvent(interp, script);
        queueEventAndWait(event, TCL.QUEUE_TAIL);
        return event.isCommandComplete();
    }

    /**************************************************************************
    *   Registers a new command with this TclThread.
    *   @param name the name of the new Tcl command
    *   @param command the new Tcl command
    **************************************************************************/
    public void createCommand(String name, Command command) {
        // Waits for the interpreter to register the command before attaching CommandData.
        // Listeners added earlier under this name are then hooked to the new command.
        queueEventAndWait(new TclCreateCommandEvent(name, command), TCL.QUEUE_TAIL);
        getCommandData(name).setCommand(command);
    }

    /**************************************************************************
    *   Deletes a command from this TclThread.
    *   @param name the name of the Tcl command to delete
    **************************************************************************/
    public void deleteCommand(String name) {
        queueEventAndWait(new TclDeleteCommandEvent(name), TCL.QUEUE_TAIL);
        // The name's listeners stay in commandMap and are reattached by the next createCommand
        // with the same name.
        getCommandData(name).clearCommand();
    }

    /**************************************************************************
    *   Sets the value of a Tcl variable.
    *   @param name the name of the variable to set
    *   @param value the value of the variable
    *   @param caller the caller object; used to associate the caller with the
    *   setVar request for triggering event completion notifications
    **************************************************************************/
    public void setVar(String name, Object value, Object caller) {
        queueEventAndWait(new TclSetVarEvent(this, caller, name, value), TCL.QUEUE_TAIL);
    }

    /**************************************************************************
    *   Returns the value of a Tcl variable.
    *   @param name the name of the variable to get
    *   @return the Tcl variable's value
    **************************************************************************/
    public Object getVar(String name) {
        TclGetVarEvent event = new TclGetVarEvent(name);
        queueEventAndWait(event, TCL.QUEUE_TAIL);
        // Returns null on a Tcl error, such as an unset variable, so null cannot tell an error
        // apart from a null conversion.
        return event.hadError() ? null : event.getResult();
    }
    
    /**
     * Creates and stores an empty entry on first lookup, so listeners can be added before any
     * command exists.
     */
    private CommandData getCommandData(String name) {
        CommandData result = (CommandData) commandMap.get(name);
        if (result == null) {
            result = new CommandData();
            commandMap.put(name,result);
        }
        return result;
    }
    
    /**************************************************************************
    *   Adds a new CommandListener for the given command even if no actual
    *   command by that name is currently registered (or perhaps may ever be
    *   registered) with this TclThread.
    *   @param l a CommandListener to add
    *   @param name the name of the Tcl command to associate with
    *   the listener
    *   @return true if the CommandListener was sucessfully added, false
    *   otherwise.
    **************************************************************************/
    public boolean addCommandListener(CommandListener l, String name) {
        // Always returns true.
        getCommandData(name).addListener(l);
        return true;
    }

    /**************************************************************************
    *   Removes a CommandListener from the given command even if no actual
    *   command by that name is currently registered (or perhaps may ever be
    *   registered) with this TclThread.
    *   @param l a CommandListener to remove
    *   @param name the name of the Tcl command to disassociate from
    *   the listener
    *   @return true if the CommandListener was sucessfully removed, false
    *   otherwise.
    **************************************************************************/
    public boolean removeCommandListener(CommandListener l, String name) {
        getCommandData(name).removeListener(l);
        return true;
    }
    
    /**************************************************************************
    *   Adds a TclEventListener.
    *   @param l a TclEventListener to add
    *   @param source if null, immediately notifies all listeners 
    *   when a TclThreadEvent queued to the associated TclThread completes; 
    *   otherwise, the listener will be notified only if the TclThreadEvent 
    *   was queued with a caller object identical to the one specified here.
    **************************************************************************/
    public void addTclListener( TclListener l, Object source) {
        // A null source receives completions of every event queued to this thread.
        listeners.add( l, source);
    }
 
    /**************************************************************************
    *   Removes a TclEventListener from the given caller object.
    *   @param l a TclEventListener to remove.
    *   @param source specifies the source object associated with the listener.
    **************************************************************************/
    public void removeTclListener( TclListener l, Object source) {
        listeners.remove(l, source);
    }

    /**************************************************************************
    *   Notifies all relevant listeners that a TclThreadEvent has completed.
    *   @param event the event that was completed.
    *   @param source the source object for the event.
    **************************************************************************/
    protected void fireTclEventCompleted( TclThreadEvent event, Object source) {
        // Sources are matched by identity (==), not equals. A listener added with a null source
        // matches every event.
        TclListenerList.Element[] e = listeners.getListenerList();
        for (int i = 0; i < e.length; i++) {
            if ((e[i].getSource() == source) || (e[i].getSource() == null)) {
                ((TclListener)e[i].getListener()).eventCompleted( event, source);
            }
        }
    }

    /**************************************************************************
    *   Notifies all relevant listeners that a TclThreadEvent has started
    *   execution, more or less.
    *   @param event the event being processed.
    *   @param source the source object for the event.
    **************************************************************************/
    protected void fireTclEventProcessing( TclThreadEvent event, Object source) {
        TclListenerList.Element[] e = listeners.getListenerList();
        for (int i = 0; i < e.length; i++) {
            // Same matching rule as fireTclEventCompleted.
            if ((e[i].getSource() == source) || (e[i].getSource() == null)) {
                ((TclListener)e[i].getListener()).eventProcessing( event, source);
            }
        }
    }

/******************************************************************************
*   What the TclThread runs.
******************************************************************************/
    private void runTclThread() {
        // Create an interpreter
        interp = new Interp();
        
        // Make sure this interpreter has the Java package available
        try {
            // Adds the working directory to auto_path so package require also searches there.
            interp.eval("lappend auto_path .");
            interp.pkgRequire("java", null, false);
            try {
                // Redirect puts to Status::dispatchMessage
                interp.eval("proc puts {s} {java::call rentarel.ssi.core.Status dispatchMessage $s}");
            } catch (TclException tclE) {
                System.out.println("Unable to redirect puts");
            }
        } catch (TclException tclE) {
            // If this fails, the thread still runs, but without the java package or the puts
            // redirect.
            System.err.println("Unable to require java package in TclThread");
        }

        // Notify instantiator that the thread has been created
        synchronized(this) {
            // Set only after interp exists and under the monitor that start() waits on. Setting it
            // earlier would let start() return with interp still null.
            running = true;
            notifyAll();
        }

        // Process events until stopped
        Notifier notifier = interp.getNotifier();
        // preserve/release keep the notifier alive for the whole loop.
        notifier.preserve();
        while (running) {
            notifier.doOneEvent(TCL.ALL_EVENTS); // all event types, waiting for one if none is ready
        }
        notifier.release();
    }

/******************************************************************************
*   Converts a TclObject to the equivalent Java object. Returns the new Java
*   object, which may be a Boolean, Double, String, Integer, ReflectObject or 
*   array thereof.
******************************************************************************/
    public static Object convertToObject(Interp interp, TclObject tclObj) throws TclException {
        // Converts by the object's current internal rep, so the same text can convert differently.
        // "5" held as a TclString gives the String "5"; held as a TclInteger it gives Integer 5.
        // Lists become Object[] with each element converted recursively.
        Object data = null;
        final InternalRep rep = tclObj.getInternalRep();
        if (rep instanceof TclString) {
            data = tclObj.toString();
        }
        else if (rep instanceof TclBoolean) {
            data = TclBoolean.get(interp, tclObj);
        }
        else if (rep instanceof TclDouble) {
            data = new Double(TclDouble.get(interp, tclObj));
        }
        else if (rep instanceof TclList) {
            TclObject[] tclObjArray = TclList.getElements(interp, tclObj);
            Object[] newObjArray = new Object[tclObjArray.length];
            for (int i = 0; i < tclObjArray.length; i++) {
                newObjArray[i] = convertToObject(interp, tclObjArray[i]);
            }
            data = newObjArray;
        }
        else if (rep instanceof TclInteger) {
            data = new Integer(TclInteger.get(interp, tclObj));
        }
        else if (rep instanceof ReflectObject) {
            data = ReflectObject.get(interp, tclObj);
        }
        else {
            // With assertions disabled, an unknown rep falls back to its string form.
            assert(false);  // should not get here
            data = tclObj.toString();
        }
        return data;
    }

/******************************************************************************
*   Converts a Java object to the equivalent TclObject. Returns the new 
*   TclObject.
******************************************************************************/
    public static TclObject convertToTclObject(Interp interp, Object o) throws TclException {
        // null maps to null. Numbers become strings, so Integer 5 becomes the TclString "5". Any
        // Java array, including a primitive one, becomes a TclList of its converted elements.
        // Other objects become ReflectObject handles.
        TclObject tclObject = null;
        if (o == null) {
            tclObject = null;
        }
        else if (o instanceof Boolean) { // booleans to TclBooleans
            tclObject = TclBoolean.newInstance(((Boolean) o).booleanValue());
        }
        else if ((o instanceof Number) || (o instanceof String)) {
            // treat Numbers and Strings as Strings for simplicity and
            // consistency of Objects-to-Strings
            tclObject = TclString.newInstance(o.toString());
        }
        else if (o.getClass().isArray()) { // a Java array to a TclList
            TclObject tclList = TclList.newInstance();
            for (int i = 0; i < Array.getLength(o); i++) {
                TclList.append(interp, tclList, convertToTclObject(interp, Array.get(o, i)));
            }
            tclObject = tclList;
        }
        else { // Java Object to TclObject
            tclObject = ReflectObject.newInstance(interp, o.getClass(), o);
        }
        return tclObject;
    }

/******************************************************************************
*   Converts a Java object to a Tcl-style string. If an object is a Tcl array,
*   converts each list element to a Tcl-style list.
*   @param o the object to convert
*   @return a Tcl-style list representation of the object.
******************************************************************************/

    public static String convertToString(Object o) {
        // Returns null for null. The top-level array is joined with spaces and unbraced. Nested
        // arrays are braced, and null elements print as "<null>". {"a", {"b","c"}, null} gives "a
        // {b c} <null>". Elements containing spaces are not quoted.
        if (o == null) return null;
        StringBuffer b = new StringBuffer();
        buildString(o, b);
        return b.toString();
    }
 
    private static void buildString( Object o, StringBuffer b) {
        buildString(o,b,false);
    }
    
    private static void buildString( Object o, StringBuffer b, boolean insertBraces) {
        if (o == null) {
            b.append("<null>");
        }
        else {
            if (o.getClass().isArray()) {
                // The cast requires an Object[], which is the array type convertToObject produces.
                Object[] objects = (Object[]) o;
                if (insertBraces) b.append('{');
                if (objects.length > 0) {
                    buildString(objects[0],b,true);
                    for (int i = 1; i < objects.length; i++) {
                        b.append(' ');
                        buildString(objects[i],b,true);
                    }
                }
                if (insertBraces) b.append('}');
            }
            else {
                b.append(o);   
            }
        }
    }
 
/******************************************************************************
*   A class for storing a CommandListener list and a Command.
******************************************************************************/
    private static class CommandData implements CommandListener {
        private Command command = null;
        private LinkedList listeners = new LinkedList();
        
        // Installs a command for this entry and registers the entry as
        // a CommandListener for the command
        public void setCommand(Command cmd) {
            // Unregisters from any previous command first, so the entry is never attached to two
            // commands.
            clearCommand();
            if (cmd != null) {
                command = cmd;
                if (!listeners.isEmpty()) command.addCommandListener(this);
            }
        }
        
        // Removes the current Command and clears the Command reference
        public void clearCommand() {
            if (command != null) {
                if (!listeners.isEmpty() && (command != null)) command.removeCommandListener(this);
                command = null;                
            }
        }
        
        // Adds a new CommandListener to listen on this entry and 
        // registers the entry as a CommandListener for the command
        public void addListener(CommandListener l) {
            assert(l!=null);
            if (listeners.isEmpty() && (command != null)) command.addCommandListener(this);
            // Newest listeners are notified first.
            listeners.addFirst(l);
        }

        // Removes a CommandListener listening on this entry
        // If no listeners remain, removes the entry as a CommandListener
        // for the command
        public void removeListener(CommandListener l) {
            listeners.remove(l);
            if (listeners.isEmpty() && (command != null)) command.removeCommandListener(this);
        }
    
        /**********************************************************************
        *   Notifies all listening objects that the command is starting.
        **********************************************************************/
        public void commandStarted(CommandEvent e) {
            // Copies the list so listeners can add or remove themselves during notification.
            CommandListener[] l = (CommandListener[]) listeners.toArray(new CommandListener[listeners.size()]);
            for (int i = 0; i < l.length; i++) {
                l[i].commandStarted(e);
            }
        }
        
        /**********************************************************************
        *   Notifies all listeners that the command has completed.
        **********************************************************************/
        public void commandCompleted(CommandEvent e) {
            CommandListener[] l = (CommandListener[]) listeners.toArray(new CommandListener[listeners.size()]);
            for (int i = 0; i < l.length; i++) {
                l[i].commandCompleted(e);
            }
        }
    }
}
