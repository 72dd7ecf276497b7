package rentarel.ssi.core.util;

public class SystemProperties {
    public static void main(String[] args) {
        try {
            // Set before reading the UIManager defaults so they reflect the platform look and
            // feel. On failure only a warning is logged and the default look and feel stays.
            javax.swing.UIManager.setLookAndFeel(javax.swing.UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ex) {
            org.apache.log4j.Logger.getLogger(SystemProperties.class).warn("Unable to load system look and feel");

        }
        System.out.println("*** System Properties ***");
        for (java.util.Iterator itr = System.getProperties().entrySet().iterator();
             itr.hasNext(); ) {
            final java.util.Map.Entry entry = (java.util.Map.Entry)itr.next();
            System.out.println(entry.getKey() + " = " + entry.getValue());
        }
        System.out.println("\n\n*** UI Manager Defaults ***");
        final javax.swing.UIDefaults defaults = javax.swing.UIManager.getDefaults();
        final java.util.Enumeration entries = defaults.keys();
        final java.util.List keys = new java.util.LinkedList();
        while (entries.hasMoreElements()) {
            keys.add(entries.nextElement());
        }
        // Natural-order sort, so the keys must be mutually comparable or a ClassCastException is
        // thrown.
        java.util.Collections.sort(keys);
        for (java.util.Iterator itr = keys.iterator(); itr.hasNext(); ) {
            final Object key = itr.next();
            final Object value = defaults.get(key);
            System.out.println(key + " = " + value);
        }

    }
}
