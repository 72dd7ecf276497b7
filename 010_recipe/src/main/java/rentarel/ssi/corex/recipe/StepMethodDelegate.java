/*
 * Wraps any step object and reaches its behaviour only through reflection, so recipe code can
 * drive any class with a public no-argument run() method. The constructor introspects the step's
 * class once. It caches getters and setters by property name, the subset of editable visible
 * properties, and the optional abort, step-context and listener methods; later calls reuse these
 * caches. Optional methods are held as null when absent, and each wrapper either checks for null
 * or expects the caller to check first. Reflection failures are logged and turned into assertion
 * failures, except where run and setProperty pass the step's own exception on.
 */
package rentarel.ssi.corex.recipe;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.PropertyChangeListener;
import java.beans.PropertyDescriptor;
import java.beans.PropertyVetoException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * A delegating class which contains a step and a hash map of its properties
 */
class StepMethodDelegate {

	/** Logger */
	private static final Logger LOGGER = Logger.getLogger(StepMethodDelegate.class);

	// The step.
	private final Object step;
	/**
	 * Bean metadata for the step's class, kept with its descriptor array; the constructor reads
	 * both once to fill the property maps below.
	 */
	private final BeanInfo beanInfo;
	private final PropertyDescriptor[] propertyDescriptors;

	// The map of visible property names to their descriptors.
	private final LinkedHashMap properties;

	// The map which contains the property set methods.
	private final HashMap propertySetters;

	// The map which contains the property get methods.
	private final HashMap propertyGetters;

	// The methods to call on the step.
	private final Method run;
	private final Method abort;
	private final Method setStepContext;
	private final Method getStepContext;
	private final Method addPropertyChangeListener;
	/**
	 * The ...2 variants are the overloads that take a property name before the listener; any of
	 * these four may be null.
	 */
	private final Method addPropertyChangeListener2;
	private final Method removePropertyChangeListener;
	private final Method removePropertyChangeListener2;


	/**
	 *  Constructor.
	 */
	public StepMethodDelegate(final Object step) throws IntrospectionException {
		// With no context, the step's setStepContext is never called during construction.
		this(step, null);
	}


	/**
	 *  Constructor.
	 */
	public StepMethodDelegate(final Object step, final StepContext context) throws IntrospectionException {
		super();

		this.step = step;
		final Class stepClass = step.getClass();
		// Every property lookup rests on what this bean info reports, so a property it omits never
		// reaches any of the maps.
		beanInfo = BeanInfoFactory.getBeanInfo(stepClass);
		propertyDescriptors = beanInfo.getPropertyDescriptors();
		propertySetters = new HashMap();
		propertyGetters = new HashMap();
		properties = new LinkedHashMap();

		for (int ii = 0; ii < propertyDescriptors.length; ii++) {
			final PropertyDescriptor descriptor = propertyDescriptors[ii];
			final Method setter = descriptor.getWriteMethod();
			// Every descriptor gets an entry in both accessor maps even when the accessor is null,
			// so a read-only property maps to a null setter and setProperty quietly skips it.
			propertySetters.put(descriptor.getName(), setter);
			final Method getter = descriptor.getReadMethod();
			propertyGetters.put(descriptor.getName(), getter);

			// Only normal and visible properties will be shown.
			if (descriptor.getWriteMethod() != null
					&& descriptor.getReadMethod() != null
					&& descriptor.isExpert() == false
					&& descriptor.isHidden() == false) {

				// The LinkedHashMap keeps descriptor order, which getPropertyNames returns;
				// read-only, write-only, expert and hidden properties are left out here, though
				// the accessor maps above still reach them.
				properties.put(descriptor.getName(), descriptor);
			}
		}

		// Find the run method or bail if not found.
		Method abort;
		try {
			// A null parameter list selects the no-argument overload; getMethod finds only public
			// methods, inherited ones included.
			run = stepClass.getMethod("run", null);
			abort = null;
		}
		catch (final Exception ex) {
			// A step without a public run() cannot be wrapped at all, unlike the optional methods
			// below.
			throw new IntrospectionException("Unable to find step's run() method");
		}

		// Supports abort method?
		try {
			abort = stepClass.getMethod("abort", null);
		}
		catch (final Exception ex) {
			abort = null;
		}
		this.abort = abort;

		// Supports step context?
		Method setStepContext, getStepContext;

		try {
			// The parameter type must be exactly StepContext; any other signature is not found and
			// the step is treated as not supporting a context.
			setStepContext = stepClass.getMethod("setStepContext", new Class[] {StepContext.class});
		}
		catch (final Exception ex) {
			setStepContext = null;
		}
		this.setStepContext = setStepContext;

		try {
			getStepContext = stepClass.getMethod("getStepContext", null);
		}
		catch (final Exception ex) {
			getStepContext = null;
		}
		this.getStepContext = getStepContext;

		// Supports property change listener addition?
		Method addPropertyChangeListener = null, addPropertyChangeListener2 = null;
		Method removePropertyChangeListener = null, removePropertyChangeListener2 = null;

		try {
			// All four lookups share one try, so the first missing method stops the rest: a step
			// with only the unnamed add and remove keeps those two and has null for the named
			// pair, while a step lacking the unnamed add gets none, even if it has the named ones.
			addPropertyChangeListener =
				stepClass.getMethod("addPropertyChangeListener", new Class[] {PropertyChangeListener.class});
			removePropertyChangeListener =
				stepClass.getMethod("removePropertyChangeListener", new Class[] {PropertyChangeListener.class});

			addPropertyChangeListener2 =
				stepClass.getMethod("addPropertyChangeListener",
					new Class[] {String.class, PropertyChangeListener.class});
			removePropertyChangeListener2 =
				stepClass.getMethod("removePropertyChangeListener",
					new Class[] {String.class, PropertyChangeListener.class});
		}
		catch (final Exception ex) {
			// Keep whichever listener methods were found before the failure.
		}
		this.addPropertyChangeListener = addPropertyChangeListener;
		this.removePropertyChangeListener = removePropertyChangeListener;
		this.addPropertyChangeListener2 = addPropertyChangeListener2;
		this.removePropertyChangeListener2 = removePropertyChangeListener2;

		// Is there a step context to set on the step?
		if (context != null && setStepContext != null) {
			// Runs only after the setStepContext field is assigned, since the private wrapper
			// invokes that field rather than the local.
			setStepContext(context);
		}
	}


	/**
	 *  Get an array of the property names.
	 */
	public String[] getPropertyNames() {
		final Set set = properties.keySet();
		// Returns the visible, editable properties in descriptor order, or an empty array when the
		// step has none.
		return (String[])set.toArray(new String[set.size()]);
	}


	/**
	 *  Returns true if the property is available.
	 */
	public boolean containsProperty(final String name) {
		// Checks only the visible, editable set, so a hidden property that setProperty or
		// getProperty can still reach reports false here.
		return properties.containsKey(name);
	}


	//------------------------------------------------------------------------------------------
	//  These methods provide wrappers around the step methods...
	//------------------------------------------------------------------------------------------

	/**
	 *  Passes the call through to the step.
	 */
	public void run() {
		try {
			run.invoke(step, null);
		}
		catch (IllegalArgumentException ex) {
			LOGGER.error("Unexpected run exception", ex);
			// The assert only fires when assertions are enabled; otherwise the failure is just
			// logged and run returns normally.
			assert false  : "Unexpected run exception";
		}
		catch (IllegalAccessException ex) {
			LOGGER.error("Unexpected run exception", ex);
			assert false  : "Unexpected run exception";
		}
		catch (final InvocationTargetException ex) {
			// Rethrow the failure raised by the step itself.
			throw new RuntimeException(ex.getCause().getMessage(), ex.getCause());
		}
	}


	/**
	 *  Returns true if this step supports the "abort" method.
	 */
	public boolean supportsAbort() {
		return abort != null;
	}


	/**
	 *  Passes the call through to the step.
	 */
	public void abort() {
		try {
			// Precondition: supportsAbort() is true, since the abort field holds null for steps
			// without a public no-argument abort(). Unlike run, an exception thrown by the step's
			// abort is logged rather than rethrown.
			abort.invoke(step, null);
		}
		catch (IllegalArgumentException ex) {
			LOGGER.error("Unexpected abort exception", ex);
			assert false  : "Unexpected abort exception";
		}
		catch (IllegalAccessException ex) {
			LOGGER.error("Unexpected abort exception", ex);
			assert false  : "Unexpected abort exception";
		}
		catch (InvocationTargetException ex) {
			LOGGER.error("Unexpected abort exception", ex);
			assert false  : "Unexpected abort exception";
		}
	}


	/**
	 *  Passes the call through to the step.
	 */
	private void setStepContext(final StepContext context) {
		try {
			setStepContext.invoke(step, new Object[] {context});
		}
		catch (IllegalArgumentException ex) {
			LOGGER.error("Unexpected setStepContext exception", ex);
			assert false  : "Unexpected setStepContext exception";
		}
		catch (IllegalAccessException ex) {
			LOGGER.error("Unexpected setStepContext exception", ex);
			assert false  : "Unexpected setStepContext exception";
		}
		catch (InvocationTargetException ex) {
			LOGGER.error("Unexpected setStepContext exception", ex);
			assert false  : "Unexpected setStepContext exception";
		}
	}


	/**
	 *  Passes the call through to the step.
	 */
	public StepContext getStepContext() {
		// Steps without a public getStepContext() yield null, the same result as a failed
		// invocation below.
		if (getStepContext == null) {
			return null;
		}
		try {
			return (StepContext)getStepContext.invoke(step, null);
		}
		catch (IllegalArgumentException ex) {
			LOGGER.error("Unexpected setStepContext exception", ex);
			assert false  : "Unexpected setStepContext exception";
		}
		catch (IllegalAccessException ex) {
			LOGGER.error("Unexpected setStepContext exception", ex);
			assert false  : "Unexpected setStepContext exception";
		}
		catch (InvocationTargetException ex) {
			LOGGER.error("Unexpected setStepContext exception", ex);
			assert false  : "Unexpected setStepContext exception";
		}
		return null;
	}


	/**
	 *  Set the named property to the passed Object parameter.
	 *  If the value is null this is a no-op.
	 */
	public void setProperty(final String name, final Object value)
		throws PropertyVetoException {
		// The setter map covers every property the bean info reports, hidden and expert ones
		// included; an unknown name, a read-only property or a null value leaves the step
		// unchanged.
		final Method method = (Method)propertySetters.get(name);
		if (value != null && method != null) {
			try {
				// Tried first with the value as given, so values already of the setter's type skip
				// conversion.
				method.invoke(step, new Object[] {value});
			}
			catch (IllegalArgumentException e) {
				// A type mismatch falls back to text conversion: for a setCount(int) setter and
				// the value "42", the direct call fails, int boxes to Integer,
				// Integer.valueOf("42") yields 42, and the second invoke unboxes it.
				final Class parameterType = getParameterType(method);
				try {
					final Method m = parameterType.getMethod("valueOf", new Class[] {String.class});
					// valueOf is static, so the step passed as the receiver is ignored. Text that
					// cannot be parsed, such as "abc" for an Integer, makes valueOf throw; that
					// arrives as an InvocationTargetException whose cause is not a veto, so it is
					// only logged and the property keeps its old value.
					final Object newParam = m.invoke(step, new Object[] {value.toString()});
					method.invoke(step, new Object[] {newParam});
				}
				catch (InvocationTargetException ex) {
					if (ex.getCause() instanceof PropertyVetoException) {
						throw (PropertyVetoException)ex.getCause();
					}
					LOGGER.error("Unexpected setProperty exception", ex);
					assert false  : "Unexpected setProperty exception";
				}
				catch (Exception ex) {
					LOGGER.error("Unexpected setProperty exception", ex);
					assert false  : "Unexpected setProperty exception";
				}
			}
			catch (IllegalAccessException e) {
				LOGGER.error("Unexpected setProperty exception", e);
				assert false  : "Unexpected setProperty exception";
			}
			catch (InvocationTargetException e) {
				// A PropertyVetoException from the setter reaches the caller as itself; any other
				// failure inside the step is wrapped in an unchecked exception.
				final Throwable actual = e.getCause();
				if (actual instanceof PropertyVetoException) {
					throw (PropertyVetoException)actual;
				}
				throw new RuntimeException(e.getCause());
			}
		}
	}


	/**
	 *  Returns the parameter type of a set method, boxed if it is primitive.
	 */
	private Class getParameterType(final Method method) {
		// Index 0 relies on the write method taking exactly one argument, as bean setters do.
		Class parameterType = method.getParameterTypes()[0];

		// Boxing is needed because valueOf(String) is looked up on the wrapper class; char has no
		// branch and comes back unchanged, so the valueOf lookup on it fails into setProperty's
		// general catch.
		if (parameterType.isPrimitive()) {
			if (parameterType.equals(boolean.class)) {
				parameterType = Boolean.class;
			}
			else if (parameterType.equals(int.class)) {
				parameterType = Integer.class;
			}
			else if (parameterType.equals(short.class)) {
				parameterType = Short.class;
			}
			else if (parameterType.equals(byte.class)) {
				parameterType = Byte.class;
			}
			else if (parameterType.equals(double.class)) {
				parameterType = Double.class;
			}
			else if (parameterType.equals(float.class)) {
				parameterType = Float.class;
			}
			else if (parameterType.equals(long.class)) {
				parameterType = Long.class;
			}
		}
		return parameterType;
	}


	/**
	 *  Get the value of the named property from the step as pure object.
	 *  The return value may be null.
	 */
	public Object getProperty(final String name) {
		// Unlike containsProperty, this reads any property with a getter; a write-only or unknown
		// name, or a failed call, also returns null, so null here does not tell those cases apart
		// from a null property value.
		final Method method = (Method)propertyGetters.get(name);
		if (method != null) {
			try {
				return method.invoke(step, null);
			}
			catch (IllegalArgumentException e) {
				LOGGER.error("Unexpected getProperty exception", e);
				assert false  : "Unexpected getProperty exception";
			}
			catch (IllegalAccessException e) {
				LOGGER.error("Unexpected getProperty exception", e);
				assert false  : "Unexpected getProperty exception";
			}
			catch (InvocationTargetException e) {
				LOGGER.error("Unexpected getProperty exception", e);
				assert false  : "Unexpected getProperty exception";
			}
		}
		return null;
	}


	/**
	 *  Returns the property descriptor.
	 */
	private PropertyDescriptor getDescriptor(final String name) {
		// Only visible, editable properties have descriptors in this map.
		return (PropertyDescriptor)properties.get(name);
	}


	/**
	 *  Get the property's display name.
	 */
	public String getPropertyDisplayName(final String propertyName) {
		final PropertyDescriptor descriptor = getDescriptor(propertyName);
		if (descriptor == null) {
			// Throws for any name outside the visible editable set, including hidden or expert
			// properties that setProperty and getProperty still reach.
			throw new IllegalArgumentException(propertyName + " is not a property");
		}
		return descriptor.getDisplayName();
	}


	/**
	 *  Allow external clients to add property change listeners
	 */
	public void addPropertyChangeListener(final PropertyChangeListener listener) {
		// When the constructor found no one-argument add method, the listener is dropped without
		// any error.
		if (addPropertyChangeListener != null) {
			try {
				addPropertyChangeListener.invoke(step, new Object[] {listener});
			}
			catch (IllegalArgumentException e) {
				LOGGER.error("Unexpected addPropertyChangeListener exception", e);
				assert false  : "Unexpected addPropertyChangeListener exception";
			}
			catch (IllegalAccessException e) {
				LOGGER.error("Unexpected addPropertyChangeListener exception", e);
				assert false  : "Unexpected addPropertyChangeListener exception";
			}
			catch (InvocationTargetException e) {
				LOGGER.error("Unexpected addPropertyChangeListener exception", e);
				assert false  : "Unexpected addPropertyChangeListener exception";
			}
		}
	}


	/**
	 *  Allow external clients to add property change listeners
	 */
	public void addPropertyChangeListener(final String name, final PropertyChangeListener listener) {
		// The property name is passed to the step unchanged, with no check against the known
		// properties.
		if (addPropertyChangeListener2 != null) {
			try {
				addPropertyChangeListener2.invoke(step, new Object[] {name, listener});
			}
			catch (IllegalArgumentException e) {
				LOGGER.error("Unexpected addPropertyChangeListener exception", e);
				assert false  : "Unexpected addPropertyChangeListener exception";
			}
			catch (IllegalAccessException e) {
				LOGGER.error("Unexpected addPropertyChangeListener exception", e);
				assert false  : "Unexpected addPropertyChangeListener exception";
			}
			catch (InvocationTargetException e) {
				LOGGER.error("Unexpected addPropertyChangeListener exception", e);
				assert false  : "Unexpected addPropertyChangeListener exception";
			}
		}
	}


	/**
	 *  Allow external clients to remove property change listeners
	 */
	public void removePropertyChangeListener(final PropertyChangeListener listener) {
		// A no-op when the constructor found no one-argument remove method.
		if (removePropertyChangeListener != null) {
			try {
				removePropertyChangeListener.invoke(step, new Object[] {listener});
			}
			catch (IllegalArgumentException e) {
				LOGGER.error("Unexpected removePropertyChangeListener exception", e);
				assert false  : "Unexpected removePropertyChangeListener exception";
			}
			catch (IllegalAccessException e) {
				LOGGER.error("Unexpected removePropertyChangeListener exception", e);
				assert false  : "Unexpected removePropertyChangeListener exception";
			}
			catch (InvocationTargetException e) {
				LOGGER.error("Unexpected removePropertyChangeListener exception", e);
				assert false  : "Unexpected removePropertyChangeListener exception";
			}
		}
	}


	/**
	 *  Allow external clients to remove property change listeners
	 */
	public void removePropertyChangeListener(final String name, final PropertyChangeListener listener) {
		// Non-null only when all four listener methods were found, because this was the last
		// lookup in the constructor's shared try.
		if (removePropertyChangeListener2 != null) {
			try {
				removePropertyChangeListener2.invoke(step, new Object[] {name, listener});
			}
			catch (IllegalArgumentException e) {
				LOGGER.error("Unexpected removePropertyChangeListener exception", e);
				assert false  : "Unexpected removePropertyChangeListener exception";
			}
			catch (IllegalAccessException e) {
				LOGGER.error("Unexpected removePropertyChangeListener exception", e);
				assert false  : "Unexpected removePropertyChangeListener exception";
			}
			catch (InvocationTargetException e) {
				LOGGER.error("Unexpected removePropertyChangeListener exception", e);
				assert false  : "Unexpected removePropertyChangeListener exception";
			}
		}
	}
}
