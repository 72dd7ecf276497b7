/*
 * Shows keyed HTML pages in a single shared welcome panel with a painted white-to-blue background,
 * a right-aligned image strip at the top and a Close button at the bottom. Callers store pages
 * with putPage and then display one with showPage; an unknown key passes null to the editor.
 * Clicking a link in the page looks up a Runnable registered with putCallback under the link's
 * href text and runs it. Links with no registered name do nothing. The close behaviour is supplied
 * from outside through addCloseListener.
 */
package rentarel.ssi.core;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.util.HashMap;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class WelcomePane {
  
  private static final Icon SQUIGGLY = new ImageIcon(WelcomePane.class.getResource("/images/MISquiggles.jpg"));
  private static final Color TOP_COLOR = Color.WHITE;
  private static final Color BOTTOM_COLOR = new Color(42,124,180);
  /**
   * Must stay below the colour constants, because static fields initialise in textual order and
   * the constructor reads BOTTOM_COLOR; declared earlier, it would see null.
   */
  private static final WelcomePane INSTANCE = new WelcomePane();
  
  public static WelcomePane instance() {
    return INSTANCE;
  }
  
  private final JPanel component;
  private final JButton close;
  private final JEditorPane editorPane;
  /**
   * Raw maps keyed by caller-chosen objects; putting the same key again replaces the earlier page
   * or callback.
   */
  private final HashMap pages = new HashMap();
  private final HashMap callbacks = new HashMap();
  
  private WelcomePane() {
    editorPane = new JEditorPane() {
      protected void paintComponent(Graphics g) {
        // Paints the background for the visible area only. The top quarter is solid white, and
        // below it a gradient runs from y=h down to the full component height. For example, with a
        // visible height of 400, h is 100 and white fills the first 100 pixels.
        Rectangle r = getVisibleRect();
        int h = r.height/4;
        g.setColor(TOP_COLOR);
        g.fillRect(r.x, r.y, r.width, h);
        GradientPaint gp = new GradientPaint(0,h,TOP_COLOR,0,getHeight(),BOTTOM_COLOR);
        Graphics2D g2 = (Graphics2D)g;
        g2.setPaint(gp);
        g2.fillRect(r.x, r.y+h, r.width, r.height);
        // The pane is non-opaque, so the text paints over the background drawn above instead of
        // clearing it.
        super.paintComponent(g);
      }
    };
    editorPane.setContentType("text/html");
    editorPane.setOpaque(false);
    editorPane.setEditable(false);
    editorPane.addHyperlinkListener(new Hyperactive());
    
    close = new JButton("Close");
    JPanel southPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT)) {
      protected void paintComponent(Graphics g) {
        super.paintComponent(g);
      }
    };
    southPanel.setBackground(BOTTOM_COLOR);
    southPanel.setOpaque(true);
    southPanel.add(close);
    
    component = new JPanel(new BorderLayout(0,0));
    // A wide-open preferred height lets the surrounding layout, not the content, decide how tall
    // the panel becomes.
    component.setPreferredSize(new Dimension(200,1000));
    JPanel squigglyPanel = new JPanel() {
      public Dimension getPreferredSize() {
        Dimension d = super.getPreferredSize();
        // The strip is exactly as tall as the image, and the minimum size is pinned to it so it is
        // never squeezed.
        d.height = SQUIGGLY.getIconHeight();
        return d;
      }
      public Dimension getMinimumSize() {
        return getPreferredSize();
      }
      protected void paintComponent(Graphics g) {
        int w = SQUIGGLY.getIconWidth();
        int width = getWidth();
        // Draws the image flush with the right edge. With a panel width of 300 and an image width
        // of 120, x is 180; a panel narrower than the image gives a negative x, clipping the
        // image's left side.
        SQUIGGLY.paintIcon(this, g, width - w, 0);
      }
    };
    squigglyPanel.setOpaque(false);
    component.add(squigglyPanel, BorderLayout.NORTH);
    JScrollPane scroll = new JScrollPane(editorPane);
    scroll.setBorder(null);
    component.add(scroll);
    component.add(southPanel, BorderLayout.SOUTH);
  }
  
  public void addCloseListener(ActionListener al) {
    close.addActionListener(al);
  }
  
  public Component getComponent() {
    return component;
  }
  
  public void putPage(Object key, String html) {
    pages.put(key, html);
  }
  
  public int getNumPages() {
    return pages.size();
  }
  
  public void showPage(Object key) {
    String html = (String)pages.get(key);
    editorPane.setText(html);
  }
  
  public void putCallback(String name, Runnable r) {
    callbacks.put(name, r);
  }
  
  private class Hyperactive implements HyperlinkListener {
    public void hyperlinkUpdate(HyperlinkEvent e) {
      // Only clicks are handled; hover enter and exit events are ignored. The description is the
      // href text as written, so it must match a putCallback name exactly.
      if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
        Runnable r = (Runnable)callbacks.get(e.getDescription());
        if (r != null) r.run();
      }
    }
  }
  
}
