package rentarel.ssi.corex.singlextal.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import rentarel.ssi.core.swing.TextListener;
import rentarel.ssi.core.swing.WarningSupport;
import rentarel.ssi.corex.instr.Axis;
import rentarel.ssi.corex.instr.GonioConfig;
import rentarel.ssi.corex.instr.GonioType;
import rentarel.ssi.corex.singlextal.ScanTemplate;
import rentarel.ssi.corex.singlextal.ScanWorkspace;

/**
 * A class which takes properties from a ScanWorkspace and creates components for them, keeping
 * the components and the workspace in sync. Several components may be registered for the same
 * property.
 */
public class ScanComponentFactory implements PropertyChangeListener
{
    /** The property to make into the end image number (read only) */
    // endNumber is not a property of the workspace.
    public final static String END_NUMBER_PROPERTY = "endNumber";

    /** The property to make into the composite goniometers control */
    public final static String GONIOMETERS_PROPERTY = "goniometers";

    /**
     * These keys are used only inside this class, to find the two gonio editors. They are not
     * workspace properties.
     */
    private final static String CRYS_GONIO_PROPERTY = "crysGonio";
    private final static String DET_GONIO_PROPERTY = "detGonio";

    private ScanWorkspace model;

    /**
     * Keys are property names, or the internal gonio keys. Each value is a LinkedList of the
     * components registered under that name, in creation order.
     */
    private final HashMap/*<String,List<JComponent>>*/map = new HashMap();

    private final GonioConfig crysGonio;
    private final GonioConfig detGonio;

    // warningSupport is only non-null when model is non-null.
    private WarningSupport warningSupport = null;

    /**
     * True while the components are being updated from the model. This is used to keep
     * notification loops from happening.
     */
    private boolean modelNotifying = false;
    /**
     * The property currently being set on the model by a component, which causes a change
     * notification. <code>null</code> otherwise.
     */
    private String changingModelProperty = null;

    /**
     * Constructs a factory for the given goniometers.
     * 
     * @param crysGonio the crystal goniometer
     * @param detGonio the detector goniometer
     */
    public ScanComponentFactory(GonioConfig crysGonio, GonioConfig detGonio)
    {
        this.crysGonio = crysGonio;
        this.detGonio = detGonio;
    }

    /**
     * Creates a component for the given parameter.
     * 
     * @param parameter the parameter which needs a component
     * @return the JComponent for the parameter.
     * @throws IllegalArgumentException if parameter is not recognized.
     */
    public JComponent create(String parameter)
    {
        JComponent comp = null;
        if (parameter.equals("rotAxis"))
        {
            comp = createRotAxis();
        }
        else if (parameter.equals("startAngle"))
        {
            comp = createStartAngle();
        }
        else if (parameter.equals("endAngle"))
        {
            comp = createEndAngle();
        }
        else if (parameter.equals("imageWidth"))
        {
            comp = createImageWidth();
        }
        else if (parameter.equals("imageStep"))
        {
            comp = createImageStep();
        }
        else if (parameter.equals("expTime"))
        {
            comp = createExpTime();
        }
        else if (parameter.equals("scanTemplate"))
        {
            comp = createScanTemplate();
        }
        else if (parameter.equals("numberImages"))
        {
            comp = createNumImages();
        }
        else if (parameter.equals("startImageNumber"))
        {
            comp = createStartNumber();
        }
        else if (parameter.equals(END_NUMBER_PROPERTY))
        {
            comp = createEndNumber();
        }
        else if (parameter.equals(GONIOMETERS_PROPERTY))
        {
            comp = createGoniometers();
        }
        else
        {
            throw new IllegalArgumentException(parameter + " is not recognized");
        }
        // Each call adds another component under the same name, so every control for a property is
        // kept in sync.
        add(comp, parameter);
        return comp;
    }

    /**
     * Sets the model and updates the fields from any relevant properties. This also enables the
     * property listeners
     * 
     * @param model the model to use <code>null</code> is allowed as a parameter.
     */
    public void setModel(ScanWorkspace model)
    {
        // Detach from the old workspace first so its changes no longer reach these components.
        if (this.model != null)
        {
            this.model.removePropertyChangeListener(this);
        }
        this.model = model;
        if (this.model != null)
        {
            this.model.addPropertyChangeListener(this);
            warningSupport = this.model.getWarningManager();
            // update all the components
            modelNotifying = true;
            if (this.crysGonio.getMoveableAxes(Axis.ROT).length > 1)
            {
                // The rotation axis is only a combo box if there is more than one rotation axis.
                updateCombo("rotAxis");
            }
            updateCombo("imageWidth");
            updateCombo("imageStep");
            updateTextField("startAngle");
            updateTextField("endAngle");
            updateNumImages();
            updateExpTime();
            updateTextField("startImageNumber");
            updateEndNumber();
            updateScanTemplate();
            modelNotifying = false;
            setCtrlsEnabled(model.isEditable());
        }
        else
        {
            warningSupport = null;
            setCtrlsEnabled(false);
            clearValues();
        }
        // This runs in both branches, so the editors receive a null model when the factory is
        // detached.
        updateGoniometers();
    }

    private JComponent createRotAxis()
    {
        JComponent comp;
        Axis[] rotAxes = this.crysGonio.getMoveableAxes(Axis.ROT);
        if (rotAxes.length == 1)
        {
            comp = new JLabel(rotAxes[0].toString());
        }
        else
        {
            // The action listener also fires when updateCombo selects an item programmatically, so
            // it must check modelNotifying.
            final JComboBox rotAxis = new JComboBox(rotAxes);
            rotAxis.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    if (!modelNotifying)
                    {
                        setProperty("rotAxis", (Axis) rotAxis.getSelectedItem());
                    }
                }
            });
            comp = rotAxis;
        }
        return comp;
    }

    private JComponent createStartAngle()
    {
        JTextField startAngle = new JTextField();
        startAngle.getDocument().addDocumentListener(new NumFieldHelper()
        {
            protected void updateModel(String text)
            {
                if (!modelNotifying)
                {
                    setProperty("startAngle", text);
                }
            }
        });
        return startAngle;
    }

    private JComponent createEndAngle()
    {
        JTextField endAngle = new JTextField();
        endAngle.getDocument().addDocumentListener(new NumFieldHelper()
        {
            protected void updateModel(String text)
            {
                if (!modelNotifying)
                {
                    setProperty("endAngle", text);
                }
            }
        });
        return endAngle;
    }

    private JComponent createImageWidth()
    {
        JComboBox imageWidth = new JComboBox(new String[]
        {"0.1", "0.2", "0.25", "0.3", "0.5", "1"});
        imageWidth.setEditable(true);
        ((JTextField) imageWidth.getEditor().getEditorComponent()).getDocument().addDocumentListener(
                new NumFieldHelper()
                {
                    protected void updateModel(String text)
                    {
                        if (!modelNotifying)
                        {
                            setProperty("imageWidth", text);
                        }
                    }
                });
        return imageWidth;
    }

    private JComponent createImageStep()
    {
        JComboBox imageStep = new JComboBox(new String[]
        {"0.5", "30.0", "45.0", "90.0"});
        imageStep.setEditable(true);
        ((JTextField) imageStep.getEditor().getEditorComponent()).getDocument().addDocumentListener(
                new NumFieldHelper()
                {
                    protected void updateModel(String text)
                    {
                        if (!modelNotifying)
                        {
                            setProperty("imageStep", text);
                        }
                    }
                });
        return imageStep;
    }

    private JComponent createNumImages()
    {
        JTextField numImages = new JTextField();
        numImages.getDocument().addDocumentListener(new NumFieldHelper()
        {
            protected void updateModel(String text)
            {
                if (!modelNotifying)
                {
                    setProperty("numberImages", text);
                }
            }
        });
        return numImages;
    }

    private JComponent createExpTime()
    {
        JTextField expTime = new JTextField();
        ExpTimeUnits.registerControl(expTime);

        expTime.getDocument().addDocumentListener(new NumFieldHelper()
        {
            protected void updateModel(String text)
            {
                if (!modelNotifying)
                {
                    try
                    {
                        double guiTime = Double.parseDouble(text);
                        // The field shows the time in GUI units, but the model stores it in its
                        // own units, so the value is converted before it is stored.
                        double modelTime = ExpTimeUnits.guiToModel(guiTime);
                        setProperty("expTime", String.valueOf(modelTime));
                    }
                    catch (NumberFormatException nfe)
                    {
                        // This is an error, pass it on.
                        setProperty("expTime", text);
                    }
                }
            }
        });

        return expTime;
    }

    private JComponent createStartNumber()
    {
        JTextField startNumber = new JTextField();
        startNumber.getDocument().addDocumentListener(new NumFieldHelper()
        {
            protected void updateModel(String text)
            {
                if (!modelNotifying)
                {
                    setProperty("startImageNumber", text);
                    updateNumImages();
                }
            }
        });
        return startNumber;
    }

    private JComponent createScanTemplate()
    {
        final JScanTemplateEditor scanTemplate = new JScanTemplateEditor();
        scanTemplate.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                if (model != null)
                {
                    if (!modelNotifying)
                    {
                        try
                        {
                            setProperty("scanTemplate", scanTemplate.getScanTemplate());
                        }
                        catch (ScanTemplate.FormatException fe)
                        {
                            // An unparsable template is reported under the "scanTemplate" key on
                            // the workspace's warning manager instead of being set on the model.
                            model.getWarningManager().putError("scanTemplate",
                                    "Scan template is illegal: " + fe.getMessage());
                        }
                    }
                }
            }
        });
        return scanTemplate;
    }

    private JComponent createEndNumber()
    {
        JTextField endNumber = new JTextField();
        // This field is derived from the start number and the number of images, so it is never
        // edited directly.
        endNumber.setEditable(false);
        return endNumber;
    }

    private JComponent createGoniometers()
    {
        final JGonioEditor crysGonioEditor = new JGonioEditor(GonioType.CRYSTAL, this.crysGonio);
        final JGonioEditor detGonioEditor = new JGonioEditor(GonioType.DETECTOR, this.detGonio);
        JPanel goniometers = new JPanel();
        goniometers.setLayout(new BoxLayout(goniometers, BoxLayout.Y_AXIS));
        // The crystal editor appears only with more than one moveable axis, the detector editor
        // with at least one. The border is drawn only when at least one of them is shown.
        if (this.crysGonio.getMoveableAxes().length > 1)
        {
            goniometers.add(crysGonioEditor);
            goniometers.add(Box.createVerticalStrut(4));
        }
        if (this.detGonio.getMoveableAxes().length > 0)
        {
            goniometers.add(detGonioEditor);
        }

        if (this.crysGonio.getMoveableAxes().length > 1
                || this.detGonio.getMoveableAxes().length > 0)
        {
            goniometers.setBorder(BorderFactory
                    .createTitledBorder("Goniometer"));
        }

        // Both editors are registered even when they are not added to the panel. updateGoniometers
        // and setCtrlsEnabled therefore still reach them.
        add(crysGonioEditor, CRYS_GONIO_PROPERTY);
        add(detGonioEditor, DET_GONIO_PROPERTY);
        return goniometers;
    }

    /*
     * Responsible for setting a JComboBox to the value of its property
     * 
     * @param propName The name of the property to set the combo boxes from
     */
    private void updateCombo(String propName)
    {
        Iterator it = iterator(propName);
        while (it.hasNext())
        {
            JComboBox box = (JComboBox) it.next();
            Object value = model.getProperty(propName);
            // A non-editable combo ignores a value that is not in its list and keeps its old
            // selection. An editable combo shows the value in its editor.
            box.setSelectedItem(value);
        }
    }

    /*
     * To be called any time a JTextField needs to be set to the value of its property
     * 
     * @param propName The name of the property to update
     */
    private void updateTextField(String propName)
    {
        Iterator it = iterator(propName);
        while (it.hasNext())
        {
            JTextField tf = (JTextField) it.next();
            Object val = model.getProperty(propName);
            tf.setText(val.toString());
        }
    }

    /*
     * Called when startImageNumber or numberImages is changed
     */
    private void updateNumImages()
    {
        String newNumImages = String.valueOf(model.getNumImages());
        try
        {
            Integer numImages = new Integer(model.getNumImages());
            Integer startNum = new Integer(model.getStartImageNumber());
            Integer endNum = new Integer(startNum.intValue() + numImages.intValue() - 1);
            newNumImages = numImages.toString();
        }
        catch (NumberFormatException nfe)
        {
            // ignore. If the number formats aren't good, they'll get an error.
        }
        Iterator it = iterator("numberImages");
        while (it.hasNext())
        {
            ((JTextField) it.next()).setText(newNumImages);
        }
    }

    /*
     * Called when expTime is changed
     */
    private void updateExpTime()
    {
        String newExpTime = "";
        try
        {
            // If the stored time does not parse, the exp time fields are left blank.
            double modelTime = Double.parseDouble(model.getExpTime());
            newExpTime = ExpTimeUnits.modelToGui(modelTime);
        }
        catch (NumberFormatException nfe)
        {
            //ignore, model will handle this problem.
        }
        Iterator it = iterator("expTime");
        while (it.hasNext())
        {
            ((JTextField) it.next()).setText(newExpTime);
        }
    }

    /*
     * Called when scanTemplate is changed.
     */
    private void updateScanTemplate()
    {
        Iterator it = iterator("scanTemplate");
        while (it.hasNext())
        {
            JScanTemplateEditor ste = (JScanTemplateEditor) it.next();
            ste.setScanTemplate(model.getScanTemplate());
        }
    }

    /*
     * Called when startNumber or numberImages is changed
     */
    private void updateEndNumber()
    {
        String newEndNum = "";
        try
        {
            // The end number is the last image of the run, counting the start image itself. For
            // example, a start of 1 with 90 images gives 90. If either value does not parse, the
            // field shows empty text.
            newEndNum = String.valueOf(Integer.parseInt(model.getStartImageNumber())
                    + Integer.parseInt(model.getNumImages()) - 1);
        }
        catch (NumberFormatException nfe)
        {
            // ignore. If the number formats aren't good, they'll get an error.
        }
        Iterator it = iterator(END_NUMBER_PROPERTY);
        while (it.hasNext())
        {
            ((JTextField) it.next()).setText(newEndNum);
        }
    }

    /*
     * Loop through the gonio editors to set their state.
     */
    private void updateGoniometers()
    {
        Iterator it = iterator(CRYS_GONIO_PROPERTY);
        while (it.hasNext())
        {
            ((JGonioEditor) it.next()).setState(this.model);
        }
        it = iterator(DET_GONIO_PROPERTY);
        while (it.hasNext())
        {
            ((JGonioEditor) it.next()).setState(this.model);
        }
    }

    private void add(JComponent field, String propName)
    {
        LinkedList members = (LinkedList) map.get(propName);
        if (members == null)
        {
            members = new LinkedList();
            map.put(propName, members);
        }
        members.add(field);
    }

    /**
     * Sets the controls to the state desired. The end number field is left untouched.
     */
    public void setCtrlsEnabled(boolean editable)
    {
        Iterator it1 = map.entrySet().iterator();
        while (it1.hasNext())
        {
            Map.Entry entry = (Map.Entry) it1.next();
            // The end number field is always read-only, so it is never enabled or made editable
            // here.
            if (!entry.getKey().toString().equals(END_NUMBER_PROPERTY))
            {
                Iterator comps = ((LinkedList) entry.getValue()).iterator();
                while (comps.hasNext())
                {
                    // set all of the list to the same enabled state
                    JComponent comp = (JComponent) comps.next();
                    // Text fields are also made non-editable, not only disabled.
                    if (comp instanceof JTextField)
                    {
                        ((JTextField) comp).setEditable(editable);
                    }
                    comp.setEnabled(editable);
                }
            }
        }
    }

    private void clearValues()
    {
        // setModel(null) clears the model before calling this. Without the flag, each cleared
        // field's listener would call setProperty on a null model. Only text fields are emptied;
        // combo boxes and the scan template editor keep their contents.
        modelNotifying = true;
        Iterator it1 = map.entrySet().iterator();
        while (it1.hasNext())
        {
            Map.Entry entry = (Map.Entry) it1.next();
            {
                Iterator comps = (((LinkedList) entry.getValue()).iterator());
                while (comps.hasNext())
                {
                    JComponent comp = (JComponent) comps.next();
                    if (comp instanceof JTextField)
                    {
                        ((JTextField) comp).setText("");
                    }
                    else if (comp instanceof JScanTemplateEditor)
                    {
                        // Don't worry about scan template
                    }
                }
            }
        }
        modelNotifying = false;
    }

    /*
     * Gets an iterator for all controls mapped to the given property.
     */
    private Iterator iterator(String propName)
    {
        // An unknown property gets an empty list, so callers loop zero times. As a side effect, an
        // entry for the name is left in the map.
        LinkedList controls = (LinkedList) map.get(propName);
        if (controls == null)
        {
            controls = new LinkedList();
            map.put(propName, controls);
        }
        return controls.iterator();
    }

    /**
     * Sets a property of the model. Note that this triggers propertyChange, so the changing
     * property is recorded to avoid recursive updates.
     */
    private void setProperty(String propName, Object value)
    {
        // Recording the property lets propertyChange skip pushing the value back into the field
        // being typed in. Swing throws IllegalStateException if a document is changed from inside
        // its own DocumentListener. Only one name is held, so a nested setProperty clears it for
        // the outer call.
        changingModelProperty = propName;
        this.model.setProperty(propName, value);
        changingModelProperty = null;
    }

    /**
     * Keeps the GUI up to date with changes made to model
     * 
     * @param evt The event regarding a property change
     */
    public void propertyChange(PropertyChangeEvent evt)
    {
        String property = evt.getPropertyName();
        Object value = evt.getNewValue();
        if (property.equals("imageWidth"))
        {
            // handled below
        }
        else if (property.equals("startImageNumber"))
        {
            updateEndNumber();
        }
        else if (property.equals("numberImages"))
        {
            updateEndNumber();
        }
        else if (property.equals("editable"))
        {
            setCtrlsEnabled(this.model.isEditable());
        }

        // The end number and enabled state are refreshed before this check because they depend on
        // the change itself, not on which component made it. Editing the start number in a field
        // must still update the read-only end number.
        if (property.equals(this.changingModelProperty))
        {
            // if this change came from a GUI component there are no changes to the GUI.
            return;
        }

        // Every setText and setSelectedItem below fires the components' own listeners. While this
        // flag is set, those listeners do not write the value back to the model, which stops the
        // update from looping.
        modelNotifying = true;
        if (property.equals("rotAxis") && this.crysGonio.getMoveableAxes(Axis.ROT).length > 1)
        {
            updateCombo("rotAxis");
        }
        else if (property.equals("imageWidth"))
        {
            updateCombo("imageWidth");
        }
        else if (property.equals("imageStep"))
        {
            updateCombo("imageStep");
        }
        else if (property.equals("startAngle"))
        {
            updateTextField("startAngle");
        }
        else if (property.equals("endAngle"))
        {
            updateTextField("endAngle");
        }
        else if (property.equals("numberImages"))
        {
            updateNumImages();
            updateEndNumber();
        }
        else if (property.equals("expTime"))
        {
            updateExpTime();
        }
        else if (property.equals("startImageNumber"))
        {
            updateTextField("startImageNumber");
            updateNumImages();
        }
        else if (property.equals("scanTemplate"))
        {
            updateScanTemplate();
        }
        modelNotifying = false;
    }

    private static abstract class NumFieldHelper extends TextListener
    {
        protected abstract void updateModel(String text);

        protected void textChanged(DocumentEvent e)
        {
            try
            {
                Document doc = e.getDocument();
                // The whole document text is sent on every change, so partial input such as "1."
                // reaches the model as it is typed.
                updateModel(doc.getText(0, doc.getLength()));
            }
            catch (BadLocationException ble)
            {
                // The range 0 to getLength always lies inside the document.
                assert false;
            }
        }

    }
}
