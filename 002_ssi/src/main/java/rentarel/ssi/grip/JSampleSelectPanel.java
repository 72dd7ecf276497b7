/*
 * Lets the user pick a sample slot as a magazine number and a position number from two combo
 * boxes, set out as two label/box pairs centred in one row. getSample builds a Position from the
 * two selected values. setSample selects entries by using each number minus one as the combo
 * index, which matches the 1-based values the boxes are filled with.
 */
package rentarel.ssi.grip;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import rentarel.ssi.actor.robot.Position;
import rentarel.ssi.core.swing.TableLayout;

public class JSampleSelectPanel extends JPanel {

	final JComboBox magazine 
		= new JComboBox(createComboBoxValues(Position.MIN_MAG, Position.MAX_MAG));
	final JComboBox position 
		= new JComboBox(createComboBoxValues(Position.MIN_POS, Position.MAX_POS));
	
	public JSampleSelectPanel(){
		this(null);
	}
	public JSampleSelectPanel(String title){
		// Columns 0 and 8 take the spare width so the pairs stay centred; the labels sit in
		// columns 1 and 5, and the 50-pixel boxes in columns 3 and 7.
		super(new TableLayout(
				new double[][]{
					{
						TableLayout.FILL,        TableLayout.PREFERRED,
						5.0, 50.0,
						15.0,
						TableLayout.PREFERRED,   5.0,
						50.0,
						TableLayout.FILL
					},
					{
						TableLayout.PREFERRED	
					}
				}
			));
		if(title != null){
			this.setBorder(
				BorderFactory.createCompoundBorder(
					BorderFactory.createTitledBorder(title),
					BorderFactory.createEmptyBorder(0,5,5,5)
				)
			);	
		}		
		position.setMaximumRowCount(12);
		this.add(new JLabel("Magazine:"), "1, 0");
		this.add(magazine, "3, 0");
		this.add(new JLabel("Position:"),"5, 0");
		this.add(position, "7, 0");
	}

	/**
	 * Passes the flag to every child as well, so the combo boxes stop taking input along with the
	 * panel.
	 */
	public void setEnabled(boolean en){
		for(int ii = 0; ii < this.getComponentCount(); ii++){
			this.getComponent(ii).setEnabled(en);
		}
		super.setEnabled(en);
	}

	public void requestFocus(){
		magazine.requestFocus();
	}
	
	public Position getSample(){
		Integer mag = (Integer)magazine.getSelectedItem();
		Integer pos = (Integer)position.getSelectedItem();
		return new Position(mag.intValue(), pos.intValue());		
	}

	public void setSample(Position p){
		if(p == null){
			magazine.setSelectedIndex(0);
			position.setSelectedIndex(0);
		}else{
			magazine.setSelectedIndex(p.getMag() - 1);
			position.setSelectedIndex(p.getPos() - 1);
		}
	}
	
	/**
	 * Fills the array with 1 up to max - min + 1, so min only sets the count; for example, min 1
	 * and max 12 gives 1 through 12.
	 */
	private static Integer[] createComboBoxValues(int min, int max){
		Integer[] items = new Integer[max - min + 1];
		for(int ii = 0; ii < items.length; ii++){
			items[ii] = new Integer(ii+1);
		}
		return items;
	}
}
