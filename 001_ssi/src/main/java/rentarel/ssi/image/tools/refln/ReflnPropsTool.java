/*
 * Builds a Reflns tab for the image info panel. The tab shows a summary of the loaded reflection
 * list above the properties of the selected reflection, and a table holds the selected record's
 * raw fields. Two listeners on the shared selection keep the property panel and the table model in
 * step with it. load takes the nominal wavelength from the image header, and reflnlistLoaded, on
 * the event dispatch thread, rebuilds the table model for each new list and adds the tab once.
 * reflnlistUnloaded removes the tab, so the next load adds it again.
 */
package rentarel.ssi.image.tools.refln;

import java.math.BigDecimal;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;

import rentarel.ssi.core.swing.JLine;
import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.image.tools.AbstractImageTool;
import rentarel.ssi.image.tools.ImageToolHelper;
import rentarel.ssi.image.tools.ToolType;
import rentarel.ssi.imageio.SsiMetadata;
import rentarel.ssi.jdtrektools.DtFormatException;
import rentarel.ssi.jdtrektools.DtHeader;
import rentarel.ssi.jdtrektools.Source;
import rentarel.ssi.jdtrektools.refln.ReflnTableModel;
import rentarel.ssi.jdtrektools.refln.Reflnlist;

/**
 * Tool for displaying properties of the selected reflection record and of the 
 * loaded reflection list.
 */
public class ReflnPropsTool extends AbstractImageTool {
        
        /*-----------------
        Static Data
        -----------------*/
        private static final ImageIcon icon;

        static {
                // The class-path lookup runs once, when the class is initialised, and every
                // instance shares the icon.
                URL url = ReflnPropsTool.class.getResource(
                        "/rentarel/ssi/image/images/ReflnProps.gif");
                icon = new ImageIcon(url);
        }


        /*-----------------
        Instance Data
        -----------------*/
        private final ReflnDisplay display;
        private final MutableRefln selectedRefln;
        
        private final JReflnlistProps reflnlistProps;
        private final JReflnProps reflnProps;
        
        private final JComponent props;
        /**
         * Null until load finds a valid source in the image header.
         */
        private BigDecimal wavelength;
        
        private final JTable table;
        private ReflnTableModel tableModel;
        
        private final JComponent verboseProps;
        
        /**
         * True while the tab is on the info panel; it stops repeated list loads from adding the
         * tab twice.
         */
        private boolean loaded = false; 
        
        /*-----------------
        Operations
        -----------------*/

        /*----------------------------
        Construction
        ----------------------------*/
        public ReflnPropsTool(ReflnDisplay display, MutableRefln selectedRefln) {
                this.display = display;
                this.selectedRefln = selectedRefln;

                this.reflnlistProps = new JReflnlistProps(display);
                // wavelength is still null at this point; load supplies the real value later
                // through setWavelength.
                this.reflnProps = new JReflnProps(selectedRefln,wavelength);
                selectedRefln.addChangeListener(reflnProps);
                selectedRefln.addChangeListener(new ChangeListener() {
                        public void stateChanged(ChangeEvent ce) {
                                // tableModel is only assigned in reflnlistLoaded, so this listener
                                // relies on a list having been loaded before the selection
                                // changes.
                                tableModel.setRefln(ReflnPropsTool.this.selectedRefln.getRefln());  
                        }
                });
                
                table = new JTable();
                verboseProps = new JScrollPane(table);
                verboseProps.setBorder(BorderFactory.createTitledBorder("Selected reflection:"));
                
                Box box = new Box(BoxLayout.Y_AXIS);
                box.add(reflnlistProps);
                box.add(new JLine());
                box.add(reflnProps);
                
                props = new JPanel();
                double border = 2.0;
                double preferred = TableLayout.PREFERRED;
                double fill = TableLayout.FILL;
                // Columns are a 2-pixel border, the filling content and another border. Rows are a
                // border, the content at preferred height, a border, an empty filling row and a
                // last border, so the box keeps its natural height at the top and the fill row
                // takes the spare space.
                double[][] size = {{ border, fill, border },  
                    { border, preferred, border, fill, border }};
                props.setLayout(new TableLayout(size));
                // Places the box in column 1, row 1, stretched to fill that cell in both
                // directions.
                props.add(box, "1 1 f f");
        }

        /*-----------------
        AbstractImageTool Implementation
        -----------------*/
        public void load(ImageToolHelper helper) {
                super.load(helper);
                DtHeader header = SsiMetadata.getDtHeader(
                                helper.getIIOImage().getMetadata());

                // Without a header the wavelength is left as it was.
                if (header != null) {
                        try {
                                Source source = new Source(header);
                                wavelength = new BigDecimal(source.getWavelength().getNominal());
                                reflnProps.setWavelength(wavelength);
                        } catch (DtFormatException ex) {
                                // A header without a valid source is not fatal. The short message
                                // goes to the warning level, the exception goes to debug, and the
                                // previous wavelength stays in place.
                                Logger.getLogger(ReflnPropsTool.class).warn("Unable to initialize ReflnProps tool: ".concat("Image header doesn't contain a valid source"));
                                Logger.getLogger(ReflnPropsTool.class).debug("Unable to initialize ReflnProps tool: ".concat("Image header doesn't contain a valid source"), ex);
                        }
                }
        }

        public ToolType getType() {
                return ToolType.TRANSIENT;
        }
        
        public void reflnlistLoaded(Reflnlist reflnlist, Reflnlist tsv, 
                        String tsvMapping) {
                assert SwingUtilities.isEventDispatchThread();
                reflnlistProps.setReflnlist(reflnlist, tsv, tsvMapping);
                reflnProps.setReflnlist(reflnlist);
                // A fresh model built from the new list's header gives the table matching columns,
                // seeded with whatever reflection is selected now.
                tableModel = new ReflnTableModel(reflnlist.getHeader(), 
                                selectedRefln.getRefln());
                table.setModel(tableModel);
                
                if (!loaded) {
                        loaded = true;
                        helper.addTabToInfoPanel(props, "Reflns", icon);
                }
        }
        
        public void reflnlistUnloaded() {
                assert SwingUtilities.isEventDispatchThread();
                loaded = false;
                helper.removeTabFromInfoPanel(props);
                // Clearing the record empties the table; the model itself is kept until the next
                // load replaces it.
                tableModel.setRefln(null);
        }
        
}
