package rentarel.ssi.dtrek.runlist;

public class Runlist {
    private final String name;
    private final RunStep steps[];

    public Runlist(String name, RunStep steps[]) {
        this.name = name;
        // Copied here and in getSteps, so the caller's array and this runlist cannot change each
        // other.
        this.steps = (RunStep[]) steps.clone();
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return name;
    }

    RunStep[] getSteps() {
        return (RunStep[]) steps.clone();
    }
}
