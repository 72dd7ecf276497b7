/*
 * Event carrying the file of one integrated image.
 */
package rentarel.ssi.dtrek.integrate;

import java.io.File;
import java.util.EventObject;

public class IntegrateLogEvent extends EventObject
{
    private final File image;

    public IntegrateLogEvent(Object source, File image)
    {
        super(source);
        this.image = image;
    }

    public File getImage()
    {
        return image;
    }
}
