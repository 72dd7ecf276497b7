/*
 * Stand-in for the Java Advanced Imaging (JAI) tile cache, which no registry here serves. It holds
 * only the members this project calls.
 */
package javax.media.jai;

import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps computed tiles, least recently used first out, within a memory capacity in bytes.
 */
public class TileCache {
    /**
     * The capacity is fixed at construction, unlike JAI, where TileCache is an interface that also
     * lets callers set the memory capacity and a memory threshold; this class has no threshold.
     */
    private final long memoryCapacity;
    private long memoryUsed;
    private final LinkedHashMap tiles = new LinkedHashMap(16, 0.75F, true);

    TileCache(long memoryCapacity) {
        this.memoryCapacity = memoryCapacity;
    }

    public long getMemoryCapacity() {
        return memoryCapacity;
    }

    synchronized Raster getTile(PlanarImage owner, int tileX, int tileY) {
        return (Raster) tiles.get(new Key(owner, tileX, tileY));
    }

    synchronized void add(PlanarImage owner, int tileX, int tileY, Raster tile) {
        long size = sizeOf(tile);
        if (size > memoryCapacity) {
            return;
        }
        Raster old = (Raster) tiles.put(new Key(owner, tileX, tileY), tile);
        if (old != null) {
            memoryUsed -= sizeOf(old);
        }
        memoryUsed += size;
        for (Iterator it = tiles.entrySet().iterator(); memoryUsed > memoryCapacity && it.hasNext();) {
            memoryUsed -= sizeOf((Raster) ((Map.Entry) it.next()).getValue());
            it.remove();
        }
    }

    private static long sizeOf(Raster tile) {
        DataBuffer db = tile.getDataBuffer();
        return (long) db.getSize() * db.getNumBanks() * DataBuffer.getDataTypeSize(db.getDataType()) / 8;
    }

    private static final class Key {
        private final PlanarImage owner;
        private final int tileX;
        private final int tileY;

        Key(PlanarImage owner, int tileX, int tileY) {
            this.owner = owner;
            this.tileX = tileX;
            this.tileY = tileY;
        }

        public boolean equals(Object o) {
            if (!(o instanceof Key)) {
                return false;
            }
            Key k = (Key) o;
            return k.owner == owner && k.tileX == tileX && k.tileY == tileY;
        }

        public int hashCode() {
            return System.identityHashCode(owner) * 31 * 31 + tileX * 31 + tileY;
        }
    }
}
