package rentarel.ssi.corex.singlextal.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EventListener;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import rentarel.ssi.core.swing.JIntegerField;
import rentarel.ssi.core.swing.JValidatingPanel;
import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.core.util.ListenerList;
import rentarel.ssi.corex.singlextal.FilesPreset;

/**
 * Small JPanel to choose either all files in the directory or first N files in
 * the directory.
 */
public class JFilesPreset extends JValidatingPanel
{
	// Components
	// ----------------------------------------------------------------------

	private final JRadioButton all = new JRadioButton("Use all images");
	private final JRadioButton firstN = new JRadioButton("Use first ");
	private final JIntegerField numImages = new JIntegerField();

	/**
	 * Set while setFilesPreset pushes a preset into the widgets, so the events that pushing raises
	 * do not rebuild the preset. updateModel also sets it while it runs.
	 */
	private boolean changing = false;

	private FilesPreset filesPreset = null;

	private final ListenerList listeners = new ListenerList();

	/**
	 * Constructs this JFilesPreset.
	 */
	public JFilesPreset()
	{
		ButtonGroup group = new ButtonGroup();
		group.add(this.all);
		group.add(this.firstN);

		this.all.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				// The model is updated before listeners are notified, so getFilesPreset already
				// returns the new preset inside stateChanged.
				updateModel();
				updateEnabled();
				fireStateChanged();
			}
		});
		this.firstN.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				updateModel();
				updateEnabled();
				fireStateChanged();
			}
		});
		this.numImages.getDocument().addDocumentListener(new DocumentListener()
		{
			@Override
			public void insertUpdate(DocumentEvent e)
			{
				updateModel();
				fireStateChanged();
			}

			@Override
			public void removeUpdate(DocumentEvent e)
			{
				updateModel();
				fireStateChanged();
			}

			@Override
			public void changedUpdate(DocumentEvent e)
			{
				updateModel();
				fireStateChanged();
			}
		});

		final double pad = 4;
		// size1 sizes a row or column to its preferred size. The other sizes are pixels.
		final double size1 = TableLayout.PREFERRED;
		final double size2 = 40;

		// The columns are the radio button, a spacer of 0, the 40-pixel count field, another
		// spacer of 0, and the " images" label. "0 0 4 0" stretches "Use all images" across
		// columns 0 to 4.
		double[][] sizes = { { size1, 0, size2, 0, size1 },
				{ size1, pad, size1 } };

		this.setLayout(new TableLayout(sizes));
		this.add(this.all, "0 0 4 0");
		this.add(this.firstN, "0 2 l c");
		this.add(this.numImages, "2 2 f c");
		this.add(new JLabel(" images"), "4 2 l c");
	}

	/**
	 * Sets the file preset that this UI represents.
	 * 
	 * @param filesPreset
	 */
	public void setFilesPreset(FilesPreset filesPreset)
	{
		this.filesPreset = filesPreset;

		// While this is true, updateModel ignores the events from setSelected and setValue, so the
		// given preset is stored as passed. The document listener still notifies change listeners.
		this.changing = true;
		if (filesPreset instanceof FilesPreset.AllFiles)
		{
			this.all.setSelected(true);
		}
		else
		{
			// Any preset that is not AllFiles must be a FirstNFiles, or the cast fails.
			this.firstN.setSelected(true);
			FilesPreset.FirstNFiles nf = (FilesPreset.FirstNFiles)filesPreset;
			this.numImages.setValue(nf.getNumFiles());
		}
		updateEnabled();
		this.changing = false;
	}

	/**
	 * Gets the file preset that this UI currently represents.
	 * 
	 * @return the preset.
	 */
	public FilesPreset getFilesPreset()
	{
		return this.filesPreset;
	}

	/**
	 * Updates model based on current edits of this panel.
	 */
	private void updateModel()
	{
		if (!this.changing)
		{
			this.changing = true;
			if (this.all.isSelected())
			{
				this.filesPreset = new FilesPreset.AllFiles();
			}
			else
			{
				// If the field text is not an integer, the previous preset is kept and listeners
				// are still notified.
				try
				{
					int numFiles = this.numImages.intValue();
					this.filesPreset = new FilesPreset.FirstNFiles(numFiles);
				}
				catch (NumberFormatException ex)
				{
				}
			}
			this.changing = false;
		}
	}

	/**
	 * Sets the edit fields enabled state to reflect the current selection
	 */
	private void updateEnabled()
	{
		this.numImages.setEnabled(this.firstN.isSelected());
	}

	/**
	 * Adds a <code>ChangeListener</code> to this panel. The listeners will
	 * be notified when the selection or the number of images changes.
	 * 
	 * @param listener
	 *                   the listener to be added
	 */
	public void addChangeListener(ChangeListener listener)
	{
		this.listeners.add(listener);
	}

	/**
	 * Removes a <code>ChangeListener</code> from this panel.
	 * 
	 * @param listener
	 *                   the listener to be removed
	 */
	public void removeChangeListener(ChangeListener listener)
	{
		this.listeners.remove(listener);
	}

	/**
	 * Notifies all listeners that the state has changed.
	 */
	protected void fireStateChanged()
	{
		EventListener[] listenerList = this.listeners.getListenerList();
		ChangeEvent changeEvent = new ChangeEvent(this);

		for (int i = 0; i < listenerList.length; i++)
		{
			ChangeListener listener = (ChangeListener)listenerList[i];
			listener.stateChanged(changeEvent);
		}
	}
}
