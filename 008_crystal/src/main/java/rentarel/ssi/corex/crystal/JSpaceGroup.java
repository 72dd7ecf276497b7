/*
 * A Swing editor for picking a crystal's space group from a list, using a filter type chosen in a
 * combo box. With Number or Name the list holds every group in that order and typing moves the
 * selection; with System or Laue group it shows only that group's members. Selecting an entry
 * writes the group into the Crystal, and changes to the crystal's space group rebuild the filter
 * view, with guiChanged suppressing that echo while the panel is itself the source. The last
 * filter type is kept in preferences, and an embedded JSpaceGroupLabel shows the current group.
 */
package rentarel.ssi.corex.crystal;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Comparator;
import java.util.prefs.Preferences;

import javax.swing.AbstractListModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.Position;

import rentarel.ssi.core.PrefProfile;
import rentarel.ssi.core.swing.JIntegerField;
import rentarel.ssi.core.swing.JValidatingPanel;
import rentarel.ssi.core.swing.TableLayout;

public class JSpaceGroup
    extends JValidatingPanel
    implements PropertyChangeListener
{
    /**
     * Shared by all instances; this class stores only the last filter type there, under
     * "filterType".
     */
    private static final Preferences prefs = PrefProfile.root().node("SpaceGroupEditor");
    
    private static final String SYSTEM = "System";
    private static final String NUMBER = "Number";
    private static final String NAME   = "Name";
    private static final String LAUE   = "Laue group";
       
    private static final String[] FILTER = { NUMBER, NAME, SYSTEM, LAUE };
    
    /**
     * sgsByNumber keeps the order getAll returns, while sgsByName is sorted by the static block
     * below.
     */
    static private final SpaceGroup[] sgsByNumber = SpaceGroup.getAll();
    static private final SpaceGroup[] sgsByName   = SpaceGroup.getAll();
    
    static {
        // The ordering is String.compareTo on each group's text, which is case-sensitive and
        // compares character by character, so "P 21" sorts before "P 3".
        Arrays.sort(sgsByName, new Comparator() {
            public boolean equals(Object obj) { return false; }
            public int compare(Object o1, Object o2) {
                return o1.toString().compareTo(o2.toString());
            }
        });
    }
    
    private Crystal crystal;
    
    private final JSpaceGroupLabel info;
    private final JLabel filterLabel = new JLabel("Filter:");
    private final JComboBox filter;
    private final JPanel filterPanel;

    private final JTextField name;
    private final JIntegerField number;
    private final JComboBox system;
    private final JComboBox laue;
    
    private boolean guiChanged = false;
    
    private final JList list;
    
    /**
     * Replaced by filterChanged, systemChanged and laueChanged, and getSelected reads it, so it
     * must always be the model the list is showing or a selected index maps to the wrong group.
     */
    private SGListModel listModel = new SGListModel(sgsByNumber);
    
    public JSpaceGroup(Crystal crystal) {
        super();
        info = new JSpaceGroupLabel(crystal);
        list = new JList();
        list.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                sgChanged();
            } });
        filterPanel = new JPanel(new BorderLayout());
        filter = new JComboBox(FILTER);
        // The saved type is applied before the listener is added on the next line, because a
        // filterChanged call at this point would read the crystal, which is still null.
        filter.setSelectedItem(prefs.get("filterType", NUMBER));
        filter.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                filterChanged();
            }});
        name = new JTextField();
        name.getDocument().addDocumentListener(new DocumentListener() {
            public void changedUpdate(DocumentEvent e) {
                nameChanged();
            }
            public void insertUpdate(DocumentEvent e) {
                nameChanged();
            }
            public void removeUpdate(DocumentEvent e) {
                nameChanged();
            }
        });
        number = new JIntegerField();
        number.getDocument().addDocumentListener(new DocumentListener() {
            public void changedUpdate(DocumentEvent e) {
                numberChanged();
            }
            public void insertUpdate(DocumentEvent e) {
                numberChanged();
            }
            public void removeUpdate(DocumentEvent e) {
                numberChanged();
            }
        });
        system = new JComboBox(CrystalSystem.getAll());
        system.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                systemChanged();
            }
        });
        laue = new JComboBox(Laue.getAll());
        laue.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                laueChanged();
            }
        });
        // Runs only after every widget exists, since setCrystal leads through modelChanged to
        // filterChanged, which uses the filter, list and field widgets.
        setCrystal(crystal);
        filterChanged();
        setEditable(true);
    }
            
    public void setCrystal(Crystal newCrystal) {
        // A null argument is replaced by a default Crystal, so crystal is never null once this
        // method returns.
        if (newCrystal == null) newCrystal = new Crystal();
        // The listener is removed from the previous crystal so that crystal's later changes no
        // longer rebuild this panel.
        if (crystal != null)
            crystal.removePropertyChangeListener(Crystal.SPACEGROUP_PROPERTY, this);
        crystal = newCrystal;
        crystal.addPropertyChangeListener(Crystal.SPACEGROUP_PROPERTY, this);
        // Keeps the label on the same Crystal as this panel, including the fresh one made for a
        // null argument.
        info.setCrystal(newCrystal);
        modelChanged();
    }
    
    public void setSpaceGroup(SpaceGroup group) { crystal.setSpaceGroup(group); }
    
    /**
     * Swaps the widget in filterPanel for the chosen filter type and brings the crystal's current
     * group into view and selection.
     */
    private void filterChanged() {
        Object type = filter.getSelectedItem();
        filterPanel.removeAll();
        SpaceGroup sg = crystal.getSpaceGroup();
        // In this branch and the Laue branch the list model is not set here; systemChanged or
        // laueChanged sets it from the combo box. getNextMatch then finds the first entry, from
        // index 0, whose label starts with the group's number, ignoring case.
        if (type.equals(SYSTEM)) {
            filterPanel.add(system);
            system.setSelectedItem(sg.getSystem());
            int i = list.getNextMatch(String.valueOf(sg.getNumber()), 0, Position.Bias.Forward);
            list.setSelectedIndex(i);
            list.ensureIndexIsVisible(i);
        } else if (type.equals(NAME)) {
            // The model is set before the text, because setText fires nameChanged, which searches
            // whatever model the list currently holds.
            listModel = new SGListModel(sgsByName);
            list.setModel(listModel);
            name.setText(sg.getName());
            filterPanel.add(name);
        } else if (type.equals(NUMBER)) {
            // Labels here begin with the number, so the text set on the next line selects the
            // first label in list order that starts with those digits.
            listModel = new SGListModel(sgsByNumber, true);
            list.setModel(listModel);
            number.setText(String.valueOf(sg.getNumber()));
            filterPanel.add(number);
        } else if (type.equals(LAUE)) {
            filterPanel.add(laue);
            laue.setSelectedItem(sg.getLaue());
            int i = list.getNextMatch(String.valueOf(sg.getNumber()), 0, Position.Bias.Forward);
            list.setSelectedIndex(i);
            list.ensureIndexIsVisible(i);
        }
        // Needed because filterPanel's child was removed and replaced, which changes its layout.
        filterPanel.revalidate();
        // save the filter type
        prefs.put("filterType", filter.getSelectedItem().toString());
    }
    
    /**
     * The list displays strings, so the index is mapped back through listModel; when nothing is
     * selected the index is -1 and the result is null.
     */
    private SpaceGroup getSelected() {
        SpaceGroup selected = null;
        int i = list.getSelectedIndex();
        if (i != -1) {
            selected = listModel.getSpaceGroup(i);
        }
        return selected;
    }
    
    /**
     * The typed text is matched as a case-insensitive prefix. When nothing matches, the selection
     * is cleared, so sgChanged reports the group as invalid and the crystal keeps its previous
     * group.
     */
    private void nameChanged() {
        int i = list.getNextMatch(name.getText(), 0, Position.Bias.Forward);
        if (i == -1) list.clearSelection(); else list.setSelectedIndex(i);
        list.ensureIndexIsVisible(i);
    }
    
    private void numberChanged() {
        int i = list.getNextMatch(number.getText(), 0, Position.Bias.Forward);
        if (i == -1) list.clearSelection(); else list.setSelectedIndex(i);
        list.ensureIndexIsVisible(i);
    }
    
    /**
     * Shows only the system's groups, each labelled with its number.
     */
    private void systemChanged()
    {
        CrystalSystem sys = (CrystalSystem)system.getSelectedItem();
        listModel = new SGListModel(sys.getSpacegroups(), true);
        list.setModel(listModel);
    }

    private void laueChanged()
    {
        Laue l = (Laue)laue.getSelectedItem();
        listModel = new SGListModel(l.getSpacegroups(), true);
        list.setModel(listModel);
    }

    /**
     * guiChanged stays true while the crystal is updated, so the change event that returns through
     * propertyChange does not rebuild the filter view and reset the list in the middle of its own
     * selection event. Earlier warnings are cleared first, so only the current state's error
     * remains.
     */
    private void sgChanged() {
        guiChanged = true;
        SpaceGroup selected = getSelected();
        warningSupport.removeAll();
        if (selected != null) {
            crystal.setSpaceGroup(selected);
        } else {
            warningSupport.putError(this, "Space group is invalid");
        }
        guiChanged = false;
    }
    
    /**
     * Rebuilds the whole layout so it can be toggled repeatedly: the editable form shows the
     * filter row, the list and the info label, and the read-only form shows only the info label.
     */
    public void setEditable(boolean editable)
    {
        removeAll();
        if (editable) {
            setLayout(new TableLayout(new double[][] {{5, TableLayout.PREFERRED, 2, 0.5, 2, 0.5, 5},
                    {5, TableLayout.PREFERRED, 5, TableLayout.FILL, 5, TableLayout.PREFERRED}}));
            add(filterLabel, "1 1 r c");
            add(filter, "3 1 f c");
            add(filterPanel, "5 1 f c");
            add(new JScrollPane(list), "1 3 5 3");
            add(info, "1 5 5 5");
        } else {
            setLayout(new TableLayout(new double[][] {{5, TableLayout.PREFERRED, 5}, {5, TableLayout.PREFERRED, 5}}));
            add(info, "1 1 1 1");
        }
        revalidate();
    }
    /**
     * Enable the individual elements of this display.
     */
    public void setEnabled(boolean enable)
    {
        // Only the filter controls and the list are switched; the info label stays as it is.
        filter.setEnabled(enable);
        filterLabel.setEnabled(enable);
        name.setEnabled(enable);
        number.setEnabled(enable);
        system.setEnabled(enable);
        laue.setEnabled(enable);
        list.setEnabled(enable);
    }
    
    public void propertyChange(PropertyChangeEvent e) {
        // The panel registers only for SPACEGROUP_PROPERTY, so no other property name should
        // arrive here.
        assert e.getPropertyName().equals(Crystal.SPACEGROUP_PROPERTY);
        modelChanged();
    }
    
    private void modelChanged() {
        if (!guiChanged)
            filterChanged();
    }
    
    /**
     * Holds the groups next to precomputed display strings, so list index i stands for sgs[i].
     * With numbers, a group numbered 14 whose text is "P 21/c" is shown as "14  P 21/c". The
     * arrays are never changed after construction, so the model fires no change events.
     */
    private static class SGListModel extends AbstractListModel {
        
        private final SpaceGroup[] sgs;
        private final String[] strings;
        
        public SGListModel(SpaceGroup[] sgs) { this(sgs, false); }
        
        public SGListModel(SpaceGroup[] groups, boolean withNumbers) { 
            sgs = groups;
            String[] labels = new String[groups.length];
            if (withNumbers) {
                for (int j=0; j < groups.length; j++) {
                    labels[j] = groups[j].getNumber() + "  " + groups[j].toString();
                }
            } else {
                for (int j=0; j < groups.length; j++) {
                    labels[j] = groups[j].toString();
                }
            }
            strings = labels;
        }
        
        public SpaceGroup getSpaceGroup(int i) {
            return sgs[i];
        }
        
        public int getSize() { return sgs.length; }

        public Object getElementAt(int index) {
            return strings[index];
        }
    }
}
