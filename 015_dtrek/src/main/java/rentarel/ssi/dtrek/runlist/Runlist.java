/*
 * A named, ordered list of steps that shows as its name in combo boxes. The array is copied on
 * construction and on each read, so only addSteps changes it.
 */
package rentarel.ssi.dtrek.runlist;

public class Runlist {
    private final String name;
    private RunStep steps[];

    public Runlist(String name, RunStep steps[]) {
        this.name = name;
        this.steps = steps.clone();
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return name;
    }

    RunStep[] getSteps() {
        return steps.clone();
    }

    /**
     * Appends the given steps, which must all be RunSteps, after the steps already held.
     */
    void addSteps(Object added[]) {
        RunStep all[] = new RunStep[steps.length + added.length];
        System.arraycopy(steps, 0, all, 0, steps.length);
        // arraycopy throws ArrayStoreException if an added element is not a RunStep, and then the
        // held steps stay unchanged.
        System.arraycopy(added, 0, all, steps.length, added.length);
        steps = all;
    }
}
