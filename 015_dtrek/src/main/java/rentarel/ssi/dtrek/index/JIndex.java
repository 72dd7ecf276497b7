/*
 * Edits an Index step through a prompt checkbox, a list of reflection files in the step's
 * processing directory, and the advanced options panel. setStep stores the step, points the
 * directory at it, loads every control, and then hands the step to the advanced panel. User edits
 * go back to the step through promptChanged and reflnChanged. The panel also listens to every
 * process through the shared proxy and refreshes the file list whenever one finishes, so newly
 * written reflection files appear.
 */
package rentarel.ssi.dtrek.index;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.core.util.MutableDirectory;
import rentarel.ssi.core.util.MutableFile;
import rentarel.ssi.dtrek.DtrekEvent;
import rentarel.ssi.dtrek.DtrekListener;
import rentarel.ssi.dtrek.DtrekStep;
import rentarel.ssi.dtrek.swing.JDtrekStep;
import rentarel.ssi.dtrek.swing.JFileList;

public class JIndex extends JDtrekStep implements DtrekListener {

    private Index index;
    private final JCheckBox prompt;
    private final MutableDirectory dir = new MutableDirectory();
    private final MutableFile reflnFile;
    private final JFileList reflns;
    private final TitledBorder reflnsBorder = BorderFactory.createTitledBorder("Reflection file:");
    private final JIndexAdv adv = new JIndexAdv();

    public JIndex() {
        // Chains the advanced panel's warning support into this one, so its validation warnings
        // also show up here.
        warningSupport.addComposite(adv.getWarningSupport());
        prompt = new JCheckBox("Prompt for solution");
        prompt.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent event) {
                promptChanged();
            }
        });
        reflnFile = new MutableFile();
        // The list is given reflnFile, whose changes reach reflnChanged below. It is also given
        // dir, which setStep keeps at the processing directory.
        reflns = JFileList.createRefln(reflnFile, dir);
        reflns.setBorder(reflnsBorder);
        reflnFile.addChangeListener(new ChangeListener() {

            public void stateChanged(ChangeEvent event) {
                reflnChanged();
            }
        });
        reflnChanged();
        customPanel.setLayout(new TableLayout(new double[][]{
                    {0.0, TableLayout.FILL, 0.0,},
                    {0.0, TableLayout.PREFERRED, 4.0, TableLayout.FILL, 0.0},}));
        customPanel.add(prompt, "1 1 l c");
        customPanel.add(reflns, "1 3 f f");
        advPanel.setLayout(new BorderLayout());
        advPanel.add(adv);
        DtrekStep.PROXY.addDtrekListenerWeak(this);
    }

    @Override
    public void setStep(DtrekStep step) {
        index = (Index) step;
        // This call must come after index is assigned, because the override reads the processing
        // directory from the step.
        processingDirectoryChanged();
        // setSelected fires no action event, so loading the value does not call promptChanged.
        prompt.setSelected(index.getPrompt());
        reflnFile.set(index.getReflectionFile());
        adv.setStep(index);
    }

    private void promptChanged() {
        index.setPrompt(prompt.isSelected());
    }

    private void reflnChanged() {
        File file = reflnFile.get();
        // A null file leaves the step's reflection file as it was, rather than clearing it.
        if (file != null) {
            index.setReflectionFile(file);
        }
    }

    @Override
    protected void processingDirectoryChanged() {
        super.processingDirectoryChanged();
        if (index.getProcessingDirectory() != null) {
            dir.set(index.getProcessingDirectory().getAbsoluteDirectory());
        }
    }

    public final void processStarted(DtrekEvent event) {
    }

    public final void processFinished(DtrekEvent event) {
        reflns.refresh();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        prompt.setEnabled(enabled);
        reflns.setEnabled(enabled);
        adv.setEnabled(enabled);
    }
}
