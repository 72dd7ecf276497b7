package rentarel.ssi.corex.singlextal.swing;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import rentarel.ssi.core.swing.TextListener;
import rentarel.ssi.core.util.Greek;
import rentarel.ssi.corex.instr.Axis;
import rentarel.ssi.corex.instr.GonioConfig;
import rentarel.ssi.corex.instr.GonioType;
import rentarel.ssi.corex.singlextal.Scan;
import rentarel.ssi.corex.singlextal.ScanWorkspace;

/**
 * Displays goniometer parameter fields for a Scan.
 */
public class JGonioEditor extends JPanel
{
	private static final int EDIT_FIELD_WIDTH = 50;

	private final JLabel[] labels;
	private final JLabel[] unitLabels;
	private final JTextField[] positions;

	private ScanWorkspace scan;
	private final GonioConfig gonioConfig;
	private final GonioType gonioType;
	private final Axis[] axes;

	// When the Scan model is updated, or when the text field is updated,
	// set a flag that indicates if text fields are being set from this panel
	// or from an outside source. This eliminates cyclic updates.
	private boolean modelNotifying = false;
	/**
	 * Set while a typed value is written to the scan. The property event that comes back then does
	 * not call setText on the field being typed in, because Swing rejects changes to a document
	 * from inside its own DocumentListener.
	 */
	private boolean textChange = false;

	/**
	 * Maps the Scan property name for this goniometer type and axis to that axis's text field.
	 */
	private final Map positionsByPropertyName = new HashMap();

	/**
	 * Construct a parameter editor panel.
	 * 
	 * @param gonioType
	 *                   what type of goniometer this is for
	 * @param gonioConfig
	 *                   the goniometer configuration supplying the axes
	 */
	public JGonioEditor(GonioType gonioType, GonioConfig gonioConfig)
	{
		this.gonioType = gonioType;
		this.gonioConfig = gonioConfig;
		this.axes = gonioConfig.getMoveableAxes();

		int nTextFields = this.axes.length;

		this.labels = new JLabel[nTextFields];
		this.unitLabels = new JLabel[nTextFields];
		this.positions = new JTextField[nTextFields];

		for (int i = 0; i < nTextFields; i++)
		{
			this.labels[i] = new JLabel();
			this.unitLabels[i] = new JLabel();
			this.positions[i] = new JTextField();

			final int idx = i;
			this.positions[i].getDocument().addDocumentListener(
					new TextListener()
					{
						protected void textChanged(DocumentEvent e)
						{
							// Text written by this panel from the model is not sent back to the
							// scan.
							if (!modelNotifying)
							{
								try
								{
									Document document = e.getDocument();
									String text = document.getText(0,
											document.getLength());
									setPosition(idx, text);
								}
								catch (BadLocationException ex)
								{
									// getText(0, getLength()) always lies within the document.
									assert (false);
								}
							}
						}
					});

			String propName = Scan.getPropertyName(gonioType, this.axes[i]);
			this.positionsByPropertyName.put(propName, this.positions[i]);
		}

		setup();

		// No scan is set yet, so every field starts read-only and unfocusable.
		updateEditable(null);

		// Init UI controls
		setLayout(new BorderLayout());
		this.add(Utilities.createContainer(this.labels, this.positions,
				this.unitLabels));
	}

	/**
	 * Handle changes to underlying Scan model
	 * 
	 * @param evt
	 *                   the event
	 */
	private void propertyChanged(PropertyChangeEvent evt)
	{
		String propName = evt.getPropertyName();
		// A new rotation axis changes which field shows "----", so every field is rewritten and
		// editability recomputed.
		if (propName.equals("rotAxis"))
		{
			this.modelNotifying = true;
			updateText();
			this.modelNotifying = false;

			updateEditable((Axis)evt.getNewValue());
		}
		else if (this.positionsByPropertyName.containsKey(propName))
		{
			if (!this.textChange)
			{
				// Don't set text on field that is currently the one that
				// changed the Scan model, nor on the rotation axis field.
				Axis rotAxis = this.scan.getRotAxis();
				// The rotation axis field keeps its "----" placeholder.
				if (this.gonioConfig
						.getAxis(Scan.getAxisNameFromPropertyName(propName)) != rotAxis)
				{
					this.modelNotifying = true;
					JTextField field = (JTextField)this.positionsByPropertyName
							.get(propName);
					field.setText(evt.getNewValue().toString());
					this.modelNotifying = false;
				}
			}
		}
		else if (propName.equals("editable"))
		{
			updateEditable(this.scan.getRotAxis());
		}
	}

	/**
	 * Set the new position, and update the model if we have one
	 * 
	 * @param idx
	 * @param value
	 */
	private void setPosition(int idx, String value)
	{
		Axis axis = this.axes[idx];

		// Any property event the scan fires during setProperty arrives while this flag is set, so
		// propertyChanged leaves the typed field alone.
		this.textChange = true;
		if (this.scan != null)
			this.scan.setProperty(Scan.getPropertyName(this.gonioType, axis),
					value);
		this.textChange = false;
	}

	/**
	 * Sets the scan specifying the state of the panel. Unhook from listening to
	 * previous scan and listen to Scan passed in here.
	 * <p>
	 * A null argument specifies empty or cleared state.
	 * 
	 * @param scan
	 *                   the scan.
	 */
	public void setState(ScanWorkspace scan)
	{
		// Disconnect from old object, if need be.
		if (this.scan != null)
		{
			// Unhooks before replacing, so the old scan can no longer write into these fields.
			this.scan.removePropertyChangeListener(this.scanListener);
		}
		this.scan = scan;

		// See if we need to clear the dialog
		if (this.scan == null)
		{
			for (int i = 0; i < this.axes.length; i++)
			{
				Axis gonioAxis = this.axes[i];
				this.positions[i].setEditable(false);
				this.positions[i].setFocusable(false);
				this.positions[i].setText("");
			}
		}
		else
		{
			this.scan.addPropertyChangeListener(this.scanListener);
			// Keeps the setText calls below from writing the same values back into the scan.
			this.modelNotifying = true;
			updateText();
			this.modelNotifying = false;

			updateEditable(this.scan.getRotAxis());
		}
	}

	/**
	 * Sets up proper labels for the goniometer
	 */
	private void setup()
	{
		for (int i = 0; i < this.axes.length; i++)
		{
			Axis axis = this.axes[i];
			this.labels[i].setText(Greek
					.englishToGreek(axis.toString()) + ":");
			this.unitLabels[i].setText(axis.getUnits().toString());
		}
	}

	/**
	 * Update the text fields to match the Scan data object
	 */
	private void updateText()
	{
		// Ensure fields have proper text contents
		Axis rotAxis = null;
		if (this.scan != null)
			rotAxis = this.scan.getRotAxis();

		for (int i = 0; i < this.axes.length; i++)
		{
			Axis axis = this.axes[i];

			if (this.scan != null)
			{
				if (axis != rotAxis)
				{
					// Non-rotation axis
					String propName = Scan.getPropertyName(this.gonioType, axis);
					// Every non-rotation axis must have a non-null property value in the scan.
					this.positions[i].setText(this.scan.getProperty(propName)
							.toString());
				}
				else
				{
					// Rotation axis gets no position
					this.positions[i].setText("----");
				}
			}
			else
			{
				this.positions[i].setText("");
			}
		}
	}

	/**
	 * Update the editability of all fields on the panel. Basically, if Scan is
	 * editable, then all fields are editable, except rotation axis.
	 * 
	 * @param rotAxis
	 */
	private void updateEditable(Axis rotAxis)
	{
		for (int i = 0; i < this.axes.length; i++)
		{
			Axis gonioAxis = this.axes[i];
			// A field is editable only with a scan that is editable and an axis other than the
			// rotation axis. A null rotAxis excludes no axis.
			this.positions[i].setEditable(this.scan != null
					&& this.scan.isEditable() && gonioAxis != rotAxis);
			this.positions[i].setFocusable(this.scan != null
					&& this.scan.isEditable() && gonioAxis != rotAxis);
		}
	}

	private final PropertyChangeListener scanListener = new PropertyChangeListener()
	{
		public void propertyChange(PropertyChangeEvent evt)
		{
			propertyChanged(evt);
		}
	};

	/**
	 * Overridden to update each component too.
	 */
	@Override
	public void setEnabled(boolean enabled)
	{
		// Only the position fields follow the enabled state; the labels stay as they are.
		super.setEnabled(enabled);

		for (int i = 0; i < this.axes.length; i++)
		{
			this.positions[i].setEnabled(enabled);
		}
	}
}
