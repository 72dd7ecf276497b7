/*
 * Hosts the editing panel for an offline processing step and keeps a resolution editor in step
 * with the step's model in both directions. Model changes reach the editor through modelChanged,
 * and edits in the editor reach the model through the private listener, which marks the change as
 * coming from the GUI while it writes. The layout puts contentPanel in the upper row and the
 * command-line support panel below it. The resolution editor itself is not placed in this layout.
 */
package rentarel.ssi.dtrek.swing;

import java.beans.PropertyChangeEvent;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.dtrek.DtrekStep;

public class JOfflineModel extends JModel {

    private final DtCmdLineSupport custom;

    protected final JResolution resln;
    protected final JPanel contentPanel = new JPanel();

    private final Listener listener = new Listener();

    protected JOfflineModel(String filename, DtrekStep step)
    {
        super(filename, step);


        // Resolution
        ///////////////////////////////////////////////////////
        resln = new JResolution();
        // The editor's warnings are merged into the inherited warning support, so problems in the
        // resolution field show up at the model panel level.
        warningSupport.addComposite(resln.getWarningSupport());
        resln.addChangeListener(listener);
        resln.setBorder(BorderFactory.createTitledBorder("Resolution"));
        ///////////////////////////////////////////////////////




        // Generate custom support
        custom = new DtCmdLineSupport(getModel());




        // Initialize it
        setLayout(new TableLayout(new double [][]{
                {5,TableLayout.FILL,5}, 
                {5,TableLayout.PREFERRED,5,TableLayout.PREFERRED,5}}));
        add(contentPanel, "1 1 f f");
        add(custom.createStandardPanel(), "1 3 f f");

    }


    protected void modelChanged(PropertyChangeEvent ev, boolean force)
    {
        super.modelChanged(ev, force); 

        // With force true, the short-circuit means ev's property name is never read here.
        // Otherwise only a "resolution" change refreshes the editor.
        if ((force || ev.getPropertyName().equals("resolution")))
        {
            resln.setResolution(getModel().getResolution());
        }
    }

    private class Listener implements ChangeListener
    {

        public void stateChanged(ChangeEvent e)
        {
            assert e.getSource() == resln;
            changeOrigin = GUI;
            // changeOrigin is GUI only while the model is updated from the editor, and it is reset
            // to null afterwards.
            getModel().setResolution(resln.getResolution());
            changeOrigin = null;
        }

    }

}
