package rentarel.ssi.core;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * Simple file chooser that cycles through the folders on a remote file system.
 * 
 */
public class RemoteFileChooser implements ActionListener, MouseListener
{
  /**
   * Set if a file or folder is not selected and the dialog was closed.
   */
  public static final int NO_SELECTION = 0;

  /**
   * Set if a file is selected and the dialog closed.
   */
  public static final int SELECTION_MADE = 1;

  // Constant "instance" fields
  private final JButton openBtn = new JButton( "Open" );
  private final JButton cancelBtn = new JButton( "Cancel" );
  private final JButton upFolderBtn = new JButton( "Up" );
  private final JList fileList = new JList();
  private final JTextField hostTextField = new JTextField();
  private final JTextField folderTextField = new JTextField();

  /**
   * The dialog and dataSource are rebuilt on every showDialog call.
   */
  private JDialog dialog;
  private int response = NO_SELECTION;
  /**
   * Host and ports must be set before showDialog, because they are copied into the model only when
   * it opens.
   */
  private int dataPort = 0;
  private int commandPort = 0;
  private int fileTransferPort = 0;
  private String host = null;
  private String startDirectory = null;
  private String downloadDirectory = null;
  private RemoteFileSystemModel dataSource;
  private RemoteFile currentDirectory;
  private boolean retrieveSelectionOnExit = false;
  private String remoteFilePath;
  private String localFilePath;

  /**
   * Set the location on the local system where files will be downloaded.
   * 
   * @param downloadDirectory Absolute file path on the local system.
   */
  public void setDownloadDirectory( String downloadDirectory )
  {
    this.downloadDirectory = downloadDirectory;
  }

  /**
   * Set the directory for the dialog to initially display.
   * 
   * @param startDirectory Absolute file path to a folder on the remote system.
   */
  public void setStartDirectory( String startDirectory )
  {
    this.startDirectory = startDirectory;
  }

  /**
   * Set the host of the remote file system.
   * 
   * @param host IP or machine host name of the remote file system.
   */
  public void setHost( String host )
  {
    this.host = host;
  }

  /**
   * Set the data port for the remote system.
   * 
   * @param dataPort The data port.
   */
  public void setDataPort( int dataPort )
  {
    this.dataPort = dataPort;
  }

  /**
   * Set the command port for the remote system.
   * 
   * @param commandPort
   */
  public void setCommandPort( int commandPort )
  {
    this.commandPort = commandPort;
  }

  /**
   * Set the file transfer port for the remote system.
   * 
   * @param fileTransferPort
   */
  public void setFileTransferPort( int fileTransferPort )
  {
    this.fileTransferPort = fileTransferPort;
  }

  /**
   * Set if the selected file should be downloaded when the dialog closes.
   * 
   * @param retrieveSelectionOnExit
   */
  public void setRetrieveSelectionOnExit( boolean retrieveSelectionOnExit )
  {
    this.retrieveSelectionOnExit = retrieveSelectionOnExit;
  }

  /**
   * Returns the absolute file path to the file on the remote system if a selection was made.
   * 
   * @return The absolute file path to the file on the remote system. <code>null</code> if no
   *         selection was made.
   */
  public String getRemoteFilePath()
  {
    return remoteFilePath;
  }

  /**
   * If the selected file was downloaded when the dialog closed, this method will return the
   * absolute file path of the locally downloaded file. If the file was not downloaded,
   * <code>null</code> will be returned.
   * 
   * @return Absolute file path to the local file on the location file system. <code>null</code>
   *         if the file was not downloaded.
   */
  public String getLocalFilePath()
  {
    return localFilePath;
  }

  private JDialog createDialog( JFrame frame, String title, boolean modal )
  {
    JDialog dial = new JDialog( frame, title, modal );
    // Closing the window from its frame ends this session with the remote file system.
    dial.addWindowListener( new WindowAdapter()
    {
      public void windowClosing( WindowEvent evt )
      {
        dataSource.close();
      }
    } );
    JPanel contentPane = new JPanel();
    dial.setContentPane( contentPane );
    contentPane.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );
    contentPane.setLayout( new BorderLayout() );

    JPanel fileHeaderPanel = new JPanel( new BorderLayout() );
    JPanel labelPanel = new JPanel( new GridLayout( 2, 1 ) );
    JPanel fieldPanel = new JPanel( new GridLayout( 2, 1 ) );
    JPanel buttonPanel = new JPanel( new BorderLayout() );
    fileHeaderPanel.setBorder( BorderFactory.createEmptyBorder( 10, 0, 10, 0 ) );
    fileHeaderPanel.add( labelPanel, BorderLayout.WEST );
    fileHeaderPanel.add( fieldPanel, BorderLayout.CENTER );
    fileHeaderPanel.add( buttonPanel, BorderLayout.EAST );
    
    hostTextField.setText( host );
    hostTextField.setEditable( false );
    folderTextField.setEditable( false );
    folderTextField.setColumns( 40 );
    labelPanel.add( new JLabel( "Host" ) );
    labelPanel.add( new JLabel( "Folder" ) );
    fieldPanel.setBorder( BorderFactory.createEmptyBorder( 0, 10, 0, 0 ) );
    fieldPanel.add( hostTextField );
    fieldPanel.add( folderTextField );
    buttonPanel.add( upFolderBtn, BorderLayout.SOUTH);
    buttonPanel.setBorder( BorderFactory.createEmptyBorder( 0, 10, 0, 0 ) );
    upFolderBtn.removeActionListener( this );
    upFolderBtn.addActionListener( this );
    
    fileList.setVisibleRowCount( 20 );
    fileList.setCellRenderer( new RemoteFileListRenderer() );
    JScrollPane fileListSP = new JScrollPane( fileList );
    fileList.removeMouseListener( this );
    fileList.addMouseListener( this );

    JPanel btnPanel = new JPanel();
    btnPanel.setLayout( new FlowLayout( FlowLayout.CENTER ) );
    btnPanel.add( openBtn );
    btnPanel.add( cancelBtn );
    openBtn.removeActionListener( this );
    openBtn.addActionListener( this );
    cancelBtn.removeActionListener( this );
    cancelBtn.addActionListener( this );

    contentPane.add( fileHeaderPanel, BorderLayout.NORTH );
    contentPane.add( fileListSP, BorderLayout.CENTER );
    contentPane.add( btnPanel, BorderLayout.SOUTH );
    dial.getRootPane().setDefaultButton( openBtn );
    dial.pack();

    return dial;
  }

  /**
   * Displays the dialog.
   * 
   * @param parent
   * @param title
   * @param modal
   * @return Returns a NO_SELECTION value if the action was cancelled, otherwise
   *         SELECTION_MADE is returned.
   * @throws IOException
   */
  public int showDialog( JFrame parent, String title, boolean modal )
         throws UnknownHostException, IOException
  {
    // Setter calls made after this point do not affect the open model.
    dataSource = new RemoteFileSystemModel();
    dataSource.setHost( host );
    dataSource.setDataPort( dataPort );
    dataSource.setCommandPort( commandPort );
    dataSource.setFileTransferPort( fileTransferPort );
    try
    {
      dataSource.open();
    }
    catch ( IOException ioe )
    {
      JOptionPane.showMessageDialog( null, "Unable to connect to" + host,
          "Connection Error", JOptionPane.ERROR_MESSAGE );
      // Rethrown after the message box, so the caller sees the failure and no dialog is created.
      throw ioe;
    }
    // Reset so that closing the window from its frame reports NO_SELECTION rather than an earlier
    // result.
    response = NO_SELECTION;
    dialog = createDialog( parent, title, modal );
    loadFileList( startDirectory );
    // For a modal dialog this blocks until the dialog is hidden, so response reflects the button
    // pressed. A non-modal dialog returns NO_SELECTION at once.
    dialog.setVisible( true );
    return response;
  }

  /**
   * A null path, or a path that does not exist remotely, falls back to the model's default
   * directory.
   */
  private void loadFileList( String path )
  {
    RemoteFile file = null;

    if ( path == null )
    {
      file = dataSource.getDefaultDirectory();
    }
    else
    {
      file = dataSource.createFileObject( path );
      if ( !dataSource.fileExists( file ) )
      {
        file = dataSource.getDefaultDirectory();
      }
    }

    loadFileList( file );
  }

  private void loadFileList( RemoteFile file )
  {
    dialog.setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );
    currentDirectory = file;
    // A null directory also falls back to the default directory.
    if ( currentDirectory == null )
    {
      currentDirectory = dataSource.getDefaultDirectory();
    }

    // The model returns null on a server error; the list is then left as it was.
    RemoteFile[] files = ( currentDirectory == null ) ? null : dataSource.getFiles( currentDirectory );
    if ( files != null )
    {
      fileList.setListData( files );
      folderTextField.setText( currentDirectory.getAbsolutePath() );
    }
    dialog.setCursor( Cursor.getDefaultCursor() );
  }

  private void moveToParent()
  {
    if (currentDirectory == null)
      return;
    
    // The Up button does nothing on a drive.
    if ( currentDirectory.isDriveFile() )
    {
      return;
    }

    RemoteFile parent = dataSource.getParentDirectory( currentDirectory );
    loadFileList( parent );
  }

  /**
   * Open on a traversable entry enters it and keeps the dialog up. Open on a file records its
   * path, optionally downloads it, closes dataSource and hides the dialog. Cancel closes dataSource
   * too; the next showDialog opens a new one.
   */
  public void actionPerformed( ActionEvent evt )
  {
    if ( evt.getSource() == openBtn )
    {
      RemoteFile file = ( RemoteFile )fileList.getSelectedValue();
      if ( file == null )
        return;
      if ( file.isTraversable() )
      {
        loadFileList( file );
      }
      else
      {
        // Set before the download, so the remote path is kept even when the download is refused.
        remoteFilePath = file.getAbsolutePath();
        if ( retrieveSelectionOnExit )
        {
          retrieveSelection( file );
        }
        
        response = SELECTION_MADE;
        dataSource.close();
        dialog.setVisible( false );
      }
    }
    else if ( evt.getSource() == cancelBtn )
    {
      response = NO_SELECTION;
      dataSource.close();
      dialog.setVisible( false );
    }
    else if ( evt.getSource() == upFolderBtn )
    {
      moveToParent();
    }
  }

  /**
   * Saves the file into downloadDirectory under its remote name. If that name resolves elsewhere,
   * nothing is saved and localFilePath becomes null. For example, with directory /tmp/dl the name
   * "../x" resolves to parent /tmp and is refused.
   */
  private void retrieveSelection( RemoteFile file )
  {
    dialog.setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );
    File localFile = new File( downloadDirectory, file.getName() );
    if ( isInDownloadDirectory( localFile ) )
    {
      localFilePath = localFile.getAbsolutePath();
      dataSource.download( file, localFilePath);
    }
    else
    {
      localFilePath = null;
      JOptionPane.showMessageDialog( null, "Unable to download " + file.getName(),
          "Download Error", JOptionPane.ERROR_MESSAGE );
    }
    dialog.setCursor( Cursor.getDefaultCursor() );
  }

  private boolean isInDownloadDirectory( File localFile )
  {
    try
    {
      // Both sides are canonical, so ".." segments and symbolic links are resolved before the
      // comparison. An IOException counts as outside the directory.
      File base = new File( downloadDirectory, "." ).getCanonicalFile();
      // The file must sit directly in the directory: "sub/x" has parent /tmp/dl/sub and is
      // refused.
      return base.equals( localFile.getCanonicalFile().getParentFile() );
    }
    catch ( IOException ioe )
    {
      return false;
    }
  }

  public void mouseClicked( MouseEvent evt )
  {
    // A double click only opens folders. Double-clicking a file does not select it.
    if ( evt.getClickCount() == 2 )
    {
      RemoteFile file = ( RemoteFile )fileList.getSelectedValue();
      if ( file != null && file.isTraversable() )
      {
        loadFileList( file );
      }
    }
  }

  /**
   * The remaining MouseListener methods are required by the interface and do nothing.
   */
  public void mousePressed( MouseEvent evt ) { }

  public void mouseReleased( MouseEvent evt ) { }

  public void mouseEntered( MouseEvent evt ) { }

  public void mouseExited( MouseEvent evt ) { }
  
}
