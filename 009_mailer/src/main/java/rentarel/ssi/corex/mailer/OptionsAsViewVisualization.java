package rentarel.ssi.corex.mailer;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import rentarel.ssi.core.Visualization;
import rentarel.ssi.core.VisualizationDecorator;
import rentarel.ssi.core.swing.JMultiViewPanel;
import rentarel.ssi.core.swing.JView;
import rentarel.ssi.core.swing.OptionSet;

/**
 * Makes it possible to decorates a visualization so that
 * its options and exposed through the tabbed multi view pane
 * at the top of the view.  The save button will be placed at
 * the bottom of the view center to allow the user to save 
 * and reset the options of any of the tabs at any time.
 * 
 * 
 */
public class OptionsAsViewVisualization extends VisualizationDecorator {

	private final JView optionsView = new JView(new BorderLayout(5, 5), "Options");
	
	private final JMultiViewPanel tabsPanel = new JMultiViewPanel();
	
	private boolean visible = false;
	
	private final JButton saveButton = new JButton("Save");
	private final JButton resetButton = new JButton("Reset");
	private final LinkedList optionSetList = new LinkedList();
	
	
	public OptionsAsViewVisualization(final Visualization visualization){
		super(visualization);
		optionsView.add(tabsPanel, BorderLayout.NORTH);
	
		optionsView.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		
	
		// add to a panel so that the 
		// buttons don't zoom
		final JPanel buttonsPanel = new JPanel(new GridLayout(1, 0, 5, 5));
		buttonsPanel.add(saveButton);
		buttonsPanel.add(resetButton);
		final JPanel centerPanel = new JPanel();
		centerPanel.add(buttonsPanel);
		optionsView.add(centerPanel, BorderLayout.CENTER);
	
		saveButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent event){
				OptionSet set = null;
				// Saving stops at the first set that throws; sets before it stay saved, later ones
				// are not saved.
				try{
					final Iterator iterator = optionSetList.iterator();
					while(iterator.hasNext()){
						set = (OptionSet)iterator.next();
						set.save();
					}
					
				}catch(Exception e){
					// The exception is expected from save(), so set is the one that failed; its
					// tab is selected and the message titled with its name.
					assert set != null;
					tabsPanel.setSelectedComponent(set.getComponent());
					JOptionPane.showMessageDialog(visualization.getParentFrame(), e.getMessage(), 
							set.getName(), JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		
		resetButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent event){
				final Iterator iterator = optionSetList.iterator();
				while(iterator.hasNext()){
					((OptionSet)iterator.next()).restore();
				}
				
			}
		});
	}
	
	/**
	 * Wraps the given visualization in a new decorator; this instance is left unchanged.
	 */
	public Visualization decorate(final Visualization visualization){
		return new OptionsAsViewVisualization(visualization);
	}
	
	public void addOptions(OptionSet set){
		
		// Checked before the tab is added, so the options view is shown only when the first tab
		// arrives.
		if(tabsPanel.getComponentCount() == 0) decoratedVis.showView(optionsView);
		
		final JComponent component = set.getComponent();
		component.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		tabsPanel.add(set.getName(), component);
		// The list keeps insertion order without duplicates; save and reset walk it in that order.
		if(!optionSetList.contains(set)) optionSetList.add(set);

	}
	
	public void removeOptions(OptionSet set){
		tabsPanel.remove(set.getComponent());
		// Checked after removal, so the view is hidden once the last tab is gone.
		if(tabsPanel.getComponentCount() == 0) decoratedVis.hideView(optionsView);
		optionSetList.remove(set);
	}
}
