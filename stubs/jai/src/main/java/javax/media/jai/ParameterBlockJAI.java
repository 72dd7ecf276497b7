/*
 * Stand-in for the Java Advanced Imaging (JAI) class of this name, which no registry here serves.
 * It holds only the members this project calls.
 */
package javax.media.jai;

import java.awt.image.renderable.ParameterBlock;
import java.util.Arrays;
import java.util.List;

/**
 * A ParameterBlock whose parameters are set by name, in the order the operation takes them, with
 * the operation's defaults for those not set.
 */
public class ParameterBlockJAI extends ParameterBlock {
    private final List names;

    public ParameterBlockJAI(String opName) {
        if ("scale".equalsIgnoreCase(opName)) {
            names = Arrays.asList(new String[] {"xScale", "yScale", "xTrans", "yTrans", "interpolation"});
            add(1.0F).add(1.0F).add(0.0F).add(0.0F).add(new InterpolationNearest());
        } else if ("transpose".equalsIgnoreCase(opName)) {
            names = Arrays.asList(new String[] {"type"});
            add((Object) null);
        } else {
            throw new IllegalArgumentException("Operation not supported: " + opName);
        }
    }

    public ParameterBlockJAI setParameter(String paramName, Object value) {
        int index = names.indexOf(paramName);
        if (index < 0) {
            throw new IllegalArgumentException("No parameter " + paramName);
        }
        set(value, index);
        return this;
    }
}
