/*
 * Chooses which image sequence numbers of a scan set to use and returns them as a SequenceString.
 * getSequenceString(ScanSet, ScanTemplate) fetches the numbers for a template and passes them to
 * the preset's array version. There are two nested presets: AllFiles keeps every number, and
 * FirstNFiles keeps a leading count that its Swing editor can change, notifying registered
 * ChangeListeners after each edit.
 */
package rentarel.ssi.corex.singlextal;

import java.beans.ExceptionListener;
import java.beans.XMLEncoder;
import java.util.EventListener;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import rentarel.ssi.core.swing.JIntegerField;
import rentarel.ssi.core.util.ListenerList;
import rentarel.ssi.core.util.SequenceString;

public abstract class FilesPreset
{
    private final String name;
    /**
     * Holds ChangeListeners only: fireStateChanged casts every entry to ChangeListener, so entries
     * must come through addChangeListener.
     */
    private final ListenerList listeners = new ListenerList();

    /**
     * Writes a FirstNFiles of 13 to standard output with XMLEncoder, printing encoder exceptions
     * instead of throwing, then exits the JVM; the encoder relies on the no-argument constructor
     * and the numFiles bean property.
     */
    public static void main(String[] args)
    {
        final XMLEncoder enc = new XMLEncoder(System.out);
        enc.setExceptionListener(new ExceptionListener()
        {
            public void exceptionThrown(Exception e)
            {
                e.printStackTrace();
            }
        });

        enc.writeObject(new FilesPreset.FirstNFiles(13));
        enc.flush();
        enc.close();

        System.exit(0);
    }

    /**
     * This constructor is intended for the nested preset classes only.
     *
     * @param name the name of the preset
     */
    private FilesPreset(final String name)
    {
        this.name = name;
    }

    /**
     * A null array from the set yields an empty SequenceString, so the array version never
     * receives null.
     */
    public SequenceString getSequenceString(ScanSet ss, ScanTemplate st)
    {
        SequenceString retval;

        final int[] seqNums = ss.getSequenceNumbers(st);
        if (seqNums != null)
        {
            retval = getSequenceString(seqNums);
        }
        else
        {
            retval = new SequenceString("");
        }
        return retval;
    }

    protected abstract SequenceString getSequenceString(int[] seqNums);

    public String toString()
    {
        return name;
    }

    public void addChangeListener(ChangeListener listener)
    {
        listeners.add(listener);
    }

    public void removeChangeListener(ChangeListener listener)
    {
        listeners.remove(listener);
    }

    /**
     * Sends one shared ChangeEvent, with this preset as source, to each registered listener in
     * turn.
     */
    protected void fireStateChanged()
    {
        final EventListener[] listeners = this.listeners.getListenerList();
        final ChangeEvent changeEvt = new ChangeEvent(this);
        for (int i = 0; i < listeners.length; i++)
        {
            final ChangeListener listener = (ChangeListener) listeners[i];
            listener.stateChanged(changeEvt);
        }
    }

    public static class AllFiles extends FilesPreset
    {
        public AllFiles()
        {
            super("All files");
        }

        public SequenceString getSequenceString(int[] seqNums)
        {
            return new SequenceString(seqNums);
        }

        public boolean equals(Object obj)
        {
            return obj != null && obj instanceof AllFiles;
        }
    }

    public static class FirstNFiles extends FilesPreset
    {
        /**
         * Starts at 10 when built through the no-argument constructor; the editor only ever stores
         * values above zero.
         */
        private int n = 10;

        public FirstNFiles()
        {
            super("First n files");
        }

        public FirstNFiles(int n)
        {
            // this() sets the preset name first and n is then overwritten, so FirstNFiles(13) has
            // n equal to 13.
            this();
            this.n = n;
        }

        public void setNumFiles(int n)    // bean property
        {
            this.n = n;
        }

        public int getNumFiles()    // bean property
        {
            return n;
        }

        public SequenceString getSequenceString(int[] seqNums)
        {
            // Keeps the leading numbers: with {5, 6, 7, 8} and n = 2 the result is {5, 6}; with n
            // = 10 all four are kept because num is capped at the array length.
            final int num = Math.min(seqNums.length, n);
            final int[] retval = new int[num];
            System.arraycopy(seqNums, 0, retval, 0, num);
            return new SequenceString(retval);
        }

        public boolean equals(Object obj)
        {
            // Equality depends only on n, since every instance has the same name.
            if (obj != null && obj instanceof FirstNFiles)
            {
                final FirstNFiles other = (FirstNFiles) obj;
                return other.n == this.n;
            }
            else
            {
                return false;
            }
        }

        /**
         * Returns a field showing n; every document change in it tries to update n on this preset
         * and then notifies listeners.
         */
        public JComponent createEditor()
        {
            final JIntegerField field = new JIntegerField();
            field.setText(String.valueOf(n));
            field.getDocument().addDocumentListener(new DocumentListener()
            {
                public void changedUpdate(DocumentEvent evt)
                {
                    changed();
                }

                public void insertUpdate(DocumentEvent evt)
                {
                    changed();
                }

                public void removeUpdate(DocumentEvent evt)
                {
                    changed();
                }

                private void changed()
                {
                    try
                    {
                        // Text that is not a number, or a value of zero or less, leaves n
                        // unchanged, but listeners are still notified below.
                        final int tmp = field.intValue();
                        if (tmp > 0)
                        {
                            setNumFiles(tmp);
                        }
                    }
                    catch (NumberFormatException e)
                    {
                        // Don't store anything. Ignore change.
                    }
                    // Always fire notification of state change (even if input invalid)
                    //   so editors can reset their style attribute.
                    fireStateChanged();
                }
            });
            return field;
        }
    }
}
