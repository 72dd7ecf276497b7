package rentarel.ssi.corex.recipe;

import java.beans.IntrospectionException;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.beans.PropertyVetoException;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rentarel.ssi.core.ApplicationVariablesMap;
import rentarel.ssi.core.event.MapEvent;
import rentarel.ssi.core.event.MapListener;
import rentarel.ssi.core.swing.WarningSupport;

/**
 * A helper class that encapsulates the notion of a single step
 * property's overrides. This class uses {@link StepMethodDelegate} to read
 * and write property values, and it also keeps the StepOverrides map up to
 * date.
 */
public class StepPropertySupport 
{
    /**
     * Matches "${" up to the first "}" with no "}" inside. So "${a}" and "${}" match, "${a" does
     * not, and names never nest.
     */
    private static final Pattern VARIABLE_PATTERN =
        Pattern.compile("\\$\\{[^\\}]*\\}");
    /**
     * Fallback for simple variable names in resolveVariableValue. Path resolution does not consult
     * it.
     */
    private static final Map globalMap = ApplicationVariablesMap.instance();
    private final StepMethodDelegate methods;
    private final String propertyName;
    private final StepContext context;
    private final StepOverrides overrides;
    private final Object step;
    private final WarningSupport warningSupport;
    private final PropertyChangeSupport propertyChangeSupport;

    /**
     * Ad hoc checks of the variable helpers; the results go to standard output.
     */
    public static void main(String[] args)
    {
        System.out.println(!isVariableName("${test"));
        System.out.println(isVariableName("${test}"));
        System.out.println(!isVariableName("${test}1${test2}"));
        System.out.println(containsVariables("${test}1${test2}"));
        
        Map m = new HashMap();
        m.put("${test1}", "test1");
        m.put("${test2}", "test2");
        m.put("${test3}", new File("test3"));
        m.put("${test4}", null);
      
        System.out.println(resolveVariableValue("${test1}", m).equals("test1"));
        System.out.println(resolveVariableValue("${test2}", m).equals("test2"));
        
        try {
          System.out.println(resolveVariableValue("test1", m)); 
        }
        catch (IllegalArgumentException e) {
          System.out.println(true);
        }
        
        
        System.out.println(resolveVariableValue("${test1}/${test2}", m).equals(new File("test1/test2")));
        System.out.println(resolveVariableValue("${test2}/${test3}", m).equals(new File("test2/test3")));
        // ${test4} maps to null, so it stays as a literal path element, giving test3/${test4}.
        System.out.println(resolveVariableValue("${test3}/${test4}", m).equals(new File("test3/${test4}")));
   }
    
    /**
     * Given a potential variable name and a variable values map, return the 
     * variable value that corresponds to that variable name.  If there is no
     * variable value associated with the given variable name, the resolved
     * value is the input variable name.  If the input is a File object or
     * contains variables mixed with other characters, it is resolved as a
     * path and the return value is a File object.
     * 
     * @param variableName A value that is supposed to be a variable name.  If
     *   it contains no variables, it is returned as is.
     * @param variables The variable values map.
     * @return The value of the variable, or <code>variableName</code> if
     *   no such value exists.
     */
    public static Object resolveVariableValue(
        Object variableName,
        Map variables)
    {        
        Object ret;

        // variableName must be non-null because it is inspected through toString(). A File such as
        // "${a}/x" is tested by its path text.
        if (containsVariables(variableName.toString()) == false) {
            return variableName;
        }
        
        // A File, or text holding anything besides one whole ${name}, goes through path resolution
        // and yields a File. For example "${a}${b}" is not a single name and becomes a path too.
        if ((variableName instanceof File) || isVariableName(variableName.toString()) == false) {
            File var = null;
            if (variableName instanceof File)
                var = (File)variableName;
            else
                var = new File(variableName.toString());
            ret = resolveFileVariableValue(var, variables);
        }
            
        // the variable is a simple name, resolve if possible
        else {
            // Lookup order is the given map, then the application-wide map, then the name itself
            // unchanged. A key present with a null value yields null rather than falling through.
            ret = variables.containsKey(variableName) ? 
                    variables.get(variableName) :
                        ( globalMap.containsKey(variableName) ? globalMap.get(variableName) : variableName );
        }
        return ret;
        
    }
    
    /**
     * Given a path (e.g., 'folder1/folder2') or a path with variables
     * (e.g., '${var1}/somefile.txt'), resolve any variables specified in the
     * path value.  If a variable has no value, the variable name itself is
     * kept as a path element.
     * 
     * @param fileVar The path, possibly containing variables.
     * @param variables The variables map.
     * 
     * @return The resolved path as a File object.
     */
    private static File resolveFileVariableValue(
        File fileVar,
        Map variables)
    {
        // Tokens alternate between whole variable names and literal text, e.g. "${a}/x${b}" gives
        // ["${a}", "/x", "${b}"]. Only the given map is consulted here. With a mapped to
        // File("data") and b unmapped, the result is data/x/${b}.
        String[] tokens = split(fileVar.toString());
        
        // Only an empty path produces no tokens.
        if (tokens.length == 0)
            return new File("");
        
        File ret = null;
        
        // first process the first token
        if (isVariableName(tokens[0])) {
            Object o = variables.get(tokens[0]);
            if (o instanceof File)
                ret = (File)o;
            else if (o != null)
                ret = new File(o.toString());
        }
        
        // if no variable or variable didn't have a value, then 
        // consider the token as a string
        if (ret == null) {
            ret = new File(tokens[0]);
        }
        
        // now process all other tokens
        for (int i=1; i<tokens.length; i++) {
            // Each token is joined as a child of the result so far. A separator-led literal such
            // as "/x" is therefore placed under it rather than taken as a root.
            File curFile = null;
            if (isVariableName(tokens[i])) {
                Object o = variables.get(tokens[i]);
                File file = null;
                if (o instanceof File) {
                    file = (File)o;
                }
                else if (o != null) {
                    file = new File(o.toString());
                }
                
                if (file != null) {
                    curFile = new File(ret, file.toString());
                }
            }
            
            if (curFile == null)
                curFile = new File(ret, tokens[i]);
            
            ret = curFile;
        }
        
        return ret;
    }
    
    /**
     * Return true if the given value contains a variable name, i.e.
     * ${varname} and there are no other characters surrounding
     * the ${varname} pattern. 
     * 
     * @param value The string value to search.
     * @return true if the entire value represents a variable name.
     * @see #getVariableNames(String) to find out what the variable
     *   names are.
     */
    public static boolean isVariableName(String value)
    {
        // Only the first match is examined: "${a}${b}" and "x${a}" both give false, and "${a}"
        // gives true.
        Matcher matcher = VARIABLE_PATTERN.matcher(value);
        if (matcher.find()) {
            int b = matcher.start();
            int e = matcher.end();
            return b == 0 && e == value.length();
        }
        else {
            return false;
        }
    }
    
    /**
     * Return true if the given value contains a variable name, i.e.
     * ${varname}
     * 
     * @param value The string value to search.
     * @return true if the value contains at least one variable name.
     */
    public static boolean containsVariables(String value)
    {
        return VARIABLE_PATTERN.matcher(value).find();
    }
    
    /**
     * Return the substrings that contain variable names, i.e.
     * ${varname}.
     * 
     * @param value The value 
     */
    public static String[] getVariableNames(String value)
    {
        // Names keep their ${ } delimiters and come in order of appearance. Duplicates are kept,
        // e.g. "${a}/${a}" gives two entries.
        LinkedList list = new LinkedList();
        Matcher m = VARIABLE_PATTERN.matcher(value);
        while (m.find()) {
            int b = m.start();
            int e = m.end();
            String variable = value.substring(b, e);
            list.add(variable);
        }
        
        return (String[])list.toArray(new String[list.size()]);
    }
    
    // Splits the value into variable names and the text between them
    public static String[] split(String value)
    {
        // Adjacent variables produce no empty text token between them, and empty input gives an
        // empty array.
        LinkedList l = new LinkedList();
        Matcher m = VARIABLE_PATTERN.matcher(value);
        int lastB = 0;
        
        while (m.find()) {
            int b = m.start();
            int e = m.end();

            // Skips empty text when a variable starts exactly where the previous one ended.
            if (b > lastB)
                l.add(value.substring(lastB, b));
            l.add(value.substring(b, e));
            
            lastB = e;
        }
        
        // Trailing text after the last variable.
        if (lastB < value.length()) {
            l.add(value.substring(lastB, value.length()));
        }
        return (String[])l.toArray(new String[l.size()]);
    }
    
    public StepPropertySupport(String propertyName, Object step) 
    throws IntrospectionException
    {
        // A null WarningSupport makes the other constructor create its own.
        this(propertyName, step, null);
    }
    
    public StepPropertySupport(String propertyName, Object step, WarningSupport warningSupport) 
    throws IntrospectionException
    {
        this.methods = new StepMethodDelegate(step);
        
        // Both an unknown property and a step without a StepContext are reported as
        // IntrospectionException.
        if (methods.containsProperty(propertyName) == false) {
            throw new IntrospectionException(
                propertyName + " is not a property of " + 
                step.getClass());
        }
        else {
            this.propertyName = propertyName;
        }
        
        context = methods.getStepContext();
        if (context == null) {
            throw new IntrospectionException(
                "Step does not contain a StepContext object");
        }
        overrides = context.getOverrides();
        this.step = step;
        this.warningSupport = warningSupport != null ? warningSupport : 
            new WarningSupport();
        // Events are fired with the step as source, so listeners see the step rather than this
        // helper.
        this.propertyChangeSupport = new PropertyChangeSupport(step);
        // The listeners go on last because the inner classes read propertyName and
        // propertyChangeSupport, which are set by now.
        this.methods.addPropertyChangeListener(propertyName, new PCLImpl());
        this.overrides.addMapListener(new MapListenerImpl());
    }
    
    /**
     * Returns true if this property is overriden.
     * 
     * @return true if this property is overriden. 
     */
    public boolean isOverridden()
    {
        return overrides.containsKey(propertyName);
    }
    
    /**
     * Return the name of the variable that overrides this property. 
     * 
     * @return The name of the variable that overrides this property.
     */
    public String getOverrideVariableName()
    {
        // Meaningful only when isOverridden() is true. The stored override is returned as text.
        return overrides.get(propertyName).toString();    
    }
    
    /**
     * Read the non-overriden value.
     * 
     * @return The non-overriden value.
     */
    public Object readFromStep() 
    throws 
        IllegalArgumentException, 
        IllegalAccessException, 
        InvocationTargetException
    {
        return methods.getProperty(propertyName);
    }
    
    /**
     * The complement to {@link #write(Object)}. Read the property value, 
     * taking an overrides into account. If the property is overriden in the
     * overrides map, the name of the overriding variable is returned (see
     * {@link #getOverrideVariableName()}).
     * 
     * @return The non-overriden value of the property or the name of the
     *   variable that overrides the property.
     * @throws IllegalArgumentException The getter for this property
     *   does not take zero arguments.
     * @throws IllegalAccessException The getter for this property
     *   cannot be a public method.
     * @throws InvocationTargetException Wrapper around any Exceptions thrown 
     *   from the property accessor/setter methods.
     */
    public Object read() 
    throws 
        IllegalArgumentException, 
        IllegalAccessException, 
        InvocationTargetException
    {
        // An override wins. Callers get the variable text, e.g. "${a}", not the step's current
        // value.
        if (overrides.containsKey(propertyName)) {
            return getOverrideVariableName();
        }
        else {
            return readFromStep();
        }
    }
    
    /**
     * Write directly to the step, ignoring/bypassing any overrides. In cases
     * where a variable is specified, this can be see as bypassing. Use 
     * {@link #write} if overrides logic needs to be used.
     * 
     * @param value The value to write.
     * @throws IllegalArgumentException If the setter for this property
     *   does not take one value.
     * @throws IllegalAccessException If the setter for this property
     *   is not public.
     */
    public void writeToStep(Object value) 
    throws 
        IllegalArgumentException, 
        IllegalAccessException, 
        PropertyVetoException
    {
        this.warningSupport.remove(this);
        this.methods.setProperty(propertyName, value);
    }
    
    /**
     * Write the property, taking overrides into account.  The complement
     * to {@link #read}. If <code>value</code> is a variable name and the
     * variable name doesn't already exist in the recipe variables lookup
     * map, it is added to the map with the current non-overriden value as
     * its value, and the property is overridden by that variable.
     * 
     * @param value The object value to write. If this value contains no
     * variable names, a normal set on the non-overriden value is invoked.
     * @throws InvocationTargetException Wrapper around any Exceptions thrown 
     *   from the property accessor/setter methods.
     * @throws IllegalArgumentException If the setter for this property
     *   does not take one value.
     * @throws IllegalAccessException If the setter for this property
     *   is not public.
     */
    public void write(Object value) 
    throws 
        InvocationTargetException,
        IllegalArgumentException, 
        IllegalAccessException, 
        PropertyVetoException
    {
        // Values other than String or File, and text without ${...}, clear any override and go
        // straight to the step.
        if ((value instanceof String || value instanceof File) == false || containsVariables(value.toString()) == false) {
            removeOverride();
            writeToStep(value);
        }
        else {
          // just surrounded by variable name
          String str = value.toString();
          // For a single ${name}, the variable is seeded with the step's current value only when
          // the recipe lacks it, so an existing variable keeps its value. The step itself is not
          // written.
          if (isVariableName(str)) {
              ensureInRecipeVariables(str, readFromStep());
              putOverride(str);
            }
          //contains other characters
          else {
              String[] variables = getVariableNames(str);
              // For mixed text such as "${dir}/out.txt", each unknown variable is seeded with an
              // empty File and the whole text becomes the override.
              removeOverride();
              for (int i=0; i<variables.length; i++) {
                  ensureInRecipeVariables(variables[i], new File(""));
              }
              if (variables.length > 0) {
                  putOverride(str);
              }
          }
        }
    }
    
    /**
     * Existing entries are never replaced.
     */
    private void ensureInRecipeVariables(String name, Object value) 
    {
        Map vars = context.getRecipeVariables();
        if (vars.containsKey(name) == false) {
            vars.put(name, value);
        }
    }
    
    private void putOverride(String variableName) 
    {
        overrides.put(propertyName, variableName);
    }
    
    public void removeOverride() 
    {
        overrides.remove(propertyName);
    }
    
    public String getPropertyDisplayName() 
    {
        return methods.getPropertyDisplayName(this.propertyName);
    }
    
    public void addPropertyChangeListener(
        PropertyChangeListener listener)
    {
        propertyChangeSupport.addPropertyChangeListener(listener);
    }
    
    public void removePropertyChangeListener(
        PropertyChangeListener listener)
    {
        propertyChangeSupport.removePropertyChangeListener(listener);
    }
  
    private class PCLImpl implements PropertyChangeListener
    {
        public void propertyChange(
            PropertyChangeEvent event)
        {
            // This listener is registered for propertyName only.
            assert event.getPropertyName().equals(propertyName);
            propertyChangeSupport.firePropertyChange(
                propertyName, event.getOldValue(), event.getNewValue());
        }
    }
    
    private class MapListenerImpl implements MapListener
    {
        public void keyAdded(MapEvent event)
        {
            changed(event);
        }

        public void valueChanged(MapEvent event)
        {
            changed(event);

        }

        public void keyRemoved(MapEvent event)
        {
            changed(event);
        }
        
        private void changed(MapEvent event)
        {
            // Changes to other keys are ignored. The old and new values are override entries such
            // as variable names, not step values. The key must be non-null.
            if (event.getKey().toString().equals(propertyName)) {
                propertyChangeSupport.firePropertyChange(
                    propertyName, event.getOldValue(), event.getNewValue());
            }
        }
    }
}
