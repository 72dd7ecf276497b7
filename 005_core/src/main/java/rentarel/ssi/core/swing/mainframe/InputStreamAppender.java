/*
 * A log4j appender that turns formatted log events into a readable stream. Events are written
 * through a buffered writer into a pipe. A TeeStreamFactory reads the other end of the pipe and
 * hands out tee streams from createInputStream. Each write and the close are queued on the Swing
 * event thread, so they run in the order they were queued.
 */
package rentarel.ssi.core.swing.mainframe;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import javax.swing.SwingUtilities;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Layout;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;

import rentarel.ssi.core.comm.TeeStreamFactory;

public class InputStreamAppender extends AppenderSkeleton {


  public static final String DEFAULT_PATTERN = "%m%n";


  private final TeeStreamFactory factory;
  private final BufferedWriter writer;




  public static void main(String[] args) throws IOException, InterruptedException {
    new InputStreamAppender();
    Thread.sleep(1000);
  }


  public InputStreamAppender() throws IOException {
    this(new PatternLayout(DEFAULT_PATTERN), null);
  }


  public InputStreamAppender(String name) throws IOException {
    this(new PatternLayout(DEFAULT_PATTERN), name);
  }


  public InputStreamAppender(Layout layout, String name) throws IOException {
    this.name = "TextAreaAppender";
    this.layout = layout;

    // The output end is connected to the input end at construction, before the factory starts
    // reading it.
    PipedInputStream pin = new PipedInputStream();
    PipedOutputStream pout = new PipedOutputStream(pin);
    writer = new BufferedWriter(new OutputStreamWriter(pout));
    factory = new TeeStreamFactory(pin, name);
    // Reading starts at once, so output written before any caller asks for a stream is still
    // consumed from the pipe.
    factory.startReading();
  }


  public InputStream createInputStream() {
    return factory.createTeeStream();
  }


   public void close() {
    // Closed on the event thread so that writes already queued there are done first.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        try {
          writer.close();
        } catch(IOException ioe) {}
      }
    });
  }


   public boolean requiresLayout() {
    // Returning true asks log4j for a layout; append formats each event with it.
    return true;
  }


   protected void append(final LoggingEvent event) {
     // Formatting happens on the logging thread, so the event thread only gets the finished text.
     final String text = layout.format(event);
     SwingUtilities.invokeLater(new Runnable() {
       public void run() {
         try {
           writer.append(text);
           // Flushing after each message passes it through the pipe right away instead of waiting
           // for the buffer to fill.
           writer.flush();
         }
         catch(IOException ioe) {
           System.err.println("Error writing log info to output stream: " + ioe);
         }
       }
     });
  }

 
}
