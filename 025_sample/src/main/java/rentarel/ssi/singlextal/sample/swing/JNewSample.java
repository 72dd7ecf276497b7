package rentarel.ssi.singlextal.sample.swing;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.io.File;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import org.apache.log4j.Logger;

import rentarel.ssi.core.swing.JHeadingPanel;
import rentarel.ssi.core.swing.JLine;
import rentarel.ssi.core.swing.JValidatingPanel;
import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.core.swing.WarningSupport;
import rentarel.ssi.core.util.FileUtils;
import rentarel.ssi.corex.singlextal.ScanTemplate;
import rentarel.ssi.singlextal.sample.ImageBrowseAccessory;
import rentarel.ssi.singlextal.sample.SampleUtilities;

/**
 * This widget allows the user to enter information needed to create a new
 * sample. The information consists of the sample directory, the image
 * directory, and the processing directory.
 */
public class JNewSample extends JValidatingPanel {

    private static final Logger LOGGER = Logger.getLogger(JNewSample.class);
	
	/*
	 * URL's.
	 */
    public static final URL sampleUrl = JNewSample.class.getResource("/rentarel/ssi/singlextal/sample/images/Sample16.gif"); //$NON-NLS-1$
    public static final URL imageUrl = JNewSample.class.getResource("/rentarel/ssi/image/images/Image.gif"); //$NON-NLS-1$
    public static final URL processingUrl = JNewSample.class.getResource("/rentarel/ssi/singlextal/sample/images/UnitCell16.gif"); //$NON-NLS-1$
    
    
	/*
	 * Help.
	 */
    private static final String helpMessage = "<html>" + //$NON-NLS-1$
    "A sample consists of three directories:" + //$NON-NLS-1$
    "<ul><li><b>Sample root directory</b> - The parent directory</li>" + //$NON-NLS-1$
    "<li><b>Image directory</b> - The directory containing the images</li>" + //$NON-NLS-1$
    "<li><b>Processing directory</b> - The directory containing processing files</li>" + //$NON-NLS-1$
    "</ul>It is recommended that the image and processing directories " + //$NON-NLS-1$
    "be sub-directories of the sample root directory.</html>"; //$NON-NLS-1$
    
    
    /*
     * Widgets and data.
     */
	private final JHeadingPanel heading;
    private final JTextField sampleField;
    private final JTextField imageField;
    private final JTextField processingField;
    private File sampleDir;
    private File imageDir;
    private File processingDir;
    
    /*
     * Helps deal with multiple events and circular calls.
     */
    private boolean changing = false;
    

    /**
     * Constructs and prepares this panel.
     * 
     * @param sampleFile the directory or file containing the sample; must not be null
     * @param imageFile the directory or file containing the images; can be null
     * @throws IllegalArgumentException if sampleFile is null
     */
    public JNewSample(
    	File sampleFile, 
    	File imageFile) {

		/*
		 * Make sure arguments are valid.
		 */
		if (sampleFile == null) {
			throw new IllegalArgumentException();
		}
		
		/*
		 * Create heading.
		 */
        heading = new JHeadingPanel("New sample", this.getWarningSupport()); //$NON-NLS-1$
        
		/*
         * Create widgets.
         */
        this.sampleDir = findUniqueSampleDir(sampleFile);
        // A given image directory is used as is; otherwise it defaults to "images" under the
        // unique sample directory. The processing directory always defaults to "processing" under
        // it.
        if (imageFile != null) {
        	imageDir = imageFile;
        }
        else {
           	imageDir = new File(sampleDir, "images"); //$NON-NLS-1$
        }
        processingDir = new File(sampleDir, "processing"); //$NON-NLS-1$
        // The fields get their text before the listeners are attached, so the initial text does
        // not trigger textChanged.
        sampleField = new JTextField(sampleDir.toString());
        sampleField.getDocument().addDocumentListener(new DocumentListener() {
        	public void insertUpdate(DocumentEvent e) {
        		textChanged(e.getDocument());
        	}
        	public void removeUpdate(DocumentEvent e) {
        		textChanged(e.getDocument());
        	}
        	public void changedUpdate(DocumentEvent e) {
        		textChanged(e.getDocument());
        	}
        	
        });
        imageField = new JTextField(imageDir.toString());
        imageField.getDocument().addDocumentListener(new DocumentListener() {
        	public void insertUpdate(DocumentEvent e) {
        		textChanged(e.getDocument());
        	}
        	public void removeUpdate(DocumentEvent e) {
        		textChanged(e.getDocument());
        	}
        	public void changedUpdate(DocumentEvent e) {
        		textChanged(e.getDocument());
        	}
        });
        processingField = new JTextField(processingDir.toString());
        processingField.getDocument().addDocumentListener(new DocumentListener() {
        	public void insertUpdate(DocumentEvent e) {
        		textChanged(e.getDocument());
        	}
        	public void removeUpdate(DocumentEvent e) {
        		textChanged(e.getDocument());
        	}
        	public void changedUpdate(DocumentEvent e) {
        		textChanged(e.getDocument());
        	}
        	
        });
        JButton sampleBrowse = new JButton("Browse..."); //$NON-NLS-1$
        sampleBrowse.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent e) {
        		File dir = SampleUtilities.browse(
        			sampleDir, 
        			SwingUtilities.windowForComponent(JNewSample.this), 
        			null);
        		if (dir != null) {
        			// setText fires a remove and then an insert event. The flag makes textChanged
        			// skip both, so the single call below rebases the image and processing
        			// directories once, against the old sample directory and the full new path.
        			changing = true;
        			sampleField.setText(dir.toString());
        			changing = false;
        			textChanged(sampleField.getDocument());
        		}
        	}
        });
        JButton imageBrowse = new JButton("Browse..."); //$NON-NLS-1$
        imageBrowse.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent e) {
        		File dir = SampleUtilities.browse(
        			imageDir, 
        			SwingUtilities.windowForComponent(JNewSample.this), 
        			new ImageBrowseAccessory());
        		if (dir != null) {
        			// setText fires document events, which reach textChanged and update imageDir
        			// from the new text.
        			imageField.setText(dir.toString());
        		}
        	}
        });
        JButton processingBrowse = new JButton("Browse..."); //$NON-NLS-1$
        processingBrowse.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent e) {
        		File dir = SampleUtilities.browse(
        			processingDir, 
        			SwingUtilities.windowForComponent(JNewSample.this), 
        			null);
        		if (dir != null) {
        			processingField.setText(dir.toString());
        		}
        	}
        });
        
        /*
         * Create labels.
         */
        ImageIcon sampleIcon = null;
        // getResource returns null when an image is not on the classpath; the label is then built
        // without an icon.
        if (sampleUrl != null) sampleIcon = new ImageIcon(sampleUrl);
        ImageIcon imageIcon = null;
        if (imageUrl != null) imageIcon = new ImageIcon(imageUrl);
        ImageIcon processingIcon = null;
        if (processingUrl != null) processingIcon = new ImageIcon(processingUrl);
        JLabel sampleLabel = new JLabel("Sample root directory:", sampleIcon, JLabel.LEADING); //$NON-NLS-1$
        JLabel imageLabel = new JLabel("Image directory:", imageIcon, JLabel.LEADING); //$NON-NLS-1$
        JLabel processingLabel = new JLabel("Processing directory:", processingIcon, JLabel.LEADING);	 //$NON-NLS-1$
        
        /*
         * Create layout.
         */
        double[][] sizes = {
			{5, TableLayout.PREFERRED, 5, TableLayout.FILL, 5, TableLayout.MINIMUM, 5},
			{5, TableLayout.PREFERRED, 0, TableLayout.PREFERRED, 
				5, TableLayout.PREFERRED, 5,
				TableLayout.PREFERRED, 5,
				TableLayout.PREFERRED, 5,
				TableLayout.PREFERRED, 5}
        };
        this.setLayout(new TableLayout(sizes));
        
        /*
         * Add widgets to the panel.
         */
        this.add(heading, "1 1 5 1"); //$NON-NLS-1$
        this.add(new JLine(), "1 3 5 3"); //$NON-NLS-1$
        this.add(sampleLabel, "1 5 l c"); //$NON-NLS-1$
        this.add(sampleField, "3 5 f c"); //$NON-NLS-1$
        this.add(sampleBrowse, "5 5 c c"); //$NON-NLS-1$
        this.add(imageLabel, "1 7 l c"); //$NON-NLS-1$
        this.add(imageField, "3 7 f c"); //$NON-NLS-1$
        this.add(imageBrowse, "5 7 c c"); //$NON-NLS-1$
        this.add(processingLabel, "1 9 l c"); //$NON-NLS-1$
        this.add(processingField, "3 9 f c"); //$NON-NLS-1$
        this.add(processingBrowse, "5 9 c c"); //$NON-NLS-1$
        this.add(new JLine(), "1 11 5 11"); //$NON-NLS-1$      
        
        /*
         * Attach a listener to set the caret position and selection.
         */
        this.addHierarchyListener(new HierarchyListener() {
        	// This runs on every hierarchy change while the panel has a root pane, not only the
        	// first. It selects the last path element, so typing replaces just the sample name.
        	// For "/data/MySample3" the caret goes to the start of "MySample3" and the selection
        	// runs to the end.
        	public void hierarchyChanged(HierarchyEvent e) {
        		if (JNewSample.this.getRootPane() != null) {
        			JNewSample.this.sampleField.requestFocus();
        			String last = 
        				(new File(JNewSample.this.sampleField.getText())).getName();
        			JNewSample.this.sampleField.setCaretPosition(
        				JNewSample.this.sampleField.getText().length() -
        				last.length());
        			JNewSample.this.sampleField.moveCaretPosition(
        				JNewSample.this.sampleField.getText().length());
        		}
        	}
        });
    }
    
    
    /**
     * Finds a sample directory which is unique, i.e. one which is not an
     * existing directory by using a sequential numbering scheme. If
     * samples exists called "MySample1" and "MySample2", this method
     * returns "MySample3".
     * 
     * @param file the original directory
     * @return the unique directory
     */
    private File findUniqueSampleDir(
    	File file) {
    	
    	// A name without sequence places gets "??" appended and numbering starts at 1. Otherwise
    	// numbering starts from the number read from the given file.
    	ScanTemplate template = ScanTemplate.createFromFilename(file.toString());
    	int seqNum = 1;
    	if (template.getNumPlaces() == 0) {
    		template = ScanTemplate.createFromTemplate(template.toString() + "??"); //$NON-NLS-1$
    	}
    	else {
    		seqNum = template.getSeqNum(file);
    	}
    	File sampleDir = template.buildFile(seqNum);
    	// Numbers are tried upward until one builds a path that does not exist yet.
    	while (sampleDir.exists()) {
    		++seqNum;
    		if (!template.isValidSeqNum(seqNum)) {
    			// template has run out of sequence numbers; widen it by one place
    			StringBuffer buffer = new StringBuffer(template.toString());
    			// Inserting at the first '?' lengthens the run of '?' by one, so "MySample??"
    			// becomes "MySample???".
    			buffer.insert(buffer.indexOf("?"), "?"); //$NON-NLS-1$ //$NON-NLS-2$
    			template = ScanTemplate.createFromTemplate(buffer.toString());
    		}
    		sampleDir = template.buildFile(seqNum);
    	}
    	return sampleDir;
    }
    
    
    /**
     * Returns the sample directory.
     * 
     * @return the sample directory
     */
    public File getSampleDirectory() {
    	// Holds the last non-empty text of the field. Clearing a field leaves the previous
    	// directory here; the same holds for the image and processing getters.
    	return this.sampleDir;
    }
    
    
    /**
     * Returns the image directory.
     * 
     * @return the image directory
     */
    public File getImageDirectory() {
    	return this.imageDir;
    }
    
    
    /**
     * Returns the processing directory.
     * 
     * @return the processing directory
     */
    public File getProcessingDirectory() {
    	return this.processingDir;
    }
    
    
    /**
     * Receives the value as it changes and adjusts the other directories 
     * accordingly. Note that adjusting one directory will generate change 
     * notifications for that directory too. As such, the method sets a 
     * flag during its operation to inhibit re-entry from circular events.
     * 
     * @param doc the document that changed
     */
    private void textChanged(
    	Document doc) {
    	
    	// setText calls made below re-enter through the document listeners; they return here
    	// without doing anything.
    	if (changing) {
    		// inhibit circular calls
    		return;
    	}
    	
    	changing = true;
    	
    	/*
    	 * Try to get the text and create a file out of it.
    	 */
    	String text = "";
    	try {
    		// If reading fails, text stays empty and the field is reported as empty.
    		text = doc.getText(0, doc.getLength());
    	}
    	catch (BadLocationException e) {
    		assert false;
            LOGGER.debug("Error getting text in new sample component", e); //$NON-NLS-1$
    	}
    	if (text.length() == 0) {
    		// text is empty
    		warnEmpty(doc);
    	}
    	else {
	    	File newFile = new File(text);
	    	
	    	/*
	    	 * Adjust the other two directories.
	    	 */
	    	if (doc == this.sampleField.getDocument()) {
	    		// The field's previous warning or error is dropped and then recomputed from the
	    		// new text.
	    		this.warningSupport.remove(this.sampleField);
	    		// The child path is taken against the old sample directory. For example, moving
	    		// the sample from /data/S1 to /data/S2 turns /data/S1/images into /data/S2/images,
	    		// while an image directory outside /data/S1 is left alone.
	    		File imageChild = FileUtils.getChild(this.imageDir, this.sampleDir);
	    		if (imageChild != null) {
	    			// image dir is below old sample dir
	    			this.imageDir = new File(newFile, imageChild.toString());
	    			// The directory is assigned before setText because the events from setText are
	    			// ignored while changing is set.
	    			this.imageField.setText(this.imageDir.toString());
	    			this.warningSupport.remove(this.imageField);
	    		}
	    		File processingChild = FileUtils.getChild(this.processingDir, this.sampleDir);
	    		if (processingChild != null) {
	    			// processing dir is below old sample dir
	    			this.processingDir = new File(newFile, processingChild.toString());
	    			this.processingField.setText(this.processingDir.toString());
	    			this.warningSupport.remove(this.processingField);
	    		}
	    		// This must come after both rebases, since they compare against the previous
	    		// sample directory.
	    		this.sampleDir = newFile;
	    		// An existing but empty directory gives no warning. listFiles returns null for a
	    		// non-directory or an I/O error, which also gives no warning.
	    		if (sampleDir.exists()) {
	    			File[] files = this.sampleDir.listFiles();
	    			if (files != null && files.length > 0) {
	    				this.warningSupport.putWarning(this.sampleField, "Sample directory already contains files"); //$NON-NLS-1$
	    			}
	    		}
	    	}
	    	else if (doc == this.imageField.getDocument()) {
	    		this.warningSupport.remove(this.imageField);
	    		this.imageDir = newFile;
	    	}
	    	else {
	    		assert doc == this.processingField.getDocument();
	    		this.warningSupport.remove(this.processingField);
	    		this.processingDir = newFile;
	    	}
    	}

    	/*
    	 * Check for same directory names.
    	 */
		warnSame();

    	changing = false;
    }
    
    
    /**
	 * Generates an error if the sample, image or processing directory is
	 * empty.
	 * 
	 * @param doc the document which was blank
	 */
	private void warnEmpty(
    	Document doc) {
    	
    	if (doc == this.sampleField.getDocument()) {
    		// An empty field is an error, not a warning. The stored directory keeps its last
    		// value.
    		this.warningSupport.putError(this.sampleField, "Sample directory is empty");
    	}
    	else if (doc == this.imageField.getDocument()) {
            this.warningSupport.putError(this.imageField, "Image directory is empty");
    	}
    	else {
    		assert doc == this.processingField.getDocument();
    		this.warningSupport.putError(this.processingField, "Processing directory is empty");
    	}
    }
    
    
    /**
     * Generates a warning with a help button if any two of the sample, image
     * and processing directories are the same.
     */
    private void warnSame() {
    	// The "same" entry is cleared on every call, so it disappears once the clash is resolved.
    	this.warningSupport.remove("same");
		// The comparison uses the fields' current text rather than the stored directories, which
		// may hold an older value.
		File sampleDir = new File(this.sampleField.getText());
		File imageDir = new File(this.imageField.getText());
		File processingDir = new File(this.processingField.getText());
    	String message = null;
    	
		// File.equals compares abstract paths, not resolved locations. Only the first matching
		// pair is reported.
		if (sampleDir.equals(imageDir)) {
			// sample dir the same as image dir		
			message = "Sample and image directories are the same";
		}
		else if (sampleDir.equals(processingDir)) {
			// sample dir the same as processing dir
			message = "Sample and processing directories are the same";
		}
		else if (imageDir.equals(processingDir)) {
			// image dir the same as processing dir
			message = "Image and processing directories are the same";
		}
		
		if (message == null) return;
		
    	// The message is copied to a final local so the anonymous factory can capture it.
    	final String msg = message;
    	// The factory builds the warning's component, a message plus a help button, each time
    	// WarningSupport asks for it.
    	WarningSupport.ComponentFactory factory = new WarningSupport.ComponentFactory() {
    	   	public Component createComponent() {
    			JButton help = new JButton("Help...");
    			help.addActionListener(new ActionListener() {
    				public void actionPerformed(ActionEvent e) {
    					JOptionPane.showMessageDialog(JNewSample.this, helpMessage);
    				}
    			});
    			JPanel panel = new JPanel();
    			panel.add(new JLabel(msg));
    			panel.add(help);
    			return panel;
    		}
    	};
    	this.warningSupport.putWarning("same", factory, message);
    }
	
}
