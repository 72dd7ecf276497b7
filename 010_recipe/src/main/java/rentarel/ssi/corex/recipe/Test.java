/*
 * Encodes a sample wrapped Add step to XML on standard output, then exits the VM. On the Swing
 * thread it builds recipe variables, adds an override that maps "arg1" to "${a}", and wraps the
 * step in the contexts. If wrapping fails, the stack trace is printed and a null wrapper is
 * encoded.
 */
package rentarel.ssi.corex.recipe;

import java.beans.IntrospectionException;
import java.beans.XMLEncoder;

import javax.swing.SwingUtilities;

import rentarel.ssi.corex.recipe.example.Add;

public class Test
{
    public static void main(String[] args)
    {
        SwingUtilities.invokeLater(new Runnable() {
            public void run()
            {
                Add step = new Add();
                RecipeVariables recipeVariables = new RecipeVariables();
                StepOverrides overrides = new StepOverrides(recipeVariables);
                overrides.put("arg1", "${a}");
                RecipeContext context = new RecipeContext(recipeVariables);
                StepContext stepContext = new StepContext(context, overrides);
                StepWrapper wrapper = null;
                try {
                    wrapper = new StepWrapper(step, stepContext);
                }
                catch (IntrospectionException ie) {
                    ie.printStackTrace();
                }
                
                XMLEncoder encoder = new XMLEncoder(System.out);
                // Output goes through StepWrapperBeanInfo's persistence delegate, which records
                // the step and its context.
                encoder.writeObject(wrapper);
                encoder.close();
                System.exit(0);
            }
        });
    }
}
