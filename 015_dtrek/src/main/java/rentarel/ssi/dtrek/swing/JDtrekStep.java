/*
 * Base panel for editing one D*TREK step bean: a subclass supplies its own fields in customPanel
 * and advPanel and receives the step through setStep, while this class handles the name, input
 * header and resolution common to all steps. setObject must be called before the controls are
 * used; it moves the property listeners from any previous step to the new one and loads the shared
 * editors. A headerChanging flag stops the header combo and the step's header property from
 * echoing updates back to each other, and listener work is posted to the event dispatch thread.
 * Extra parameters live in additionalPanel, shown in a non-modal dialog on request.
 */
package rentarel.ssi.dtrek.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Customizer;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyEditor;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import rentarel.ssi.core.swing.JHeadingPanel;
import rentarel.ssi.core.swing.JValidatingPanel;
import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.core.swing.WarningSupport;
import rentarel.ssi.corex.recipe.swing.StepPropertyEditorFactory;
import rentarel.ssi.dtheaderedit.DtHeaderEditor;
import rentarel.ssi.dtrek.DtrekStep;
import rentarel.ssi.dtrek.ProcessingHistory;
import rentarel.ssi.jdtrektools.DtFormatException;
import rentarel.ssi.singlextal.sample.ProcessingDirectory;
import rentarel.ssi.singlextal.sample.swing.NewSampleAction;

// This is the base class for the various panels that allow the user to edit
// the parameters of each D*TREK executable.
public abstract class JDtrekStep extends JValidatingPanel 
        implements Customizer {
    /**
     * The only two keys setStandardComponentVisible accepts; the private constructor of
     * StandardComponent keeps the set closed, so keys are compared by identity.
     */
    protected static final StandardComponent HEADER = new StandardComponent("header");
    protected static final StandardComponent RESOLUTION = new StandardComponent("resolution");
    
    private DtrekStep step;
    
    private final JTextField name = new JTextField();
    private final PropertyEditor header =
        StepPropertyEditorFactory.createComponent("header", warningSupport);
    private final JComboBox headerCombo;
    /**
     * True while code, not the user, is changing the combo or the header property, so the matching
     * listener skips its write-back; without it, selecting an item would set the header, whose
     * change event would reselect the item.
     */
    private boolean headerChanging = false;
    private final Component headerComp = header.getCustomEditor();
    private final JButton editHeader;
    private final DtCmdLineSupport customCommand;
    private final PropertyEditor resEditor;
    private final Component resEditorComponent;
    private final JPanel resolutionPanel;
    /**
     * Left empty here for subclasses to fill; it takes all spare height between the header row and
     * the parameters button.
     */
    protected final JPanel customPanel = new JPanel();
    protected final JPanel advPanel = new JPanel();
    private final JPanel westPanel;
    private final JPanel additionalPanel;
    private final JHeadingPanel additionalHeading;
    private final DtCmdLineSupport cmdLineSupport = new DtCmdLineSupport();
    private final JLabel nameLabel = new JLabel("Name:");
    private final JLabel headerLabel = new JLabel("Input header:");
    
    // Listens to changes to the "custom" property of the underlying
    // DtrekStep.
    private final PropertyChangeListener customListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            // Posted to the event dispatch thread because the step may fire from any thread, and
            // Swing components must be touched only there.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    // A custom step has its shared controls disabled; turning custom off enables
                    // them again.
                    JDtrekStep.this.setEnabled(!step.isCustom());
                }
            });
        }
    };
    
    // Listens to changes to the "header" property.
    private final PropertyChangeListener headerListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    // Skipped while the combo itself is setting the header, so the step's change
                    // event is not echoed back into the combo.
                    if (!headerChanging) {
                        headerChanging = true;
                        headerCombo.setSelectedItem(step.getHeader());
                        headerChanging = false;
                    }
                }
            });
        }
    };
    
    private final PropertyChangeListener procDirListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            // Registered only for processingDirectory in setObject, so any other name here means a
            // wrong registration.
            assert(evt.getPropertyName().equals("processingDirectory"));
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    processingDirectoryChanged();
                }
            });
        }
    };
    
    public JDtrekStep() {
        name.getDocument().addDocumentListener(new NameListener());
        
        // The selected header is set in setObject.
        headerCombo = new JComboBox(new HeaderModel());
        // Editable so a header path that is not in the history can be typed.
        headerCombo.setEditable(true);
        
        headerCombo.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if (!headerChanging) {
                    headerChanging = true;
                    Object item = headerCombo.getSelectedItem();
                    // The selection may be a File from the model or a String typed by the user, so
                    // it goes through toString; HeaderModel.refresh raises headerChanging so its
                    // rebuilds never reach this line.
                    step.setHeader(new File(item.toString()));
                    headerChanging = false;
                }
            }
        });
        
        editHeader = new JButton("Edit...");
        editHeader.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                editHeader();
            }
        });
        
        additionalHeading = new JHeadingPanel("Parameters", warningSupport);
        
        resEditor = StepPropertyEditorFactory.createComponent("resolution", warningSupport);
        resEditorComponent = resEditor.getCustomEditor();
        
        // Give the resolution panel a preferred width of at least 140.
        resolutionPanel = new JPanel() {
            public Dimension getPreferredSize() {
                Dimension ret = super.getPreferredSize();
                ret.width = Math.max(ret.width, 140);
                return ret;
            }
        };
        resolutionPanel.setLayout(new BorderLayout());
        resolutionPanel.add(resEditorComponent);
        resolutionPanel.setBorder(BorderFactory.createTitledBorder("Resolution"));
        
        westPanel = new JPanel();
        // TableLayout constraints give column and row, then either alignment letters or an end
        // cell, so the name field spans columns 3 to 5 and the resolution panel spans 1 to 5
        // beneath it.
        westPanel.setLayout(new TableLayout(new double[][] { {0,TableLayout.PREFERRED,4,TableLayout.FILL,4,TableLayout.PREFERRED,0},
                {0,TableLayout.PREFERRED,4,TableLayout.PREFERRED,0}}));
        westPanel.add(nameLabel, "1 1 l c");
        westPanel.add(name, "3 1 5 1");
        westPanel.add(resolutionPanel, "1 3 5 3");
        
        // The button only opens the dialog; the panels it shows are built below once and reused.
        JButton additionalParameters = new JButton("Additional parameters...");
        additionalParameters.addActionListener(new ActionListener() {
            
            public void actionPerformed(ActionEvent e) {
                showAdditionalParameters();
            }
        });
        
        customCommand = new DtCmdLineSupport();
                
        JPanel headerPanel = new JPanel();
        headerPanel.setLayout(new TableLayout(new double[][] { {0, TableLayout.PREFERRED, 4, 150,
                4, TableLayout.PREFERRED, 0}, {0,TableLayout.PREFERRED,0}}));
        headerPanel.add(headerLabel, "1 1 l c");
        headerPanel.add(headerCombo, "3 1 f c");
        headerPanel.add(editHeader, "5 1 c c");
        
        // Three rows: header controls at the top, customPanel filling the middle, and the
        // parameters button right-aligned at the bottom.
        setLayout(new TableLayout(new double[][] { {4,TableLayout.FILL,4}, 
                {4,TableLayout.PREFERRED,4,TableLayout.FILL,4, TableLayout.PREFERRED, 4}}));
        add(headerPanel, "1 1 l c");
        add(customPanel, "1 3 f f");        
        add(additionalParameters, "1 5 r c");
        
        // Not added to this panel; showAdditionalParameters places it in a dialog.
        additionalPanel = new JPanel(new BorderLayout(5, 5));
        additionalPanel.add(advPanel);
        additionalPanel.add(additionalHeading, BorderLayout.NORTH);
        additionalPanel.add(westPanel, BorderLayout.WEST);
        additionalPanel.add(cmdLineSupport.createStandardPanel(), 
                BorderLayout.SOUTH);
    }
    
    public JPanel getAdvancedPanel() {
        return advPanel;
    }
        
    private void editHeader() {
        // Only edits when a step is set and it has a processing directory; otherwise the user is
        // told no sample is open.
        if (step != null && step.getProcessingDirectory() != null ) {
            File h = step.getHeaderAbsolute();
            try {
                DtHeaderEditor.edit(h, this);
            }
            catch (FileNotFoundException e) {
                JOptionPane.showMessageDialog(this, h.getName() 
                        + " doesn't exist");
            }
            catch (IOException e) {
                JOptionPane.showMessageDialog(this, 
                        "Couldn't edit " + h.getName() + ": " + e.getMessage());                
            }
            catch (DtFormatException e) {
                JOptionPane.showMessageDialog(this, 
                        "Couldn't edit " + h.getName() + ": " + e.getMessage()); 
            }
        }
        else {
            JOptionPane.showMessageDialog(this, "No sample is " +
            "currently open");            
        }
    }
    
    private void showAdditionalParameters() {
        final JDialog dlg;
        Window w = SwingUtilities.windowForComponent(this);
        // The dialog is owned by the enclosing Frame or Dialog so it stays with that window; it is
        // non-modal, so the main panel stays usable while it is open.
        if (w instanceof Frame) {
            dlg = new JDialog((Frame)w, false);
        }
        else {
            dlg = new JDialog((Dialog)w, false);            
        }
        dlg.setTitle(step.getName());
        dlg.setDefaultCloseOperation(
                WindowConstants.DISPOSE_ON_CLOSE);
        JButton ok = new JButton("OK");
        ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dlg.dispose();
            };
        });
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        buttonPanel.add(ok);
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BorderLayout());
        // Adding additionalPanel to a new container removes it from any earlier dialog, so the one
        // panel instance is reused each time the dialog opens.
        mainPanel.add(additionalPanel);
        mainPanel.add(buttonPanel, BorderLayout.SOUTH);
        mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        dlg.setContentPane(mainPanel);
        dlg.pack();
        dlg.setLocationRelativeTo(w);
        dlg.setVisible(true);
    }
    
    /**
     * Hides or shows one group of shared controls; HEADER covers its label, combo and Edit button
     * together, and any other key throws IllegalArgumentException.
     */
    protected void setStandardComponentVisible(StandardComponent key, 
            boolean visible) {
        if (key == HEADER) {
            headerLabel.setVisible(visible);
            headerCombo.setVisible(visible);
            editHeader.setVisible(visible);
        }
        else if (key == RESOLUTION) {
            resolutionPanel.setVisible(visible);
        }
        else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Affects the whole west panel of the parameters dialog, that is, the name row and the
     * resolution editor at once.
     */
    protected void setStandardComponentsVisible(boolean visible) {
        westPanel.setVisible(visible);
    }
    
    protected void processingDirectoryChanged() {
        String key = "openSampleKey";     
        ProcessingDirectory dir = step.getProcessingDirectory();
        // The warning is removed first and added back only when no directory is set, so opening a
        // sample clears it.
        warningSupport.remove(key);
        if (dir == null) {
            Action action = new NewSampleAction();
            JButton createNew = new JButton(action);
            JLabel noSample = new JLabel("There is no sample open");
            JPanel msg = new JPanel() {
                // Gives the panel a readable text form matching the warning message.
                public String toString() {
                    return "There is no sample open";
                }
            };
            msg.add(noSample);
            msg.add(createNew);
            warningSupport.putWarning(key, new WarningSupport.ComponentFactory() {
                public Component createComponent() {
                    return msg;
                }
            }, "There is no sample open");
        }
    }
    
    /**
     * bean must be a non-null DtrekStep; a null or another type fails at the cast or at the first
     * use.
     */
    public void setObject(Object bean) {
        // Detaches from the previous step first so its property changes no longer reach this
        // panel.
        if (step != null) {
            step.removePropertyChangeListener("custom", customListener);
            step.removePropertyChangeListener("processingDirectory", procDirListener);
            step.removePropertyChangeListener("header", headerListener);
        }
        // Assigned before name.setText below because that call fires NameListener, which writes
        // the name into step.
        this.step = (DtrekStep) bean;
        step.addPropertyChangeListener("custom", customListener);
        step.addPropertyChangeListener("processingDirectory", procDirListener);
        step.addPropertyChangeListener("header", headerListener);
        resEditor.setValue(bean);
        customCommand.setModel(step);
        // Subclasses receive the step here, after the listeners and the resolution and command
        // editors are set but before the name and header are loaded.
        setStep(step);

        name.setText(step.getName());
        header.setValue(step);
        // Raised around the selection so loading the step's header does not write it straight back
        // to the step.
        headerChanging = true;
        headerCombo.setSelectedItem(step.getHeader());
        headerChanging = false;

        // Take care of the custom command line panel
        cmdLineSupport.setModel(step);
        // Called directly because no processingDirectory event fires for the value the new step
        // already holds.
        processingDirectoryChanged();
        
        additionalHeading.setHeadingText(step.getName() + " Parameters");
    }
    
    protected void updateCmdLine() {
        cmdLineSupport.update();
    }
    
    protected abstract void setStep(DtrekStep step);
    
    /**
     * JComponent.setEnabled does not cascade to children, so the header and resolution controls
     * are switched explicitly.
     */
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        headerCombo.setEnabled(enabled);
        editHeader.setEnabled(enabled);
        headerLabel.setEnabled(enabled);
        resEditorComponent.setEnabled(enabled);
    }
    
    /**
     * Called when the name GUI changes.
     */
    private void nameGuiChanged() {
        // Warnings are keyed by the name field, so each edit clears the previous error; an empty
        // name keeps the step's last name and shows an error instead.
        warningSupport.remove(name);
        if (name.getText().length() > 0) {
            this.step.setName(name.getText());
        }
        else {
            this.warningSupport.putError(name, "No name is specified");
        }
    }
    
    /**
     * Combo box model that is connected to the ProcessingHistory.
     */
    private class HeaderModel extends DefaultComboBoxModel {
        /**
         * Obtained from ProcessingHistory.getLinked, and this model keeps a listener on it for its
         * whole life.
         */
        private final ProcessingHistory history;
        
        private HeaderModel() {
            this.history = ProcessingHistory.getLinked();
            refresh();
            history.addListDataListener(new ListDataListener() {
                public void intervalAdded(ListDataEvent e) {
                    refresh();
                }
                public void intervalRemoved(ListDataEvent e) {
                    refresh();
                }
                public void contentsChanged(ListDataEvent e) {
                    refresh();
                }
            });
        }
        
        /**
         * Makes this model follow whatever is in the linked history.
         */
        private void refresh() {
            // Raised so the item events from clearing and refilling the list do not call
            // step.setHeader, which would also fail if the history changes before any step is set.
            headerChanging = true;
            this.removeAllElements();
            int size = history.getSize();
            for (int i=0; i<size; i++) {
                ProcessingHistory.Step s =
                    (ProcessingHistory.Step) history.getElementAt(i);
                // Steps without a header are skipped; repeated headers are all added.
                if (s.getHeader() != null) {
                    File h = new File(s.getHeader());
                    addElement(h);
                }
            }
            // dtprocess.head is always the last entry, so the list is never empty even with no
            // history.
            addElement(new File("dtprocess.head"));
            headerChanging = false;
        }
    }
    
    /**
     * Type that make names for things on the additionalPanel.
     */
    protected static class StandardComponent {
        private final String name;
        
        private StandardComponent(String name) {
            this.name = name;
        }
        
        /**
         * Returns the name given to the constant, such as header.
         */
        public String toString() {
            return name;
        }
    }
    
    /**
     * Listens for changes to the name GUI. There is one of these for
     * every DtRekStep GUI, but unfortunately we can't make it static
     * because it relies on the instance.
     */
    private class NameListener implements DocumentListener {
        /**
         * All three document events lead to the same handler, since any kind of text change means
         * the name must be checked and stored again.
         */
        @Override
        public void changedUpdate(DocumentEvent e) {
            nameGuiChanged();
        }

        @Override
        public void insertUpdate(DocumentEvent e) {
            nameGuiChanged();
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
            nameGuiChanged();
        }
    }
}
