/*
 * Keeps one shared registry of step classes: every registration is appended, in order, to a list
 * of all steps, and registrations given a type are also indexed under that type. Each class is
 * held as its cached StepClassWrapper, so registering a class twice lists the same wrapper twice,
 * and the last category set applies to every listing.
 */
package rentarel.ssi.corex.recipe;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * Singleton class that maintains listing of recipe steps.  A recipe step can be registered
 * with a category and optionally a type.
 */
public class RegisteredSteps {
    private static final RegisteredSteps INSTANCE = new RegisteredSteps();

    public static RegisteredSteps instance(){ return INSTANCE;}
    
    private final LinkedList steps = new LinkedList();
    private final HashMap stepsByType = new HashMap();
    
    public void registerStep( Class clas ) {
        // Leaves the wrapper's category as it was, an empty string unless an earlier registration
        // set it.
        steps.add(StepClassWrapper.valueOf(clas));
    }
    
    public void registerStep( Class clas, String category ) {
        registerStep(clas, category, null);
    }
    
    public void registerStep( Class clas, String category, Object type ) {
        StepClassWrapper scw = StepClassWrapper.valueOf(clas);
        scw.setCategory(category);
        steps.add(scw);
        if ( type != null ) {
            LinkedList l = (LinkedList)stepsByType.get(type);
            if ( l == null ) {
                l = new LinkedList();
                stepsByType.put(type,l);
            }
            l.add(scw);
        }
    }
    
    public StepClassWrapper[] getRegisteredSteps() {
        return (StepClassWrapper[])steps.toArray(new StepClassWrapper[steps.size()]);
    }

    /**
     * Returns steps registered for a particular type.
     */
    public StepClassWrapper[] getRegisteredSteps( Object type ) {
        LinkedList x = (LinkedList)stepsByType.get(type);
        // A type that was never registered gives an empty array rather than null; in both cases
        // the caller gets its own array.
        if ( x == null ) { return new StepClassWrapper[0];}
        return (StepClassWrapper[])x.toArray(new StepClassWrapper[x.size()]);
    }
    
}
