/*
 * Shows a bold heading over a vertical stack of message components that is rebuilt from scratch
 * each time something changes. The stack holds the WarningSupport's errors in red, then its
 * warnings in WARNING_COLOR, then its busy states if showBusy is set, then the custom messages. A
 * change listener registered on the WarningSupport in the constructor runs updateMessages on each
 * change, and addCustom and removeCustom run the same rebuild. Custom messages are keyed by their
 * text and kept in insertion order.
 */
package rentarel.ssi.core.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A heading over a form: the title in bold, and under it the errors and warnings of the form's
 * WarningSupport, followed by any custom messages.
 */
public class JHeadingPanel extends JPanel {
    private static final Color WARNING_COLOR = new Color(160, 110, 0);

    private final JLabel heading = new JLabel();
    private final JPanel messages = new JPanel();
    private final WarningSupport warningSupport;
    private final boolean showBusy;
    /** custom message -> icon */
    private final Map custom = new LinkedHashMap();

    public JHeadingPanel(String text) {
        this(text, new WarningSupport());
    }

    public JHeadingPanel(String text, WarningSupport warningSupport) {
        this(text, warningSupport, false);
    }

    /**
     * @param showBusy true to list the busy states of the warning support as well
     */
    public JHeadingPanel(String text, WarningSupport warningSupport, boolean showBusy) {
        // The vertical gap of 2 pixels separates the heading from the messages under it.
        super(new BorderLayout(0, 2));
        this.warningSupport = warningSupport;
        this.showBusy = showBusy;
        // The heading font is made bold and 2 points larger than the label's default, so a 12
        // point font becomes 14.
        heading.setFont(heading.getFont().deriveFont(Font.BOLD, heading.getFont().getSize2D() + 2));
        setHeadingText(text);
        messages.setLayout(new BoxLayout(messages, BoxLayout.Y_AXIS));
        messages.setOpaque(false);
        setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        add(heading, BorderLayout.NORTH);
        add(messages, BorderLayout.CENTER);
        warningSupport.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                updateMessages();
            }
        });
        // The first fill runs here, so messages already held by the WarningSupport appear before
        // any change fires.
        updateMessages();
    }

    public WarningSupport getWarningSupport() {
        return warningSupport;
    }

    public void setHeadingText(String text) {
        heading.setText(text);
    }

    public void addCustom(String message, Icon icon) {
        // Adding a text that is already present only replaces its icon, and the message keeps its
        // first position in the LinkedHashMap.
        custom.put(message, icon);
        updateMessages();
    }

    public void removeCustom(String message, Icon icon) {
        // Removal goes by the message text alone.
        custom.remove(message);
        updateMessages();
    }

    private void updateMessages() {
        // Clearing everything first means the order is always errors, warnings, busy states, then
        // custom messages, whatever the order of the changes.
        messages.removeAll();
        addMessages(warningSupport.getErrors(), Color.RED);
        addMessages(warningSupport.getWarnings(), WARNING_COLOR);
        if (showBusy) {
            // Busy states take the panel's own foreground colour, so they look like normal text.
            addMessages(warningSupport.getBusyStates(), getForeground());
        }
        for (Iterator i = custom.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            messages.add(new JLabel((String) entry.getKey(), (Icon) entry.getValue(), JLabel.LEFT));
        }
        // The child components changed, so the layout must be redone, and the repaint clears the
        // labels that were removed.
        revalidate();
        repaint();
    }

    private void addMessages(WarningSupport.Message[] list, Color color) {
        for (int i = 0; i < list.length; i++) {
            // A message that supplies its own component is used as it is, otherwise a plain label
            // holds its text, and either way the colour is set on it.
            Component c = list[i].isComponent() ? list[i].createComponent() : new JLabel(list[i].getMessage());
            c.setForeground(color);
            messages.add(c);
        }
    }
}
