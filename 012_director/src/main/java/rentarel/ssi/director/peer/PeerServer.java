/*
 * Serves sample-processing requests from a remote peer. A TclServerThread started in the
 * constructor routes "Peer" commands to handleRead, and the only Action it accepts is
 * ProcessSample. handleRead creates a job bean and a Sample whose changes are written back to the
 * requester as "Sample" status lines. It then checks that the path is absolute and copies in the
 * sample properties. processSample then runs a ProcessSampleStep on the Swing event thread and
 * writes the final "Peer Result" line to the same connection handle. Setup failures become a fatal
 * error result line rather than propagating.
 */
package rentarel.ssi.director.peer;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

import rentarel.ssi.core.comm.Service;
import rentarel.ssi.core.comm.TclServerThread;
import rentarel.ssi.core.step.Step;
import rentarel.ssi.core.step.StepCaller;
import rentarel.ssi.core.tcl.TclParams;
import rentarel.ssi.core.tcl.TclParseException;
import rentarel.ssi.director.DirectorModule;
import rentarel.ssi.director.JobType;
import rentarel.ssi.director.ProcessSampleStep;
import rentarel.ssi.director.Sample;
import rentarel.ssi.director.event.SampleChangeListener;

/**
 * For handling incoming requests from a remote peer.
 */
public class PeerServer extends Service {

    private final DirectorModule module;
    private final String name;
    private final TclServerThread server;
    private final Logger logger = Logger.getLogger(getClass());
    
    public PeerServer(DirectorModule module, String name, int port) throws IOException {
        this.module = module;
        this.name = name;
        // The server starts inside the constructor, so connections can be accepted as soon as
        // construction returns; an IOException here aborts construction.
        this.server = new TclServerThread(port, (byte) 0);
        // Registered under "Peer", so messages with that command arrive in handleRead.
        server.addService("Peer", this);
        server.start();
    }
    
    public void close() {
        server.stopListening();
        server.stopServing();        
    }
    
    /**
     * The handle identifies the requesting connection; status lines and the final result all go to
     * it.
     */
    private void processSample(
        final Object handle, final Sample sample, final File path, final Object jobBean) {
        
        // ensure step is run on appropriate thread
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                
                // create step for executing this job
                ProcessSampleStep step = new ProcessSampleStep(module.getCurrentInstrument(), module.getTclThread());
                step.executeAndNotify(sample, jobBean, path, new StepCaller() {
                    public void executionComplete(Step step, boolean success) {
                        try {
                            // On success the latest sample status is written before the Success
                            // result line.
                            if (success) {
                                TclParams data = new TclParams();
                                data.setCommand("Sample");
                                data.putString("Status", sample.getStatus());
                                server.write(handle, data.toString());
                                server.write(handle, "Peer Result = Success");
                            }
                            else {
                                // The failure reason comes from the step's "Error" value, wrapped
                                // in braces so it stays one Tcl word.
                                server.write(handle, "Peer Result = Error Fatal = true Reason = {" + step.getValue("Error") + "}"); 
                            }
                        }
                        catch (IOException e) {
                            // If writing the result fails, one error line is attempted. If that
                            // also fails, the connection is closed, and a failure to close is only
                            // printed.
                            try {
                                server.write(handle, "Peer Result = Error Fatal = true Reason = {" + e.getMessage() + "}");
                            }
                            catch (IOException e2) {
                                try {
                                    server.close(handle);
                                }
                                catch (IOException e3) {
                                    e3.printStackTrace();
                                }
                            }
                        }
                    }
                });
            }
        });
    }
    
    //
    // SERVICE INTERFACE
    //
    
    public void handleConnect(Object handle) {
    }
    
    public void handleClose(Object handle) {
    }
    
    /**
     * Any action other than ProcessSample is rejected by throwing TclParseException to the server
     * thread instead of writing a result line.
     */
    public void handleRead(final Object handle, TclParams data)
        throws IOException, TclParseException {
        String action = data.getString("Action");
        if (action.equals("ProcessSample")) {
            if (logger.isDebugEnabled()) {
                logger.debug("Server mode: processing sample (params: " + data.toString() + ")");
            }
            try {
                
                // create job bean
                JobType processor = module.getJobPlugin(data.getString("JobType"));
                Object jobBean;
                try {
                    // Failures here are logged and rethrown with a readable message, which the
                    // outer catch turns into the error result line.
                    jobBean = processor.getJobBeanWrapper().newInstance();
                } catch (Exception e) {
                    logger.error("Server mode: process sample failed: Error creating job bean: " + e.getMessage());
                    throw new Exception("Error creating job bean: " + e.getMessage());
                }
                
                // create sample (to be set up below)
                Sample sample;
                try {
                    // Each sample change writes a status line to the requester; write failures are
                    // only logged and processing continues.
                    sample = new Sample(processor, new SampleChangeListener() {
                        public void sampleChanged(Sample sample, int property, boolean readyStateChanged, boolean badValueChanged) {
                            try {
                                TclParams data = new TclParams();
                                data.setCommand("Sample");
                                data.putString("Status", sample.getStatus());
                                server.write(handle, data.toString());
                            }
                            catch (IOException e) {
                                logger.warn("Unable to write status information to the server", e);
                            }
                        }
                    });
                }
                catch (Exception e) {
                    logger.error("Server mode: process sample failed: Error creating sample: " + e.getMessage());
                    throw new Exception("Error creating sample: " + e.getMessage());
                }
                
                // make sure path is absolute
                String sampleDirectory = data.getString("Path");
                File path = new File(sampleDirectory);
                // Relative paths are rejected, e.g. "data/s1" fails while "/data/s1" passes.
                if (!path.isAbsolute()) {
                    logger.error("Server mode: process sample failed: Absolute path required.");
                    throw new Exception("Absolute path required");
                }

                // parse sample properties & set on sample object
                String sampleData = data.getString("Sample");
                TclParams sampleParams = new TclParams(sampleData);
                // The sample is marked active before any property is parsed into it.
                sample.setActive(true);
                for (Iterator i = sampleParams.keySet().iterator(); i.hasNext();) {
                    String name = i.next().toString();
                    // Lowercases only the first letter, e.g. "Volume" becomes "volume" and
                    // "volume" is unchanged; an empty key would throw here and end as an error
                    // result.
                    String propertyName = (Character.isUpperCase(name.charAt(0)))
                        ? Character.toLowerCase(name.charAt(0)) + name.substring(1)
                        : name;
                    int propertyIndex = sample.getPropertyIndex(propertyName);
                    // Keys with no matching sample property are skipped without error.
                    if (propertyIndex != -1) {
                        try {
                            sample.parseProperty(propertyIndex, sampleParams.getString(name));
                        }
                        catch (Exception e) {
                            logger.error("Server mode: process sample failed: Error setting sample property \"" + name + "\": " + e.getMessage());
                            throw new Exception("Error setting sample property \"" + name + "\": " + e.getMessage());
                        }
                    }
                }
                
                // process sample
                processSample(handle, sample, path, jobBean);
            }
            catch (Exception e) {
                // Every setup failure ends as a single fatal error line carrying the exception
                // message in braces.
                server.write(handle, "Peer Result = Error Fatal = true Reason = {" + e.getMessage() + "}");
            }
        }
        else {
            throw new TclParseException("Unknown action '" + action + "'");
        }
    }

}
