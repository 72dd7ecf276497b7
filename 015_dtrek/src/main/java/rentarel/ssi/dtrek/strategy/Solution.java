package rentarel.ssi.dtrek.strategy;

import java.math.BigDecimal;

/**
 * One scan solution from a strategy log: its completeness and redundancy.
 */
public class Solution
{
    private final BigDecimal completeness;
    private final BigDecimal redundancy;

    public Solution(BigDecimal completeness, BigDecimal redundancy)
    {
        this.completeness = completeness;
        this.redundancy = redundancy;
    }

    public String toString()
    {
        return "Completeness " + completeness + "%, redundancy " + redundancy;
    }
}
