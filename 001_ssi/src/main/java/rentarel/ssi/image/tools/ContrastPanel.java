/*
 * Keeps a contrast slider, two integer text fields and the image's display clamp values in step
 * with one another. Each of the three sources pushes its change to the other two through a
 * listener. The three boolean guards mark which source is currently driving, so that an update
 * never echoes back to where it came from. createPanel binds the slider and the listeners to the
 * display properties of the current image. It runs again whenever the image changes, so load must
 * have set the helper before it is called.
 */
package rentarel.ssi.image.tools;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import rentarel.ssi.core.swing.JIntegerField;
import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.image.DisplayProperties;
import rentarel.ssi.imageio.SsiMetadata;

public class ContrastPanel extends AbstractImageTool
{
    /**
     * Replaced on each createPanel call; the previous slider is detached from contrastListener
     * first.
     */
    private JContrast contrast;
    private JIntegerField low = new JIntegerField();
    private JIntegerField high = new JIntegerField();
    private DisplayProperties props;
    private JPanel infoPanel;
    @SuppressWarnings("unused")
	private final LocalContrastAction action;

    /**
     * All three document events go to one handler, so every keystroke, deletion or attribute
     * change in a field is applied to the slider straight away.
     */
    public ContrastPanel()
    {
        low.getDocument().addDocumentListener(new DocumentListener()
        {
            public void changedUpdate(DocumentEvent e)
            {
                lowChanged();
            }
            
            public void insertUpdate(DocumentEvent e)
            {
                lowChanged();
            }
            
            public void removeUpdate(DocumentEvent e)
            {
                lowChanged();
            }
        });
        high.getDocument().addDocumentListener(new DocumentListener()
        {
            public void changedUpdate(DocumentEvent e)
            {
                highChanged();
            }
            
            public void insertUpdate(DocumentEvent e)
            {
                highChanged();
            }
            
            public void removeUpdate(DocumentEvent e)
            {
                highChanged();
            }
        });
        // The action starts without a helper; load supplies it and registers it as a change
        // listener before the button that uses it is built.
        action = new LocalContrastAction(null);
    }

    /**
     * Returns early while the slider or the display properties are writing into the fields,
     * because setValue on a field fires these document events too. textChanging tells
     * contrastListener not to overwrite the field the user is typing in. Partial text such as ""
     * or "-" throws NumberFormatException and leaves the slider where it was.
     */
    private void lowChanged()
    {
        if (contrastChanging || modelChanging)
            return;
        textChanging = true;
        try
        {
            contrast.setLowClamp(low.intValue());
        }
        catch (NumberFormatException e)
        {
            // ignore
        }
        textChanging = false;
    }

    private void highChanged()
    {
        if (contrastChanging || modelChanging)
            return;
        textChanging = true;
        try
        {
            contrast.setHighClamp(high.intValue());
        }
        catch (NumberFormatException e)
        {
            // ignore
        }
        textChanging = false;
    }

    /**
     * super.load runs first because createPanel reads the image through helper. infoPanel is built
     * only on the first load and reused afterwards; on later images, imageChanged refreshes its
     * content instead.
     */
    @Override
	public void load(ImageToolHelper helper)
    {
        super.load(helper);
        action.setHelper(helper);
        helper.addChangeListener(action);
        if (infoPanel == null)
        {
            infoPanel = new JPanel(new BorderLayout(0, 0));
            JPanel panel = createPanel();
            infoPanel.add(panel);
        }
        helper.addToInfoPanel(infoPanel);
    }

    @Override
	public void unload(ImageToolHelper helper)
    {
        super.unload(helper);
        helper.removeChangeListener(action);
        helper.removeFromInfoPanel(infoPanel);
    }

    @Override
	public ToolType getType()
    {
        return ToolType.MODELESS;
    }

	// Guards that stop the slider, the text fields and the display properties from updating each other in a loop
	private boolean contrastChanging  = false;
	private boolean textChanging  = false;
	private boolean modelChanging  = false;
    /**
     * The text fields are refreshed unless the edit came from them. The display properties receive
     * the clamps only when the user has finished dragging (isAdjusting is false) and the change
     * did not start in the properties, so one drag produces a single "Clamps" update rather than
     * one per mouse step.
     */
    private final ChangeListener contrastListener = new ChangeListener() {
		@Override
		public void stateChanged(ChangeEvent ce) {
			contrastChanging  = true;
            if (!textChanging)
            {
                low.setValue(contrast.getLowClamp());
                high.setValue(contrast.getHighClamp());
            }
            if (!contrast.isAdjusting() && !modelChanging)
                props.setClamps(contrast.getLowClamp(), contrast.getHighClamp());
            contrastChanging  = false;
		}
	};
	
    /**
     * Rounds the double clamps to the slider's integers, so 12.6 becomes 13. The canvas is
     * repainted on every clamp change, including those the slider started itself.
     */
    private final PropertyChangeListener propsListener = new PropertyChangeListener() {
		@Override
		public void propertyChange(PropertyChangeEvent pce) {
			assert props != null;
            if (!contrastChanging) 
            {
            	modelChanging = true;
                int low = (int)Math.round(props.getClampLow());
                int high = (int)Math.round(props.getClampHigh());
                contrast.setClamps(low, high);
                modelChanging = false;
            }
            helper.getImageCanvas().getComponent().repaint();	
		}
	};
	
	
    /**
     * Detaches from the previous slider and display properties first; otherwise the old image's
     * properties would keep driving propsListener. The modelChanging flag around the setValue
     * calls stops the fields' document events from writing the same values back into the slider.
     */
    private JPanel createPanel()
    {
		if (contrast != null) {
			contrast.removeChangeListener(contrastListener);
			contrast = null;
		}

		if (props != null) {
			props.removePropertyChangeListener("Clamps", propsListener);
			props = null;
		}

		props = SsiMetadata.getDisplayProperties(helper.getIIOImage().getMetadata());
		props.addPropertyChangeListener("Clamps", propsListener);

        // The bounds are truncated by the cast while the current clamps are rounded, so a maximum
        // of 255.9 becomes 255 but a high clamp of 255.6 becomes 256.
        int minClamp = (int)props.getMinClamp();
        int maxClamp = (int)props.getMaxClamp();
        int l = (int)Math.round(props.getClampLow());
        int h = (int)Math.round(props.getClampHigh());
        contrast = new JContrast(minClamp, maxClamp, l, h);
        contrast.setPreferredSize(new Dimension(200, 25));
        contrast.addChangeListener(contrastListener);
        modelChanging = true;
        low.setValue(l);
        high.setValue(h);
        modelChanging = false;
        
        // Writes straight to the display properties; any repaint that follows depends on listeners
        // of the invert property rather than on propsListener, which only listens to "Clamps".
        final JCheckBox invertCheck = new JCheckBox("Invert");
        invertCheck.setSelected(props.isInvert());
        invertCheck.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                boolean b = invertCheck.isSelected();
                props.setInvert(b);
            }
        });
        JPanel invert = new JPanel(new FlowLayout(FlowLayout.LEFT));
        invert.add(invertCheck);
        
        JButton button = new JButton(action);
        // Clears the action's name on the button, so the toolbar does not show it as text.
        button.setText(null);
        JToolBar bar = new JToolBar();
        bar.setFloatable(false);
        bar.add(button);


        JPanel panel = new JPanel();
        // Columns are a 5-pixel margin, a filling column for the slider, a 5-pixel gap, a
        // preferred-width column for the toolbar and a 5-pixel margin. There is one
        // preferred-height row between 5-pixel margins; "1 1 f c" fills the slider's cell
        // horizontally and centres it vertically.
        double rows[][] =
            {   { 5, TableLayout.FILL,  5, TableLayout.PREFERRED, 5}, 
                { 5, TableLayout.PREFERRED,  5} }; 
        panel.setLayout(new TableLayout(rows));
        panel.add(contrast, "1 1 f c");
        panel.add(bar, "3 1 c c");
        return panel;
    }

	@Override
	protected void imageChanged() {
		super.imageChanged();
		if (infoPanel != null) {
			infoPanel.removeAll();
			infoPanel.add(createPanel());
			infoPanel.revalidate();
			infoPanel.repaint();
		}
	}
}
