/*
 * Abstract view named Image Viewer, with an icon from a classpath resource. Subclasses show either
 * one file or an array of files.
 */
package rentarel.ssi.image;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.swing.ImageIcon;

import rentarel.ssi.core.swing.JView;

public abstract class Displayable extends JView {
	/**
	 * Looked up once when the class loads and shared by every instance.
	 */
	private static final URL url = Displayable.class.getResource("/rentarel/ssi/image/images/Image.gif");
    protected static final String NAME = "Image Viewer";
    
	public Displayable() {
		super(NAME);
		
		setIcon(new ImageIcon(url));
	}
	
	/**
	 * Display the given file.
	 */
	public abstract void display(File file) throws IOException;

	/**
	 * Display the given files.
	 */
	public abstract void display(File[] file) throws IOException;
}
