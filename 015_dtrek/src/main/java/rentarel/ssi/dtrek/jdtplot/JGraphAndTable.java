package rentarel.ssi.dtrek.jdtplot;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.NumberFormat;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolTip;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingUtilities;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StandardXYItemRenderer;

/**
 * A panel which displays an {@link XYPlot} and the
 * raw Table from whence it came.
 */

public class JGraphAndTable extends JPanel implements ChartMouseListener {
    
    // backing model
    private final TableDataset dataset;
    // all components
    private final JScrollPane scrollPane;
    private final XYPlot plot;
    private final ChartPanel panel;
    private final JToolTip toolTip;
    // the popup window for tooltip
    private Popup popup = null;
    
    // number formatter for tooltip
    private static final NumberFormat FORMAT = NumberFormat.getNumberInstance();
    static {
        // Shared by every instance. For example, 12345.678 is shown as "12,345.68" in a locale
        // that groups with commas.
        FORMAT.setGroupingUsed(true);
        FORMAT.setMaximumFractionDigits(2);
    }
    
    /**
     * Create the panel using the given dataset
     * 
     * @param dataset
     *            the {@link TableDataset} used by this control; may not be
     *            <tt>null</tt>
     */
    public JGraphAndTable(TableDataset dataset) {
        super(new BorderLayout());
        this.dataset = dataset;
        
        // create the graph
        JFreeChart jfc = ChartFactory.createXYLineChart(
                dataset.getName(), dataset.getXAxisName(), dataset.getYAxisName(), dataset,
                PlotOrientation.VERTICAL, true, true, false);
        StandardXYItemRenderer renderer = new StandardXYItemRenderer(StandardXYItemRenderer.SHAPES_AND_LINES);
        plot = (XYPlot)jfc.getPlot();
        // Shapes are drawn as well as lines, so each table row is visible as its own point.
        plot.setRenderer(0, renderer);
        // The crosshairs stay hidden until the mouse enters the panel, as the listener below
        // arranges.
        plot.setDomainCrosshairVisible(false);
        // Locking to data makes the crosshair values read in chartMouseClicked those of a plotted
        // item rather than the raw mouse position.
        plot.setDomainCrosshairLockedOnData(true);
        plot.setRangeCrosshairVisible(false);
        plot.setRangeCrosshairLockedOnData(true);
        plot.getDomainAxis().setInverted(dataset.getInvertDomainAxis());
        // All ChartPanel popup menu entries are turned off, so no context menu competes with the
        // tooltip popup.
        panel = new ChartPanel(jfc, /*useBuffer=*/false, /*properties=*/false,
                                    /*save=*/false, /*print=*/false, /*zoom=*/false);
        // One tooltip component is reused for every click; only its text and position change.
        toolTip = panel.createToolTip();
        panel.addChartMouseListener(this);
        // Hiding the popup on exit keeps a stale tooltip from floating after the cursor leaves the
        // chart.
        panel.addMouseListener(new MouseAdapter() {
            public void mouseEntered(MouseEvent e) {
                    plot.setDomainCrosshairVisible(true);
                    plot.setRangeCrosshairVisible(true);
            }
            public void mouseExited(MouseEvent e) {
                    plot.setDomainCrosshairVisible(false);
                    plot.setRangeCrosshairVisible(false);
                    if(popup != null)
                        popup.hide();
        }});
        // create the table
        JTable table = new JTable(dataset);
        // The table is built from the same dataset as the chart, so both show the same rows.
        scrollPane = new JScrollPane(table);
        
        add(panel);
        add(scrollPane, BorderLayout.SOUTH);
    }

    /**
     * Used to show or hide the tabular data linked to this graph.
     * @param flag if <tt>true</tt> the table is made visible, else it is hidden
     */
    public void setTableVisible(boolean flag) {
        scrollPane.setVisible(flag);
    }
    
    /**
     * Handle a mouse click on the graph portion of this control.
     */
    public void chartMouseClicked(ChartMouseEvent cme) {
        // clear any existing tooltip
        panel.paintImmediately(0, 0, panel.getWidth(), panel.getHeight());
        // draw a tooltip showing all points highlighting the nearest at the given domain point
        double domain = plot.getDomainCrosshairValue();
        double range = plot.getRangeCrosshairValue();
        // A negative row means the crosshair domain value matches no row, so no tooltip is shown.
        int row = dataset.getRow(domain);
        if(row <= -1)
            return; // no row at this domain value
        
        // This is the series whose value is nearest the clicked range; it is shown in bold.
        int series = dataset.getSeries(row, range);
        int seriesCount = dataset.getSeriesCount();
        // avoid String traffic
        StringBuffer sb = new StringBuffer("<html>");  //$NON-NLS-1$
        // get the bold series name domain
        double d = dataset.getXValue(0, row);
        String id = dataset.getXAxisName();
        // The tip is HTML, so names such as "<ChiSq>" must be escaped or they would be parsed as
        // tags.
        id = id.replace("<", "&lt;"); //$NON-NLS-1$ //$NON-NLS-2$
        id = id.replace(">", "&gt;"); //$NON-NLS-1$ //$NON-NLS-2$
        sb.append(id + " = " + FORMAT.format(d) + "<p>"); //$NON-NLS-1$ //$NON-NLS-2$
        
        // add each series in succession to the tip, bolding the nearest to the mouse click
        for(int i = 0; i < seriesCount; i++) {
            double v = dataset.getYValue(i, row);
            String si = dataset.getSeriesName(i);
            si = si.replace("<", "&lt;"); //$NON-NLS-1$ //$NON-NLS-2$
            si = si.replace(">", "&gt;"); //$NON-NLS-1$ //$NON-NLS-2$
            if(i == series)
                sb.append("<b>" + si + " = " + FORMAT.format(v) + "</b><p>"); //$NON-NLS-1$ //$NON-NLS-2$
            else
                sb.append(si + " = " + FORMAT.format(v) + "<p>"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        // remove trailing <p>
        sb.setLength(sb.length() - 3);
        sb.append("</html>");  //$NON-NLS-1$
        toolTip.setTipText(sb.toString());
        PopupFactory pf = PopupFactory.getSharedInstance();
        
        Window window = SwingUtilities.windowForComponent(panel);
        // arrange for the popup to originate under the cursor
        Point pt = cme.getTrigger().getPoint();
        // Starts the tip 20 pixels below the cursor so it does not cover the clicked point.
        pt.y += 20;
        
        // shift popup to keep it inside the panel edges
        Dimension pd = panel.getSize();
        Dimension td = toolTip.getPreferredSize();
        // Example: with the click at x=500, a tip 200 wide and a panel 600 wide, xover is 100 and
        // x becomes 399, so the tip's right edge stays at 599, inside the panel.
        int xover = pt.x + td.width - pd.width;
        if(xover >= 0)
            pt.x = pt.x - xover - 1;
        int yover = pt.y + td.height - pd.height;
        if(yover >=0)
            pt.y = pt.y - 20 - td.height;
        // PopupFactory positions in screen coordinates, not panel coordinates.
        SwingUtilities.convertPointToScreen(pt, panel);
        int x = pt.x;
        int y = pt.y;
        
        // hide prior popup
        if(popup != null)
            popup.hide();
        
        // Only one popup exists at a time; the previous one was hidden just above.
        popup = pf.getPopup(window, toolTip, x, y);
        popup.show();
    }

    /**
     * Handle a mouse movement on the graph of this control.
     */
    public void chartMouseMoved(ChartMouseEvent cme) {
        MouseEvent me = cme.getTrigger();
        // Forwarding a move as a click moves the chart anchor, so the crosshairs follow the cursor
        // without the user clicking.
        panel.mouseClicked(me);
    }
}
