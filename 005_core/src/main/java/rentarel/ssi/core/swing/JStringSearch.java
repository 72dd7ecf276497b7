/*
 * Builds a find panel with an editable combo box for the search text, direction radio buttons,
 * case, wrap and regex check boxes, and a Find button, and hands each search to a
 * StringSearchModel. Pressing Find first saves the options and search history to user Preferences,
 * then calls findForward or findBackward with the current text and flags. The constructor restores
 * those preferences, so settings and the recent strings persist between runs.
 * create(JTextComponent) ties a model to a text component's document: found ranges are shown as
 * the selection, and moving the caret changes where the next search starts.
 */
package rentarel.ssi.core.swing;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.LinkedList;
import java.util.StringTokenizer;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

/**
 * JStringSearch is a general purpose string search component.
 */
public class JStringSearch extends JPanel {

    /**
     * One static node under the package's preference path, with child "JStringSearch", shared by
     * every instance.
     */
    private static final Preferences PREFS =
        Preferences.userNodeForPackage(JStringSearch.class)
            .node("JStringSearch");
    /**
     * Caps the saved history: savePrefs keeps the current string plus at most MAX_ITEMS - 1 older
     * distinct entries.
     */
    private static final int MAX_ITEMS = 5;
    public static final int MNEMONIC_KEY = KeyEvent.VK_F;

    private final JComboBox comboBox;
    private final JTextField textField;
    private final JCheckBox caseSensitive;
    private final JCheckBox regex;
    private final JCheckBox wrap;
    private final JRadioButton forward;
    private final JRadioButton backward;
    private final JButton find;
    private final StringSearchModel model;

    /**
     * Demo that searches a fixed sentence and prints the model's start and end after each search.
     */
    public static void main(String args[]) {
        final StringSearchModel model = new StringSearchModel();
        JStringSearch search = new JStringSearch(model);
        model.setText("The quick brown fox jumps over the lazy dog");

        model.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                System.out.println(model.start() + " " + model.end());
            }
        });

        JFrame frame = new JFrame();
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.getContentPane().add(search);
        frame.pack();
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }

    public static JStringSearch create(final JTextComponent component) {
        final Document document = component.getDocument();
        final StringSearchModel model = new StringSearchModel(document);
        // highlighting upon selection...
        model.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                assert (SwingUtilities.isEventDispatchThread());
                // A start of -1 means no match. On a match, the caret and selection are made
                // visible so the found range shows even when the text component is not focused.
                if (model.start() > -1) {
                    component.getCaret().setVisible(true);
                    component.getCaret().setSelectionVisible(true);
                    component.setSelectionStart(model.start());
                    component.setSelectionEnd(model.end());
                }
            }
        });
        // search from a particular point
        component.addCaretListener(new CaretListener() {
            public void caretUpdate(CaretEvent e) {
                // Selecting the match leaves the mark at model.start(), so the caret event caused
                // by that selection is ignored. Only a user move sets a new search start.
                int position = e.getMark();
                if (position != model.start()) {
                    model.setSearchStart(position);
                }
            }
        });

        return new JStringSearch(model);
    }

    public JStringSearch() {
        this(new StringSearchModel());
    }

    public JStringSearch(StringSearchModel model) {
        this.model = model;
        comboBox = new JComboBox();
        comboBox.setEditable(true);
        // With the default combo editor, this text field holds the typed text even before it
        // becomes the combo's selected item.
        textField = (JTextField)comboBox.getEditor().getEditorComponent();
        // Keeps Find enabled only while the search text is non-empty.
        textField.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                updateFindEnabled();
            }

            public void removeUpdate(DocumentEvent e) {
                updateFindEnabled();
            }

            public void changedUpdate(DocumentEvent e) {
                updateFindEnabled();
            }
        });

        JLabel prompt = new JLabel("Find:");
        prompt.setLabelFor(comboBox);
        prompt.setDisplayedMnemonic(KeyEvent.VK_F);
        caseSensitive = new JCheckBox("Case sensitive");
        caseSensitive.setMnemonic(KeyEvent.VK_C);
        regex = new JCheckBox("Regular expression");
        regex.setMnemonic(KeyEvent.VK_X);
        wrap = new JCheckBox("Wrap search");
        wrap.setMnemonic(KeyEvent.VK_P);
        forward = new JRadioButton("Forward");
        forward.setMnemonic(KeyEvent.VK_O);
        backward = new JRadioButton("Backward");
        backward.setMnemonic(KeyEvent.VK_B);

        ButtonGroup group = new ButtonGroup();
        group.add(forward);
        group.add(backward);

        find = new JButton("Find");
        // Uses N because F is already the prompt label's mnemonic.
        find.setMnemonic(KeyEvent.VK_N);
        find.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                find();
            }
        });

        JPanel searchPanel = new JPanel();
        // Columns are zero margins, the label at preferred width, a 5-pixel gap and the combo
        // filling the rest. In the constraint strings the first two numbers index these columns
        // and rows, so "3 1" is the FILL column.
        searchPanel.setLayout(new TableLayout(new double[][] {
                {
                        0.0,
                        TableLayout.PREFERRED,
                        5.0,
                        TableLayout.FILL,
                        0.0
                },
                {
                        0.0,
                        TableLayout.PREFERRED,
                        0.0,
                } }));

        searchPanel.add(prompt, "1 1 l c");
        searchPanel.add(comboBox, "3 1 f c");

        /* Create the direction panel. */
        JPanel directionPanel = new JPanel(new GridLayout(2, 1));
        directionPanel.add(forward);
        directionPanel.add(backward);
        directionPanel.setBorder(BorderFactory.createTitledBorder("Direction"));

        JPanel checkPanel = new JPanel(new GridLayout(0, 1));
        checkPanel.add(caseSensitive);
        checkPanel.add(wrap);
        checkPanel.add(regex);
        checkPanel.setBorder(BorderFactory.createTitledBorder("Options"));

        JPanel optionsPanel = new JPanel();
        // The two 0.5 columns split the width between the direction and option groups, with a
        // 5-pixel gap between them.
        optionsPanel.setLayout(new TableLayout(new double[][] {
                {
                        0.0,
                        0.5,
                        5.0,
                        0.5,
                        0.0
                },
                {
                        0.0,
                        TableLayout.PREFERRED,
                        0.0,
                } }));

        optionsPanel.add(directionPanel, "1 1 f t");
        optionsPanel.add(checkPanel, "3 1 f t");

        setLayout(new TableLayout(new double[][] {
                {
                        0.0,
                        TableLayout.PREFERRED,
                        0.0,
                },
                {
                        0.0,
                        TableLayout.PREFERRED,
                        0.0,
                        TableLayout.PREFERRED,
                        0.0,
                        TableLayout.PREFERRED,
                        0.0,
                } }));

        add(searchPanel, "1 1 f c");
        add(optionsPanel, "1 3 f c");
        add(find, "1 5 c c");

        setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        // Find's enabled state is computed after restoring, since the restored history may put
        // text into the editor.
        restorePrefs();
        updateFindEnabled();
    }

    public StringSearchModel getModel() {
        return model;
    }

    @SuppressWarnings("unchecked")
	private void restorePrefs() {
        // The history is stored as one newline-separated string. StringTokenizer drops empty
        // tokens, so an absent key yields an empty array and an empty combo box.
        String items = PREFS.get("searchStrings", "");
        StringTokenizer tokenizer = new StringTokenizer(items, "\n");
        String[] itemArray = new String[tokenizer.countTokens()];
        int index = 0;
        while (tokenizer.hasMoreTokens()) {
            itemArray[index++] = tokenizer.nextToken();
        }
        boolean caseSensitive = PREFS.getBoolean("caseSensitive", false);
        boolean regex = PREFS.getBoolean("regex", false);
        boolean wrap = PREFS.getBoolean("wrap", true);
        // Any stored direction other than "backward", compared case-insensitively, selects
        // forward.
        String direction = PREFS.get("direction", "forward");

        comboBox.setModel(new DefaultComboBoxModel(itemArray));
        this.caseSensitive.setSelected(caseSensitive);
        this.regex.setSelected(regex);
        this.wrap.setSelected(wrap);
        boolean forward = true;
        if (direction.equalsIgnoreCase("backward")) {
            forward = false;
        }
        this.forward.setSelected(forward);
        this.backward.setSelected(!forward);
    }

    private void updateFindEnabled() {
        find.setEnabled(textField.getText().length() > 0);
    }

    private void savePrefs() {
        PREFS.putBoolean("caseSensitive", caseSensitive.isSelected());
        PREFS.putBoolean("regex", regex.isSelected());
        PREFS.putBoolean("wrap", wrap.isSelected());
        if (forward.isSelected()) {
            PREFS.put("direction", "forward");
        }
        else {
            PREFS.put("direction", "backward");
        }
        // -- put the current item at the front of the list, keeping at most
        // MAX_ITEMS entries.
        ComboBoxModel model = comboBox.getModel();
        int size = model.getSize();
        LinkedList<String> oldList = new LinkedList<String>();
        // The current string is dropped from the older entries and placed first. For example, with
        // history [a, b, c, d, e] and current c, the loop scans indexes 0 to 3, keeps a, b and d,
        // and the result is [c, a, b, d].
        String current = comboBox.getSelectedItem().toString();
        for (int i = 0; i < size && i < MAX_ITEMS - 1; i++) {
            String itemString = model.getElementAt(i).toString();
            // -- don't add what's already in the list.
            if (!itemString.equals(current)) {
                oldList.add(itemString);
            }
        }
        oldList.addFirst(current);
        comboBox.setModel(new DefaultComboBoxModel(oldList
            .toArray(new String[oldList.size()])));
        StringBuffer buf = new StringBuffer();
        for (String string : oldList) {
            buf.append(string + "\n");
        }
        // Strips the final newline; the list always has at least the current entry, so the length
        // is at least one.
        buf.setLength(buf.length() - 1);
        PREFS.put("searchStrings", buf.toString());
    }

    /**
     * The find method is called on the search button being pressed.
     */
    private void find() {
        // Preferences are saved before each search, so the history and flags reflect the search
        // being run.
        savePrefs();
        if (forward.isSelected()) {
            model.findForward(textField.getText(), regex.isSelected(),
                caseSensitive.isSelected(), wrap.isSelected());
        }
        else {
            model.findBackward(textField.getText(), regex.isSelected(),
                caseSensitive.isSelected(), wrap.isSelected());
        }
    }

    /**
     * Also makes Find the root pane's default button, so Enter runs the search; this needs the
     * panel to be inside a root pane.
     */
    public boolean requestFocusInWindow() {
        setDefaultButton();
        return comboBox.requestFocusInWindow();
    }

    private void setDefaultButton() {
        getRootPane().setDefaultButton(find);
    }
}
