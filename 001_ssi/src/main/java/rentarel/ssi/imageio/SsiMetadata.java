/*
 * Holds image-related objects as named metadata nodes, each carrying its object as a user object,
 * and builds the list of display tools for an image. Setters wrap an object in a node and store it
 * by node name. getAsTree assembles those nodes plus a DISPLAY_TOOLS node into a fresh tree on
 * each call. The static getters read any IIOMetadata back through getUserObject, which walks that
 * tree by name while the getter checks the object's type. getDisplayTools joins standard tools,
 * header- and calculator-dependent tools, plugin tools and per-metadata tools, and must run on the
 * Swing event thread when assertions are on.
 */
package rentarel.ssi.imageio;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

import rentarel.ssi.core.swing.OptionSet;
import rentarel.ssi.image.DisplayProperties;
import rentarel.ssi.image.ImageDisplayOrientation;
import rentarel.ssi.image.IntensityCalculator;
import rentarel.ssi.image.tools.BeamPosition;
import rentarel.ssi.image.tools.BeamPositionFind;
import rentarel.ssi.image.tools.ContrastPanel;
import rentarel.ssi.image.tools.CursorPosition;
import rentarel.ssi.image.tools.DtHeaderTab;
import rentarel.ssi.image.tools.FileInfo;
import rentarel.ssi.image.tools.FitOnScreen;
import rentarel.ssi.image.tools.ImageInfo;
import rentarel.ssi.image.tools.ImageNumber;
import rentarel.ssi.image.tools.ImageTool;
import rentarel.ssi.image.tools.ImageToolFactory;
import rentarel.ssi.image.tools.IntensityInfo;
import rentarel.ssi.image.tools.IntensityText;
import rentarel.ssi.image.tools.LocalContrast;
import rentarel.ssi.image.tools.MeasureDist;
import rentarel.ssi.image.tools.Orientation;
import rentarel.ssi.image.tools.Pan;
import rentarel.ssi.image.tools.ReslnArcs;
import rentarel.ssi.image.tools.Resolution;
import rentarel.ssi.image.tools.Rubberband;
import rentarel.ssi.image.tools.SaveAs;
import rentarel.ssi.image.tools.StandardMode;
import rentarel.ssi.image.tools.ZoomIn;
import rentarel.ssi.image.tools.ZoomOut;
import rentarel.ssi.image.tools.refln.ReflnDisplay;
import rentarel.ssi.jdtrektools.DtHeader;
import rentarel.ssi.jdtrektools.header.raxis.RxHeader;

public abstract class SsiMetadata extends IIOMetadata
{
    private static final Logger LOGGER =
        Logger.getLogger(SsiMetadata.class);

    /**
     * Shared by every instance. Plugins run in registration order each time the Rentarel tools are
     * built.
     */
    private static final List IMAGE_TOOL_PLUGINS = new LinkedList();

    /**
     * Registers a factory for all later tool builds; there is no removal and no duplicate check,
     * so adding one factory twice makes it create its tools twice.
     */
    public static void addImageToolPlugin(ImageToolFactory plugin)
    {
        IMAGE_TOOL_PLUGINS.add(plugin);
    }

    /**
     * Keyed by node name, so storing a second node with the same name replaces the first.
     */
    private Map nodes = new HashMap();
    /**
     * Holds only the tools added to this metadata; getDisplayTools appends them after the standard
     * and Rentarel tools.
     */
    private List displayTools = new ArrayList();

    private IntensityCalculator ic;
    /**
     * Kept as fields as well, so createRentarelDisplayTools can read them without rebuilding the
     * tree.
     */
    private DtHeader header;
    private RxHeader rxHeader;

    protected SsiMetadata(boolean standardMetadataFormatSupported,
        String nativeMetadataFormatName,
        String nativeMetadataFormatClassName,
        String[] extraMetadataFormatNames,
        String[] extraMetadataFormatClassNames)
    {
        super(standardMetadataFormatSupported, nativeMetadataFormatName,
            nativeMetadataFormatClassName, extraMetadataFormatNames,
            extraMetadataFormatClassNames);
    }

    public void putNode(Node node)
    {
        // Any node may be stored, not only those the setters build, and each one appears as a
        // child in getAsTree.
        nodes.put(node.getNodeName(), node);
    }

    public void addDisplayTool(ImageTool tool)
    {
        displayTools.add(tool);
    }

    public void setDisplayPropertiesEditor(OptionSet ops)
    {
        // Every setter has this shape: a node named for its kind, the object attached as the user
        // object, then stored, replacing any earlier one of that kind.
        IIOMetadataNode node = new IIOMetadataNode("DISPLAY_PROPERTIES_EDITOR");

        node.setUserObject(ops);

        putNode(node);
    }
    
    public void setDisplayProperties(DisplayProperties dp)
    {
        IIOMetadataNode node = new IIOMetadataNode("DISPLAY_PROPERTIES");

        node.setUserObject(dp);

        putNode(node);
    }
    
    public void setImageDisplayOrientation(ImageDisplayOrientation ido)
    {
        IIOMetadataNode node =
            new IIOMetadataNode("IMAGE_DISPLAY_ORIENTATION");

        node.setUserObject(ido);

        putNode(node);
    }
    
    public void setDtHeader(DtHeader dtHeader)
    {
        IIOMetadataNode node = new IIOMetadataNode("DTREK_HEADER");

        node.setUserObject(dtHeader);

        putNode(node);

        // Passing null stores a node with a null user object, so getDtHeader returns null and the
        // header-dependent tools are left out.
        header = dtHeader;
    }
    
    public void setRxHeader(RxHeader rxHeader)
    {
        IIOMetadataNode node = new IIOMetadataNode("RAXIS_HEADER");

        node.setUserObject(rxHeader);

        putNode(node);

        this.rxHeader = rxHeader;
    }
    
    public void setIntensityCalculator(IntensityCalculator intensityCalculator)
    {
        IIOMetadataNode node = new IIOMetadataNode("INTENSITY_CALCULATOR");

        node.setUserObject(intensityCalculator);

        putNode(node);

        // The calculator decides whether the intensity tools are built and is handed to each
        // plugin factory.
        ic = intensityCalculator;
    }

    //
    // IIOMetadata:
    //

    public Node getAsTree(String formatName)
    {
        // Only the native format is served; any other name is refused.
        if (!formatName.equals(nativeMetadataFormatName))
            throw new IllegalArgumentException("Bad format name!");

        IIOMetadataNode rentarelNode = new IIOMetadataNode(
            nativeMetadataFormatName);

        // Children follow HashMap iteration order, which is not the order in which the nodes were
        // set.
        for (Object key : nodes.keySet())
            rentarelNode.appendChild((Node) nodes.get(key));

        IIOMetadataNode displayToolsNode =
            new IIOMetadataNode("DISPLAY_TOOLS");

        // The tools array is a snapshot taken now; tools added later show up only in trees built
        // afterwards.
        displayToolsNode.setUserObject(displayTools.toArray(
            new ImageTool[displayTools.size()]));

        rentarelNode.appendChild(displayToolsNode);

        return rentarelNode;
    }

    //
    // Methods for retrieving data:
    //

    public static OptionSet getDisplayPropertiesEditor(IIOMetadata metadata)
    {
        // Like the other getters, a missing node gives null without a warning, while a wrong type
        // logs a warning and gives null.
        Object o = getUserObject(metadata, "DISPLAY_PROPERTIES_EDITOR");

        if (o instanceof OptionSet) return (OptionSet) o;

        if (o != null) LOGGER.warn("Value at " +
            "DISPLAY_PROPERTIES_EDITOR is not an instance of OptionSet");
        
        return null;
    }

    public static ImageTool[] getDisplayTools(IIOMetadata metadata)
    {
        Object o = getUserObject(metadata, "DISPLAY_TOOLS");

        // A missing node still yields the standard and Rentarel tools.
        if (o == null) o = new ImageTool[0];

        // The null case was replaced above, so only a node holding something other than a tool
        // array reaches the fallback below.
        if (o instanceof ImageTool[])
        {
            List result = new LinkedList();

            // Result order: standard tools, then Rentarel tools, then tools added to this metadata.
            result.addAll(createStandardTools());
            // For metadata not of this class this adds nothing, leaving just the standard tools
            // and the array's tools.
            result.addAll(createRentarelDisplayTools(metadata));

            result.addAll(Arrays.asList((ImageTool[]) o));

            return (ImageTool[]) result.toArray(
                new ImageTool[result.size()]);
        }
        
        if (o != null) LOGGER.warn("Value at " +
            "DISPLAY_PROPERTIES_EDITOR is not an instance of OptionSet");
        
        return null;
    }

    public static ImageDisplayOrientation getImageDisplayOrientation(
        IIOMetadata metadata)
    {
        Object o = getUserObject(metadata, "IMAGE_DISPLAY_ORIENTATION");

        // With no orientation node, the default orientation is used instead of null, so callers
        // such as the image writer still get an orientation to transform by.
        if (o == null) o = ImageDisplayOrientation.defaultInstance();

        if (o instanceof ImageDisplayOrientation)
            return (ImageDisplayOrientation) o;

        if (o != null) LOGGER.warn("Value at " +
            "IMAGE_DISPLAY_ORIENTATION is not an instance of " +
            "ImageDisplayOrientation");

        return null;
    }

    private static List createStandardTools()
    {
        // Tools are built on the Swing event thread; with assertions enabled, a call from any
        // other thread fails here.
        assert SwingUtilities.isEventDispatchThread();

        // Eight new tool objects are made on each call, so no standard tool instance is shared
        // between images.
        return Arrays.asList(new ImageTool[]
        {
            new StandardMode(),
            new FileInfo(),
            new ZoomIn(),
            new ZoomOut(),
            new FitOnScreen(),
            new Rubberband(),
            new Pan(),
            new SaveAs(),
        });
    }

    private static List createRentarelDisplayTools(IIOMetadata metadata)
    {
        assert SwingUtilities.isEventDispatchThread();

        // Other metadata classes carry no header or calculator, so they get no Rentarel tools.
        if (!(metadata instanceof SsiMetadata))
            return Collections.EMPTY_LIST;

        // Reads the fields directly, so the builder sees the header and calculator last set
        // without going through the tree.
        DtHeader header = ((SsiMetadata) metadata).header;
        IntensityCalculator ic = ((SsiMetadata) metadata).ic;

        // With both header and calculator set, this gives 15 tools besides plugin tools; with
        // neither it gives 8: ImageInfo, CursorPosition, ReflnDisplay, LocalContrast,
        // BeamPosition, MeasureDist, ReslnArcs and ContrastPanel.
        LinkedList tools = new LinkedList();

        //
        // Global tools first:
        //

        if (header != null) tools.add(new ImageNumber());

        tools.add(new ImageInfo());
        tools.add(new CursorPosition());

        //
        // Add in externally defined tools:
        //

        for (ImageToolFactory plugin :
            (List<ImageToolFactory>) IMAGE_TOOL_PLUGINS)
        {
            // Each plugin gets the header and calculator as they are, either of which may be null,
            // and its tools go between the global and the local tools.
            ImageTool[] pluginTools = plugin.createImageTools(header, ic);

            for (int i = 0; i < pluginTools.length; ++i)
                tools.add(pluginTools[i]);
        }

        //
        // Rentarel-specific local tools:
        //

        tools.add(new ReflnDisplay());

        // The intensity tools appear only when a calculator was set.
        if (ic != null)
        {
            tools.add(new IntensityText());
            tools.add(new IntensityInfo());
        }

        tools.add(new LocalContrast());

        // Resolution and the header tab need a header; without one they are skipped, while the
        // tools around them keep their relative order.
        if (header != null)
        {
            tools.add(new Resolution());
            tools.add(new DtHeaderTab());
        }

        tools.add(new BeamPosition());
        tools.add(new MeasureDist());

        if (header != null)
        {
            tools.add(new BeamPositionFind());
            tools.add(new Orientation());
        }

        tools.add(new ReslnArcs());
        tools.add(new ContrastPanel());

        return tools;
    }

    public static DisplayProperties getDisplayProperties(IIOMetadata metadata)
    {
        Object o = getUserObject(metadata, "DISPLAY_PROPERTIES");

        if (o instanceof DisplayProperties) return (DisplayProperties) o;

        if (o != null) LOGGER.warn("Value at " +
            "DISPLAY_PROPERTIES is not an instance of DisplayProperties");
        
        return null;
    }

    public static DtHeader getDtHeader(IIOMetadata metadata)
    {
        Object o = getUserObject(metadata, "DTREK_HEADER");

        if (o instanceof DtHeader) return (DtHeader) o;

        if (o != null) LOGGER.warn("Value at " +
            "DTREK_HEADER is not an instance of DtHeader");
        
        return null;
    }

    public static RxHeader getRxHeader(IIOMetadata metadata)
    {
        Object o = getUserObject(metadata, "RAXIS_HEADER");

        if (o instanceof RxHeader) return (RxHeader) o;

        if (o != null) LOGGER.warn("Value at " +
            "RAXIS_HEADER is not an instance of RxHeader");
        
        return null;
    }
    
    public static IntensityCalculator getIntensityCalculator(
        IIOMetadata metadata)
    {
        Object o = getUserObject(metadata, "INTENSITY_CALCULATOR");

        if (o instanceof IntensityCalculator) return (IntensityCalculator) o;

        if (o != null) LOGGER.warn("Value at " +
            "INTENSITY_CALCULATOR is not an instance of IntensityCalculator");
        
        return null;
    }
    
    public static Object getUserObject(IIOMetadata metadata, String nodeName)
    {
        // For this class the whole native tree is rebuilt on every lookup, so each getter call
        // also builds a new display-tools snapshot.
        Node firstChild = metadata.getAsTree(metadata.
            getNativeMetadataFormatName()).getFirstChild();

        while (firstChild != null)
        {
            // The first child with a matching name wins; later ones with the same name are not
            // examined.
            if (firstChild.getNodeName().equals(nodeName))
            {
                if (firstChild instanceof IIOMetadataNode)
                {
                    IIOMetadataNode iiomn = (IIOMetadataNode) firstChild;

                    return iiomn.getUserObject();
                }
                
                // A matching node of another Node type stops the search with a warning instead of
                // trying later siblings.
                LOGGER.warn("Node at " + nodeName + " is not " +
                    "an instance of IIOMetadataNode");
                
                break;
            }
            
            firstChild = firstChild.getNextSibling();
        }

        // Null means no such node or a non-IIOMetadataNode match, and callers cannot tell either
        // case apart from a node holding null.
        return null;
    }
}
