/*
 * Paints a PlanarImage one tile at a time: only tiles overlapping the clip are prefetched and
 * drawn. Each tile is wrapped as a BufferedImage over its data buffer and placed at its tile
 * origin plus the insets. setImage and the image constructor cache the image's sample model, color
 * model and tile grid through initialize, and paintComponent and the coordinate helpers depend on
 * those fields. Actors registered per layer are painted over the tiles afterwards.
 */
package rentarel.ssi.image;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.media.jai.PlanarImage;
import javax.swing.JComponent;

/**
 * Displays tiles belonging to image.
 *
 */
public class JImagePanel extends JComponent implements ImageCanvas
{
    protected PlanarImage source;
    protected SampleModel sampleModel;
    protected ColorModel colorModel;
    protected int minTileX;
    protected int maxTileX;
    protected int minTileY;
    protected int maxTileY;
    protected int tileWidth;
    protected int tileHeight;
    protected int tileGridXOffset;
    protected int tileGridYOffset;
    /**
     * Maps each ActorLayer to the list of actors added for it; a list is created on first use.
     */
    private final Map actors = new HashMap();
    
    public JImagePanel()
    {
    	setDoubleBuffered(true);
        source = null;
    }

    public JImagePanel(PlanarImage image)
    {
    	setDoubleBuffered(true);
        source = image;
        initialize();
    }

    public void setImage(PlanarImage image)
    {
        source = image;
        initialize();
    }
    
    public RenderedImage getImage() 
    {
    	return (RenderedImage)source;
    }
    
    /**
     * Appends without checking for duplicates, so an actor added twice paints twice; returns the
     * same actor.
     */
    public Actor addActor(Actor actor, ActorLayer layer)
    {
    	List list = (List)actors.get(layer);
    	if(list == null)
    	{
    		list = new LinkedList();
    		actors.put(layer, list);
    	}

    	list.add(actor);

    	return actor;
    }
    
    /**
     * Removes one occurrence; an unknown layer or actor leaves everything as it was.
     */
    public Actor removeActor(Actor actor, ActorLayer layer)
    {
    	List list = (List)actors.get(layer);
    	if(list != null)
    		list.remove(actor);

    	return actor;
    }

	public JComponent getComponent()
	{
		return this;
	}
	
	public RenderedImage getRenderedImage()
	{
		return source;
	}
	
    @Override
    public synchronized void paintComponent(Graphics g) 
    {
        Rectangle clip = null;
        
        if (g instanceof Graphics2D) 
        {
	        Graphics2D graphics = (Graphics2D)g;

            // With no image, only the background is filled and no actors are painted.
            if (source == null) {
            	// Default should be image dependent.
            	graphics.setColor(getBackground());
            	graphics.fillRect(0, 0, getWidth(), getHeight());
                return;
            }

            clip = g.getClipBounds();

            if (clip == null) {
            	// Default should be image dependent.
                clip = new Rectangle(0,0,getWidth(),getHeight());
            }
            
            // Clip edges become tile indices clamped to the image's tile range. With 128-wide
            // tiles at offset 0, a clip from x 300 with width 200 gives tiles 2 through 3, because
            // the last pixel, 499, falls in tile 3.
            int startTileX = Math.min(Math.max(XtoTileX(clip.x), 
                                         minTileX), maxTileX);
            int endTileX   = Math.min(Math.max(XtoTileX(clip.x + clip.width - 1), 
                                         minTileX), maxTileX);
            int startTileY = Math.min(Math.max(YtoTileY(clip.y), 
                                         minTileY), maxTileY);
            int endTileY   = Math.min(Math.max(YtoTileY(clip.y + clip.height - 1), 
                                         minTileY), maxTileY);

            Insets insets = getInsets();
            source.getMinTileX();
            source.getMinTileY();

        	RenderingHints hints = new RenderingHints(null);
        	
        	// Disable anti-aliasing
        	hints.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        	
            // Prefer speed rendering
            hints.put(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_SPEED);
            
            // Prefer speed rendering
            hints.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
            
        	graphics.addRenderingHints(hints);

            // prefetch these tiles
            LinkedList al = new LinkedList();
            // Collects every tile in the range, row by row, so they are requested in a single
            // prefetch call.
            for (int j = startTileY; j <= endTileY; j++)
            {
                for (int i = startTileX; i <= endTileX; i++)
                {                
                	al.add(new Point(i, j));
                }
            }

            Point tilesToCache[] = (Point[])al.toArray(new Point[al.size()]);
            source.prefetchTiles(tilesToCache);
            
            for (int j = startTileY; j <= endTileY; j++)
            {
                for (int i = startTileX; i <= endTileX; i++)
                {
                    int xloc = TileXtoX(i);
                    int yloc = TileYtoY(j);

                    // source image may have been changed since clip was fetched
                    Raster raster = source.getTile(i, j);
                    if (raster == null) 
                    {   // if no Tile available no need to draw
                        continue;
                    }

                    DataBuffer db = raster.getDataBuffer();
                    // The location is left null so the raster starts at 0,0, which BufferedImage
                    // requires; the tile's real position comes from the translation below.
                    WritableRaster wRaster =
                        Raster.createWritableRaster(sampleModel, db, null);
                    BufferedImage bi =
                        new BufferedImage(colorModel, wRaster,
                                          colorModel.isAlphaPremultiplied(),
                                          null);

                    graphics.drawRenderedImage(bi, AffineTransform.
                                getTranslateInstance(xloc + insets.left, 
                                	                 yloc + insets.top));
                }
            }

            // Actors are painted after all tiles, in the order getAll returns the layers, so later
            // layers draw on top.
            Iterator layers = ActorLayer.getAll();
            while(layers.hasNext())
            {
            	ActorLayer layer = (ActorLayer)layers.next();
            	List alist = (List)actors.get(layer);
            	if(alist != null)
            	{
	            	for(Iterator itr = alist.iterator(); itr.hasNext(); )
	            	{
	            		Actor a = (Actor)itr.next();
	            		a.paint(graphics);
	            	}
            	}
            }
        }
    }

    /**
     * Synchronized like paintComponent, so the cached fields below are not rewritten while a paint
     * holds the lock.
     */
    private synchronized void initialize() 
    { 
        if (source == null) 
            return;

        int w = source.getWidth();
        int h = source.getHeight();
        setPreferredSize(new Dimension(w, h));
        setSize(new Dimension(w, h));

        this.sampleModel = source.getSampleModel();
        this.colorModel = source.getColorModel();

        // Falls back to a color model derived from the sample model, and throws
        // IllegalArgumentException when none can be made.
        if (this.colorModel == null) 
        {            
            this.colorModel = PlanarImage.createColorModel(this.sampleModel);
            if(this.colorModel == null)
                throw new IllegalArgumentException("no color model");
        }

        this.minTileX = source.getMinTileX();
        // The last tile index is the first index plus the count minus one: a minimum of 0 and 5
        // tiles give 4.
        this.maxTileX = source.getMinTileX() + source.getNumXTiles() - 1;
        this.minTileY = source.getMinTileY();
        this.maxTileY = source.getMinTileY() + source.getNumYTiles() - 1;
        this.tileWidth  = source.getTileWidth();
        this.tileHeight = source.getTileHeight();
        this.tileGridXOffset = source.getTileGridXOffset();
        this.tileGridYOffset = source.getTileGridYOffset();
    }

    /**
     * Uses floor so that coordinates left of the grid origin map to negative tiles: x -1 with
     * width 128 gives -1, where integer division would give 0.
     */
    private final int XtoTileX(int x) 
    {    
        return (int)Math.floor((double)(x - tileGridXOffset)/tileWidth);
    }
    
    private final int YtoTileY(int y) 
    {
        return (int)Math.floor((double)(y-tileGridYOffset)/tileHeight);
    }

    /**
     * Inverse of XtoTileX: returns the pixel x at which tile tx begins.
     */
    private final int TileXtoX(int tx) 
    {
        return tx*tileWidth + tileGridXOffset;
    }
    
    private final int TileYtoY(int ty) 
    {
        return ty*tileHeight + tileGridYOffset;
    }
}
