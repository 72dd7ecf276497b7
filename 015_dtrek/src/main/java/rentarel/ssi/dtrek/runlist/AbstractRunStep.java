package rentarel.ssi.dtrek.runlist;

/**
 * A RunStep with a fixed name, which is also what lists show for it.
 */
public abstract class AbstractRunStep implements RunStep {
    private final String name;

    public AbstractRunStep(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return name;
    }
}
