/*
 * Wraps a JScheduleEditor in a titled view, with a heading that reflects the editor's warnings and
 * a row of buttons for loading, saving and collecting a schedule. Each button is built from an
 * action that receives the editor plus the instrument parts it needs: the XML codec for saving,
 * the scan factory and codec for loading, and the instrument itself for collecting. getSchedule
 * and setSchedule pass straight through to the editor.
 */
package rentarel.ssi.instrument.swing;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;

import rentarel.ssi.core.swing.JButtonPanel;
import rentarel.ssi.core.swing.JHeadingPanel;
import rentarel.ssi.core.swing.JLine;
import rentarel.ssi.core.swing.JView;
import rentarel.ssi.core.swing.WarningSupport;
import rentarel.ssi.corex.singlextal.Instrument;
import rentarel.ssi.corex.singlextal.Schedule;
import rentarel.ssi.corex.singlextal.swing.JScheduleEditor;

public class JScheduleEditorView extends JView {
    /**
     * Resolved once from the classpath. If the image is missing, the lookup yields null and the
     * view gets no icon property.
     */
    private static final URL url = JScheduleEditorView.class.getResource("/rentarel/ssi/instrument/images/Collect16.gif");
    private final Instrument instrument;
    private final JScheduleEditor editor;

    public JScheduleEditorView(Instrument instrument, JScheduleEditor editor) {
        super("Image Collection");
        if (null != url) {
            putClientProperty("icon", new ImageIcon(url));
        }
        this.instrument = instrument;
        this.editor = editor;

        // A separate warning support that composes the editor's warnings, so the heading reports
        // problems found in the editor.
        final WarningSupport warningSupport = new WarningSupport();
        warningSupport.addComposite(this.editor.getWarningSupport());

        final JPanel header = new JHeadingPanel("Enter scan parameters", warningSupport);
        header.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        final JPanel headerPanel = new JPanel(new BorderLayout());
        headerPanel.add(header);
        final JLine sep1 = new JLine();
        sep1.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));
        headerPanel.add(sep1, BorderLayout.SOUTH);

        final CollectScheduleAction collectAction = new CollectScheduleAction(this.editor, this.instrument);
        final JButton collectButton = new JButton(collectAction);

        final SaveScheduleAction saveAction = new SaveScheduleAction(this.editor, this.instrument.getScanXmlCodec());
        final JButton saveButton = new JButton(saveAction);

        final LoadScheduleAction loadAction = new LoadScheduleAction(this.editor, this.instrument.getScanFactory(), this.instrument.getScanXmlCodec());
        final JButton loadButton = new JButton(loadAction);

        final JPanel buttons = new JButtonPanel();
        buttons.add(loadButton);
        buttons.add(saveButton);
        buttons.add(collectButton);

        final JPanel buttonPanel = new JPanel(new BorderLayout());
        buttonPanel.add(buttons);
        final JLine sep2 = new JLine();
        sep2.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));
        buttonPanel.add(sep2, BorderLayout.NORTH);

        final JPanel panel = new JPanel(new BorderLayout());
        panel.add(headerPanel, BorderLayout.NORTH);
        panel.add(this.editor, BorderLayout.CENTER);
        panel.add(buttonPanel, BorderLayout.SOUTH);

        // The minimum size is taken while the view is still empty under a FlowLayout, before the
        // BorderLayout is set and the content panel is added.
        setLayout(new FlowLayout());
        setMinimumSize(getPreferredSize());
        setLayout(new BorderLayout());
        add(panel);
    }

    public Schedule getSchedule() {
        return editor.getSchedule();
    }

    public void setSchedule(Schedule schedule) {
        editor.setSchedule(schedule);
    }
}
