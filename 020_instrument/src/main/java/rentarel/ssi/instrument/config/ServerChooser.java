package rentarel.ssi.instrument.config;

import java.awt.BorderLayout;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.log4j.Logger;

import rentarel.ssi.core.ConfigurationContext;
import rentarel.ssi.core.Plugin;
import rentarel.ssi.core.util.Configuration;
import rentarel.ssi.core.wizard.WizardScreen;

/**
 * Allows a user to select an instrument server.
 */
public class ServerChooser extends WizardScreen {
	// one key for each config file option we need to write
	private static final String CLASS_KEY = "InstrumentClass";
	private static final String PLUGIN_KEY = "Plugin";
	
	// where the user's instrument configuration ends up:
	private final Configuration config = Configuration.fromFile("InstrumentModule.configuration");
	private JList list;
	
	// maps instrument class names (the values in the list, not the names the user sees) to the
	// corresponding Plugins
	private HashMap pluginsByClassName = new HashMap();
	
	/**
	 * Creates an empty ServerChooser.  setContext() must be called to make this screen useful.
	 */
	public ServerChooser() {
		setLayout(new BorderLayout());
	}
	
	/**
	 * Sets the root ConfigurationContext for the consuming application.  This method needs to be
	 * called before the screen can be used.
	 */
	public void setContext(Object context) {
		super.setContext(context);
		String instrumentClass = config.get(CLASS_KEY, "");
		// An empty stored value means no prior choice, so s.equals(instrumentClass) below can
		// never match.
		if (instrumentClass.length() == 0) instrumentClass = null;	// don't make comparisons on null
		// sync up the list
		ListElement selection = null;
		// find all plugins with instrumentControlClass properties, convert to strings
		ConfigurationContext pluginContext = (ConfigurationContext)context;
		// ListElement does not override equals, so entries are never merged. The list follows
		// HashSet order, not plugin order.
		Set itms = new HashSet();
		Iterator i = pluginContext.availablePluginNameSet().iterator();
		while (i.hasNext()) {
			String n = (String)i.next();
			Plugin plugin = pluginContext.getPlugin(n);
			String v = plugin.getProperty("instrumentControlClass");
			if (v != null) {
				// v might have multiple items, separated by semicolons
				List l = parse(v);
				List names = Collections.EMPTY_LIST;	// no user-friendly names defined yet
				v = plugin.getProperty("instrumentName");
				if (v != null) {
					names = parse(v);
					// Names pair with classes by position; e.g. "A;B" with "Alpha;Beta". On a
					// count mismatch all names are dropped rather than mislabel entries.
					if (l.size() != names.size()) {
						Logger.getLogger(getClass()).warn("instrumentControlClass and instrumentName in the plugin.xml file do not have the same number of elements");
						// use class names instead
						names = Collections.EMPTY_LIST;
					}
				}

				for (int j = 0; j < l.size(); ++j) {
					String s = (String)l.get(j);
					String name = null;
					if (names.size() > 0) {
						name = (String)names.get(j);
					}
					
					ListElement element = new ListElement(s, name);
					itms.add(element);
					// If two plugins declare the same class, the one iterated last owns it in this
					// map.
					pluginsByClassName.put(s, plugin);					
					
					if (s.equals(instrumentClass)) {
						selection = element;
					}
				}
			}				
		}		
		
		// lists!
		list = new JList(itms.toArray());
			// Registered before the selections below, so the initial selection already sets the
			// Next button.
			list.addListSelectionListener(new ListListener());
			list.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			// Picks the first entry when no stored choice matches. On an empty list JList ignores
			// this, leaving nothing selected.
			list.setSelectedIndex(0);
			if (selection != null) list.setSelectedValue(selection, true);
			
		add(new JLabel("Available instrument servers:"), BorderLayout.NORTH);
		add(new JScrollPane(list));
	}

	/**
	 * Adds a listener which is notified when the list selection changes.
	 */
	public void addSelectionListener(ListSelectionListener l) {
		// list is created in setContext, so calling this first throws NullPointerException.
		list.addListSelectionListener(l);
	}
		
	private List parse(String s) {
		// StringTokenizer skips empty tokens, so "a;;b" gives two items, which counts in the size
		// match with instrumentName.
		StringTokenizer st = new StringTokenizer(s, ";");
		List result = new LinkedList();
		while (st.hasMoreTokens()) {
			String item = st.nextToken();
			result.add(item);
		}
		return result;
	}

	public String getTitle() { return "Instrument Server"; }

	protected void finish() {
		// Assumes a server is selected; getSelectedPlugin() returns null otherwise.
		config.set(CLASS_KEY, getSelectedServer());
		config.set(PLUGIN_KEY, getSelectedPlugin().getName());
	}

	public boolean isFillHorizontal() { return false; }

	public boolean isFillVertical() { return false; }
	
	/**
	 * Returns the fully-qualified instrument class name of the currently selected instrument server,
	 * or null if nothing is selected.
	 */
	public String getSelectedServer() { 
		ListElement element = (ListElement)list.getSelectedValue(); 
		return element == null ? null : element.className;
	}
	
	/**
	 * Returns the currently-selected plugin.
	 */
	public Plugin getSelectedPlugin() {
		return (Plugin)pluginsByClassName.get(getSelectedServer());
	}
	
	// ListElement stores two related properties: the className and the displayString.  You're really supposed to represent
	// one displayString per entry in your list, but I need two...
	private static class ListElement {
		private final String className;
		private final String displayString;
		public ListElement(String className, String displayString) {
			this.className = className;
			this.displayString = displayString;
		}
		public String toString() {
			// Shows the plugin's friendly name when one was paired, else the class name.
			if (displayString != null) return displayString;
			return className;
		}
	}
	
	private class ListListener implements ListSelectionListener {
		public void valueChanged(ListSelectionEvent e) {
			String selected = getSelectedServer();
			getWizardModel().setNextEnabled(selected != null);
		}
	}
}
