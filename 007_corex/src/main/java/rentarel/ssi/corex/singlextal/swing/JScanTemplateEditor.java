package rentarel.ssi.corex.singlextal.swing;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.EventListener;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import rentarel.ssi.core.ApplicationVariablesMap;
import rentarel.ssi.core.WorkingDirectoryModule;
import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.core.util.FileFilter;
import rentarel.ssi.core.util.ListenerList;
import rentarel.ssi.core.util.PathResolver;
import rentarel.ssi.core.util.PathResolverListener;
import rentarel.ssi.corex.singlextal.ScanTemplate;

/**
 * Panel to allow editing of a ScanTemplate.
 */
public class JScanTemplateEditor extends JPanel
{
	private static final Preferences PREFS = Preferences
			.userNodeForPackage(JScanTemplateEditor.class);

	// The sample image directory is set from the SAMPLE_IMAGE_DIR application
	// variable.
	private static final ApplicationVariablesMap APP_VARS_MAP = ApplicationVariablesMap
			.instance();
	/**
	 * This key is both the lookup key in APP_VARS_MAP and the literal prefix of templates based on
	 * the sample image directory.
	 */
	private static final String SAMPLE_IMAGE_DIR_KEY = "${SAMPLE_IMAGE_DIR}";

	/**
	 * These constants are the combo items, and selections are compared to them with ==. The combo
	 * must hold these exact String objects.
	 */
	private static final String NO_BASE = "User defined";
	private static final String WORKING_DIR_BASE = "Working directory";
	private static final String SAMPLE_DIR_BASE = "Sample image directory";

	private final JComboBox basesCombo;
	private final DefaultComboBoxModel basesComboModel;
	private final JLabel baseLabel;

	private final JTextField textField;
	private final JPanel pathPanel;

	private final JLabel scanTemplateBaseLabel = new JLabel(
			"Scan template base: ");
	private final JLabel scanTemplateLabel = new JLabel("Scan template: ");

	private final ListenerList listeners = new ListenerList();

	// Updates this object if the PathResolver is changed.
	private final PathResolverListener pathResolverListener = new PathResolverListener()
	{
		public void resolverChanged()
		{
			updateFromBase();
		}
	};

	public static void main(String[] args)
	{
		ScanTemplate template = ScanTemplate.createFromFilename("image0001.img");
		JScanTemplateEditor editor = new JScanTemplateEditor();
		editor.setScanTemplate(template);
		JPanel content = new JPanel(new BorderLayout());
		content.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		content.add(editor);
		JFrame frame = new JFrame();
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setContentPane(content);
		frame.pack();
		frame.setVisible(true);
		frame.setLocationRelativeTo(null);
	}

	/**
	 * Construct a ScanTemplate editor. If the ScanTemplate object is changed
	 * externally using its PathResolver be sure to invoke the setScanTemplate
	 * method to update this editor object to reflect current state of its
	 * ScanTemplate.
	 */
	public JScanTemplateEditor()
	{
		// Kept in a field, so the registered listener stays reachable for as long as this editor
		// is.
		PathResolver.addPathResolverListenerWeak(this.pathResolverListener);

		this.basesComboModel = new DefaultComboBoxModel();
		this.basesComboModel.addElement(NO_BASE);
		this.basesComboModel.addElement(WORKING_DIR_BASE);
		this.basesComboModel.addElement(SAMPLE_DIR_BASE);
		this.basesCombo = new JComboBox(this.basesComboModel);
		// This runs before the action listener is added, so updateFromBase does not run here.
		// baseLabel keeps its initial text until the base or the resolver changes.
		this.basesCombo.setSelectedItem(SAMPLE_DIR_BASE);
		this.basesCombo.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				updateFromBase();
			}
		});

		this.baseLabel = new JLabel(sampleDirText())
		{
			// An empty label takes no space
			@Override
			public Dimension getPreferredSize()
			{
				// With no base text, the label takes no width and the template field starts at the
				// left edge.
				if (getText().length() > 0)
					return super.getPreferredSize();
				else
					return new Dimension(0, 0);
			}
		};

		this.textField = new JTextField("Image????.osc");
		this.textField.getDocument().addDocumentListener(new DocumentListener()
		{

			public void changedUpdate(DocumentEvent evt)
			{
				changed();
			}

			public void insertUpdate(DocumentEvent evt)
			{
				changed();
			}

			public void removeUpdate(DocumentEvent evt)
			{
				changed();
			}
		});

		this.pathPanel = new JPanel();

		final double pad = 0;
		final double fill = TableLayout.FILL;
		final double pref = TableLayout.PREFERRED;
		final double gap = 5;

		double[][] sizes = { { pad, pref, pad, fill, pad }, { pad, pref, pad } };
		this.pathPanel.setLayout(new TableLayout(sizes));
		this.pathPanel.add(this.baseLabel, "1 1 l c");
		this.pathPanel.add(this.textField, "3 1 f c");

		double[][] sizes2 = { { pad, pref, pad, fill, pad },
				{ pad, pref, gap, pref, pad } };
		this.setLayout(new TableLayout(sizes2));
		this.add(this.scanTemplateBaseLabel, "1 1 l c");
		this.add(this.basesCombo, "3 1 l c");

		this.add(this.scanTemplateLabel, "1 3 l c");
		this.add(this.pathPanel, "3 3 f c");
	}

	/**
	 * Overridden to set whether each of the subcomponents is enabled.
	 * 
	 * @param enabled
	 *                   whether the widgets in this panel are enabled
	 */
	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		// The field is made both non-editable and disabled, so it neither accepts typing nor takes
		// input while the panel is off.
		this.textField.setEditable(enabled);
		this.textField.setEnabled(enabled);
		this.basesCombo.setEnabled(enabled);
		this.scanTemplateBaseLabel.setEnabled(enabled);
		this.scanTemplateLabel.setEnabled(enabled);
		this.baseLabel.setEnabled(enabled);
	}

	/**
	 * Sets the scan template
	 * 
	 * @param scanTemplate
	 *                   the scan template
	 */
	public void setScanTemplate(ScanTemplate scanTemplate)
	{
		String scanTemplatePathString = scanTemplate.toString();
		// Example: "${SAMPLE_IMAGE_DIR}/image0001.img". The key is 19 characters, so substring(20)
		// also drops the one separator and leaves "image0001.img".
		if (scanTemplatePathString.startsWith(SAMPLE_IMAGE_DIR_KEY))
		{
			// If not just the key then strip in front of text field
			if (!scanTemplatePathString.equals(SAMPLE_IMAGE_DIR_KEY))
			{
				this.textField.setText(scanTemplatePathString
						.substring(SAMPLE_IMAGE_DIR_KEY.length() + 1));
			}
			else
			{
				this.textField.setText("");
			}
			this.basesCombo.setSelectedItem(SAMPLE_DIR_BASE);
		}
		else
		{
			// See if absolute path
			File scanTemplateFile = scanTemplate.toFile();
			if (scanTemplateFile.isAbsolute())
			{
				this.basesCombo.setSelectedItem(NO_BASE);
			}
			else
			{
				// Is it relative to working dir or sample dir?
				// Look at prefs
				String preferredBase = PREFS.get("preferredBase", "sample");
				if (preferredBase.equals("sample"))
				{
					// Relative to sample dir
					ScanTemplate samplePath = ScanTemplate
							.createFromTemplate(SAMPLE_IMAGE_DIR_KEY
									+ File.separator + scanTemplatePathString);
					// The prefixed template starts with the key, so the recursive call takes the
					// first branch and goes only one level deep.
					setScanTemplate(samplePath);
				}
				else
					this.basesCombo.setSelectedItem(WORKING_DIR_BASE);
			}
			this.textField.setText(scanTemplatePathString);
		}
	}

	/**
	 * Get the scan template.
	 * 
	 * @return the scan template string
	 * @throws ScanTemplate.FormatException
	 *                   if bad format
	 */
	public ScanTemplate getScanTemplate() throws ScanTemplate.FormatException
	{
		// An empty template is rejected whatever base is selected.
		String userTextField = this.textField.getText();
		if (userTextField.length() == 0)
		{
			throw new ScanTemplate.FormatException(
					"ScanTemplate must not be empty");
		}

		File userTextFieldFile = new File(userTextField);

		Object selection = this.basesCombo.getSelectedItem();
		if (selection == SAMPLE_DIR_BASE)
		{
			if (userTextFieldFile.isAbsolute())
			{
				throw new ScanTemplate.FormatException(
						"A ScanTemplate based on the sample image directory must not be an absolute path");
			}

			// Add sample image directory base
			return ScanTemplate.createFromTemplate(SAMPLE_IMAGE_DIR_KEY
					+ File.separator + userTextField);
		}
		else if (selection == WORKING_DIR_BASE)
		{
			if (userTextFieldFile.isAbsolute())
			{
				throw new ScanTemplate.FormatException(
						"A ScanTemplate based on the working directory must not be an absolute path");
			}

			// Relative templates are returned unprefixed and stay relative to the working
			// directory.
			return ScanTemplate.createFromTemplate(userTextField);
		}
		else
		{
			// No base
			if (selection == NO_BASE && !userTextFieldFile.isAbsolute())
			{
				throw new ScanTemplate.FormatException(
						"The ScanTemplate must be an absolute path");
			}

			// Only the NO_BASE selection requires an absolute path.
			return ScanTemplate.createFromTemplate(userTextField);
		}
	}

	/**
	 * The sample image directory and a separator, or "" without a SAMPLE_IMAGE_DIR value, so the
	 * label collapses to zero width.
	 */
	private static String sampleDirText()
	{
		Object sampleDirObject = APP_VARS_MAP.get(SAMPLE_IMAGE_DIR_KEY);
		return sampleDirObject != null ? sampleDirObject.toString() + File.separator + " " : "";
	}

	/**
	 * Updates the baseLabel from the state of the basesCombo, expecting one of
	 * the selections.
	 */
	private void updateFromBase()
	{
		Object selection = this.basesCombo.getSelectedItem();
		if (selection == SAMPLE_DIR_BASE)
		{
			// Add sample directory
			this.baseLabel.setText(sampleDirText());

			// Remembered so setScanTemplate places later relative templates under the same base.
			PREFS.put("preferredBase", "sample");
		}
		else if (selection == WORKING_DIR_BASE)
		{
			String workingDirectory = WorkingDirectoryModule.getInstance()
					.getWorkingDirectory().toString();
			this.baseLabel.setText(workingDirectory + File.separator + " ");

			PREFS.put("preferredBase", "workingDir");
		}
		else
		{
			this.baseLabel.setText("");
		}

		// Listeners are notified on every base or resolver change, even when the label text is
		// unchanged.
		fireChangeEvent();
	}

	/**
	 * Scan template editor text field has changed. Notify listeners, if any.
	 */
	private void changed()
	{
		fireChangeEvent();
	}

	/**
	 * Adds a <code>ChangeListener</code> to this editor. The listeners will be
	 * notified when the template text or its base changes.
	 * 
	 * @param listener
	 *                   the listener to be added
	 */
	public void addChangeListener(ChangeListener listener)
	{
		this.listeners.add(listener);
	}

	/**
	 * Removes a <code>ChangeListener</code> from this editor.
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
	protected void fireChangeEvent()
	{
		EventListener[] listenerList = this.listeners.getListenerList();
		ChangeEvent changeEvent = new ChangeEvent(this);

		for (int i = 0; i < listenerList.length; i++)
		{
			ChangeListener listener = (ChangeListener)listenerList[i];
			listener.stateChanged(changeEvent);
		}
	}

	private JFileChooser getFileChooser()
	{
		JFileChooser fileChooser = null;
		if (fileChooser == null)
		{
			fileChooser = new JFileChooser(new File("."));
			FileFilter ff = new FileFilter();
			ff.addExtension("img");
			ff.addExtension("osc");
			ff.setDescription("images");
			fileChooser.setFileFilter(ff);
		}
		return fileChooser;
	}
}
