/*
 * Edit buffer around one Scan for the user interface, with string-based setters. Each value is
 * checked with scan.getPropertyValid. Accepted values go to the scan; rejected ones are kept in
 * badValues with an error in the WarningSupport, and getProperty returns them so views keep
 * showing what was typed. Changes reported by the scan clear any stale error and are re-fired from
 * this workspace on the Swing event thread. Changes to the image count, start number or template
 * re-run checks that add warnings for existing image files, a missing image directory and a
 * template whose number of places is not four, each with a button to act on it.
 */
package rentarel.ssi.corex.singlextal;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import rentarel.ssi.core.Status;
import rentarel.ssi.core.swing.WarningSupport;
import rentarel.ssi.core.util.PathResolver;
import rentarel.ssi.core.util.SequenceString;
import rentarel.ssi.corex.instr.Axis;

public class ScanWorkspace
{
	/**
	 * Name of the property fired when setEditable changes the flag.
	 */
	public static final String EDITABLE_PROPERTY = "editable";
	/**
	 * Keys under which the warnings built below are stored, so that each check can remove its own
	 * earlier warning.
	 */
	private static final String IMAGE_OVERWRITE_WARNING_KEY = "ImageOverwriteWarning";
	private static final String IMAGE_DIR_ERROR_KEY = "ImageDirError";
	private static final String QUESTION_MARK_WARNING_KEY = "TemplateQuestionMarkWarning";
	/**
	 * Fires this workspace's events, so listeners see the workspace, not the scan, as the source.
	 */
	private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
	private final Scan scan;
	private final WarningSupport warningManager;
	/**
	 * Rejected input per property name; an entry is dropped when a valid value is set for that
	 * name or when the scan reports a change to it.
	 */
	private final Map badValues = new HashMap();
	/**
	 * When false, setProperty ignores changes and the overwrite check is skipped.
	 */
	private boolean editable = true;

	public ScanWorkspace(final Scan scan)
	{
		this.scan = scan;
		warningManager = new WarningSupport();
		// The scan may fire from any thread; events reach scanChanged on the Swing event thread,
		// later through invokeLater when they arrive on another thread.
		this.scan.addPropertyChangeListener(new PropertyChangeListener()
		{
			public void propertyChange(final PropertyChangeEvent evt)
			{
				if (SwingUtilities.isEventDispatchThread())
					scanChanged(evt);
				else
					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							scanChanged(evt);
						}
					});
			}
		});

		addPropertyChangeListener("numberImages", new PropertyChangeListener()
		{
			public void propertyChange(final PropertyChangeEvent evt)
			{
				// Reads the count from the scan, so a rejected count held in badValues does not
				// affect this check; zero is an error, and any other count triggers the file
				// check.
				final Integer newValue = new Integer(getNumImages());
				if (newValue.intValue() == 0)
					warningManager.putError("numberImages", "No images are scheduled for collection");
				else
					checkForOverwrite();
			}
		});

		addPropertyChangeListener("startImageNumber", new PropertyChangeListener()
		{
			public void propertyChange(final PropertyChangeEvent evt)
			{
				checkForOverwrite();
			}
		});

		addPropertyChangeListener("scanTemplate", new PropertyChangeListener()
		{
			public void propertyChange(final PropertyChangeEvent evt)
			{
				templateChanged();
			}
		});

		// Runs the same checks once for the initial scan, since no change events have fired yet.
		templateChanged();
		final Integer newValue = new Integer(getNumImages());
		if (newValue.intValue() == 0)
			warningManager.putError("numberImages", "No images are scheduled for collection");
		else
			checkForOverwrite();
	}

	public WarningSupport getWarningManager()
	{
		return warningManager;
	}

	public Object getProperty(final String name)
	{
		// A rejected value, when one is held, is returned instead of the scan's value, so views
		// show the user's input.
		if (badValues.containsKey(name))
			return badValues.get(name);

		return scan.getProperty(name);
	}

	public Axis getRotAxis()
	{
		return (Axis) getProperty("rotAxis");
	}

	public String getImageWidth()
	{
		return getProperty("imageWidth").toString();
	}

	public String getImageStep()
	{
		return getProperty("imageStep").toString();
	}

	public String getStartAngle()
	{
		return getProperty("startAngle").toString();
	}

	public String getEndAngle()
	{
		return getProperty("endAngle").toString();
	}

	public String getNumImages()
	{
		// Reads the scan directly and bypasses badValues, so it gives the scan's accepted count
		// even while a rejected count is held.
		return scan.getNumImages().toString();
	}

	public String getExpTime()
	{
		return getProperty("expTime").toString();
	}

	public String getStartImageNumber()
	{
		return getProperty("startImageNumber").toString();
	}

	public ScanTemplate getScanTemplate()
	{
		return (ScanTemplate) getProperty("scanTemplate");
	}

	public void setProperty(final String name, final Object value)
	{
		// With assertions disabled, a non-editable workspace ignores the call without any error.
		assert editable : "This scan is not editable";
		if (!editable)
			return;

		// do check
		final String err = scan.getPropertyValid(name, value);
		if (err == null)
		{
			warningManager.remove(name);
			final Object oldValue = badValues.remove(name);

			scan.getProperty(name);

			// The temporary listener records whether the scan itself fired a change for this
			// property during the set.
			Listener listener = new Listener();
			scan.addPropertyChangeListener(name, listener);
			scan.setProperty(name, value);
			scan.removePropertyChangeListener(name, listener);

			// If the scan fired nothing, this event still lets views replace a shown rejected
			// value; oldValue is that rejected value, or null.
			if (!listener.fired)
				pcs.firePropertyChange(name, oldValue, value);

			// After any of these three changes, a previously rejected end angle is checked for
			// validity again.
			if (name.equals("startAngle") ||
					name.equals("imageWidth") ||
					name.equals("imageStep"))
			{
				// attempt to reset end angle value
				final String prop = "endAngle";
				final Object oldEnd = badValues.remove(prop);
				if (oldEnd != null)
				{
					warningManager.remove(prop);
					if (scan.getPropertyValid(prop, oldEnd) == null)
						scan.setProperty(prop, oldEnd);
					else
					{
						// Still invalid: the rejected value is dropped, and views are told the end
						// angle is back to the scan's value. The count event uses -1 as its old
						// value so that PropertyChangeSupport, which skips events with equal old
						// and new values, delivers it.
						pcs.firePropertyChange(prop, oldEnd, scan.getProperty(prop));
						pcs.firePropertyChange("numberImages", new Integer(-1), scan.getProperty("numberImages"));
					}
				}
			}
		}
		else
		{
			// Read before storing, so the event's old value is the value shown until now, whether
			// rejected or not.
			final Object oldValue = getProperty(name);
			warningManager.remove(name);
			warningManager.putError(name, err);
			badValues.put(name, value);
			// Fired with this workspace as source; the scan itself is unchanged.
			pcs.firePropertyChange(new PropertyChangeEvent(this, name, oldValue, value));
		}
	}

	public void setRotAxis(final Axis rotAxis)
	{
		setProperty("rotAxis", rotAxis);
	}

	public void setImageWidth(final String width)
	{
		setProperty("imageWidth", width);
	}

	public void setImageStep(final String istep)
	{
		setProperty("imageStep", istep);
	}

	public void setStartAngle(final String start)
	{
		setProperty("startAngle", start);
	}

	public void setEndAngle(final String end)
	{
		setProperty("endAngle", end);
	}

	public void setNumImages(final String num)
	{
		setProperty("numberImages", num);
	}

	public void setExpTime(final String exp)
	{
		setProperty("expTime", exp);
	}

	public void setStartImageNumber(final String number)
	{
		setProperty("startImageNumber", number);
	}

	public void setScanTemplate(final ScanTemplate template)
	{
		setProperty("scanTemplate", template);
	}

	public boolean isValid()
	{
		return !warningManager.hasErrors();
	}

	public Scan getScan()
	{
		return getScan(false);
	}

	public Scan getScan(final boolean allowInvalid)
	{
		// The assertion applies only when assertions are enabled; the same scan is returned either
		// way, and it holds only accepted values.
		assert isValid() || allowInvalid : "Getting a scan from a workspace that is not valid";
		return scan;
	}

	public void addPropertyChangeListener(final PropertyChangeListener listener)
	{
		pcs.addPropertyChangeListener(listener);
	}

	public void addPropertyChangeListener(final String key, final PropertyChangeListener listener)
	{
		pcs.addPropertyChangeListener(key, listener);
	}

	public void removePropertyChangeListener(final PropertyChangeListener listener)
	{
		pcs.removePropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(final String key, final PropertyChangeListener listener)
	{
		pcs.removePropertyChangeListener(key, listener);
	}

	private void scanChanged(
			final PropertyChangeEvent evt)
	{
		// The scan now holds a real value for this key, so its error and rejected value are
		// dropped before the event is re-fired with this workspace as source.
		final String key = evt.getPropertyName();
		warningManager.remove(key);
		badValues.remove(key);
		PropertyChangeEvent relabeled = new PropertyChangeEvent(this, evt.getPropertyName(), evt.getOldValue(), evt.getNewValue());
		pcs.firePropertyChange(relabeled);
	}

	/**
	 * Flag set by any event it receives; setProperty uses a new one for each call.
	 */
	private static class Listener implements PropertyChangeListener
	{
		private boolean fired = false;

		public void propertyChange(final PropertyChangeEvent evt)
		{
			fired = true;
		}
	}

	public boolean isEditable()
	{
		return editable;
	}

	public void setEditable(final boolean editable)
	{
		if (this.editable != editable)
		{
			final boolean oldEditable = this.editable;
			this.editable = editable;
			pcs.firePropertyChange(ScanWorkspace.EDITABLE_PROPERTY, oldEditable, editable);
			// Re-running the template checks after the flag changes lets checkForOverwrite clear
			// its warning when editing is turned off, or raise it again when editing is turned on.
			templateChanged();
		}
	}

	private void templateChanged()
	{
		final ScanTemplate template = getScanTemplate();
		// Each run first clears its two warnings, so a problem that no longer holds disappears.
		warningManager.remove(ScanWorkspace.IMAGE_DIR_ERROR_KEY);
		warningManager.remove(ScanWorkspace.QUESTION_MARK_WARNING_KEY);
		File parent = template.toFile().getParentFile();
		// A template with no directory part yields no parent; an empty File is resolved by
		// PathResolver in its place.
		if (parent == null)
			parent = new File("");

		parent = PathResolver.resolve(parent);
		if (!parent.exists())
			addTemplateDirError(parent);

		// A template with a number of places other than four gets a warning whose fix derives a
		// four-place template.
		if (template.getNumPlaces() != 4)
			addQuestionMarkWarning(template);

		checkForOverwrite();
	}

	private void checkForOverwrite()
	{
		// The warning is cleared first, so a non-editable scan, or one with no images, drops any
		// earlier one.
		warningManager.remove(ScanWorkspace.IMAGE_OVERWRITE_WARNING_KEY);

		if (!editable || new Integer(getNumImages()).intValue() == 0)
			return;

		// The range runs inclusive from start to start + count - 1; getScan(true) avoids the
		// validity assertion.
		final SequenceString seq = ScanUtilities.createSequenceString(getScan(true)); // don't need valid
		final ScanTemplate template = getScanTemplate().deriveAbsolute();

		File[] files = new File[0];
		// Only absolute templates are searched; otherwise files stays empty and no warning is
		// added.
		if (template.toFile().isAbsolute())
			files = template.getMatching(seq);

		if (files.length > 0)
			addOverwriteWarning();
	}

	private void addOverwriteWarning()
	{
		// The Quick fix button moves this workspace's start number with
		// ScanUtilities.fixOverlappingFilenames, which searches for a start whose whole range has
		// no files.
		final WarningSupport.ComponentFactory fact = new WarningSupport.ComponentFactory()
		{
			public Component createComponent()
			{
				JPanel panel = new JPanel();
				JLabel msg = new JLabel("Images on disk will be overwritten");
				panel.add(msg);
				JButton fixButton = new JButton("Quick fix");
				fixButton.setToolTipText("Adjusts image numbers so no overlapping occurs");
				fixButton.addActionListener(new ActionListener()
				{
					public void actionPerformed(final ActionEvent evt)
					{
						ScanUtilities.fixOverlappingFilenames(ScanWorkspace.this);
					}
				});

				panel.add(fixButton);
				return panel;
			}
		};

		warningManager.putWarning(
				ScanWorkspace.IMAGE_OVERWRITE_WARNING_KEY,
				fact,
				"Images on disk will be overwritten");
	}

	private void addTemplateDirError(final File dir)
	{
		final WarningSupport.ComponentFactory fact = new WarningSupport.ComponentFactory()
		{
			public Component createComponent()
			{
				final JButton button = new JButton("Create");
				button.addActionListener(new ActionListener()
				{
					public void actionPerformed(final ActionEvent evt)
					{
						// The warning is removed only if mkdirs reports that it created the
						// directory; otherwise a status message is shown.
						if (dir.mkdirs())
							warningManager.remove(ScanWorkspace.IMAGE_DIR_ERROR_KEY);
						else
							Status.dispatchMessage("Could not create \"" + dir + "\"");
					}
				});

				final JLabel label = new JLabel(dir + " does not exist");

				final JPanel panel = new JPanel();
				panel.add(label);
				panel.add(button);

				return panel;
			}
		};

		warningManager.putWarning(
				ScanWorkspace.IMAGE_DIR_ERROR_KEY,
				fact,
				dir + " does not exist");
	}

	private void addQuestionMarkWarning(
			final ScanTemplate template)
	{
		final WarningSupport.ComponentFactory fact = new WarningSupport.ComponentFactory()
		{
			public Component createComponent()
			{
				final JLabel label = new JLabel("Scan template does not conform to the four-question mark standard.");
				final JPanel panel = new JPanel();
				JButton fixButton = new JButton("Quick fix");
				fixButton.addActionListener(new ActionListener()
				{
					public void actionPerformed(final ActionEvent evt)
					{
						// Goes through setScanTemplate, so the new template is validated and the
						// scanTemplate listener re-runs templateChanged.
						setScanTemplate(template.derive(4));
					}
				});

				panel.add(label);
				panel.add(fixButton);
				return panel;
			}
		};

		warningManager.putWarning(
				ScanWorkspace.QUESTION_MARK_WARNING_KEY,
				fact,
				"Scan template does not conform to the four-question mark standard");
	}

}
