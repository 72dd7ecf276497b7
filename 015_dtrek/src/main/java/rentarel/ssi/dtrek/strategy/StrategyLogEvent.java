/*
 * Event carrying strategy solutions to listeners; the array is cloned on the way in and out, so
 * callers cannot alter the event's array.
 */
package rentarel.ssi.dtrek.strategy;

import java.util.EventObject;

public class StrategyLogEvent extends EventObject
{
    private final Solution[] solutions;

    public StrategyLogEvent(Object source, Solution solution)
    {
    	this(source, new Solution[] { solution });
    }
    
    public StrategyLogEvent(Object source, Solution[] solutions)
    {
        super(source);
        
        this.solutions = solutions.clone();
    }

    public Solution[] getSolutions()
    {
        return solutions.clone();
    }
}
