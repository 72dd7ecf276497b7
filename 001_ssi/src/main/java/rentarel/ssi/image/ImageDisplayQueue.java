package rentarel.ssi.image;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedList;
import java.util.concurrent.ArrayBlockingQueue;

import org.apache.log4j.Logger;

import rentarel.ssi.jdtrektools.DtFormatException;

public class ImageDisplayQueue {
    /**
     * Logger for this class
     */
    private static final Logger LOGGER = Logger.getLogger(ImageDisplayQueue.class);
    
    public static class Hints {
        private boolean forceDisplay = false;
        
        /**
         * If forceDisplay is true, the image will always be displayed. If forceDisplay is false,
         * frequency logic will be used to determine whether the image will be displayed. Two images
         * with forceDisplay == true will not be viewed by the ImageDisplayQueue in the same batch. I.e.,
         * in a batch of loaded images, only the last one will be considered, as usual.
         */
        public void setForceDisplay(boolean forceDisplay) {
            this.forceDisplay = forceDisplay;
        }
    }

    private final ImageHelper helper;
    /**
     * This is a fair queue holding at most 20 packets. offer does not block; when 20 are already
     * waiting, the oldest is dropped to make room for the newly arriving packet.
     */
    private final ArrayBlockingQueue queue = new ArrayBlockingQueue(20, true);
    private final Object frequencyLock = new Object();
    /**
     * This counts non-forced packets since the last regular display. Only the worker thread reads
     * or writes it; frequencyLock guards frequency.
     */
    private int num = 0;
    private int frequency = 1;
    
    public ImageDisplayQueue(String name, ImageHelper helper) {
        this(name, helper, Thread.MIN_PRIORITY);
    }
    
    public ImageDisplayQueue(String name, ImageHelper helper, int priority) {
        this.helper = helper;
        
        // Process queued images on a background thread
        Thread thread = new Thread(name) {
            @Override
            public void run() {
                ImageDisplayQueue.this.run();
            }
        };
        // run() never returns, so this thread lasts as long as it runs.
        thread.setPriority(priority);
        thread.start();
    }

    public void displayLater(File imageFile) {
        displayLater(imageFile, null);
    }

    public void displayLater(File imageFile, File reflnFile) {
        displayLater(imageFile, reflnFile, new Hints());
    }
    
    public void displayLater(File imageFile, File reflnFile, Hints hints) {
        // forceDisplay is read from the hints when the packet is processed, not when it is queued.
        if (hints == null) {
            throw new IllegalArgumentException();
        }
        ImagePacket packet = new ImagePacket(imageFile, reflnFile, hints);
        while (!queue.offer(packet)) {
            queue.poll();
        }
    }
    
    public void setFrequency(int frequency) {
        synchronized (frequencyLock) {
            this.frequency = frequency;
        }
    }

    private void run() {
        while (true) {
            try {
                // Start with the blocking command (take first, which will block if there are no items).
                LinkedList list = new LinkedList();
                QueueUtilities.takeAll(queue, list);
                
                // Don't sort! This will screw up the logic for displaying forceDisplay images.
                ImagePacket packet = null;

                // Only the last item of the batch is considered; the earlier ones are skipped.
                packet = (ImagePacket)list.getLast();
                // Every earlier entry in the batch is dropped and counts toward the frequency,
                // whether it is forced or not.
                while (list.size() > 1) {
                    ImagePacket entry = (ImagePacket)list.remove();
                    LOGGER.debug("Ignoring " + entry.toString());
                    num++;
                }

                boolean doDisplay = false;
                synchronized (frequencyLock) {
                    // The first packet always shows, because num starts at 0. After a regular
                    // display num ends at 1. With frequency 3 the worker shows one packet, skips
                    // two, then shows the next. With a frequency of 1 or less it shows the last
                    // packet of every batch.
                    doDisplay = ((num == 0) || (num >= frequency) || packet.getForceDisplay());
                }
                if (doDisplay) {
                    LOGGER.debug("Displaying " + packet.toString());
                    // Image/spot display counts toward the frequency unless it is forceDisplay
                    if (!packet.getForceDisplay()) num = 0;
                    // Failures are logged and not rethrown, so the worker keeps running. A failed
                    // display still resets num.
                    try {
                        display(packet);
                    } catch (FileNotFoundException e) {
                        LOGGER.warn("Unable to display " + packet.toString(), e);
                    } catch (IOException e) {
                        LOGGER.warn("Unable to display " + packet.toString(), e);
                    } catch (DtFormatException e) {
                        LOGGER.warn("Unable to display " + packet.toString(), e);
                    } catch (Exception e) {
                        LOGGER.warn("Unable to display " + packet.toString(), e);
                    }
                } else {
                    LOGGER.debug("Ignoring " + packet.toString());
                }

                // Image/spot display counts toward the frequency unless it is forceDisplay
                if (!packet.getForceDisplay()) {
                    // Forced packets neither advance nor reset the count.
                    num++;
                }
            } catch (InterruptedException e) {
                // The loop continues after an interrupt, so interrupting does not stop the worker.
                LOGGER.warn("Interrupted while waiting for image", e);
            }
        }
    }
    
    private void display(ImagePacket entry) throws FileNotFoundException, IOException, DtFormatException {
        helper.updateImageAndReflnlist(entry.imageFile, entry.reflnFile);
    }
    
    private static class ImagePacket {
        private final File imageFile;
        private final File reflnFile;
        private final Hints hints;
        
        public ImagePacket(File imageFile, File reflnFile, Hints hints) {
            this.imageFile = imageFile;
            this.reflnFile = reflnFile;
            this.hints = hints;
        }
        
        public boolean getForceDisplay() {
            return hints.forceDisplay;
        }
        
        public String toString() {
            return ((reflnFile == null) ? imageFile.toString() : imageFile.toString() + " (with " + reflnFile.toString() + ")");
        }
    }
}
