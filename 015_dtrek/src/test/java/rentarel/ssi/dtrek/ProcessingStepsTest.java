/*
 * Runs the d*TREK processing steps and their Swing editors against one temporary sample that is
 * built once for the whole class. createSample writes test images, registers a sample with one
 * processing directory, and keeps that directory in pd, which every test shares. The run helper
 * binds a step to pd before running it. Steps advance the current header, which is a property of
 * pd, so most tests set DT_HEADER_PROP first instead of relying on what an earlier test left. GUI
 * tests build their components on the event dispatch thread and close modal dialogs from a helper
 * thread.
 */
package rentarel.ssi.dtrek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicArrowButton;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import rentarel.ssi.core.swing.WarningSupport;
import rentarel.ssi.core.util.SequenceString;
import rentarel.ssi.dtrek.checkrank.CheckRank;
import rentarel.ssi.dtrek.find.Find;
import rentarel.ssi.dtrek.find.FindImageUpdate;
import rentarel.ssi.dtrek.find.JFind;
import rentarel.ssi.dtrek.index.Index;
import rentarel.ssi.dtrek.integrate.Integrate;
import rentarel.ssi.dtrek.integrate.JIntegrate;
import rentarel.ssi.dtrek.integrate.JMask;
import rentarel.ssi.dtrek.laue.LaueCheck;
import rentarel.ssi.dtrek.predict.Predict;
import rentarel.ssi.dtrek.predict.PredictImageUpdate;
import rentarel.ssi.dtrek.ranker.Ranker;
import rentarel.ssi.dtrek.refine.Parameters;
import rentarel.ssi.dtrek.refine.Refine;
import rentarel.ssi.dtrek.refine.RefineImageUpdate;
import rentarel.ssi.dtrek.scaleaverage.ScaleAverage;
import rentarel.ssi.dtrek.spacegroup.SpaceGroupCheck;
import rentarel.ssi.dtrek.strategy.Strategy;
import rentarel.ssi.dtrek.swing.JProcState;
import rentarel.ssi.dtrek.swing.JProcessedImages;
import rentarel.ssi.jdtrektools.DtHeader;
import rentarel.ssi.singlextal.sample.ImageDirectory;
import rentarel.ssi.singlextal.sample.ProcessingDirectory;
import rentarel.ssi.singlextal.sample.RegisteredSampleDirectories;
import rentarel.ssi.singlextal.sample.Sample;

/**
 * The d*TREK recipe steps on an open sample, run against the stand-in programs on PATH.
 */
public class ProcessingStepsTest {

    /**
     * Temporary root of the sample, removed recursively after all tests have run.
     */
    private static File sampleDir;
    /**
     * The sample's current processing directory, shared by all tests, so the header property and
     * the files one test writes stay visible to the next.
     */
    private static ProcessingDirectory pd;

    @BeforeClass
    public static void createSample() throws Exception {
        // createTempFile reserves a unique name, and deleting the file frees that name so it can
        // become a directory below.
        sampleDir = File.createTempFile("dtrek-sample", "");
        sampleDir.delete();
        File images = new File(sampleDir, "images");
        images.mkdirs();
        // Three writes make a screen scan with images 1-2 and a main scan with images 1-2 and 4-5.
        // The gap at 3 later shows up as the sequence "1-2,4-5".
        TestImages.write(images, "xtal_screen_????.img", 1, 2);
        TestImages.write(images, "xtal_????.img", 1, 2);
        TestImages.write(images, "xtal_????.img", 4, 5);
        // Sets log.dir to the sample directory, so deleteSample also removes anything written
        // there.
        System.setProperty("log.dir", sampleDir.getPath());

        Sample sample = new Sample(sampleDir);
        // The image and processing directories are given as relative paths, with sampleDir as
        // their base.
        ImageDirectory imageDir = new ImageDirectory(new File("images"), sampleDir);
        pd = new ProcessingDirectory(new File("processing"), imageDir, sampleDir);
        pd.getAbsoluteDirectory().mkdirs();
        sample.addImageDirectory(imageDir);
        sample.addProcessingDirectory(pd);
        // The sample is written to disk before sampleDir is registered. pd is then taken from the
        // registered sample, so tests use the processing directory object the registry holds, not
        // the one built here.
        sample.write();
        RegisteredSampleDirectories.instance().getSingleton().setSampleDirectory(sampleDir);
        pd = RegisteredSampleDirectories.instance().getSingleton().getSample().getCurrentProcessingDirectory();

        // Loads the module with a null argument, then points the find, refine and predict image
        // updates at one shared processed-images view.
        new DtrekModule().load(null);
        JProcessedImages processedImages = new JProcessedImages();
        FindImageUpdate.init(processedImages);
        RefineImageUpdate.init(processedImages);
        PredictImageUpdate.init(processedImages);
    }

    @AfterClass
    public static void deleteSample() {
        delete(sampleDir);
    }

    /**
     * Deletes depth first. listFiles returns null for a plain file, which ends the recursion.
     */
    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                delete(children[i]);
            }
        }
        f.delete();
    }

    /**
     * Binds the step to the shared pd and runs it on the calling thread. The step is returned
     * typed as its own class, so tests can read its images or command line afterwards.
     */
    private static <T extends DtrekStep> T run(T step) {
        step.setProcessingDirectory(pd);
        step.run();
        return step;
    }

    /**
     * Current header file name stored on pd, or null when none is set.
     */
    private static String header() {
        return pd.getProperty(DtrekStep.DT_HEADER_PROP, null);
    }

    /**
     * Reads one keyword from a d*TREK header file in the processing directory, e.g.
     * key("dtcell.head", "CRYSTAL_LAUE").
     */
    private static String key(String file, String key) throws Exception {
        return DtHeader.readHeader(new File(pd.getAbsoluteDirectory(), file)).get(key);
    }

    @Test
    public void stepsChainTheirHeaders() throws Exception {
        // The chain starts from dtprocess.head. Find reads that header but leaves the property
        // unchanged, while each later step moves it to the header it wrote.
        pd.setProperty(DtrekStep.DT_HEADER_PROP, "dtprocess.head");
        Find find = run(new Find());
        assertEquals("1-2", find.getImages().toString());
        assertTrue(new File(pd.getAbsoluteDirectory(), "dtfind.ref").isFile());
        assertEquals("dtprocess.head", header());

        Index index = new Index();
        index.setPrompt(false);
        run(index);
        assertEquals("dtindex.head", header());
        assertTrue(key("dtindex.head", "CRYSTAL_UNIT_CELL").length() > 0);

        Refine refine = new Refine();
        refine.setProcessingDirectory(pd);
        // The command line is built from the current header before the run, so Refine picks up the
        // dtindex.head that Index wrote.
        assertTrue(refine.getCommandLine().startsWith("dtrefine dtindex.head "));
        run(refine);
        assertEquals("dtrefine.head", header());
        run(new Predict());
        assertEquals("dtpredict.head", header());

        Strategy strategy = run(new Strategy());
        assertEquals("dtmultistrategy.head", header());
        // The schedule lands in the sample directory, not in the processing directory.
        assertTrue(new File(sampleDir, "dtstrategy.sch").isFile());

        // Integrate starts from the refined header rather than the strategy header Strategy left
        // current. Its image list then spans both parts of the scan.
        pd.setProperty(DtrekStep.DT_HEADER_PROP, "dtrefine.head");
        Integrate integrate = run(new Integrate());
        assertEquals("1-2,4-5", integrate.getImages().toString());
        assertEquals("dtintegrate.head", header());
        assertTrue(new File(pd.getAbsoluteDirectory(), "dtintegrate.ref").isFile());
        assertTrue(new File(pd.getAbsoluteDirectory(), "dtprofit.ref").isFile());

        run(new ScaleAverage());
        assertEquals("dtscaleaverage.head", header());
        assertTrue(new File(pd.getAbsoluteDirectory(), "ScalAveraged.ref").isFile());

        // LaueCheck and SpaceGroupCheck start from dtintegrate.head. LaueCheck writes dtcell.head,
        // and its CRYSTAL_LAUE value must appear after SpaceGroupCheck's -lauegroup option.
        pd.setProperty(DtrekStep.DT_HEADER_PROP, "dtintegrate.head");
        run(new LaueCheck());
        assertEquals("dtcell.head", header());
        String laue = key("dtcell.head", "CRYSTAL_LAUE");
        SpaceGroupCheck sg = run(new SpaceGroupCheck());
        assertTrue(sg.getCommandLine().indexOf("-lauegroup " + laue) != -1);
        assertTrue(key("dtcell.head", "CRYSTAL_SPACEGROUP").length() > 0);
    }

    /**
     * Integrate writes its per-sequence headers for the images it runs on, also when they are
     * filled at run time, and without a sample it says so.
     */
    @Test
    public void integrateWritesHeadersForTheImagesItRuns() throws Exception {
        // A step with no processing directory set fails when it runs, with exactly this message.
        try {
            new Integrate().run();
            fail("there is no sample");
        } catch (RuntimeException e) {
            assertEquals("No sample is available", e.getMessage());
        }
        pd.setProperty(DtrekStep.DT_HEADER_PROP, "dtprocess.head");
        run(new Find());
        Index index = new Index();
        index.setPrompt(false);
        run(index);
        // Removes the per-sequence input headers an earlier test may have left, so they cannot
        // stand in for ones this run writes.
        for (int i = 1; i <= 2; i++) {
            new File(pd.getAbsoluteDirectory(), "dtintegrate.input.head." + i).delete();
        }
        Integrate integrate = new Integrate();
        integrate.setProcessingDirectory(pd);
        // An empty sequence is filled at run time with every image of the scan, here 1-2,4-5.
        integrate.setImages(new SequenceString(""));
        integrate.run();
        assertEquals("1-2,4-5", integrate.getImages().toString());
        assertEquals("dtintegrate.head", header());
    }

    /**
     * Each run goes into the processing history, newest first, with the header it wrote (or read),
     * and history.xml keeps it.
     */
    @Test
    public void historyRecordsEachRun() throws Exception {
        // The linked history is shared with other tests, so only its growth from this point is
        // counted.
        ProcessingHistory history = ProcessingHistory.getLinked();
        pd.setProperty(DtrekStep.DT_HEADER_PROP, "dtprocess.head");
        int size = history.getSize();
        run(new Find());
        Index index = new Index();
        index.setPrompt(false);
        run(index);
        // Index 0 is the newest entry. It holds Index with the dtindex.head it wrote; entry 1
        // holds Find with its log and the dtprocess.head it read.
        assertEquals(size + 2, history.getSize());
        assertEquals(new File(pd.getAbsoluteDirectory(), "dtindex.head"), history.getHeader(0));
        assertEquals(new File(pd.getAbsoluteDirectory(), "dtfind.log"), history.getLog(1));
        assertEquals(new File(pd.getAbsoluteDirectory(), "dtprocess.head"), history.getHeader(1));

        File xml = new File(pd.getAbsoluteDirectory(), "history.xml");
        // Round-trips the history through history.xml, then compares the size, the newest entry's
        // text and its header.
        ProcessingHistoryXmlCodec.toXml(history, xml);
        ProcessingHistory read = ProcessingHistoryXmlCodec.createFromXML(xml);
        assertEquals(history.getSize(), read.getSize());
        assertEquals(history.getElementAt(0).toString(), read.getElementAt(0).toString());
        assertEquals(new File(pd.getAbsoluteDirectory(), "dtindex.head"), read.getHeader(0));
    }

    /** The editor of a step that has no sample warns so, with the button that creates one. */
    @Test
    public void stepEditorWithoutASampleWarns() throws Exception {
        // A one-slot array carries the result out of the anonymous Runnable, which can only
        // capture final locals.
        final WarningSupport.Message[][] warnings = new WarningSupport.Message[1][];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                JFind editor = new JFind();
                // This Find has no processing directory set, which is what produces the single
                // warning.
                editor.setObject(new Find());
                warnings[0] = editor.getWarningSupport().getWarnings();
            }
        });
        assertEquals(1, warnings[0].length);
        assertEquals("There is no sample open", warnings[0][0].getMessage());
        assertTrue(warnings[0][0].isComponent());
    }

    /**
     * Without a sample, the mask editor's Create and Browse buttons open their dialog instead of
     * failing.
     */
    @Test
    public void maskButtonsWithoutASampleOpenTheirDialog() throws Exception {
        final JIntegrate[] editor = new JIntegrate[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                editor[0] = new JIntegrate();
                editor[0].setObject(new Integrate());
            }
        });
        // Finds the JMask panel inside the editor, then its two buttons by label. A non-null
        // result means a dialog opened and was closed.
        Container mask = (Container) find(editor[0], JMask.class, null);
        assertNotNull(clickClosingDialog((AbstractButton) find(mask, AbstractButton.class, "Create...")));
        assertNotNull(clickClosingDialog((AbstractButton) find(mask, AbstractButton.class, "Browse...")));
    }

    /**
     * Searches depth first in component order and returns the first component of the given type.
     * When text is non-null the match is cast to AbstractButton, so text only works for button
     * types.
     */
    private static Component find(Container parent, Class<?> type, String text) {
        for (Component c : parent.getComponents()) {
            if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText()))) {
                return c;
            }
            Component found = c instanceof Container ? find((Container) c, type, text) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Clicks the button and closes the modal dialog it opens; returns what the dialog showed, or
     * null if none opened in 10 s.
     */
    private static Component[] clickClosingDialog(final AbstractButton button) throws Exception {
        final Component[][] closed = new Component[1][];
        // Polls every 100 ms, at most 100 times (about 10 s). Polling is needed because doClick on
        // a button that opens a modal dialog does not return until that dialog closes.
        Thread closer = new Thread() {
            public void run() {
                for (int i = 0; i < 100 && closed[0] == null; i++) {
                    for (final Window w : Window.getWindows()) {
                        if (w instanceof JDialog && w.isShowing()) {
                            // Records the dialog's content before closing it. A non-null result
                            // also ends the polling loop.
                            closed[0] = ((JDialog) w).getContentPane().getComponents();
                            // Disposal is posted to the event dispatch thread, where the modal
                            // dialog's event loop runs it. That lets doClick, and with it
                            // invokeAndWait, return.
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    w.dispose();
                                }
                            });
                        }
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        // The closer must start before the click, because the click blocks the calling thread
        // while the dialog is open.
        closer.start();
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                button.doClick();
            }
        });
        // Waits for the closer, which ends after closing a dialog or after about 10 s of polling.
        // If no dialog opened, the result stays null.
        closer.join();
        return closed[0];
    }

    /** The processing state view lists the headers of the open sample's processing directory. */
    @Test
    public void procStateListsTheSampleHeaders() throws Exception {
        // An empty file is enough for the header to be listed.
        new File(pd.getAbsoluteDirectory(), "state.head").createNewFile();
        final ListModel[] headers = new ListModel[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                headers[0] = new JProcState(sampleDir).getHeaderListModel();
            }
        });
        boolean listed = false;
        for (int i = 0; i < headers[0].getSize(); i++) {
            // The model lists headers as relative File names, so each element is compared against
            // new File("state.head").
            listed |= new File("state.head").equals(headers[0].getElementAt(i));
        }
        assertTrue(listed);
    }

    /** Create from image in the processing state view starts in the sample's image directory. */
    @Test
    public void procStateCreatesHeadersFromTheSampleImages() throws Exception {
        final JFrame frame = new JFrame();
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // Shows the view in a visible frame so its arrow button can open its popup menu.
                frame.add(new JProcState(sampleDir));
                frame.pack();
                frame.setVisible(true);
                ((AbstractButton) find(frame, BasicArrowButton.class, null)).doClick();
            }
        });
        AbstractButton create = null;
        // The popup may live in a window of its own, so every window is searched and the first
        // matching menu item is kept.
        for (Window w : Window.getWindows()) {
            create = create != null ? create : (AbstractButton) find(w, JMenuItem.class, "Create from image...");
        }
        Component[] chooser = clickClosingDialog(create);
        frame.dispose();
        // The dialog's first content component is the file chooser, and it must open in pd's image
        // directory.
        assertEquals(pd.getImageDirectory().getAbsoluteDirectory(), ((JFileChooser) chooser[0]).getCurrentDirectory());
    }

    @Test
    public void rankWritesScoreForCheckRank() throws Exception {
        pd.setProperty(DtrekStep.DT_HEADER_PROP, "dtprocess.head");
        run(new Ranker());
        // Ranker writes its score as the first line of rank.txt in the sample directory.
        BufferedReader r = new BufferedReader(new FileReader(new File(sampleDir, "rank.txt")));
        int score = Integer.parseInt(r.readLine());
        r.close();
        assertTrue(score > 0);
    }

    /** A ranking that leaves no results file fails, rather than keeping an older rank.txt. */
    @Test
    public void rankWithoutItsResultsFails() {
        pd.setProperty(DtrekStep.DT_HEADER_PROP, "dtprocess.head");
        // A first normal run leaves a rank.txt behind, which the failing run must not reuse.
        run(new Ranker());
        new File(pd.getAbsoluteDirectory(), "dtrankerresults.txt").delete();
        Ranker ranker = new Ranker();
        ranker.setCustom(true);
        // The custom command sends its results to mine.txt, so dtrankerresults.txt, removed above,
        // is not written again.
        ranker.setCustomCommand("dtranker header = dtprocess.head sequence = \"1\" results = mine.txt");
        try {
            run(ranker);
            fail("dtrankerresults.txt was not written");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().indexOf("Unable to get ranking results") != -1);
        }
    }

    @Test
    public void customCommandRunsAsWritten() throws Exception {
        Find find = new Find();
        find.setCustom(true);
        // The custom command is passed on as written, so its -ref custom.ref decides the output
        // file name.
        find.setCustomCommand("dtfind dtprocess.head -seq 2 2 -ref custom.ref");
        run(find);
        assertTrue(new File(pd.getAbsoluteDirectory(), "custom.ref").isFile());
    }

    /**
     * A step runs in its processing directory also when the directory's path has a space.
     */
    @Test
    public void stepRunsInADirectoryWithASpace() throws Exception {
        // A second processing directory, with a space in its name, that shares pd's image
        // directory.
        ProcessingDirectory spaced = new ProcessingDirectory(new File("proc 2"), pd.getImageDirectory(), sampleDir);
        spaced.getAbsoluteDirectory().mkdirs();
        spaced.setProperty(DtrekStep.DT_HEADER_PROP, "dtprocess.head");
        Find find = new Find();
        find.setProcessingDirectory(spaced);
        find.run();
        assertTrue(new File(spaced.getAbsoluteDirectory(), "dtfind.ref").isFile());
    }

    /**
     * A custom resolution reaches the d*TREK programs with a decimal point in any locale.
     */
    @Test
    public void resolutionArgumentsUseADecimalPoint() {
        Locale old = Locale.getDefault();
        // German formatting uses a decimal comma. The default locale applies to the whole JVM, so
        // it is restored in finally.
        Locale.setDefault(Locale.GERMANY);
        try {
            Find find = new Find();
            find.setProcessingDirectory(pd);
            find.setResolution(Resolution.customInstance(20, 1.5));
            assertTrue(find.getCommandLine(), find.getCommandLine().indexOf("-reso 20 1.5") != -1);
        } finally {
            Locale.setDefault(old);
        }
    }

    /**
     * Refine parameters held as a value of their own, as a recipe variable holds them, are saved
     * and loaded.
     */
    @Test
    public void refineParametersAreSavedAsAValue() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XMLEncoder enc = new XMLEncoder(out);
        // Encodes Parameters on its own with the JavaBeans XML encoder into memory, then decodes
        // it back and checks the command line text.
        enc.writeObject(Parameters.valueOf("+CrysAll"));
        enc.close();

        XMLDecoder dec = new XMLDecoder(new ByteArrayInputStream(out.toByteArray()));
        Parameters read = (Parameters) dec.readObject();
        dec.close();
        assertEquals("+CrysAll", read.getCmdLine());
    }

    /** A strategy whose schedule file cannot be written fails, rather than passing without it. */
    @Test
    public void strategyFailsWhenItsScheduleIsNotWritten() {
        pd.setProperty(DtrekStep.DT_HEADER_PROP, "dtprocess.head");
        run(new Find());
        Index index = new Index();
        index.setPrompt(false);
        run(index);
        Strategy strategy = new Strategy();
        // A relative path under a directory named missing, which these tests never create, so the
        // schedule file cannot be written.
        strategy.setOutputFile(new File("missing/dtstrategy.sch"));
        try {
            run(strategy);
            fail("the schedule was not written");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().indexOf("Unable to write strategy result") != -1);
        }
    }

    @Test
    public void failingProgramStopsTheStep() throws IOException {
        Index index = new Index();
        index.setPrompt(false);
        // A reflection file that no test writes, so dtindex fails.
        index.setReflectionFile(new File("missing.ref"));
        // Header before the failing run; a failed step must leave it unchanged.
        String before = header();
        try {
            run(index);
            fail("dtindex failed, so the step must fail");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().indexOf("d*TREK process failed") != -1);
        }
        assertEquals(before, header());
    }
}
