/*
 * Edits the display clamp range and the invert flag of a DisplayProperties through two integer
 * fields, two sliders shown in pop-up menus and a JContrast widget, and records each committed
 * edit with the helper as an Undoable before applying it to props. Edits flow from a widget into
 * props, and props then fires a "Clamps" change that propertyChange copies back into the sliders,
 * fields and widget. Three flags stop this loop: sliderChanged and textChanged keep the source of
 * an edit from being overwritten, and propsChanged makes the widget listeners ignore the events
 * caused by copying values back. dispose must be called to drop the listener registered on props.
 */
package rentarel.ssi.image.tools;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.plaf.basic.BasicArrowButton;

import rentarel.ssi.core.swing.JIntegerField;
import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.image.DisplayProperties;
import rentarel.ssi.image.Undoable;

/**
 * JDisplayColor provide editing fields for display color properties, such as contrast.
 */
public class JDisplayColor extends JPanel implements DocumentListener, PropertyChangeListener, ChangeListener, FocusListener, KeyListener {
	/**
	 * Shared display settings edited here; this panel listens to its "Clamps" changes until
	 * dispose is called.
	 */
	private final DisplayProperties props;
	private final ImageToolHelper helper;
	/**
	 * Neither slider is placed in the layout; an arrow button puts the same instance into a new
	 * pop-up each time, so its value and listener carry over.
	 */
	private final JSlider clampLowSlider;
	private final JSlider clampHighSlider;
	private final JIntegerField clampLowValue;
	private final JIntegerField clampHighValue;
	private final JContrast contrast;
	private final JCheckBox invertCheck;

	/**
	 * True while stateChanged runs, so propertyChange does not set the sliders from inside a
	 * slider's own notification.
	 */
	private boolean sliderChanged = false;
	/**
	 * True while applyLowHigh runs, so propertyChange keeps the text the user just typed.
	 */
	private boolean textChanged = false;
	/**
	 * True while propertyChange copies values into the widgets; stateChanged and applyLowHigh then
	 * do nothing, so copying back adds no undo entry and writes nothing to props.
	 */
	private boolean propsChanged = false;

	public JDisplayColor(DisplayProperties props, JButton setButton, final ImageToolHelper helper) {
		this.props = props;
		this.helper = helper;
		// Slider and widget bounds and starting stops are the props' clamps truncated to int, so
		// all three controls share one integer range.
		int min = (int) this.props.getMinClamp();
		int max = (int) this.props.getMaxClamp();
		int low = (int) this.props.getClampLow();
		int high = (int) this.props.getClampHigh();
		clampLowSlider = new JSlider(JSlider.HORIZONTAL, min, max, low);
		clampLowSlider.addChangeListener(this);
		clampHighSlider = new JSlider(JSlider.HORIZONTAL, min, max, high);
		clampHighSlider.addChangeListener(this);

		// The widget notifies this panel through stateChanged just as the sliders do.
		contrast = new JContrast(min, max, low, high);
		contrast.setPreferredSize(new Dimension(100, 30));
		contrast.addChangeListener(this);
		// Only "Clamps" is listened for, so the invert check box is set here once and afterwards
		// changes only through its own clicks and their undo and redo.
		this.props.addPropertyChangeListener("Clamps", this);

		// Truncated like the values applyLowHigh compares against, so a low clamp of 12.6 starts as "12".
		String text = String.valueOf((int) this.props.getClampLow());
		clampLowValue = new JIntegerField(text);
		// Enter and focus loss in either field commit both fields together through applyLowHigh.
		clampLowValue.addFocusListener(this);
		clampLowValue.addKeyListener(this);

		text = String.valueOf((int) this.props.getClampHigh());
		clampHighValue = new JIntegerField(text);
		clampHighValue.addFocusListener(this);
		clampHighValue.addKeyListener(this);

		JLabel clampLowLabel = new JLabel("Low clamp:");
		JLabel clampHighLabel = new JLabel("High clamp:");

		int labelWidth = Math.max(clampLowLabel.getPreferredSize().width, clampHighLabel.getPreferredSize().width);
		JPanel setPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		setPanel.add(setButton);

		invertCheck = new JCheckBox("Invert");
		invertCheck.setSelected(this.props.isInvert());
		// Undo and redo also set the check box, because invert changes in props are not echoed
		// back to this panel.
		invertCheck.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				final boolean invert = invertCheck.isSelected();
				helper.addUndoable(new Undoable() {
					@Override
					public void undo() {
						JDisplayColor.this.props.setInvert(!invert);
						invertCheck.setSelected(!invert);
					}

					@Override
					public void redo() {
						JDisplayColor.this.props.setInvert(invert);
						invertCheck.setSelected(invert);
					}

					@Override
					public String getDescription() {
						return "Invert";
					}
				});
				// Applied after the undo entry is recorded.
				JDisplayColor.this.props.setInvert(invert);
			}
		});

		// The field sits in column 1, 80 wide, and the arrow button in column 3, after a 5-wide
		// gap column.
		JPanel contrastPanel = new JPanel(new TableLayout(new double[][] {{0.0, 80.0, 5.0, TableLayout.FILL},
				{0.0, TableLayout.PREFERRED, 0.0}}));
		JPanel clampHighPanel = new JPanel(new TableLayout(new double[][] {{0.0, 80.0, 5.0, TableLayout.FILL},
				{0.0, TableLayout.PREFERRED, 0.0}}));

		// Each click builds a fresh pop-up around the low slider and shows it at the button's
		// right edge.
		final JButton clampLowSetButton = new BasicArrowButton(SwingConstants.EAST);
		clampLowSetButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				JPopupMenu slider = new JPopupMenu();
				slider.add(clampLowSlider);
				slider.show(clampLowSetButton, clampLowSetButton.getSize().width, 0);
			}
		});
		final JButton clampHighSetButton = new BasicArrowButton(SwingConstants.EAST);
		clampHighSetButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				JPopupMenu slider = new JPopupMenu();
				slider.add(clampHighSlider);
				slider.show(clampHighSetButton, clampHighSetButton.getSize().width, 0);
			}
		});

		contrastPanel.add(clampLowValue, "1 1 f c");
		contrastPanel.add(clampLowSetButton, "3 1 l c");

		clampHighPanel.add(clampHighValue, "1 1 f c");
		clampHighPanel.add(clampHighSetButton, "3 1 l c");

		JPanel setPanel2 = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
		setPanel2.add(setButton);

		JPanel invertPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
		invertPanel.add(invertCheck);

		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		// The text is cleared because the button is placed in a 25-wide column of JContrastPanel.
		setButton.setText("");
		add(contrast);
		// JContrastPanel adds setButton last, and a Swing component has only one parent, so the
		// button appears there.
		add(new JContrastPanel(clampLowLabel, contrastPanel, clampHighLabel, clampHighPanel, setButton));
		add(Box.createVerticalStrut(3));
		add(setPanel2);
		add(invertPanel);
	}

	/**
	 * Without this call props keeps a reference to the panel and goes on updating its widgets.
	 */
	public void dispose() {
		props.removePropertyChangeListener("Clamps", this);
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		assert evt.getPropertyName().equals("Clamps");
		// Raised first, so the slider and widget events caused by the setValue and setClamps calls
		// below are ignored by stateChanged.
		propsChanged = true;

		// Values are truncated, so a low clamp of 12.6 sets the slider to 12.
		if (!sliderChanged) {
			clampLowSlider.setValue((int) props.getClampLow());
			clampHighSlider.setValue((int) props.getClampHigh());
		}
		if (!textChanged) {
			clampLowValue.setText(String.valueOf((int) props.getClampLow()));
			clampHighValue.setText(String.valueOf((int) props.getClampHigh()));
		}
		// The widget is set only when its stops differ, so clamps that came from its own drag are not
		// set back into it while it notifies.
		if (contrast.getLowClamp() != (int) props.getClampLow() || contrast.getHighClamp() != (int) props.getClampHigh()) {
			contrast.setClamps((int) props.getClampLow(), (int) props.getClampHigh());
		}
		// Cleared at the end, so later widget events are handled again.
		propsChanged = false;
	}

	@Override
	public void stateChanged(ChangeEvent evt) {
		assert evt.getSource() == clampLowSlider || evt.getSource() == clampHighSlider || evt.getSource() == contrast;

		// Marks the change as coming from a widget, so propertyChange does not set the sliders
		// back while they are notifying.
		sliderChanged = true;
		if (!propsChanged) {
			if (evt.getSource() == clampLowSlider) {
				final int oldLow = (int) props.getClampLow();
				final int newLow = clampLowSlider.getValue();
				// During a drag nothing is recorded, and oldLow is still the value from before the
				// drag; dragging from 10 to 40 gives one undo entry from 10 to 40 on release.
				if (!clampLowSlider.getValueIsAdjusting()) {
					helper.addUndoable(new Undoable() {
						@Override
						public void undo() {
							JDisplayColor.this.props.setClampLow(oldLow);
						}

						@Override
						public void redo() {
							JDisplayColor.this.props.setClampLow(newLow);
						}

						@Override
						public String getDescription() {
							return "Contrast low clamp";
						}
					});
					props.setClampLow(newLow);
				}
			} else if (evt.getSource() == contrast) {
				// The widget's settled clamps go through the text fields, so they are applied like a
				// typed pair, with one undo entry.
				if (!contrast.isAdjusting()) {
					clampLowValue.setText(String.valueOf(contrast.getLowClamp()));
					clampHighValue.setText(String.valueOf(contrast.getHighClamp()));
					// applyLowHigh compares the copied stops with the props' clamps, so a widget
					// that settles where it started adds no undo entry.
					applyLowHigh();
				}
			} else {
				// By the assertion, the only source left is the high slider, handled in the same
				// way as the low one.
				final int oldHigh = (int) props.getClampHigh();
				final int newHigh = clampHighSlider.getValue();
				if (!clampHighSlider.getValueIsAdjusting()) {
					helper.addUndoable(new Undoable() {
						@Override
						public void undo() {
							JDisplayColor.this.props.setClampHigh(oldHigh);
						}

						@Override
						public void redo() {
							JDisplayColor.this.props.setClampHigh(newHigh);
						}

						@Override
						public String getDescription() {
							return "Contrast high clamp";
						}
					});
					props.setClampHigh(newHigh);
				}
			}
		}
		sliderChanged = false;
	}

	@Override
	public void keyPressed(KeyEvent evt) {
		// Enter commits both fields at once, not just the field that has focus.
		if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
			applyLowHigh();
		}
	}

	@Override
	public void keyReleased(KeyEvent evt) {
	}

	@Override
	public void keyTyped(KeyEvent evt) {
	}

	@Override
	public void focusGained(FocusEvent evt) {
	}

	@Override
	public void focusLost(FocusEvent evt) {
		assert evt.getSource() == clampLowValue || evt.getSource() == clampHighValue;
		// Tabbing away from a field applies its text without Enter.
		applyLowHigh();
	}

	private void applyLowHigh() {
		// Stops propertyChange from rewriting the fields with the values being applied.
		textChanged = true;
		try {
			if (!propsChanged) {
				final int oldLow = (int) props.getClampLow();
				final int oldHigh = (int) props.getClampHigh();
				// If intValue throws NumberFormatException, the catch below leaves props and both
				// fields as they are.
				final int low = clampLowValue.intValue();
				final int high = clampHighValue.intValue();

				// With props at 10.7 and 200.0 and fields "15" and "200", one entry from (10, 200)
				// to (15, 200) is recorded; undo restores the truncated 10, not 10.7.
				if (low != oldLow || high != oldHigh) {
					helper.addUndoable(new Undoable() {
						@Override
						public void undo() {
							JDisplayColor.this.props.setClamps(oldLow, oldHigh);
						}

						@Override
						public void redo() {
							JDisplayColor.this.props.setClamps(low, high);
						}

						@Override
						public String getDescription() {
							return "Contrast";
						}
					});
					props.setClamps(low, high);
				}
			}
		} catch (NumberFormatException exc) {
		}

		// Cleared after the catch as well, so a bad number does not leave the fields frozen.
		textChanged = false;
	}

	/**
	 * @see javax.swing.event.DocumentListener#changedUpdate(javax.swing.event.DocumentEvent)
	 */
	@Override
	public void changedUpdate(DocumentEvent evt) {
		textChanged();
	}

	/**
	 * @see javax.swing.event.DocumentListener#insertUpdate(javax.swing.event.DocumentEvent)
	 */
	@Override
	public void insertUpdate(DocumentEvent evt) {
		textChanged();
	}

	/**
	 * @see javax.swing.event.DocumentListener#removeUpdate(javax.swing.event.DocumentEvent)
	 */
	@Override
	public void removeUpdate(DocumentEvent evt) {
		textChanged();
	}

	/**
	 * All three DocumentListener callbacks end here and do nothing, so text takes effect only on
	 * Enter or focus loss.
	 */
	private void textChanged() {
	}

	/**
	 * Lays out the clamp labels, the clamp value fields and the set button.
	 */
	private static class JContrastPanel extends JPanel {
		/**
		 * Rows 0 and 2 hold the low and high lines with a 4-wide row between them; the labels take
		 * the right-hand column of the outer grid and the button a 25-wide column spanning both
		 * rows.
		 */
		public JContrastPanel(JComponent clampLowLabel, JComponent contrastPanel, JComponent clampHighLabel,
				JComponent clampHighPanel, JButton button) {
			JPanel innerPanel = new JPanel(new TableLayout(new double[][] {{TableLayout.FILL}, {0.5, 4, 0.5}}));
			innerPanel.add(contrastPanel, "0 0 l c");
			innerPanel.add(clampHighPanel, "0 2 l c");

			JPanel outerPanel = new JPanel(new TableLayout(new double[][] {{TableLayout.FILL, 25, 10, TableLayout.PREFERRED},
					{0.5, 4, 0.5}}));
			outerPanel.add(clampLowLabel, "3 0 l c");
			outerPanel.add(clampHighLabel, "3 2 l c");

			JPanel setPanel = new JPanel(new TableLayout(new double[][] {{TableLayout.FILL, 25}, {TableLayout.FILL}}));
			setPanel.add(button, "1 0 c c");
			outerPanel.add(setPanel, "1 0 1 2");
			// The outer grid gets the inner grid's preferred height, so each label lines up with
			// its field row.
			outerPanel.setPreferredSize(new Dimension(outerPanel.getPreferredSize().width, innerPanel.getPreferredSize().height));

			setLayout(new BorderLayout());
			add(new JLabelValue(outerPanel, innerPanel));
		}
	}
}
