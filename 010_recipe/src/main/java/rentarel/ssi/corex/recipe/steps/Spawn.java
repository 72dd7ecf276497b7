/*
 * A step whose run starts its wrapped step on a new thread named after this step and returns at
 * once without waiting. A failure in the wrapped step is rethrown only on that new thread.
 */
package rentarel.ssi.corex.recipe.steps;

import rentarel.ssi.corex.recipe.AbstractStep;
import rentarel.ssi.corex.recipe.StepWrapper;

public class Spawn extends AbstractStep {
    private StepWrapper step;

    public Spawn() {
        super("Spawn");
    }

    public void run() {
        new Thread(getName()) {
            public void run() {
                try {
                    step.run();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }.start();
    }

    public StepWrapper getStep() { return step; }

    public void setStep(StepWrapper step) throws IllegalArgumentException {
        this.step = step;
    }
}
