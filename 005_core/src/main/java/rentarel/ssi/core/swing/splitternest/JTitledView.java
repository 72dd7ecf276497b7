/*
 * Wraps one content component in a BorderLayout panel and pairs it with a JTitlePane whose toolbar
 * is published as the "viewTools" client property. The content's title and icon are mirrored into
 * this view's client properties and into the title pane as they change. Close and maximize clicks
 * are re-fired to this view's own listeners with the view as source. While unlocked, dragging the
 * title pane starts a move drag carrying the content and its nest, and a successful drop removes
 * the content from the enclosing JSplitterNest.
 */
package rentarel.ssi.core.swing.splitternest;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;
import java.util.EventListener;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;

import rentarel.ssi.core.swing.JSplitterNest;
import rentarel.ssi.core.util.ListenerList;

public class JTitledView extends JPanel
{
	public final static int MAXIMIZE_ID = 1225;

	/**
	 * Each drag cursor falls back to DragSource.DefaultMoveDrop when its image is missing; hot
	 * spots differ per cursor, e.g. (7, 16) for LEFT_CURSOR and (26, 16) for RIGHT_CURSOR.
	 */
	private static final Cursor MOVE_CURSOR = loadCursor ("Move32x32.gif", new Point (16, 16), DragSource.DefaultMoveDrop);
	private static final Cursor LEFT_CURSOR = loadCursor ("MoveLeft32x32.gif", new Point (7, 16), DragSource.DefaultMoveDrop);
	private static final Cursor UP_CURSOR = loadCursor ("MoveUp32x32.gif", new Point (16, 8), DragSource.DefaultMoveDrop);
	private static final Cursor RIGHT_CURSOR = loadCursor ("MoveRight32x32.gif", new Point (26, 16), DragSource.DefaultMoveDrop);
	private static final Cursor DOWN_CURSOR = loadCursor ("MoveDown32x32.gif", new Point (16, 24), DragSource.DefaultMoveDrop);

	static
	{
		Toolkit.getDefaultToolkit ().getBestCursorSize (24, 24);
	}

	/**
	 * Looks the image up on the classpath under the splitternest images folder and builds a custom
	 * cursor from it; when getResource returns null the deflt cursor is returned instead.
	 */
	private static final Cursor loadCursor (String cursorFileName, Point hotSpot, Cursor deflt)
	{
		Cursor c = null;
		URL url = JTitledView.class.getResource ("/rentarel/ssi/core/swing/splitternest/images/" + cursorFileName);
		if (url != null)
		{
			ImageIcon icon = new ImageIcon (url);
			if (icon != null)
			{
				c = Toolkit.getDefaultToolkit ().createCustomCursor (icon.getImage (), hotSpot, "Move");
			}
		}

		if (c == null)
		{
			c = deflt;
		}
		return c;
	}

	/**
	 * Handed to every startDrag call: entering or moving over a target sets the cursor from
	 * DropState, leaving a target shows the no-drop cursor, and a successful drop removes the
	 * content from the nest it was dragged from.
	 */
	private final DragSourceListener dsl = new DragSourceAdapter ()
	{
		@Override
		public void dragEnter (DragSourceDragEvent dsde)
		{
			setCursor (dsde);
		}

		@Override
		public void dragOver (DragSourceDragEvent dsde)
		{
			setCursor (dsde);
		}

		@Override
		public void dragExit (DragSourceEvent dse)
		{
			dse.getDragSourceContext ().setCursor (DragSource.DefaultMoveNoDrop);
		}

		@Override
		public void dropActionChanged (DragSourceDragEvent dsde)
		{
		}

		@Override
		public void dragDropEnd (DragSourceDropEvent dsde)
		{
			if (dsde.getDropSuccess ())
			{
				// a drop occurred - remove this view
				getParentNest ().remove (getContentComponent ());
			}
		}

		// DropState constants are tested in the order ADD, LEFT, TOP, RIGHT, BOTTOM and the first
		// current one picks the cursor; when none is current the cursor is left unchanged.
		private void setCursor (DragSourceDragEvent dsde)
		{
			if (DropState.ADD.isCurrent ())
			{
				dsde.getDragSourceContext ().setCursor (MOVE_CURSOR);
			}
			else if (DropState.LEFT.isCurrent ())
			{
				dsde.getDragSourceContext ().setCursor (LEFT_CURSOR);
			}
			else if (DropState.TOP.isCurrent ())
			{
				dsde.getDragSourceContext ().setCursor (UP_CURSOR);
			}
			else if (DropState.RIGHT.isCurrent ())
			{
				dsde.getDragSourceContext ().setCursor (RIGHT_CURSOR);
			}
			else if (DropState.BOTTOM.isCurrent ())
			{
				dsde.getDragSourceContext ().setCursor (DOWN_CURSOR);
			}
		}
	};

	private final JSplitterNest parentPanel;
	private final JTitlePane titlePane;
	private final ListenerList closeListeners = new ListenerList ();
	private final ListenerList maximizeListeners = new ListenerList ();
	/**
	 * Starts true, so drag gestures on the title pane are ignored until setLocked(false) is
	 * called.
	 */
	private boolean locked = true;

	public JTitledView (Component pcomp, JSplitterNest pnest)
	{
		super (new BorderLayout ());

		add (pcomp);

		String titleString = getTitle (pcomp);
		Icon icon = getIcon (pcomp);

		putClientProperty ("title", titleString);
		putClientProperty ("icon", icon);

		pcomp.addPropertyChangeListener ("title", new PropertyChangeListener ()
		{
			public void propertyChange (PropertyChangeEvent pce)
			{
				// Keeps the title client property a String; a null new value stays null.
				putClientProperty ("title", pce.getNewValue () == null ? null : pce.getNewValue ().toString ());
			}
		});

		this.setName (titleString);

		titlePane = new JTitlePane (titleString, icon, true);
		titlePane.addCloseListener (new ActionListener ()
		{
			public void actionPerformed (ActionEvent event)
			{
				fireClose (event);
			}
		});

		titlePane.addMaxListener (new ActionListener ()
		{
			public void actionPerformed (ActionEvent event)
			{
				fireMaximize (event.getWhen ());
			}
		});

		setBorder (null);
		putClientProperty ("viewTools", titlePane.createToolBar ());

		// drag and drop
		final DragSource dragSource = new DragSource ();
		// Drags are recognized on the title pane only, for move actions; the glass pane is shown
		// before startDrag, and the null drag cursor leaves cursor choice to dsl.
		dragSource.createDefaultDragGestureRecognizer (titlePane, DnDConstants.ACTION_MOVE, new DragGestureListener ()
		{
			public void dragGestureRecognized (DragGestureEvent dge)
			{
				if (!locked)
				{
					getRootPane ().getGlassPane ().setVisible (true);
					// The transferable carries both the content and its source nest, parentPanel,
					// which is assigned later in this constructor but before any gesture event can
					// arrive.
					dragSource.startDrag (dge, null, new CompTransferable (getContentComponent (), parentPanel), dsl);
				}
			}
		});

		parentPanel = pnest;

		//listen for changes to the wrapped content component
		if (pcomp instanceof JComponent)
		{
			JComponent jcomp = (JComponent)pcomp;
			jcomp.addPropertyChangeListener (new PropertyChangeListener ()
			{
				public void propertyChange (PropertyChangeEvent pce)
				{
					String pname = pce.getPropertyName ();
					if (pname.equals ("title") || pname.equals ("name"))
					{
						titlePane.setTitle (getTitle (pcomp));
						putClientProperty ("title", getTitle (pcomp));
					}
					else if (pname.equals ("icon"))
					{
						titlePane.setIcon (getIcon (pcomp));
						putClientProperty ("icon", getIcon (pcomp));
					}
				}
			});
		}
	}

	/**
	 * The client title wins over the name: a JComponent named "log" with title "Log Viewer" yields
	 * "Log Viewer", and without a title yields "log"; other components always yield their name.
	 */
	private String getTitle (Component comp)
	{
		String title = comp.getName ();
		if (comp instanceof JComponent)
		{
			JComponent jcomp = (JComponent)comp;
			if (jcomp.getClientProperty ("title") != null)
			{
				title = jcomp.getClientProperty ("title").toString ();
			}
		}
		return title;
	}

	/**
	 * Only JComponent content can supply an icon, and its "icon" client property must hold an Icon
	 * since it is cast.
	 */
	private Icon getIcon (Component comp)
	{
		Icon icon = null;
		if (comp instanceof JComponent)
		{
			JComponent jcomp = (JComponent)comp;
			icon = (Icon)jcomp.getClientProperty ("icon");
		}
		return icon;
	}

	public boolean isLocked ()
	{
		return locked;
	}

	public void setLocked (boolean locked)
	{
		this.locked = locked;
		titlePane.setLocked (locked);
	}

	public void addCloseListener (ActionListener al)
	{
		closeListeners.add (al);
	}

	public void removeCloseListener (ActionListener al)
	{
		closeListeners.remove (al);
	}

	/**
	 * Listeners are read as an array first and each receives the same rebuilt event, which keeps
	 * the id, command, time and modifiers of the title pane's event.
	 */
	protected void fireClose (ActionEvent e)
	{
		EventListener[] listeners = closeListeners.getListenerList ();
		// Forward a new event with this view as the source.
		ActionEvent ae = new ActionEvent (this, e.getID (), e.getActionCommand (), e.getWhen (), e.getModifiers ());
		for (int i = 0; i < listeners.length; i++)
		{
			ActionListener al = (ActionListener)listeners[i];
			al.actionPerformed (ae);
		}
	}

	public void addMaximizeListener (ActionListener al)
	{
		maximizeListeners.add (al);
	}

	public void removeMaximizeListener (ActionListener al)
	{
		maximizeListeners.remove (al);
	}

	/**
	 * The event carries MAXIMIZE_ID, the command "maximize", the click time and no modifiers.
	 */
	protected void fireMaximize (long time)
	{
		EventListener[] listeners = maximizeListeners.getListenerList ();
		// Forward a new event with this view as the source.
		ActionEvent ae = new ActionEvent (this, MAXIMIZE_ID, "maximize", time, 0);
		for (int i = 0; i < listeners.length; i++)
		{
			ActionListener al = (ActionListener)listeners[i];
			al.actionPerformed (ae);
		}
	}

	/**
	 * Walks up two parents, or three when the grandparent is not a JSplitterNest; the view must
	 * therefore sit two or three levels below a nest, otherwise the cast or a null parent fails.
	 */
	private JSplitterNest getParentNest ()
	{
		Container parent = getParent ();
		parent = parent.getParent ();

		if (!(parent instanceof JSplitterNest))
		{
			parent = parent.getParent ();
		}

		return (JSplitterNest)parent;
	}

	public Component getContentComponent ()
	{
		return getComponent (0);
	}
}
