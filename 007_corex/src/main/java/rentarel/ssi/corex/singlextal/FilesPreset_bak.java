/*
 * Picks which image sequence numbers of a scan set to use and returns them as a SequenceString,
 * through four nested presets: None, AllFiles, FirstFile and FirstNFiles.
 * getSequenceString(ScanSet, ScanTemplate) gets the numbers for a template and passes them to the
 * preset's array version. isPreset sets None apart from the others, and createEditor returns a
 * component only for FirstNFiles, whose edits notify registered ChangeListeners.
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

public abstract class FilesPreset_bak
{
    private final String name;
    /**
     * Stores ChangeListener entries; fireStateChanged casts each one, so listeners should be added
     * only through addChangeListener.
     */
    private final ListenerList listeners = new ListenerList();

    /**
     * Serializes a None preset to standard output as JavaBeans XML, printing encoder exceptions,
     * then ends the process with System.exit.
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

        enc.writeObject(new FilesPreset_bak.None());
        enc.flush();
        enc.close();

        System.exit(0);
    }

    /**
     * This constructor is intended for the nested preset classes only.
     *
     * @param name the name of the preset
     */
    private FilesPreset_bak(final String name)
    {
        this.name = name;
    }

    /**
     * A null array becomes an empty SequenceString, so the array version is never called with
     * null; for None the array version throws whenever the set does return numbers.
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

    /**
     * Returns the same display name as toString, typed as Object.
     */
    public Object getName()
    {
        return name;
    }

    public String toString()
    {
        return name;
    }

    /**
     * True for every preset except None, which overrides it to mark the user-defined choice.
     */
    public boolean isPreset()
    {
        return true;
    }

    /**
     * Default for presets with nothing to edit; only FirstNFiles overrides it with a component.
     */
    public JComponent createEditor()
    {
        return null;
    }

    public void addChangeListener(ChangeListener listener)
    {
        listeners.add(listener);
    }

    public void removeChangeListener(ChangeListener listener)
    {
        listeners.remove(listener);
    }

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

    public static class None extends FilesPreset_bak
    {
        public None()
        {
            super("User-defined");
        }

        public boolean isPreset()
        {
            return false;
        }

        /**
         * None selects no numbers itself, so this throws UnsupportedOperationException; its
         * isPreset returns false.
         */
        public SequenceString getSequenceString(int[] seqNums)
        {
            throw new UnsupportedOperationException();
        }

        /**
         * Any two None instances are equal, matching by type alone.
         */
        public boolean equals(Object obj)
        {
            return obj != null && obj instanceof None;
        }
    }

    public static class AllFiles extends FilesPreset_bak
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

    public static class FirstFile extends FilesPreset_bak
    {
        public FirstFile()
        {
            super("First file");
        }

        /**
         * Yields a range from the first number to itself, a single number; the array must hold at
         * least one entry, since seqNums[0] throws on an empty array.
         */
        public SequenceString getSequenceString(int[] seqNums)
        {
            return new SequenceString(seqNums[0], seqNums[0]);
        }

        public boolean equals(Object obj)
        {
            return obj != null && obj instanceof FirstFile;
        }
    }

    public static class FirstNFiles extends FilesPreset_bak
    {
        /**
         * Defaults to 10; the editor only ever stores values above zero.
         */
        private int n = 10;

        public FirstNFiles()
        {
            super("First n files");
        }

        public FirstNFiles(int n)
        {
            // this() sets the name before n replaces the default.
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
            // With {3, 4, 5} and n = 10, num is 3 and all three are copied; with n = 1 only {3} is
            // kept.
            final int num = Math.min(seqNums.length, n);
            final int[] retval = new int[num];
            System.arraycopy(seqNums, 0, retval, 0, num);
            return new SequenceString(retval);
        }

        public boolean equals(Object obj)
        {
            // Two FirstNFiles are equal when their counts match; the name plays no part.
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
         * Each insert, remove or attribute change in the field's document reparses the text and
         * may update n on this preset.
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
                        // Zero, negative values and text that does not parse keep the old n, while
                        // the notification below still happens.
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
