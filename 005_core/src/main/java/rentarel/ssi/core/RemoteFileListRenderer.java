/*
 * Draws each RemoteFile in a JList as a label: the entry's system display name, indented by four
 * spaces, plus its system icon. Selected cells are white on blue and the rest are black on white.
 * One label instance is reconfigured and returned for every cell.
 */
package rentarel.ssi.core;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class RemoteFileListRenderer extends JLabel implements ListCellRenderer
{
  private static final long serialVersionUID = 1148688122203931307L;

  public RemoteFileListRenderer()
  {
    // JLabel is not opaque by default; without this, the background colours set per cell would not
    // be painted.
    setOpaque( true );
  }

  /**
   * @see javax.swing.ListCellRenderer#getListCellRendererComponent(javax.swing.JList,
   *      java.lang.Object, int, boolean, boolean)
   */
  public Component getListCellRendererComponent( JList list, Object value,
      int index, boolean isSelected, boolean cellHasFocus )
  {
    RemoteFile file = ( RemoteFile )value;
    if (file != null)
    {
      setText( "    " + file.getSystemDisplayName() );
      setIcon( file.getSystemIcon() );
    }
    else
    {
      setText( "" );
    }
    
    // The list's own selection colours and cellHasFocus are not consulted.
    setBackground( isSelected ? Color.blue : Color.white );
    setForeground( isSelected ? Color.white : Color.black );

    return this;
  }
}
