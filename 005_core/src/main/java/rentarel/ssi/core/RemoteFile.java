/*
 * Holds the properties of one file system entry so they can be serialized: type flags, name,
 * display name, type description, icon and absolute path. The class has no constructor logic or
 * validation, so a new object has every flag false and every reference null until its setters run.
 * The flag setters are public, but the name, path, display and icon setters are package-private,
 * so only code in rentarel.ssi.core can fill those in. RemoteFileListRenderer reads the display
 * name and icon.
 */
package rentarel.ssi.core;

import java.io.File;
import java.io.Serializable;

import javax.swing.Icon;

/**
 * Abstract object for a file system file.
 * 
 */
public class RemoteFile implements Serializable
{
  /**
   * Changing this value makes instances serialized under the old value fail to deserialize.
   */
  private static final long serialVersionUID = 8136828373680197623L;

  private boolean computerNode = false;
  private boolean driveFile = false;
  private boolean fileSystem = false;
  private boolean fileSystemRoot = false;
  private boolean floppyDrive = false;
  private boolean hiddenFile = false;
  private boolean root = false;
  private boolean traversable = false;
  private String name;
  /**
   * Neither field is transient, so both are serialized; an Icon implementation that is not
   * Serializable makes writing the object fail with NotSerializableException.
   */
  Icon systemIcon;
  File remoteFile;
  private String systemDisplayName;
  private String systemTypeDescription;
  private String absolutePath;

  public boolean isComputerNode()
  {
    return computerNode;
  }

  public boolean isDriveFile()
  {
    return driveFile;
  }

  public boolean isFileSystem()
  {
    return fileSystem;
  }

  public boolean isFileSystemRoot()
  {
    return fileSystemRoot;
  }

  public boolean isFloppyDrive()
  {
    return floppyDrive;
  }

  public boolean isHiddenFile()
  {
    return hiddenFile;
  }

  public boolean isRoot()
  {
    return root;
  }
  
  public boolean isTraversable()
  {
    return traversable;
  }
  
  public void setComputerNode( boolean computerNode )
  {
    this.computerNode = computerNode;
  }

  public void setDriveFile( boolean driveFile )
  {
    this.driveFile = driveFile;
  }

  public void setFileSystem( boolean fileSystem )
  {
    this.fileSystem = fileSystem;
  }

  public void setFileSystemRoot( boolean fileSystemRoot )
  {
    this.fileSystemRoot = fileSystemRoot;
  }

  public void setFloppyDrive( boolean floppyDrive )
  {
    this.floppyDrive = floppyDrive;
  }

  public void setHiddenFile( boolean hiddenFile )
  {
    this.hiddenFile = hiddenFile;
  }

  public void setRoot( boolean root )
  {
    this.root = root;
  }

  /**
   * Takes a boxed Boolean, so passing null throws NullPointerException when it is unboxed into the
   * field.
   */
  public void setTraversable( Boolean traversable )
  {
    this.traversable = traversable;
  }

  public String getName()
  {
    return name;
  }

  public String getSystemDisplayName()
  {
    return systemDisplayName;
  }
  
  String getSystemTypeDescription()
  {
    return systemTypeDescription;
  }
  
  String getAbsolutePath()
  {
    return absolutePath;
  }

  Icon getSystemIcon()
  {
    return systemIcon;
  }

  void setSystemDisplayName( String systemDisplayName )
  {
    this.systemDisplayName = systemDisplayName;
  }
  
  void setSystemTypeDescription( String systemTypeDescription )
  {
    this.systemTypeDescription = systemTypeDescription;
  }
  
  void setSystemIcon( Icon systemIcon )
  {
    this.systemIcon = systemIcon;
  }
  
  void setAbsolutePath( String absolutePath)
  {
    this.absolutePath = absolutePath;
  }

  void setName( String name )
  {
    this.name = name;
  }
}
