package rentarel.ssi.core.swing;

import java.awt.BorderLayout;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.EventListener;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

import rentarel.ssi.core.swing.toolbar.DefaultToolBarOrganizer;
import rentarel.ssi.core.swing.toolbar.ToolBarOrganizer;
import rentarel.ssi.core.util.ListenerList;
import rentarel.ssi.core.util.WeakListenerList;

/**
 * A generic optionally dockable window. It can be
 * displayed as an internal frame or to a window created by a docking
 * framework.
 */
@SuppressWarnings("serial")
public class JView extends JPanel {
    public static final String INTERNAL_FRAME = "Internal Frame";
    public static final String DOCKED_WEST = "West";
    public static final String DOCKED_EAST = "East";
    public static final String DOCKED_NORTH = "North";
    public static final String DOCKED_SOUTH = "South";
    /**
     * These ids travel in the ActionEvent id field and are what isCancel, isExecute and isClose
     * compare against.
     */
    public static final int CANCEL_ID = 0;   //cancel button was pressed
    public static final int EXECUTE_ID = 1;  //execute button was pressed
    public static final int CLOSE_ID = 2;    //close button was pressed
    /**
     * Custom event ids start here, leaving room above the cancel, execute and close ids.
     */
    public static final int CUSTOM_ID_BASE = 10;
    /**
     * This is loaded once when the class is initialised. It gives every view a non-null icon
     * unless setIcon(null) is called.
     */
    private static final Icon DEFAULT_ICON = 
        new ImageIcon(JView.class.getResource("/images/Transparent16.gif"));
    private static final String TITLE_PROPERTY = "title";
    private static final String ICON_PROPERTY = "icon";
    /**
     * getName is overridden to return this field, so Component.setName does not change the name a
     * JView reports.
     */
    final String name;
    private final ListenerList actionListeners = new ListenerList();
    private final WeakListenerList titleListeners = new WeakListenerList();
    /**
     * The title lives in a client property. putClientProperty fires a property change only when
     * the value actually changes, and this listener relays that to the title listeners. So
     * setTitle and a direct put of "title" both notify.
     */
    private final PropertyChangeListener titleListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            fireTitleChanged(evt);
        }
    };
    boolean closable = true;
    boolean maximizable = true;
    boolean minimizable = true;
    boolean resizable = true;
    boolean modal = false;
    Object preferredPosition = INTERNAL_FRAME;
    JButton defaultButton = null;
    /**
     * Constructs a new JView with specified name, which is also used as its title.
     * 
     * @param name name of this view instance
     */
    public JView(String name) {
        this(name, name);
    }
    /**
     * Constructs a new JView with specified name and title.
     * 
     * @param name name of this view instance
     * @param title title of this view instance
     */
    public JView(String name, String title) {
        super(new BorderLayout());
        this.name = name;
        super.putClientProperty(TITLE_PROPERTY, title);
        super.putClientProperty(ICON_PROPERTY, DEFAULT_ICON);
        // This is registered after the initial title is stored, so construction itself notifies
        // nobody.
        super.addPropertyChangeListener(TITLE_PROPERTY, titleListener);
    }
    /**
     * Constructs a new JView with specified layout manager and name, which is
     * also used as its title.
     * 
     * @param mgr layout manager of this view instance
     * @param name name of this view instance
     */
    public JView(LayoutManager mgr, String name) {
        this(mgr, name, name);
    }
    /**
     * Constructs a new JView with specified layout manager, name and title.
     * 
     * @param mgr layout manager of this view instance
     * @param name name of this view instance
     * @param title title of this view instance
     */
    public JView(LayoutManager mgr, String name, String title) {
        super(mgr);
        this.name = name;
        super.putClientProperty(TITLE_PROPERTY, title);
        super.putClientProperty(ICON_PROPERTY, DEFAULT_ICON);
        super.addPropertyChangeListener(TITLE_PROPERTY, titleListener);
    }
    /**
     * Constructs a new view from a JComponent. The view takes its name from
     * the component's getName() method and an optional title and icon from
     * the component's TITLE_PROPERTY and ICON_PROPERTY client properties.
     * 
     * @param component JComponent object to set view from
     */
    public JView(JComponent component) {
        // The name may be null if the component has none, and the title then falls back to null
        // too.
        name = component.getName();
        // The title client property must be a String here or this cast throws. The icon is stored
        // uncast, but getIcon casts it to Icon.
        String title = (String)component.getClientProperty(TITLE_PROPERTY);
        if (title == null) title = name;
        Object icon = component.getClientProperty(ICON_PROPERTY);
        if (icon == null) icon = DEFAULT_ICON;
        super.putClientProperty(TITLE_PROPERTY, title);
        super.putClientProperty(ICON_PROPERTY, icon);
        // This replaces JPanel's default FlowLayout before adding, so the wrapped component fills
        // the view's center.
        super.setLayout(new BorderLayout());
        super.add(component);
        super.addPropertyChangeListener(TITLE_PROPERTY, titleListener);
    }
    /**
     * Returns the name of this JView.
     * 
     * @return name of this JView
     */
    public String getName() {
        return name;
    }
    /**
     * Returns the title of this JView.
     * 
     * @return title of this JView, or null if none is set
     */
    public String getTitle() {
        Object value = super.getClientProperty(TITLE_PROPERTY);
        // A non-String value is returned through toString.
        return value != null? value.toString(): null;
    }
    /**
     * Sets the title of this JView.
     * 
     * @param title of this JView
     */
    public void setTitle(String title) {
        super.putClientProperty(TITLE_PROPERTY, title);
    }

    public boolean isClosable() {
        return closable;
    }

    public boolean isMaximizable() {
        return maximizable;
    }

    public boolean isMinimizable() {
        return minimizable;
    }

    public boolean isModal() {
        return modal;
    }

    public boolean isResizable() {
        return resizable;
    }

    /**
     * Sets whether or not this JView is closable by the user from the GUI.
     *
     * @param closable true if this JView is closable, false if not
     *
     * @see #isClosable
     */
    public void setClosable(boolean closable) {
        this.closable = closable;
    }
    /**
     * Sets whether or not this JView is maximizable by the user from the GUI.
     *
     * @param maximizable true if this JView is maximizable, false if not
     *
     * @see #isMaximizable
     */
    public void setMaximizable(boolean maximizable) {
        this.maximizable = maximizable;
    }
    /**
     * Sets whether or not this JView is minimizable by the user from the GUI.
     *
     * @param minimizable true if this JView is minimizable, false if not
     *
     * @see #isMinimizable
     */
    public void setMinimizable(boolean minimizable) {
        this.minimizable = minimizable;
    }
    /**
     * Sets whether or not this JView should be a modal window if it
     * is displayed in its own window (internal frame or otherwise).
     *
     * @param modal true if this JView if modal, false if not
     * 
     * @see #isModal
     */
    public void setModal(boolean modal) {
        this.modal = modal;
    }
    /**
     * Sets whether or not this JView is resizable if it is displayed
     * in its own window (internal frame or otherwise).
     *
     * @param resizable true if this JView is resizable, false if not
     * 
     * @see #isResizable
     */
    public void setResizable(boolean resizable) {
        this.resizable = resizable;
    }
    /**
     * Returns the preferred position of this JView.
     *
     * @return typically one of the constants INTERNAL_FRAME, DOCKED_WEST,
     *    DOCKED_SOUTH, DOCKED_EAST or DOCKED_NORTH, signifying where this
     *    view should be positioned. Defaults to INTERNAL_FRAME.
     */
    public Object getPreferredPosition() {
        return preferredPosition;
    }
    /**
     * Sets the preferred position of this JView.
     *
     * @param position typically one of the constants INTERNAL_FRAME, DOCKED_WEST,
     *    DOCKED_SOUTH, DOCKED_EAST or DOCKED_NORTH, signifying where this
     *    view should be positioned.
     */
    public void setPreferredPosition(Object position) {
        // Any object is accepted; nothing here checks it against the position constants.
        preferredPosition = position;
    }
    /**
     * Returns the default button used for this JView when
     * displayed in its own window.
     * 
     * @return button to be designated as the default
     *         when displayed in its own window. May return null.
     *
     * @see #setDefaultButton
     */
    public JButton getDefaultButton() {
        return defaultButton;
    }
    /**
     * Sets the default button for this JView when
     * displayed in its own window.
     * 
     * @param button to be designated as the default
     *         when displayed in its own window. May be null.
     *
     * @see #getDefaultButton
     */
    public void setDefaultButton(JButton button) {
        this.defaultButton = button;
    }
    /**
     * Returns the icon of this JView.
     * 
     * @return icon of this JView
     */
    public Icon getIcon() {
        // This throws ClassCastException if something other than an Icon was stored under "icon".
        return (Icon)super.getClientProperty(ICON_PROPERTY);
    }
    /**
     * Sets the icon of this JView.
     * 
     * @param icon of this JView
     */
    public void setIcon(Icon icon) {
        super.putClientProperty(ICON_PROPERTY, icon);
    }
    /**
     * Adds a title change listener to this view. A title change listener
     * is notified when this view's title is changed.
     * 
     * @param listener title change listener to add
     * 
     * @see rentarel.ssi.core.util.WeakListenerList
     */
    public void addTitleChangeListener(PropertyChangeListener listener) {
        titleListeners.addWeak(listener);
    }
    /**
     * Removes a title change listener from this view.
     * 
     * @param listener title change listener to remove
     * 
     * @see rentarel.ssi.core.util.WeakListenerList
     */
    public void removeTitleChangeListener(PropertyChangeListener listener) {
        titleListeners.removeWeak(listener);
    }
    /**
     * Fires a title changed event.
     * 
     * @param evt event
     */
    protected void fireTitleChanged(PropertyChangeEvent evt) {
        // The event is passed on unchanged, so its source is this view and the property name is
        // "title".
        EventListener listeners[] = titleListeners.getListenerList();
        for (int i = 0; i < listeners.length; i++)
            ((PropertyChangeListener)listeners[i]).propertyChange(evt);
    }
    public void addActionListener(ActionListener listener) {
        actionListeners.add(listener);
    }
    public void removeActionListener(ActionListener listener) {
        actionListeners.remove(listener);
    }
    protected void fireActionPerformed(ActionEvent evt) {
        EventListener listeners[] = actionListeners.getListenerList();
        for (int i = 0; i < listeners.length; i++)
            ((ActionListener)listeners[i]).actionPerformed(evt);
    }
    protected void fireActionPerformed(ActionEvent evt, int id) {
        // The event is re-sourced to this view with the given id, keeping the command, timestamp
        // and modifiers. A button's event can therefore be relayed as, say, EXECUTE_ID.
        fireActionPerformed(new ActionEvent(this, id, evt.getActionCommand(), 
                evt.getWhen(), evt.getModifiers()));
    }
    protected void fireActionPerformed(String cmd, int id) {
        // This is for events with no originating input: it uses the current time and no modifiers.
        fireActionPerformed(new ActionEvent(this, id, cmd, 
                System.currentTimeMillis(), 0));
    }
    /**
     * Tests whether or not specified action event is a cancel event.
     * 
     * @param evt action event
     * 
     * @return true if specified action event is a cancel event, false if not
     */
    public static boolean isCancel(ActionEvent evt) {
        // Only the id is compared; the source is not checked, so any ActionEvent with id 0 counts
        // as cancel.
        return evt.getID() == CANCEL_ID;
    }
    /**
     * Tests whether or not specified action event is an execute event.
     * An execute event results from pressing the execute (or OK) button.
     * 
     * @param evt action event
     * 
     * @return true if specified action event is an execute event, false if not
     */
    public static boolean isExecute(ActionEvent evt) {
        return evt.getID() == EXECUTE_ID;
    }
    /**
     * Tests whether or not specified action event is an close event.
     * 
     * @param evt action event
     * 
     * @return true if specified action event is a close event, false if not
     */
    public static boolean isClose(ActionEvent evt) {
        return evt.getID() == CLOSE_ID;
    }
    /**
     * Sets a toolbar for this view consisting of a single action.
     * 
     * @param action action of the toolbar
     */
    public void setToolBar(Action action) {
        setToolBar(new Action[] {action});
    }
    /**
     * Sets a toolbar for this view. The actions are given in an array of Action objects.
     * 
     * @param actions actions of the toolbar
     */
    public void setToolBar(Action[] actions) {
        setToolBar(new DefaultToolBarOrganizer(actions));
    }
    /**
     * Sets a toolbar for this view. The actions are given in a ToolBarOrganizer object.
     * 
     * @param org toolbar organizer to set
     */
    public void setToolBar(ToolBarOrganizer org) {
        // The toolbar is kept as the "flexibleToolBar" client property; passing null removes it.
        super.putClientProperty("flexibleToolBar", org);
    }
    /**
     * Returns the view's toolbar.
     * 
     * @return the view's toolbar
     */
    public ToolBarOrganizer getToolBar() {
        // This cast fails if anything other than a ToolBarOrganizer was put under
        // "flexibleToolBar".
        return (ToolBarOrganizer)super.getClientProperty("flexibleToolBar");
    }
}
