package rentarel.ssi.dtrek.runlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.Test;

import rentarel.ssi.core.Visualization;

/**
 * Tools > Edit runlists... edits its own runlists; the Runlist view is not given them.
 */
public class RunlistModuleTest {

    @Test
    public void editRunlistsLeavesTheRunlistViewWithoutRunlists() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        final List added = new ArrayList();
        Visualization vis = (Visualization) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {Visualization.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (args != null) {
                            added.add(args[0]);
                        }
                        return null;
                    }
                });
        new RunlistModule().visualize(vis);
        JRunlist view = (JRunlist) added.get(0);
        JMenuItem edit = (JMenuItem) added.get(added.size() - 1);

        closeDialogWhenShown();
        edit.getAction().actionPerformed(null);
        assertEquals(null, view.getSelectedRunlist());
    }

    /** The edit dialog is modal; it is closed as soon as it shows. */
    private static void closeDialogWhenShown() {
        new Thread() {
            public void run() {
                for (int tries = 0; tries < 200; tries++) {
                    Window[] windows = Window.getWindows();
                    for (int i = 0; i < windows.length; i++) {
                        final Window w = windows[i];
                        if (w instanceof JDialog && w.isShowing()) {
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    w.dispose();
                                }
                            });
                            return;
                        }
                    }
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }.start();
    }
}
