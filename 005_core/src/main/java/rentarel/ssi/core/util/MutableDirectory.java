/*
 * Holds a current working directory that can be persisted in Preferences and announces each change
 * to ChangeListeners. It also builds Swing pieces bound to that value: a text field that edits it
 * both ways, and a browse action with a directory chooser. A Create action enables itself while
 * the warnings hold a doesn't-exist error and creates that path. Every change goes through set,
 * which checks the directory, stores it, saves it when preferences are present and then notifies
 * listeners on the caller's thread.
 */
package rentarel.ssi.core.util;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.net.URL;
import java.util.EventListener;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.log4j.Logger;

import rentarel.ssi.core.swing.JValidatingPanel;
import rentarel.ssi.core.swing.WarningSupport;
import rentarel.ssi.core.swing.util.DefaultFileChooserAccessory;
import rentarel.ssi.core.swing.util.FileChooserAccessory;

public final class MutableDirectory {
    /**
     * May name a path that does not exist yet; get creates it on demand.
     */
    private File dir;
    /**
     * Null for the File-based constructors, in which case set persists nothing.
     */
    private final Preferences prefs;
    private final String prefsKey;
    private final ListenerList listeners = new ListenerList();
	/**
	 * The text field's error text and CreateAction's parsing both use this phrase, so the two must
	 * keep matching.
	 */
	private static final String NO_EXIST_ERROR_MSG = "doesn't exist"; 
	private static final URL iconURL = CreateAction.class.getResource("/images/DirCreate16.gif");

    
    /**
     * Defaults to ".", the process working directory.
     */
    public MutableDirectory() {
        this(new File("."));
    }
    
    public MutableDirectory( File dir ) {
        this.prefs = null;
        this.prefsKey = "";
        this.dir = dir;
    }
    
    public MutableDirectory( Preferences prefs ) {
        this(prefs, "workingDir" );
    }

    public MutableDirectory( Preferences prefs, String key ) {
        this.prefsKey = key;
        this.prefs = prefs;
        // Uses the stored path, or "." when the key has no value.
        this.dir = new File(this.prefs.get(this.prefsKey, "."));
    }
    
    /**
     * Creates the directory tree when it is missing; if that fails it only prints to stderr and
     * still returns the path.
     */
    public File get() {
    	if( !dir.exists() && !dir.mkdirs() )
    		System.err.println("Unable to create "+dir);
        return this.dir;
    }
    
    /**
     * Rejects a missing path or a non-directory with IllegalArgumentException before changing
     * anything; otherwise stores the absolute path and fires even when the value is unchanged.
     */
    public void set( File dir ) {
        if( !dir.exists()) {
        	Logger.getLogger(getClass()).warn("The new working directory "+dir+" must exist");
            throw new IllegalArgumentException("The new working directory "+dir+" must exist");
        }
        if( !dir.isDirectory()) {
        	Logger.getLogger(getClass()).warn("The new working directory "+dir+" must be a directory");
            throw new IllegalArgumentException("The new working directory "+dir+" must be a directory");
        }

        this.dir = dir;
        if( null != this.prefs )
            this.prefs.put(this.prefsKey, dir.getAbsolutePath());
        fireStateChanged();
    }
    
    public JValidatingPanel createTextField() {
        return new JDirTextField();
    }
    
    public Action createBrowseAction( Component parent) {
        return new BrowseAction(parent, new DefaultFileChooserAccessory() );
    }
    
    public Action createBrowseAction( Component parent, FileChooserAccessory accessory) {
        return new BrowseAction(parent, accessory );
    }
    
    public Action createCreateAction( WarningSupport ws, Component parent) {
    	return new CreateAction(ws, parent);
    }
    
    public void addChangeListener( ChangeListener listener ) {
        this.listeners.add(listener);
    }
    
    public void removeChangeListener( ChangeListener listener ) {
        this.listeners.remove(listener);
    }
    
    /**
     * Sends one ChangeEvent with this object as source to each listener, synchronously, on the
     * calling thread.
     */
    protected void fireStateChanged() {
        EventListener[] ls = this.listeners.getListenerList();
        ChangeEvent event = new ChangeEvent(this);
        for( int i=0; i<ls.length; i++ )
            ((ChangeListener)ls[i]).stateChanged(event);
    }
    
    /**
     * Two-way binding between the text and the model. The changing flag breaks the loop in which
     * an edit calls set, set fires modelChanged, and setText would fire guiChanged again.
     */
    private class JDirTextField extends JValidatingPanel {
        private final JTextField textField;
        private boolean changing = false;
        
        private JDirTextField() {
            // Calls get, so creating the field can create the directory on disk.
            this.textField = new JTextField(MutableDirectory.this.get().toString());
            
            MutableDirectory.this.addChangeListener( new ChangeListener() {
                public void stateChanged(ChangeEvent event) {
                    modelChanged();
                }
            });

            this.textField.getDocument().addDocumentListener( new DocumentListener() {
                public void changedUpdate(DocumentEvent e) {
                    guiChanged();
                }

                public void insertUpdate(DocumentEvent e) {
                    guiChanged();
                }

                public void removeUpdate(DocumentEvent e) {
                    guiChanged();
                }
            });
            
            setLayout( new GridLayout( 1, 1));
            add( this.textField );   
        }
        
        /**
         * Clears this field's previous warning, then either reports the typed path, e.g. /tmp/x
         * doesn't exist, or hands a valid directory to set.
         */
        private void guiChanged() {
            if( !changing ) {
                changing = true;
                WarningSupport warnings = this.getWarningSupport();
                File f = new File(this.textField.getText());

                warnings.remove(this.textField);
                if( !f.exists()) {
                    warnings.putError(this.textField, this.textField.getText()+" "+NO_EXIST_ERROR_MSG);
                } else if( !f.isDirectory()) {
                    warnings.putError(this.textField, this.textField.getText()+" is not a directory");
                } else {
                	MutableDirectory.this.set(f);
                }
                changing = false;
            }
        }
        
        /**
         * Text updates run on the event thread and are deferred through invokeLater when the
         * change came from another thread; the changing check then happens at that later time.
         */
        private void modelChanged() {
            Runnable action = new Runnable() {
                public void run() {
                    if( !changing ) {
                        changing = true;
                        textField.setText(MutableDirectory.this.get().toString());
                        changing = false;
                    }
                }
            };
            
            if( SwingUtilities.isEventDispatchThread() )
                action.run();
            else
                SwingUtilities.invokeLater(action);
        }
    }
    
    /**
     * Button labelled "..." that picks a directory with JFileChooser and hands it to set.
     */
    private class BrowseAction extends AbstractAction {
        private final Component parent;
        private final FileChooserAccessory accessory;
        
        private BrowseAction( Component parent, FileChooserAccessory accessory ) {
            super( "...");
            this.parent = parent;
            this.accessory = accessory;
            this.putValue(Action.SHORT_DESCRIPTION, "Browse");
        }
        
        public void actionPerformed(ActionEvent evt) {
            JFileChooser browser = new JFileChooser();
            
            this.accessory.setFileChooser(browser);
            
            browser.setFileSelectionMode( JFileChooser.DIRECTORIES_ONLY );

            // Opens the chooser at the parent with the current directory selected; at a root,
            // which has no parent, it opens at the directory itself.
            File curDir = MutableDirectory.this.get();
            if (curDir.getParentFile() != null)
            {
            	browser.setCurrentDirectory(curDir.getParentFile());
            }
            else
            {
                browser.setCurrentDirectory(curDir);
            }
            browser.setSelectedFile(curDir);

            if( JFileChooser.APPROVE_OPTION == browser.showOpenDialog(this.parent) ) {
                File f = browser.getSelectedFile();
                
                // A chosen path that does not exist is created before set, because set rejects
                // missing directories.
                if (!f.exists() && !f.mkdirs()) {
                	JOptionPane.showMessageDialog(this.parent, "Failed to create "+f);
                	return;
                }
                MutableDirectory.this.set(f);
            }
        }
    }
    
    /**
     * Enabled only while the given WarningSupport holds an error containing NO_EXIST_ERROR_MSG;
     * filename keeps the path taken from that error.
     */
    private class CreateAction extends AbstractAction {
        private final Component parent;
		private String filename=null;
            
        private CreateAction( WarningSupport ws, Component parent) {
            super( "Create", new ImageIcon(iconURL));
            this.parent = parent;
            this.putValue(Action.SHORT_DESCRIPTION, "Create the directory");
			ws.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					errorChanged(ws.getErrors());
				}
			});
        	setEnabled(false);
        }
        
        /**
         * Uses the first matching error; cutting at indexOf-1 drops the space before the phrase,
         * so /tmp/x doesn't exist gives /tmp/x.
         */
        private void errorChanged(Object [] errors) {
            for( int i=0; i < errors.length; i++ ) {
                String error = errors[i].toString();
                int indexOf = error.indexOf(NO_EXIST_ERROR_MSG);
                if( -1 != indexOf ) {
                	setEnabled(true);
                	filename = error.substring(0, indexOf-1);
                    return;
                }
            }
            
        	setEnabled(false);
        }
            
        /**
         * Only creates the directory; mkdirs also returns false when the path already exists,
         * which shows the failure message.
         */
        public void actionPerformed(ActionEvent evt) {
        	if( !new File(filename).mkdirs()) {
            	JOptionPane.showMessageDialog(parent, "Failed to create "+filename);
        	}
        }
    }
}
