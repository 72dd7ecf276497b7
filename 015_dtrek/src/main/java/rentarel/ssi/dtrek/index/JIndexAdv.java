/*
 * Groups the advanced indexing panels, with the space group on the left and sigma, max cell
 * length, beam check and extra options stacked on the right. Their warning supports are merged
 * into this panel's own. setStep passes the same Index step to all five, and setEnabled passes
 * enable changes on to all five.
 */
package rentarel.ssi.dtrek.index;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

import rentarel.ssi.core.swing.JValidatingPanel;
import rentarel.ssi.core.swing.TableLayout;

/**
 * User interface for adv indexing options
 */
class JIndexAdv extends JValidatingPanel {

    private final JSigma sigma = new JSigma();
    private final JMaxCellLength maxCellLength = new JMaxCellLength();
    private final JSpaceGroupPanel spaceGroup = new JSpaceGroupPanel();
    private final JBeamCheck beamCheck = new JBeamCheck();
    private final JExtra extra = new JExtra();
    private Index index;

    public JIndexAdv() {
        warningSupport.addComposite(sigma.getWarningSupport());
        warningSupport.addComposite(maxCellLength.getWarningSupport());
        warningSupport.addComposite(spaceGroup.getWarningSupport());
        warningSupport.addComposite(beamCheck.getWarningSupport());
        warningSupport.addComposite(extra.getWarningSupport());
        // An empty titled border draws a frame around each sub-panel without a caption.
        sigma.setBorder(BorderFactory.createTitledBorder(""));
        maxCellLength.setBorder(BorderFactory.createTitledBorder(""));
        spaceGroup.setBorder(BorderFactory.createTitledBorder(""));
        beamCheck.setBorder(BorderFactory.createTitledBorder(""));
        extra.setBorder(BorderFactory.createTitledBorder(""));
        JPanel indexTeststack = new JPanel();
        // Rows alternate preferred-height cells with 5.0 gaps, so the four sub-panels go in rows
        // 1, 3, 5 and 7 of the single preferred column.
        indexTeststack.setLayout(new TableLayout(new double[][]{
                    {0.0, TableLayout.PREFERRED, 0.0},
                    {0.0, TableLayout.PREFERRED, 5.0, TableLayout.PREFERRED, 5.0, TableLayout.PREFERRED, 5.0,
                        TableLayout.PREFERRED, 0.0}}));
        indexTeststack.add(sigma, "1 1 f f");
        indexTeststack.add(maxCellLength, "1 3 f f");
        indexTeststack.add(beamCheck, "1 5 f f");
        indexTeststack.add(extra, "1 7 f f");

        // The two 0.5 columns give the space-group panel and the stacked panel equal shares on
        // either side of a 5.0 gap.
        setLayout(new TableLayout(new double[][]{
                    {0.0, 0.5, 5.0, 0.5, 0.0},
                    {0.0, TableLayout.PREFERRED, 0.0}}));
        add(spaceGroup, "1 1 f t");
        add(indexTeststack, "3 1 f t");
    }

    protected void setStep(Index index) {
        this.index = index;
        extra.setStep(index);
        sigma.setStep(index);
        maxCellLength.setStep(index);
        spaceGroup.setStep(index);
        beamCheck.setStep(index);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        sigma.setEnabled(enabled);
        maxCellLength.setEnabled(enabled);
        spaceGroup.setEnabled(enabled);
        beamCheck.setEnabled(enabled);
        extra.setEnabled(enabled);
    }
}
