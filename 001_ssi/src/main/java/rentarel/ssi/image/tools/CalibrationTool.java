/*
 * Lets the user mark defective CCD pixels, rows, columns and rectangles on a displayed image,
 * keeps them in one shared list, draws them as blue outlines, and reads or writes them as
 * tab-separated text. CalibrationTool builds an info-panel tab. On load it hooks a MouseHandler
 * onto the image canvas and registers four helper tools: an overlay actor, load and save actions,
 * and a mode toggle. Mouse moves update the cursor, pixel value, file name and orientation labels.
 * Clicks add or remove entries in badpixList according to boxType, canSelectBADPIX and the
 * two-click state in isFirstClick. BadPix holds one entry and turns it into a text line and back,
 * so the mouse, file and drawing code all work on that single list.
 */
package rentarel.ssi.image.tools;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.LinkedList;
import java.util.StringTokenizer;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import org.apache.log4j.Logger;

import rentarel.ssi.core.util.FileFilter;
import rentarel.ssi.image.Actor;
import rentarel.ssi.image.ActorLayer;
import rentarel.ssi.image.ImageDisplayOrientation;
import rentarel.ssi.image.ImageViewerModule;
import rentarel.ssi.image.Navigation;

public class CalibrationTool extends AbstractImageTool
{
	/**
	 * Each of these sub-tools is registered with the helper in load and removed in unload; the
	 * save and load actions also back the two panel buttons.
	 */
	private final MouseHandler mouseListener = new MouseHandler();
	private final ChangeSelectionMode changeMode = new ChangeSelectionMode();
	private final LoadPIXELFile loadBADPIXFile = new LoadPIXELFile();
	private final SavePIXELFile saveBADPIXFile = new SavePIXELFile();
	private final BadpixOverlay badpixOverlay = new BadpixOverlay();
	/**
	 * Shared list of BadPix entries in insertion order. The mouse handler adds and removes
	 * entries, the file methods replace or dump the list, and the overlay draws it.
	 */
	private LinkedList badpixList = new LinkedList();
	private Point curPoint;
	private Point beginPoint;
	/**
	 * When false, clicks on the canvas change nothing; it is kept in step with activateButton by
	 * that button's listener and by the toggle action.
	 */
	private boolean canSelectBADPIX = true;
	/**
	 * Codes for boxType, which the radio buttons set; clicked picks its branch from them.
	 */
	private final int BOX_TYPE_PIX = 1;
	private final int BOX_TYPE_ROW = 2; // ROW
	private final int BOX_TYPE_COL = 3; // COL
	private final int BOX_TYPE_REC = 4; // RECTANGLE
	private int boxType = BOX_TYPE_PIX;
	/**
	 * True while waiting for the first corner of a row, column or rectangle. It goes false once
	 * that corner is recorded, and back to true when the entry is finished, an entry is removed,
	 * or the box type changes.
	 */
	private boolean isFirstClick = true;
	

	// "CCD Calibration Tools" panel on the info panel.
	private final JPanel calibPanel;
		private final JLabel filenameLabel = new JLabel();
		// position label and its panel
		private final JLabel positionLabel = new JLabel();
		private final JPanel positionPanel;
		// intensity label and its panel
		private final JLabel intensityLabel = new JLabel();
		private final JPanel intensityPanel;
		// image orientation label and its panel
		private final JLabel orientationLabel = new JLabel();
		private final JPanel orientationPanel;
		// button for change select mode
		private final JToggleButton activateButton = new JToggleButton();
		private final JPanel activatePanel;
		// radio buttons for box type
		private final JRadioButton pixButton = new JRadioButton("PIX");
		private final JRadioButton rowButton = new JRadioButton("ROW");
		private final JRadioButton colButton = new JRadioButton("COL");
		private final JRadioButton recButton = new JRadioButton("REC");

		private final ButtonGroup boxtypeGroup = new ButtonGroup();
		private final JPanel boxtypePanel;
	
    /**
     * Builds the panel widgets only; nothing is attached to the canvas until load runs.
     */
    public CalibrationTool()
    {
		// set the "CCD Calibration Tools" panel on the info panel
		calibPanel = new JPanel();
		// filename label
		Font f = filenameLabel.getFont();
		f = f.deriveFont(Font.ITALIC, 18f);
		filenameLabel.setFont(f);
		// position label and its panel
		f = positionLabel.getFont();
		f = f.deriveFont(Font.BOLD, 16f);
		positionLabel.setFont(f);
		positionPanel = new JLabelValue("Cursor Position :", positionLabel);
		// intensity label and its panel
		f = intensityLabel.getFont();
		f = f.deriveFont(Font.BOLD, 16f);
		intensityLabel.setFont(f);
		intensityPanel = new JLabelValue("Pixel Value     :", intensityLabel);
		// image orientation label and its panel
		f = orientationLabel.getFont();
		f = f.deriveFont(Font.BOLD, 16f);
		orientationLabel.setFont(f);
		orientationPanel = new JLabelValue("Image Orientation :", orientationLabel);
		// Save bad-PIXEL File
		JButton saveButton = new JButton(this.saveBADPIXFile.getAction());
		// Load bad-PIXEL File
        JButton loadButton = new JButton(this.loadBADPIXFile.getAction());
            
		// define the Change Select mode button
		activateButton.setText("Active");
		// Selection starts enabled, matching the initial value of canSelectBADPIX.
		activateButton.setSelected(true);
		activateButton.addItemListener(new ItemListener(){
			public void itemStateChanged(ItemEvent ie)
			{
				// Keeps the button text and the selection flag in step with the button state.
				if(ie.getStateChange()==ItemEvent.SELECTED){
					activateButton.setText("Active");
				        canSelectBADPIX = true;
				}
				else{
					activateButton.setText("Deactive");
				        canSelectBADPIX = false;
				}
			}
		});
		activatePanel = new JLabelValue("Select Status :", activateButton);
		
		// set the "Box type select mode"
		pixButton.setSelected(true);
		// Each box-type listener sets boxType and resets isFirstClick, so a corner recorded under
		// the previous type is never joined to a click under the new one.
		pixButton.addItemListener(new ItemListener(){
			public void itemStateChanged(ItemEvent ie)
			{
				if(ie.getStateChange()==ItemEvent.SELECTED){
					boxType = BOX_TYPE_PIX;
					isFirstClick = true;
				}
			}
		});
		
		rowButton.addItemListener(new ItemListener(){
			public void itemStateChanged(ItemEvent ie)
			{
				if(ie.getStateChange()==ItemEvent.SELECTED){
					boxType = BOX_TYPE_ROW;
					isFirstClick = true;
				}
			}
		});
		
		colButton.addItemListener(new ItemListener(){
			public void itemStateChanged(ItemEvent ie)
			{
				if(ie.getStateChange()==ItemEvent.SELECTED){
					boxType = BOX_TYPE_COL;
					isFirstClick = true;
				}
			}
		});
		
		recButton.addItemListener(new ItemListener(){
			public void itemStateChanged(ItemEvent ie)
			{
				if(ie.getStateChange()==ItemEvent.SELECTED){
					boxType = BOX_TYPE_REC;
					isFirstClick = true;
				}
			}
		});
		
		// Make radio buttons to one group
		boxtypeGroup.add(pixButton);
		// The group makes the four box types mutually exclusive.
		boxtypeGroup.add(rowButton);
		boxtypeGroup.add(colButton);
		boxtypeGroup.add(recButton);
		
		// The inner panel keeps the four buttons on one line inside the titled border.
		JPanel tmpPanel = new JPanel();
		tmpPanel.add(pixButton);
		tmpPanel.add(rowButton);
		tmpPanel.add(colButton);
		tmpPanel.add(recButton);
		
		boxtypePanel = new JPanel();
		TitledBorder title = new TitledBorder(" Box Type :");
		boxtypePanel.setBorder(title);

		boxtypePanel.add(tmpPanel);

		// put the panel and label on the "CCD Calibration Tools" panel. The order
		// here is the order in which the items will appear on the panel.
		calibPanel.add(filenameLabel);
		calibPanel.add(positionPanel);
		calibPanel.add(intensityPanel);
		calibPanel.add(orientationPanel);
		calibPanel.add(activatePanel);
		calibPanel.add(boxtypePanel);
		calibPanel.add(saveButton);
		calibPanel.add(loadButton);
		
		return;
    }

    /**
     * This tool and each of its inner tools report MODELESS.
     */
    public ToolType getType()
    {
        return ToolType.MODELESS;
    }

    @Override
    public void load(ImageToolHelper helper)
    {
        super.load(helper);
        // Both listeners go on the canvas component, so the one handler sees moves as well as
        // clicks.
        helper.addTabToInfoPanel(calibPanel, "CCD Calibration Tools", null);
		helper.getImageCanvas().getComponent().addMouseMotionListener(mouseListener);
		helper.getImageCanvas().getComponent().addMouseListener(mouseListener);
		helper.addTool(this.changeMode);
		helper.addTool(this.loadBADPIXFile);
		helper.addTool(this.saveBADPIXFile);
		helper.addTool(this.badpixOverlay);
        return;
    }

    @Override
    public void unload(ImageToolHelper helper)
    {
		// Undoes each registration that load made.
		super.unload(helper);
		helper.removeTabFromInfoPanel(calibPanel);
		helper.getImageCanvas().getComponent().removeMouseMotionListener(mouseListener);
		helper.getImageCanvas().getComponent().removeMouseListener(mouseListener);
		helper.removeTool(this.changeMode);
		helper.removeTool(this.loadBADPIXFile);
		helper.removeTool(this.saveBADPIXFile);
		helper.removeTool(this.badpixOverlay);
        return;
    }

    // Save bad Pixel Coordinates to file
	public void saveBADPIXFile(File file)
	{
		// A BadPix with xExtent == 1 and yExtent == 1 is a pixel. yExtent -1 marks a row and
		// xExtent -1 a column; anything else is a rectangle. For rows, columns and rectangles the
		// extents are lengths, not end coordinates.
		FileOutputStream fos = null;
		// Each list entry becomes one line from getBADPIX. An existing file is overwritten because
		// the stream is opened without append.
		try{
			// create file
			fos = new FileOutputStream(file);
			// No charset is given, so the text uses the platform default encoding.
			OutputStreamWriter out = new OutputStreamWriter(fos);
			BufferedWriter bw = new BufferedWriter(out);

			// BadPix structure
			BadPix bp = new BadPix();
			
			// store data to the file
			for(int i=0; i<this.badpixList.size(); i++){

				// The list is raw, so each element is cast back to BadPix.
				bp = (BadPix)this.badpixList.get(i);
				String tmpStr = bp.getBADPIX()+"\n";
			    
				bw.write(tmpStr);
				// Flushing after every line pushes the text down to fos before the streams are
				// closed below.
				bw.flush();
			}
			
			fos.close();
			out.close();
			bw.close();

		}catch(Exception e){

			e.printStackTrace();
			// Any failure, including a file that cannot be opened, is printed and shown in a
			// dialog; lines written before the failure stay in the file.
			JOptionPane.showMessageDialog(null, "Could not save PIXEL file " + file + ": " + e.getMessage(), "Save PIXEL File", JOptionPane.ERROR_MESSAGE);
		}finally{
			// Closes the stream even when writing failed partway.
			if(fos != null){
				try{
					fos.close();
				}catch(Exception ce){
					ce.printStackTrace();
				}
			}
		}
	}
	
	// Load bad Pixel Coordinates from file
	public void loadBADPIXFile(File file)
	{
		FileInputStream fis = null;
		try{
			fis = new FileInputStream(file);
			// Read with the platform default encoding, matching how saveBADPIXFile writes.
			InputStreamReader in = new InputStreamReader(fis);
			BufferedReader br = new BufferedReader(in);

			// The list is emptied before reading. A malformed number makes setBADPIX throw
			// NumberFormatException, which ends the load with only a stack trace and leaves just
			// the entries parsed so far.
			this.badpixList.clear();
			
			// ready() serves as the end test; each pass reads one line and hands it to setBADPIX.
			while(br.ready()){

				// This BadPix only parses; setBADPIX builds a separate entry for the list, so this
				// object is discarded.
				BadPix bp = new BadPix();
				// setBADPIX appends the parsed entry to the list
				bp.setBADPIX(br.readLine());	
			}//end of while(br)

			br.close();
			in.close();
			fis.close();
			
		}//end of try
		catch(Exception e){
			// show error message
			e.printStackTrace();	
		}
		finally{
			if(fis != null){
				try{
					fis.close();
				}catch(Exception ce){
					ce.printStackTrace();
				}
			}
		}
	}
	
	// inner class BadPix
	private class BadPix
	{
		private int x_pos;
		private int x_extent;
		private int y_pos;
		private int y_extent;
		private String status;
		/**
		 * Keywords that open each saved line; setBADPIX matches them exactly, case included.
		 */
		public static final String STATE_PIX = "pixel";
		public static final String STATE_REC = "rectangle";
		public static final String STATE_COL = "column";
		public static final String STATE_ROW = "row";
		public static final String STATE_UNK = "Unknown";
		// Delimiter
		private final String DELIMITER = "\t\t";

		// Constructor
		public BadPix()
		{
			// Every field starts at -1. A bare BadPix therefore counts as a row in the tests that
			// check y_extent before x_extent.
			x_pos = -1;
			y_pos = -1;
			x_extent = -1;
			y_extent = -1;
			status = STATE_UNK;
		}

		// get x_pos
		public int getXPos()
		{
			return x_pos;
		}

		// get y_pos
		public int getYPos()
		{
			return y_pos;
		}

		// get x_extent
		public int getXExtent()
		{
			return x_extent;
		}

		// get y_extent
		public int getYExtent()
		{
			return y_extent;
		}

		// set x_pos
		public void setXPos(int pos)
		{
			x_pos = pos;
			return;
		}
		
		// set y_pos
		public void setYPos(int pos)
		{
			y_pos = pos;
			return;
		}
		
		// set x_extent
		public void setXExtent(int extent)
		{
			x_extent = extent;
			return;
		}

		// set y_extent
		public void setYExtent(int extent)
		{
			y_extent = extent;
			return;
		}

		// get BADPIX
		public String getBADPIX()
		{
			// status is updated here as a side effect, so it reflects the last call to this
			// method, not the last parse.
			String retStr = null;
			
			// The pixel test runs first, so a 1 by 1 rectangle is saved as a pixel. Row is tested
			// before column, so an entry with both extents at -1 is saved as a row.
			if(x_extent==1 && y_extent==1){
				// pixel
				status = STATE_PIX;
				retStr = x_pos+DELIMITER+y_pos;
			}
			else if(y_extent == -1){
				// row
				status = STATE_ROW;
				retStr = x_pos+DELIMITER+y_pos+DELIMITER+x_extent;
			}
			else if(x_extent == -1){
				// column
				status = STATE_COL;
				retStr = x_pos+DELIMITER+y_pos+DELIMITER+y_extent;
			}
			else{
				// rectangle
				status = STATE_REC;
				retStr = x_pos+DELIMITER+y_pos+DELIMITER+x_extent+DELIMITER+y_extent;
			}

			// Example: a row at x 5, y 7 of length 4 gives row, 5, 7 and 4 joined by double tabs;
			// a pixel at (10, 20) gives pixel, 10 and 20.
			return (status+DELIMITER+retStr);
		}

		// set BADPIX
		public void setBADPIX(String badBadPix)
		{
			// Parses one saved line and, when it is complete, appends a new BadPix to badpixList;
			// this object's own fields are left untouched.
			String str;
			int tmpXpos = -1;
			int tmpYpos = -1;
			int tmpXext = -1;
			int tmpYext = -1;
			String tmpStatus = STATE_UNK;

			// The default StringTokenizer delimiters include tab, so the double-tab separator and
			// any extra whitespace split the same way.
			StringTokenizer token = new StringTokenizer(badBadPix);
			if(token.hasMoreTokens()){
				str = token.nextToken().trim();
		
		// A first token starting with '!' marks a comment line, which is skipped; an empty line
		// gives no tokens and is skipped too.
		if(str.indexOf('!')==0)
			return;

		// Each keyword branch needs its full set of numbers and returns without adding anything if
		// one is missing; tokens after that set are ignored.
		if(str.compareTo(STATE_PIX)==0){
			// status is PIXEL
			if(token.hasMoreTokens())
				tmpXpos = Integer.parseInt(token.nextToken());
			else
				return;
			if(token.hasMoreTokens())
				tmpYpos = Integer.parseInt(token.nextToken());
			else
				return;
			// get Extent
			tmpXext = 1;
			// A pixel is stored with extents of 1, the form getBADPIX and the hit
			// tests recognise as a pixel.
			tmpYext = 1;
		}
		else if(str.compareTo(STATE_REC)==0){
			// status is Rectangle
			if(token.hasMoreTokens())
				tmpXpos = Integer.parseInt(token.nextToken());
			else
				return;
			if(token.hasMoreTokens())
				tmpYpos = Integer.parseInt(token.nextToken());
			else
				return;
			if(token.hasMoreTokens())
				tmpXext = Integer.parseInt(token.nextToken());
			else
				return;
			if(token.hasMoreTokens())
				tmpYext = Integer.parseInt(token.nextToken());
			else
				return;
		}
		else if(str.compareTo(STATE_ROW)==0){
			// status is Row
			if(token.hasMoreTokens())
				tmpXpos = Integer.parseInt(token.nextToken());
			else
				return;
			if(token.hasMoreTokens())
				tmpYpos = Integer.parseInt(token.nextToken());
			else
				return;
			if(token.hasMoreTokens())
				tmpXext = Integer.parseInt(token.nextToken());
			else
				return;
			// get Extent
			tmpYext = -1;
		}
		else if(str.compareTo(STATE_COL)==0){
			// status is Column
			if(token.hasMoreTokens())
				tmpXpos = Integer.parseInt(token.nextToken());
			else
				return;
			if(token.hasMoreTokens())
				tmpYpos = Integer.parseInt(token.nextToken());
			else
				return;
			if(token.hasMoreTokens())
				tmpYext = Integer.parseInt(token.nextToken());
			else
				return;
			// get Extent
			tmpXext = -1;
		}
		else{
			// Lines with an unknown keyword add nothing.
			return;
		}

		// make new one
		BadPix bp = new BadPix();
		bp.setXPos(tmpXpos);
		bp.setYPos(tmpYpos);
		bp.setXExtent(tmpXext);
		bp.setYExtent(tmpYext);

		// Duplicates are not checked here, so a file with repeated lines loads every copy.
		badpixList.add(badpixList.size(), bp);
			}
		}

	}//end of inner class BadPix

	/**
	 * Draws each list entry as an outline on the canvas, converting its image coordinates to the
	 * display.
	 */
	private class BadpixOverlay extends AbstractImageTool implements Actor
	{
        	public void paint(Graphics2D g)
        	{
            		Navigation navi = helper.getNavigation();
            		Rectangle rec = new Rectangle();
			BadPix bp = new BadPix();

			ImageDisplayOrientation idoR = helper.getNavigation().getOrientation();
 
			boolean isOrient=true;

			if( (idoR.toString()).trim().compareTo("+X+Y")==0 ){
			    isOrient=true;
			}
			else{
			    isOrient=false;
			}
		
			// Entries are drawn in list order, and overlapping outlines simply draw over each
			// other.
			for(int i=0; i<badpixList.size(); i++){
			
				int F = 1;
			
				Rectangle2D temp;
               			int cpos_x = 1;
               			int cpos_y = 1;
				int clen_w = -1;
				int clen_h = -1;

				bp = (BadPix)badpixList.get(i);

				// Box position
				cpos_x = bp.getXPos();
				cpos_y = bp.getYPos();

				// Uses the same classification order as getBADPIX. A row is drawn one pixel high
				// and a column one pixel wide; for example, a column at (4, 2) with y extent 3
				// becomes a 1 by 3 rectangle at (4, 2).
				if(bp.getXExtent()==1 && bp.getYExtent()==1){
					// pixel
					clen_w = 1;
					clen_h = 1;
				}
				else if(bp.getYExtent() == -1){
					// row
					clen_w = bp.getXExtent();
					clen_h = 1;
				}
				else if(bp.getXExtent() == -1){
					// column
					clen_w = 1;
					clen_h = bp.getYExtent();
				}
				else{
					// rectangle
					clen_w = bp.getXExtent();
					clen_h = bp.getYExtent();
				}

				// The rectangle is in image pixels; navi maps it to display space before drawing.
				rec.setRect(cpos_x, cpos_y, clen_w, clen_h);
                	
				// Convert to display coordinate system
				temp = navi.imageToDisplay(rec);
                
				g.setColor(Color.BLUE);
				// Display coordinates are truncated to int, and drawRect outlines an area one
				// pixel wider and taller than the given size, as Graphics does.
				g.drawRect((int)temp.getX(), (int)temp.getY(), (int)temp.getWidth(), (int)temp.getHeight());

			}//end of for(i)

	
			rec = null;
			bp = null;
		}

		public ToolType getType()
		{
			return ToolType.MODELESS;
		}

		@Override
		public void load(ImageToolHelper helper)
		{
			super.load(helper);
			// Adding the actor to the canvas is what makes paint get called.
			helper.getImageCanvas().addActor(this, ActorLayer.DEFAULT);

			return;
		}

		@Override
		public void unload(ImageToolHelper helper)
		{
			// The actor comes off the canvas before the base unload runs, the reverse of load.
			helper.getImageCanvas().removeActor(this, ActorLayer.DEFAULT);
			super.unload(helper);
		}
	}

	private class LoadPIXELFile extends AbstractImageTool
	{
		public ToolType getType()
		{
			return ToolType.MODELESS;
		}

		@Override
		public Action getAction()
		{
			// Opens a chooser filtered to .txt files, replaces the list from the chosen file, and
			// repaints so the overlay shows the new entries.
			AbstractAction act = new AbstractAction("Load PIXEL File")
			{
				public void actionPerformed(ActionEvent e)
				{
					JFileChooser chooser = new JFileChooser();

					FileFilter fileFilter = new FileFilter();
					fileFilter.addExtension("txt");
					fileFilter.setDescription("PIXEL files");
					chooser.setDialogTitle("Load PIXEL File");
					chooser.setFileFilter(fileFilter);
					chooser.setCurrentDirectory(ImageViewerModule.getDefaultDirectory());

					int returnVal = chooser.showOpenDialog(helper.getImageCanvas().getComponent());
					if(returnVal == JFileChooser.APPROVE_OPTION)
					{
						// Remembers the chosen directory for the module's next chooser.
						ImageViewerModule.setDefaultDirectory(chooser.getCurrentDirectory());
						File file = chooser.getSelectedFile();

						loadBADPIXFile(file);
						// Loading changes the list without any mouse event, so the canvas is
						// repainted here.
						helper.getImageCanvas().getComponent().repaint();

						System.out.println("Load data from " + file);
					}
				}
			};

			act.putValue(Action.NAME, "Load PIXEL File");
			act.putValue(Action.SHORT_DESCRIPTION, "Load PIXEL File");
			act.putValue(Action.LONG_DESCRIPTION, "Load PIXEL File");

			return act;
		}

	}//end of inner class LoadPIXELFile

	private class SavePIXELFile extends AbstractImageTool
	{
		public ToolType getType()
		{
			return ToolType.MODELESS;
		}

		@Override
		public Action getAction()
		{
			AbstractAction act = new AbstractAction("Save PIXEL File")
			{
				public void actionPerformed(ActionEvent e)
				{
					JFileChooser chooser = new JFileChooser();

					FileFilter fileFilter = new FileFilter();
					fileFilter.addExtension("txt");
					fileFilter.setDescription("PIXEL files");
					chooser.setDialogTitle("Save PIXEL File");
					chooser.setFileFilter(fileFilter);
					chooser.setCurrentDirectory(ImageViewerModule.getDefaultDirectory());

					// Same chooser setup as the load action, but as a save dialog.
					int returnVal = chooser.showSaveDialog(helper.getImageCanvas().getComponent());
					if(returnVal == JFileChooser.APPROVE_OPTION)
					{
						ImageViewerModule.setDefaultDirectory(chooser.getCurrentDirectory());
						File file = chooser.getSelectedFile();

						// The extension is added only while the txt filter is still selected and
						// the name does not already end in .txt. For example, a path ending in bad
						// becomes bad.txt, and bad.dat becomes bad.dat.txt.
						if (chooser.getFileFilter() == fileFilter){
							String s = file.getAbsolutePath();
							if (!s.endsWith(".txt")){
								file = new File(s + "." + "txt");
							}
						}

                        // No overwrite prompt is shown; saveBADPIXFile replaces an existing file.
                        saveBADPIXFile(file);
						System.out.println("Save data to " + file);
					}
				}
			};

			act.putValue(Action.NAME, "Save PIXEL File");
			act.putValue(Action.SHORT_DESCRIPTION, "Save PIXEL File");
			act.putValue(Action.LONG_DESCRIPTION, "Save PIXEL File");

			return act;
		}

	}//end of inner class SavePIXELFile
	
	private class ChangeSelectionMode extends AbstractImageTool
	{
		public ToolType getType()
		{
			return ToolType.MODELESS;
		}

		@Override
		public Action getAction()
		{
			AbstractAction act = new AbstractAction("Change selection mode")
			{
				// Flips the flag and then the button. The button's item listener then sets the
				// same flag value and updates the text, so the two stay in step.
				public void actionPerformed(ActionEvent e)
				{
					// Switch BADPIX select mode
					if(canSelectBADPIX == true)
						canSelectBADPIX = false;
					else
						canSelectBADPIX = true;
					activateButton.setSelected(canSelectBADPIX);

				}
			};

			act.putValue(Action.NAME, "Change selection mode");
			act.putValue(Action.SHORT_DESCRIPTION, "Change selection mode");
			act.putValue(Action.LONG_DESCRIPTION, "Change selection mode");

			return act;
		}
	}

	/**
	 * Receives canvas mouse events: moves refresh the info labels and accepted clicks edit
	 * badpixList.
	 */
	private class MouseHandler extends MouseAdapter implements MouseMotionListener
	{
		/**
		 * Image coordinates of the first corner of a two-click row, column or rectangle, kept
		 * between clicks.
		 */
		private int pre_posx = 0;
		private int pre_posy = 0;

		public MouseHandler(){}
		
		@Override
		public void mousePressed(MouseEvent e)
		{
		
		}

		@Override
		public void mouseReleased(MouseEvent e)
		{
		}

		/**
		 * Dragging updates the labels like a plain move; no drag selection is made.
		 */
		public void mouseDragged(MouseEvent e)
		{
			moved(e);
		    
		}

		public void mouseMoved(MouseEvent e)
		{	
			    moved(e);
			return;
		}

		/**
		 * Selection works through clicks only, not press and release.
		 */
		@Override
		public void mouseClicked(MouseEvent e)
		{
			clicked(e);
			return;
		}

		private void moved(MouseEvent e)
		{
		    curPoint = e.getPoint();

			// Display Cursor position on the info panel
			Point2D ipoint = helper.getNavigation().displayToImage(e.getPoint());

			// A null from displayToImage clears the position and value labels instead.
			if (ipoint != null){

				StringBuffer outStr = new StringBuffer("(");
				outStr.append((int) ipoint.getX());
				outStr.append(", ");
				outStr.append((int) ipoint.getY());
				outStr.append(")");

		        positionLabel.setText(outStr.toString());

				// set pixel value
				try{

					int xx, yy;

					// Coordinates are truncated, not rounded, so (12.7, 3.9) shows and samples
					// pixel (12, 3).
					xx = (int) ipoint.getX();
					yy = (int) ipoint.getY();
		    		String val = String.valueOf(getIntensityCalculator().getIntensity(xx, yy));

		    		intensityLabel.setText(val);

				}catch(ArrayIndexOutOfBoundsException ex){
					// With assertions enabled this throws AssertionError out of the handler;
					// otherwise the miss is logged as a warning and the value label keeps its old
					// text.
					assert false;
					Logger logger = Logger.getLogger(IntensityInfo.class);
					logger.warn("ArrayIndexOutOfBounds in mouse moved!", ex);
				}

			}else{
				positionLabel.setText("");
				intensityLabel.setText("");
			}

			// Display filename
			File inf = new File(helper.getFilename());
			// File name and orientation are refreshed on every move, not only when the tool loads.
			filenameLabel.setText(inf.getName());
			// Display Image Orientation
			String ori = helper.getNavigation().getOrientation().toString();
			orientationLabel.setText(ori);

			return;

		}

		private void clicked(MouseEvent e)
		{
			// Right clicks, clicks while selection is disabled, and clicks with a null image point
			// do nothing. The converted point serves both for the hit test and as a new corner.
			Point2D ipoint = helper.getNavigation().displayToImage(e.getPoint());

			// add or remove a bad pixel box
			if( (canSelectBADPIX==true) && (SwingUtilities.isRightMouseButton(e) != true) ){

				if(ipoint != null){// if(ipoint)

				int temp_xpos, temp_ypos; 

				temp_xpos = (int) ipoint.getX();
				temp_ypos = (int) ipoint.getY();
				
				// The first corner is recorded on each click while isFirstClick is true, even if
				// that click ends up removing an entry instead.
				if(isFirstClick == true){
					pre_posx = temp_xpos;
					pre_posy = temp_ypos;
					beginPoint = e.getPoint();
				}

				BadPix bp = new BadPix();
				
				// BadPix
				if(boxType == BOX_TYPE_PIX){
					// A pixel takes one click. If the point lies inside any entry, that entry is
					// removed; otherwise the pixel is added unless an identical one exists.
					// Clicking inside a row or rectangle in pixel mode therefore removes that
					// whole entry.
					bp.setXPos(temp_xpos);
					bp.setYPos(temp_ypos);
					bp.setXExtent(1);
					bp.setYExtent(1);
					// Is BADPIX exist in the list?					
					if(isBoxArea(ipoint) == true) 
						removeBoxArea(ipoint);
					else{					
						if(isExistBADPIXinList(bp)==false) 
							badpixList.add(badpixList.size(), bp);			
					}
					isFirstClick = true;
				}
				// Row
				else if(boxType == BOX_TYPE_ROW){
					
					// Is Row exist in list?
					if(isBoxArea(ipoint)){
						// For rows, columns and rectangles alike, a click inside any existing
						// entry removes it and cancels a pending first corner.
						removeBoxArea(ipoint);
						isFirstClick = true;
					}
					else{// if is box area?

						// The first click only arms the second; its corner was stored above.
						if(isFirstClick == true){
							isFirstClick = false; 
						}
						else{
							// set XPos and Yposition
							if(pre_posx < temp_xpos)
								bp.setXPos(pre_posx);
							else
								bp.setXPos(temp_xpos);

							// The row starts at the smaller x and the smaller y of the two clicks
							// and spans both x values. Example: clicks at (9, 4) then (3, 6) give
							// x 3, y 4 and x extent 7.
							if(pre_posy < temp_ypos)
								bp.setYPos(pre_posy);
							else
								bp.setYPos(temp_ypos);
							bp.setXExtent((Math.abs(temp_xpos - pre_posx)+1));
							bp.setYExtent(-1);

							if(isExistBADPIXinList(bp)==false) {
								badpixList.add(badpixList.size(), bp);
							}
							
							isFirstClick = true;
						}
					}
				}
				// Column
				else if(boxType == BOX_TYPE_COL){
					
					// Is Column exist in list?
					if(isBoxArea(ipoint)){
						removeBoxArea(ipoint);
						isFirstClick = true;
					}
					else{// if is box area?

						if(isFirstClick == true){
							isFirstClick = false; 
						}
						else{
							// set XPos and Yposition
							if(pre_posx < temp_xpos)
								bp.setXPos(pre_posx);
							else
								bp.setXPos(temp_xpos);

							if(pre_posy < temp_ypos)
								bp.setYPos(pre_posy);
							else
								bp.setYPos(temp_ypos);
							bp.setXExtent(-1);
							// Mirrors the row case: the y extent counts both end pixels, so clicks
							// at y 2 and y 5 give 4.
							bp.setYExtent((Math.abs(temp_ypos - pre_posy)+1));

							// Check the same Column is in the list
							if(isExistBADPIXinList(bp)==false)
								badpixList.add(badpixList.size(), bp);

							isFirstClick = true;
						}
					}
				}
				// Rectangle
				else if(boxType == BOX_TYPE_REC){
					// Is Rectangle exist in list?
					if(isBoxArea(ipoint)){
						removeBoxArea(ipoint);
						isFirstClick = true;
					}
					else{// if is box area?

						if(isFirstClick == true){
							isFirstClick = false; 
						}
						else{
						
							// Both extents include the two clicked pixels. Example: clicks at (3,
							// 8) then (10, 5) give a rectangle at (3, 5) of 8 by 4.
							int divx = Math.abs(pre_posx - temp_xpos)+1;
							int divy = Math.abs(pre_posy - temp_ypos)+1;
						
							// set XPos and Yposition
							if(pre_posx < temp_xpos)
								bp.setXPos(pre_posx);
							else
								bp.setXPos(temp_xpos);

							if(pre_posy < temp_ypos)
								bp.setYPos(pre_posy);
							else
								bp.setYPos(temp_ypos);
							bp.setXExtent(divx);
							bp.setYExtent(divy);		

							// Check the same Rectangle is in the list
							if(isExistBADPIXinList(bp)==false)
								badpixList.add(badpixList.size(), bp);

							isFirstClick = true;
						}
					}
				}

				// Repaints after every accepted click, including one that only arms a first
				// corner, so the overlay matches the list.
				helper.getImageCanvas().getComponent().repaint();
				bp = null;	

			}// end of if(ipoint)

			}

		}


		// Is BADPIX incl in the list?
		private boolean isExistBADPIXinList(BadPix bp)
		{
			// Matches only an entry with the same position and extents; overlapping but different
			// entries do not count as duplicates.
			BadPix tmpPix = new BadPix();

			boolean isSame = false;

			for(int i=0; i<badpixList.size(); i++){
				tmpPix = (BadPix)badpixList.get(i);
				if((tmpPix.getXPos() == bp.getXPos()) &&
				   (tmpPix.getXExtent() == bp.getXExtent()) &&
				   (tmpPix.getYPos() == bp.getYPos()) &&
				   (tmpPix.getYExtent() == bp.getYExtent()) ){
					isSame = true;
					break;
				}

			}

			tmpPix = null;
			return isSame;
		}

		// Remove BADPIX from list
		private void removeBADPIXfromList(BadPix bp)
		{
			BadPix tmpPix = new BadPix();

			for(int i=0; i<badpixList.size(); i++){
				tmpPix = (BadPix)badpixList.get(i);
				if((tmpPix.getXPos() == bp.getXPos()) &&
				   (tmpPix.getXExtent() == bp.getXExtent()) &&
				   (tmpPix.getYPos() == bp.getYPos()) &&
				   (tmpPix.getYExtent() == bp.getYExtent()) ){
					badpixList.remove(i);
					break;
				}

			}

			tmpPix = null;
			return;
		}

		// Is in the Box
		private boolean isBoxArea(Point2D pnt)
		{
			// Scans the entries in list order and reports whether the truncated point lies inside
			// any of them; the first hit ends the scan.
			int stXPos;
			int stYPos;
			int exXPos;
			int exYPos;

			boolean retFlag = false;
			BadPix tmpPix = new BadPix();

			int curPosX = (int)pnt.getX();
			int curPosY = (int)pnt.getY();

			for(int i=0; i<badpixList.size(); i++){

				// An entry can contain the point only if its top-left lies at or above and left of
				// it. A pixel then needs an exact match. A row covers x from XPos to
				// XPos+XExtent-1 at its one y, a column covers y from YPos to YPos+YExtent-1 at
				// its one x, and a rectangle covers both ranges. Example: a row at (5, 7) of
				// length 4 contains (8, 7) but not (9, 7).
				tmpPix = (BadPix)badpixList.get(i);

				// (1) Check if the current position exceed position data of the list element.
				//     If current position is less than position data of list element, 
				//     this means that current position is not in the box which is defined by the element.
				if((tmpPix.getXPos()<=curPosX)&&(tmpPix.getYPos()<=curPosY)){

					// (2) Check if data range.
					if(tmpPix.getXExtent() == 1 && tmpPix.getYExtent() == 1){
						// ************ Check BADPIX *************
						if(tmpPix.getXPos() == curPosX && tmpPix.getYPos() == curPosY){
							retFlag = true;
							break;
						}
					}
					else if(tmpPix.getYExtent() == -1){
						// ************ Check Row ***************
						if(Math.abs((tmpPix.getXPos()+tmpPix.getXExtent()-1))>=curPosX && tmpPix.getYPos() == curPosY){
							retFlag = true;
							break;
						}
					}
					else if(tmpPix.getXExtent() == -1){
						// ************ Check Column
						int tmpExY = Math.abs((tmpPix.getYPos()+tmpPix.getYExtent()-1));
						if(tmpPix.getXPos() == curPosX && tmpExY>=curPosY){
							retFlag = true;
							break;
						}
					}
					else{
						// *********** Check rectangle *********
						int maxXPos = Math.abs((tmpPix.getXPos()+tmpPix.getXExtent()-1));
						int maxYPos = Math.abs((tmpPix.getYPos()+tmpPix.getYExtent()-1));

						if((maxXPos>=curPosX) && (maxYPos>=curPosY)){
							retFlag = true;
							break;
						}
					}

				}
				else
					retFlag = false;
			}

			tmpPix = null;
			return retFlag;
		}

		// Remove Box area from list
		private void removeBoxArea(Point2D pnt)
		{
			// List Indicator
			int lstIndicator = -1;

			// Is in box?
			int isBoxArea = 0;
			int isDetectBox = 0;

			BadPix tmpPix = new BadPix();

			// Current Position
			int curPosX = (int)pnt.getX();
			int curPosY = (int)pnt.getY();

			// Uses the same tests as isBoxArea, so on the same list it removes the entry that
			// isBoxArea found first.
			for(int i=0; i<badpixList.size(); i++){

				tmpPix = (BadPix)badpixList.get(i);
				// Tracks the index under test; after a break it points at the matching entry.
				lstIndicator = i;
				// (1) Check if the current position exceed position data of the list element.
				//     If current position is less than position data of list element, 
				//     this means that current position is not in the box which is defined by the element.
				if((tmpPix.getXPos()<=curPosX)&&(tmpPix.getYPos()<=curPosY)){
					// (2) Check if data range.
					if(tmpPix.getXExtent() == 1 && tmpPix.getYExtent() == 1){
						// *********** Check BADPIX **************
						if(tmpPix.getXPos() == curPosX && tmpPix.getYPos() == curPosY){
							isBoxArea = 1;
							break;
						}
					}
					else if(tmpPix.getYExtent() == -1){
						// *********** Check Row *************
						if(Math.abs((tmpPix.getXPos()+tmpPix.getXExtent()-1))>=curPosX && tmpPix.getYPos() == curPosY){
							isBoxArea = 1;
							break;
						}
					}
					else if(tmpPix.getXExtent() == -1){
						// *********** Check Column **************
						int tmpExY = Math.abs((tmpPix.getYPos()+tmpPix.getYExtent()-1));
						if(tmpPix.getXPos() == curPosX && tmpExY>=curPosY){
							isBoxArea = 1;
							break;
						}
					}
					else{
						// *********** Check rectangle **********
						int maxXPos = Math.abs((tmpPix.getXPos()+tmpPix.getXExtent()-1));
						int maxYPos = Math.abs((tmpPix.getYPos()+tmpPix.getYExtent()-1));

						if((maxXPos>=curPosX) && (maxYPos>=curPosY)){
							isBoxArea = 1;
							break;
						}
					}

				}
				else{
					isBoxArea = 0;
				}
    
			}

			// Only one entry is removed per click even when several overlap the point; another
			// click removes the next.
			if(isBoxArea == 1)
				badpixList.remove(lstIndicator);

			tmpPix = null;

			return;
		}

	}//end of inner class MouseHandler

}//end of class CalibrationTool
