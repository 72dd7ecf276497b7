/*
 * Log listener that also receives each batch of parsed strategy solutions.
 */
package rentarel.ssi.dtrek.strategy;

import rentarel.ssi.dtrek.LogListener;

public interface StrategyLogListener extends LogListener
{
    public void solutionsFound(StrategyLogEvent event);
}
