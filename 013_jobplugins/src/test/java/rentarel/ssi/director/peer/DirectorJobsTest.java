/*
 * Drives the job director end to end on one module setup that every test shares. load makes a
 * temporary configuration directory, starts a camera server stub and a GreenMail SMTP server on
 * loopback, loads the modules on the event dispatch thread and waits for the simulated instrument
 * to initialize. stop shuts these down and deletes the directory. Each test builds jobs through
 * the static director and controller inside onEdt, waits on the test thread with waitWhileRunning
 * or a bounded poll, then asserts. Peer and mail ports come from freePort, and the job plug-ins
 * take their properties from the repository's plugin.xml.
 */
package rentarel.ssi.director.peer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.mail.internet.MimeMessage;
import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import rentarel.ssi.actor.ActorUtils;
import rentarel.ssi.actor.robot.Position;
import rentarel.ssi.core.Dependency;
import rentarel.ssi.core.Library;
import rentarel.ssi.core.ModuleManager;
import rentarel.ssi.core.ModuleManifest;
import rentarel.ssi.core.Plugin;
import rentarel.ssi.core.PluginVersion;
import rentarel.ssi.core.PrefProfile;
import rentarel.ssi.core.Visualization;
import rentarel.ssi.core.WorkingDirectoryModule;
import rentarel.ssi.core.tcl.TclParams;
import rentarel.ssi.core.tcl.TclThread;
import rentarel.ssi.core.util.Configuration;
import rentarel.ssi.core.util.JarClassLoader;
import rentarel.ssi.core.util.concurrent.Task;
import rentarel.ssi.core.util.concurrent.TaskCompletionHandler;
import rentarel.ssi.corex.mailer.EmailModule;
import rentarel.ssi.director.DirectorModule;
import rentarel.ssi.director.JJobQueueView;
import rentarel.ssi.director.Job;
import rentarel.ssi.director.JobController;
import rentarel.ssi.director.JobNode;
import rentarel.ssi.director.JobQueue;
import rentarel.ssi.director.JobType;
import rentarel.ssi.director.PostJobParams;
import rentarel.ssi.director.Sample;
import rentarel.ssi.director.action.JobImportAction;
import rentarel.ssi.director.SampleNode;
import rentarel.ssi.director.jobplugins.RecipeJob;
import rentarel.ssi.director.jobplugins.TestJob;
import rentarel.ssi.director.util.XMLUtilities;
import rentarel.ssi.explorer.DataExplorer;
import rentarel.ssi.explorer.DataExplorerModule;
import rentarel.ssi.explorer.DataNode;
import rentarel.ssi.explorer.FileNode;
import rentarel.ssi.grip.CompletionHandler;
import rentarel.ssi.grip.DrawCommand;
import rentarel.ssi.grip.JCameraPanel;
import rentarel.ssi.grip.GripModule;
import rentarel.ssi.hardware.camera.CameraManClientModule;
import rentarel.ssi.stubs.cameraman.CameraManServer;

/**
 * The jobs of the job director as a user runs them: the director loaded with the grip module
 * (simulated robot, stage and goniometer, the camera server stand-in), the data explorer, the
 * mailer (an SMTP server on loopback) and the job plug-ins of the repository's plugin.xml.
 */
public class DirectorJobsTest {

    /**
     * Temporary directory used as config.dir and for saved job files; stop removes it with
     * everything in it.
     */
    private static File dir;
    /**
     * Working directory handed to the modules with -wd; job output such as Run/job.log and
     * Sorted/job.log lands here.
     */
    private static File work;
    private static CameraManServer camera;
    private static GreenMail smtp;
    private static DirectorModule director;
    private static JobController controller;
    /**
     * Port the director listens on for peers, given with -peerPort and dialled by
     * serverModeProcessesASampleOfAPeer.
     */
    private static int peerPort;

    @BeforeClass
    public static void load() throws Exception {
        dir = Files.createTempDirectory("director").toFile();
        work = new File(dir, "work");
        work.mkdirs();
        // Set before any Configuration is read below, so the configuration files that stop
        // releases are created under dir.
        System.setProperty("config.dir", dir.getPath());
        System.setProperty("gonio.speed", "0");
        // The stub is created with port 0, and getPort reports its port for CameraManPort below.
        // serve runs on a daemon thread so it cannot keep the JVM alive after the tests.
        camera = new CameraManServer(0);
        Thread server = new Thread() {
            public void run() {
                camera.serve();
            }
        };
        server.setDaemon(true);
        server.start();
        // The same port goes to the mail.smtp.port property and to GreenMail, so mail sent by the
        // mailer reaches the in-process server.
        int smtpPort = freePort();
        System.setProperty("mail.smtp.port", String.valueOf(smtpPort));
        smtp = new GreenMail(new ServerSetup(smtpPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();

        Configuration config = ActorUtils.getConfiguration();
        config.set("CameraManAddress", "127.0.0.1");
        config.setInt("CameraManPort", camera.getPort());
        config.setInt("cameraCount", 1);
        config.setBoolean("zoomEnabled", false);
        config.setInt("robotInstructionDelay", 0);
        config.set("peerName", "Alpha");
        ActorUtils.getRobotStateConfiguration().set("mountedSample0", "");
        Configuration mail = Configuration.fromFile(EmailModule.CONFIG_FILE);
        mail.set("outgoingServer", "127.0.0.1");
        mail.set("replyToAddress", "director@lab.example");
        // Completion mail is switched on and addressed to the list that
        // startRunsJobsFollowUpAndMails expects as recipient.
        mail.setBoolean("completion", true);
        mail.set("completionList", "staff@lab.example");

        PrefProfile.setApplicationName("DirectorJobsTest");
        // Only the job plug-ins are registered by id, with the properties read from plugin.xml;
        // the other modules get their plugin when they are loaded.
        HashMap plugins = new HashMap();
        plugins.put("jobplugins", jobPlugins());
        final ModuleManager mm = new ModuleManager(plugins, new HashMap(),
                new JarClassLoader("", ClassLoader.getSystemClassLoader()));
        peerPort = freePort();
        // Simulated robot, stage and goniometer, plus the working directory and the peer port, are
        // given as command-line flags.
        mm.setCommandLine(new String[] {"-simrobot", "-simstage", "-simgonio",
                "-wd", work.getPath(), "-peerPort", String.valueOf(peerPort)});
        final GripModule grip = new GripModule();
        director = new DirectorModule();
        // Modules load on the EDT in this order, the director last. invokeAndWait returns only
        // once all of them are loaded, so the controller can be fetched right after.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                mm.load(new WorkingDirectoryModule(), plugin("core"));
                mm.load(new CameraManClientModule(), plugin("cameraman"));
                mm.load(grip, plugin("grip"));
                mm.load(new DataExplorerModule(), plugin("dataexplorer"));
                mm.load(new EmailModule(), plugin("mailer"));
                mm.load(director, plugin("director"));
            }
        });
        controller = director.getJobController();
        // The Crystal View's overlays, made as the grip module's visualize makes them.
        TclThread.getDefaultInstance().createCommand("Draw",
                new DrawCommand(new JCameraPanel[] {new JCameraPanel(grip.getCurrentInstrument().getCamera(0))}));

        // done[0] marks completion and done[1] holds the success flag, both written and read under
        // the array's monitor. The loop waits in 500 ms steps so a notify that arrives before wait
        // is not lost. It gives up after 30 s with done[1] still false, which fails the assertion.
        final boolean[] done = new boolean[2];
        grip.getCurrentInstrument().initialize(true, true, true, true, new CompletionHandler() {
            public void executionComplete(boolean success) {
                synchronized (done) {
                    done[0] = true;
                    done[1] = success;
                    done.notifyAll();
                }
            }
        });
        synchronized (done) {
            long end = System.currentTimeMillis() + 30000;
            while (!done[0] && System.currentTimeMillis() < end) {
                done.wait(500);
            }
        }
        assertTrue("instrument initialized", done[1]);
    }

    @AfterClass
    public static void stop() throws Exception {
        // Each configuration file in dir is released before dir is deleted.
        camera.close();
        smtp.stop();
        Configuration.release(new File(dir, EmailModule.CONFIG_FILE));
        Configuration.release(new File(dir, ActorUtils.CONFIG_FILE));
        Configuration.release(new File(dir, ActorUtils.STATE_FILE));
        delete(dir);
    }

    /** Job Control: a new job of each plug-in, samples edited, saved and opened again. */
    @Test
    public void editSaveAndOpenJobs() throws Exception {
        final JobQueue queue = controller.getJobQueue();
        final File file = new File(dir, "edit.job");
        final File csv = new File(dir, "edit.csv");
        // The edit, save and read all run on the EDT; opened and text carry the read job and its
        // CSV text out, so the assertions run on the test thread.
        final Object[] opened = new Object[1];
        final String[] text = new String[1];
        onEdt(new Edt() {
            public void run() throws Exception {
                List names = new ArrayList();
                for (java.util.Iterator i = director.jobPlugins(); i.hasNext();) {
                    names.add(((JobType) i.next()).getName());
                }
                // The jobPlugins iterator yields the plug-ins in this order.
                assertEquals("[Recipe, Scan, Test]", names.toString());

                JobType type = director.getJobPlugin("Recipe");
                Job job = queue.createJob("Edit", type);
                queue.append(job, true, false);
                ((RecipeJob) job.getJobBean()).setDefaultRecipe("collect.rcp");
                // Two samples at positions 3_1 and 3_2, in rows 0 and 1.
                for (int i = 1; i <= 2; i++) {
                    Sample sample = new Sample(type, job);
                    sample.setPosition(new Position(3, i));
                    job.addSample(sample);
                }
                // Cells are set as text and parsed by the sample, as the table editor does; 120
                // becomes the Double 120.0 seen in the CSV below.
                job.setValueAt("xtal", 0, index(job, "name"));
                job.setValueAt("120", 0, index(job, "distance"));
                job.setValueAt("2.5", 0, index(job, "exposureTime"));
                job.setValueAt(Boolean.TRUE, 0, index(job, "active"));
                // invalid values are refused and the job reports errors
                job.setValueAt("-1", 1, index(job, "exposureTime"));
                job.setValueAt("img*", 1, index(job, "imageName"));
                assertTrue(job.getSample(1).isBadValue(index(job, "exposureTime")));
                assertTrue(job.getSample(1).isBadValue(index(job, "imageName")));
                // The refused exposure time leaves the bean value null instead of storing -1.
                assertEquals(null, ((rentarel.ssi.director.jobplugins.Sample) job.getSample(1).getSampleBean()).getExposureTime());
                assertTrue(job.hasErrors());
                // Valid values replace the bad ones, and the job no longer reports errors.
                job.setValueAt("0.5", 1, index(job, "exposureTime"));
                job.setValueAt("img1", 1, index(job, "imageName"));
                assertFalse(job.hasErrors());
                // Row 1 (position 3_2) moves to the top, so the saved order is 3_2 then 3_1, and
                // the read job must keep that order.
                job.moveRow(1, 0);
                job.setActive(true);

                // XMLUtilities closes both file streams.
                XMLUtilities.writeJob(new FileOutputStream(file), job);
                Job back = XMLUtilities.readJob(new FileInputStream(file), director);
                opened[0] = back;
                StringWriter w = new StringWriter();
                back.write(w, ',');
                text[0] = w.toString();
                // readJob does not queue the job it reads, so the last row is the Edit job
                // appended above; removing it leaves the queue as it was.
                queue.removeRow(queue.getRowCount() - 1);
            }
        });
        Job back = (Job) opened[0];
        assertEquals("Edit", back.getName());
        assertEquals("Recipe", back.getType().getName());
        assertTrue(back.isActive());
        assertEquals("collect.rcp", ((RecipeJob) back.getJobBean()).getDefaultRecipe());
        assertEquals(2, back.getRowCount());
        assertEquals(new Position(3, 2), back.getSample(0).getPosition());
        assertEquals("xtal", back.getSample(1).getName());
        assertTrue(back.getSample(1).isActive());
        rentarel.ssi.director.jobplugins.Sample bean = (rentarel.ssi.director.jobplugins.Sample) back.getSample(1).getSampleBean();
        assertEquals(Double.valueOf(120), bean.getDistance());
        assertEquals(Double.valueOf(2.5), bean.getExposureTime());
        // A header line, then one line per row in table order. Empty fields are unset values; for
        // example, the first row has no name and no distance.
        String[] lines = text[0].split("\n");
        assertEquals("active,position,status,name,target,distance,exposureTime,imageName,rank,recipe", lines[0].trim());
        assertEquals("false,3_2,,,,,0.5,img1,,", lines[1].trim());
        assertEquals("true,3_1,,xtal,,120.0,2.5,,,", lines[2].trim());
    }

    /** File › Open › Job… for .csv/.txt files: a job saved as CSV opens again. */
    @Test
    public void openJobSavedAsCsv() throws Exception {
        final JobQueue queue = controller.getJobQueue();
        final File csv = new File(dir, "saved.csv");
        // Gets the first argument of every call the view makes on its Visualization; this is how
        // the import action is found.
        final List added = new ArrayList();
        onEdt(new Edt() {
            public void run() throws Exception {
                JobType type = director.getJobPlugin("Recipe");
                // The job is written to CSV but never appended, so only the imported copy enters
                // the queue.
                Job job = queue.createJob("Saved", type);
                Sample sample = new Sample(type, job);
                sample.setPosition(new Position(2, 4));
                sample.setName("csvxtal");
                job.addSample(sample);
                FileWriter w = new FileWriter(csv);
                job.write(w, ',');
                w.close();
                // The proxy returns null for every method and records args[0] of each call that
                // has arguments.
                new JJobQueueView(director, (Visualization) Proxy.newProxyInstance(getClass().getClassLoader(),
                        new Class[] {Visualization.class}, new InvocationHandler() {
                            public Object invoke(Object proxy, Method method, Object[] args) {
                                if (args != null) {
                                    added.add(args[0]);
                                }
                                return null;
                            }
                        }));
            }
        });
        Action open = null;
        // If several import actions were registered, the last one is used.
        for (int i = 0; i < added.size(); i++) {
            if (added.get(i) instanceof JobImportAction) {
                open = (Action) added.get(i);
            }
        }
        final Action importAction = open;
        // invokeLater rather than onEdt: the action shows a file chooser dialog and does not
        // return until the dialog closes, so waiting for it would stall the test thread before it
        // can approve a file.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                importAction.actionPerformed(null);
            }
        });
        final JFileChooser chooser = waitForChooser();
        // Selecting the CSV and approving it on the EDT starts the import.
        onEdt(new Edt() {
            public void run() {
                chooser.setSelectedFiles(new File[] {csv});
                chooser.approveSelection();
            }
        });
        // Queued after the approval, so it sees the imported job; that job is named after its file
        // and is removed again.
        onEdt(new Edt() {
            public void run() {
                Job back = queue.getJob(queue.getRowCount() - 1);
                assertEquals("saved.csv", back.getName());
                assertEquals(new Position(2, 4), back.getSample(0).getPosition());
                assertEquals("csvxtal", back.getSample(0).getName());
                queue.removeRow(queue.getRowCount() - 1);
            }
        });
    }

    /** File › Open › Job… for .csv/.txt files: a sample with a bad value marks the job as having errors. */
    @Test
    public void openedBadValueMarksTheJob() throws Exception {
        onEdt(new Edt() {
            public void run() throws Exception {
                Job job = controller.getJobQueue().createJob("Bad", director.getJobPlugin("Recipe"));
                // A header of position and exposureTime with one row; the exposure time -1 is
                // refused, as when typed in.
                job.read(new StringReader("position,exposureTime\n1_1,-1\n"), ',');
                assertTrue(job.getSample(0).hasBadValue());
                assertTrue(job.hasErrors());
            }
        });
    }

    /**
     * Start: a Test job runs each sample through mount, centring, images, processing and its
     * follow-up job; a Scan job queued after it runs next; the completion e-mail is sent and the
     * job log reads back in the data explorer.
     */
    @Test
    public void startRunsJobsFollowUpAndMails() throws Exception {
        final JobQueue queue = controller.getJobQueue();
        final Job[] jobs = new Job[2];
        onEdt(new Edt() {
            public void run() throws Exception {
                JobType test = director.getJobPlugin("Test");
                Job job = queue.createJob("Run", test);
                queue.append(job, true, false);
                ((TestJob) job.getJobBean()).setDelay(100);
                String[] names = { "a", "b" };
                for (int i = 0; i < names.length; i++) {
                    Sample sample = new Sample(test, job);
                    sample.setPosition(new Position(1, i + 1));
                    sample.setName(names[i]);
                    sample.setActive(true);
                    job.addSample(sample);
                }
                // A follow-up of Test type, sorted and constrained by name, with at most one step,
                // writing into work/Sorted. After the run it is expected to hold one sample, at
                // 1_2.
                PostJobParams post = job.getPostJobParams();
                post.setType(test);
                post.setName("FollowUp");
                post.setSortByProperty("name");
                post.setUseConstraint(true);
                post.setConstrainByProperty("name");
                post.setConstrainByValue("a");
                post.setUseMaxSteps(true);
                post.setMaxSteps(Integer.valueOf(1));
                post.setDirectory(new File(work, "Sorted"));
                post.setActive(true);
                job.setActive(true);
                jobs[0] = job;

                JobType scan = director.getJobPlugin("Scan");
                Job scanJob = queue.createJob("Scan", scan);
                queue.append(scanJob, false, false);
                Sample sample = new Sample(scan, scanJob);
                // the sample mounted last stays on: its mount is skipped
                sample.setPosition(new Position(1, 2));
                sample.setActive(true);
                scanJob.addSample(sample);
                scanJob.setActive(true);
                jobs[1] = scanJob;
                // start is called on the EDT only after both jobs are queued.
                controller.start();
            }
        });
        // Allows up to 60 s for both jobs and the follow-up job to finish.
        waitWhileRunning(60000);

        assertEquals("Done", jobs[0].getSample(0).getStatus());
        assertEquals("Done", jobs[0].getSample(1).getStatus());
        assertEquals("Done", jobs[1].getSample(0).getStatus());
        // The follow-up job is expected as the last row of the queue.
        Job followUp = queue.getJob(queue.getRowCount() - 1);
        assertEquals("FollowUp", followUp.getName());
        assertEquals(1, followUp.getRowCount());
        assertEquals(new Position(1, 2), followUp.getSample(0).getPosition());
        assertEquals("Done", followUp.getSample(0).getStatus());
        assertEquals(new File(work, "Sorted"), followUp.getDirectory());
        assertTrue(new File(work, "Sorted/job.log").isFile());
        // Sample directories join the sample name and its position with an underscore, so sample a
        // at 1_1 gives Run/a_1_1.
        assertTrue(new File(work, "Run/a_1_1").isDirectory());

        // Waits up to 5 s for one message; its recipient is the completionList set in load.
        assertTrue(smtp.waitForIncomingEmail(5000, 1));
        MimeMessage mail = smtp.getReceivedMessages()[0];
        assertEquals("staff@lab.example", mail.getAllRecipients()[0].toString());
        assertTrue(mail.getSubject().indexOf("completed") >= 0);

        // A fresh explorer with the module's data types parses Run/job.log into a JobNode whose
        // children are log entries. The first entry is a being mounted and the last is b
        // finishing.
        DataExplorer explorer = new DataExplorer(DataExplorerModule.getInstance().getDataTypeList());
        DataNode node = explorer.createDataNode(new FileNode(explorer, new File(work, "Run")),
                new File(work, "Run/job.log"), null);
        assertTrue(node instanceof JobNode);
        assertTrue(node.getChildCount() >= 10);
        SampleNode first = (SampleNode) node.getChildAt(0);
        assertEquals("a_1_1", first.get("Sample"));
        assertEquals("Mounting...", first.get("Status"));
        assertEquals("1_1", first.get("position"));
        SampleNode last = (SampleNode) node.getChildAt(node.getChildCount() - 1);
        assertEquals("b_1_2", last.get("Sample"));
        assertEquals("Done", last.get("Status"));
    }

    /**
     * Stop ends processing after the current action; the sample stays active for a later start,
     * which then takes samples of any job.
     */
    @Test
    public void stopEndsTheRun() throws Exception {
        final JobQueue queue = controller.getJobQueue();
        final Job[] jobs = new Job[1];
        onEdt(new Edt() {
            public void run() throws Exception {
                JobType test = director.getJobPlugin("Test");
                Job job = queue.createJob("Long", test);
                queue.append(job, true, false);
                ((TestJob) job.getJobBean()).setDelay(3000);
                Sample sample = new Sample(test, job);
                sample.setPosition(new Position(1, 2));
                sample.setActive(true);
                job.addSample(sample);
                job.setActive(true);
                jobs[0] = job;
                controller.start();
            }
        });
        // Polls every 100 ms, for at most 30 s, until the sample's status shows the processing
        // step, so stop is issued in the middle of that action.
        long end = System.currentTimeMillis() + 30000;
        while (!"TestJob-ProcessSample".equals(lastStatusAction(jobs[0])) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        onEdt(new Edt() {
            public void run() {
                controller.stop();
            }
        });
        // Stop lets the current action end, hence the 10 s allowance.
        waitWhileRunning(10000);
        assertTrue(jobs[0].getSample(0).isActive());
        assertEquals("Stopped", jobs[0].getSample(0).getStatus());

        // after the stopped local sample, the next start takes a targetable job's sample
        onEdt(new Edt() {
            public void run() throws Exception {
                // Deactivating the stopped job leaves the new Scan job as the active one for the
                // second start.
                jobs[0].setActive(false);
                JobType scan = director.getJobPlugin("Scan");
                Job job = queue.createJob("AfterStop", scan);
                queue.append(job, true, false);
                Sample sample = new Sample(scan, job);
                sample.setPosition(new Position(1, 3));
                sample.setActive(true);
                job.addSample(sample);
                // Set to -1, which the sample refuses, as in editSaveAndOpenJobs.
                job.setValueAt("-1", 0, index(job, "exposureTime"));
                job.setActive(true);
                jobs[0] = job;
                controller.start();
            }
        });
        waitWhileRunning(10000);
        // The second start took this sample and left it inactive.
        assertFalse(jobs[0].getSample(0).isActive());
    }

    /** Peer mode: a sample sent to this director in server mode is processed and its status returned. */
    @Test
    public void serverModeProcessesASampleOfAPeer() throws Exception {
        onEdt(new Edt() {
            public void run() {
                // Serving starts on the EDT; the loop then polls every 100 ms, for at most 10 s,
                // until the local peer reports serving.
                director.getPeerManager().getLocalPeer().startServing();
            }
        });
        long end = System.currentTimeMillis() + 10000;
        while (!director.getPeerManager().getLocalPeer().isServing() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        // Dials the director's own peerPort on loopback.
        PeerClient client = new PeerClient("127.0.0.1:" + peerPort);
        client.start();
        client.connect();
        // Filled by the status callback and guarded by the list's own monitor, because the
        // assertions read it from the test thread.
        final List statuses = new ArrayList();
        final Task[] result = new Task[1];
        TclParams sample = new TclParams();
        sample.putString("position", "1_2");
        sample.putString("name", "remote");
        // The directory name contains a space. The job log is expected in that directory, the
        // parent of the sample path.
        File path = new File(dir, "remote dir/remote_1_2");
        client.processSample("Test", sample, path, new StatusCallback() {
            public void statusChanged(String status) {
                synchronized (statuses) {
                    statuses.add(status);
                }
            }
        }, new TaskCompletionHandler() {
            public void handleCompletion(Task task) {
                synchronized (result) {
                    result[0] = task;
                    result.notifyAll();
                }
            }
        });
        // Waits up to 60 s, in 500 ms steps, for the completion handler.
        synchronized (result) {
            end = System.currentTimeMillis() + 60000;
            while (result[0] == null && System.currentTimeMillis() < end) {
                result.wait(500);
            }
        }
        // The client and server mode are shut down before the assertions, so a failing assertion
        // does not leave them running.
        client.disconnect();
        client.stop();
        onEdt(new Edt() {
            public void run() {
                director.getPeerManager().getLocalPeer().stopServing();
            }
        });
        assertNotNull(result[0]);
        assertFalse(String.valueOf(result[0].getErrorMessage()), result[0].hasError());
        assertEquals("Success", result[0].getResult());
        synchronized (statuses) {
            assertTrue(statuses.toString(), statuses.contains("Centering..."));
            assertEquals("Done", statuses.get(statuses.size() - 1));
        }
        assertTrue(new File(dir, "remote dir/job.log").isFile());
    }

    /** Peer mode: a sample sent to a peer that is not connected completes with an error. */
    @Test
    public void sampleForAnUnconnectedPeerFails() throws Exception {
        // freePort gives a port nothing listens on, and connect is never called. No status
        // callback is passed, and the task is expected to complete with an error.
        PeerClient client = new PeerClient("127.0.0.1:" + freePort());
        client.start();
        final Task[] result = new Task[1];
        client.processSample("Test", new TclParams(), new File(dir, "none"), null, new TaskCompletionHandler() {
            public void handleCompletion(Task task) {
                synchronized (result) {
                    result[0] = task;
                    result.notifyAll();
                }
            }
        });
        synchronized (result) {
            // Waits once for up to 5 s, and not at all if the handler has already run.
            if (result[0] == null) {
                result.wait(5000);
            }
        }
        client.stop();
        assertNotNull(result[0]);
        assertTrue(result[0].hasError());
    }

    /**
     * A status containing "Taking before" is reported as the label the stop test waits for; any
     * other status, including null, is returned unchanged.
     */
    private static String lastStatusAction(Job job) {
        String status = job.getSample(0).getStatus();
        return status != null && status.indexOf("Taking before") >= 0 ? "TestJob-ProcessSample" : status;
    }

    /**
     * Column index of a sample property by name, as used by setValueAt and isBadValue.
     */
    private static int index(Job job, String name) {
        return job.getType().getSampleInfo().getPropertyIndex(name);
    }

    /**
     * Sleeps 200 ms first so a controller that was just started can report running, then polls
     * every 200 ms until it stops or millis pass. The final empty onEdt returns only after the EDT
     * has handled every event queued before it, so status updates posted by the run are applied
     * before the caller asserts.
     */
    private static void waitWhileRunning(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        Thread.sleep(200);
        while (controller.isRunning() && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        assertFalse("still running", controller.isRunning());
        onEdt(new Edt() {
            public void run() {
            }
        });
    }

    /** Runs the task on the event dispatch thread, rethrowing its error. */
    private interface Edt {
        void run() throws Exception;
    }

    /**
     * invokeAndWait would wrap a failure in InvocationTargetException. Catching it on the EDT and
     * rethrowing it here lets assertion errors and exceptions reach JUnit as they were thrown.
     */
    private static void onEdt(final Edt task) throws Exception {
        final Throwable[] error = new Throwable[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    task.run();
                } catch (Throwable e) {
                    error[0] = e;
                }
            }
        });
        if (error[0] instanceof Exception) throw (Exception) error[0];
        if (error[0] instanceof Error) throw (Error) error[0];
    }

    /**
     * Polls every 50 ms, up to 200 times (about 10 s), for a showing dialog whose content pane
     * holds a JFileChooser as its first component.
     */
    private static JFileChooser waitForChooser() throws Exception {
        for (int tries = 0; tries < 200; tries++) {
            Window[] windows = Window.getWindows();
            for (int i = 0; i < windows.length; i++) {
                if (windows[i] instanceof JDialog && windows[i].isShowing()
                        && ((JDialog) windows[i]).getContentPane().getComponent(0) instanceof JFileChooser) {
                    return (JFileChooser) ((JDialog) windows[i]).getContentPane().getComponent(0);
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no file chooser");
    }

    /**
     * Binding port 0 lets the system pick a free port, which is released at once for the caller to
     * use.
     */
    private static int freePort() throws Exception {
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        return port;
    }

    /**
     * Resolves against the basedir system property, so grip becomes basedir/../plugins/grip_1.0.0.
     */
    private static File pluginDir(String name) {
        return new File(System.getProperty("basedir"), "../plugins/" + name + "_1.0.0");
    }

    /**
     * A plugin with only name, directory and version, and no libraries, dependencies, manifests or
     * properties.
     */
    private static Plugin plugin(String name) {
        return new Plugin(name, pluginDir(name), new PluginVersion("1.0.0"), new Library[0], new Dependency[0],
                new ModuleManifest[0], new String[0], new String[0], new String[0], new String[0], new HashMap());
    }

    /** The job plug-ins plugin with the properties of its plugin.xml. */
    private static Plugin jobPlugins() throws Exception {
        // Every property element in plugin.xml, at any depth, becomes a name-to-value entry; a
        // repeated name keeps the last value.
        HashMap properties = new HashMap();
        NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(pluginDir("jobplugins"), "plugin.xml")).getElementsByTagName("property");
        for (int i = 0; i < list.getLength(); i++) {
            Element e = (Element) list.item(i);
            properties.put(e.getAttribute("name"), e.getAttribute("value"));
        }
        return new Plugin("jobplugins", pluginDir("jobplugins"), new PluginVersion("1.0.0"), new Library[0],
                new Dependency[0], new ModuleManifest[0], new String[0], new String[0], new String[0],
                new String[0], properties);
    }

    /**
     * Depth first: children are deleted before their directory, and listFiles returns null for a
     * plain file, which ends the recursion.
     */
    private static void delete(File f) {
        File[] files = f.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                delete(files[i]);
            }
        }
        f.delete();
    }
}
