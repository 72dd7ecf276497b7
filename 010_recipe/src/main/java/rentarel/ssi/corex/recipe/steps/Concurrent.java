/*
 * Runs all the steps of this recipe at the same time, each on its own thread. All threads are
 * started before any of them is waited on, and run returns once every thread has finished.
 */
package rentarel.ssi.corex.recipe.steps;

import rentarel.ssi.corex.recipe.DefaultRecipe;
import rentarel.ssi.corex.recipe.StepWrapper;

public class Concurrent extends DefaultRecipe {
    public Concurrent() {
        super("Concurrent");
    }

    public void run() {
        final StepWrapper[] steps = getStepWrappers();
        final Thread[] threads = new Thread[steps.length];

        for (int i = 0; i < threads.length; i++) {
            final int idx = i;
            threads[idx] = new Thread(steps[idx].toString()) {
                public void run() {
                    try {
                        steps[idx].run();
                    } catch (Exception e) {
                        // A step's failure is rethrown only on its worker thread. The caller's run
                        // still returns normally after all threads have ended.
                        throw new RuntimeException(e);
                    }
                }
            };
            threads[idx].start();
        }

        for (int i = 0; i < threads.length; i++) {
            // The join is retried while the thread is still alive, so an interrupt cannot end the
            // wait early.
            while (threads[i].isAlive()) {
                try {
                    threads[i].join();
                } catch (InterruptedException e) {
                    // ignore
                }
            }
        }
    }

}
