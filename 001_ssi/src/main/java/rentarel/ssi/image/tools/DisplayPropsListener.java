/*
 * Recomputes the colour lookup whenever any property of the given display properties changes. When
 * a BGR array was supplied, it converts the shared short pixel buffer into that array in place.
 * Then it asks the helper to redraw.
 */
package rentarel.ssi.image.tools;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import rentarel.ssi.image.DisplayProperties;
import rentarel.ssi.imageio.ColorLookup;

public class DisplayPropsListener extends AbstractImageTool implements
        PropertyChangeListener
{
    private final DisplayProperties props;
    private final short buffer[];
    private final byte bgr[];

    /**
     * Without a BGR array only the lookup table is refreshed; the buffer is not converted.
     */
    public DisplayPropsListener(DisplayProperties props, short buffer[])
    {
        this(props, buffer, null);
    }

    public DisplayPropsListener(DisplayProperties props, short buffer[],
            byte bgr[])
    {
        this.props = props;
        this.buffer = buffer;
        this.bgr = bgr;
    }

    /**
     * Sets helper directly instead of calling super.load, then registers for every property name,
     * not just one.
     */
    @Override
	public void load(ImageToolHelper helper)
    {
        this.helper = helper;
        props.addPropertyChangeListener(this);
    }

    @Override
	public void unload(ImageToolHelper helper)
    {
        super.unload(helper);
        props.removePropertyChangeListener(this);
    }

    public ToolType getType()
    {
        return ToolType.MODELESS;
    }

    /**
     * Writes into the caller's bgr array, so whoever displays that array sees the new colours once
     * updateDisplay runs.
     */
    public void propertyChange(PropertyChangeEvent evt)
    {
        ColorLookup lut = props.getColorLookup();
        lut.updateColors(props);
        if (bgr != null)
            lut.convertToBGR(buffer, bgr);
        helper.updateDisplay();
    }
}
