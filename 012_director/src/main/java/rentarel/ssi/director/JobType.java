/*
 * Wraps one job plugin, loaded by class name through the module manager's class loader. It exposes
 * the plugin's name, its job and sample classes, and their bean metadata. Construction fails with
 * PluginException unless the plugin, its job class and its sample class can all be instantiated.
 * Pipeline steps are forwarded to the plugin, and named custom actions are found on it by
 * reflection.
 */
package rentarel.ssi.director;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

import rentarel.ssi.core.ModuleManager;
import rentarel.ssi.core.util.plugin.PluginException;
import rentarel.ssi.director.plugin.job.CompletionHandler;
import rentarel.ssi.director.plugin.job.JobPipeline;
import rentarel.ssi.director.plugin.job.JobPlugin;
import rentarel.ssi.director.util.BeanWrapper;

public class JobType
{
/**
 * Parameter list that every custom action method must declare, in this order.
 */
private static final Class[] STEP_METHOD_ARGS = new Class[] {
	File.class, JobPipeline.class, CompletionHandler.class
};

private final DirectorModule module;

private final JobPlugin plugin;
private final String name;
private final Class jobClass;
private final Class sampleClass;
private final boolean targetable;
private final BeanWrapper jobBeanWrapper;
private final BeanWrapper sampleBeanWrapper;
private final JobInfo jobInfo;
private final SampleInfo sampleInfo;

private final HashMap stepMethods = new HashMap();

public JobType(
ModuleManager moduleManager,
DirectorModule module,
String pluginClassName)
throws PluginException
{
	this.module = module;
        try {
                // The plugin class needs an accessible no-argument constructor. The three
                // reflective failures below are turned into PluginException with the class name.
                plugin = (JobPlugin)moduleManager.getClassLoader().
                        loadClass(pluginClassName).newInstance();
                name = plugin.getName();
                jobClass = plugin.getJobClass();
                sampleClass = plugin.getSampleClass();
                targetable = plugin.isTargetable();
        } catch (ClassNotFoundException ex) {
                throw new PluginException("Plugin class " + pluginClassName + " not found");
        } catch (IllegalAccessException ex) {
                throw new PluginException("Plugin class " + pluginClassName + " cannot be accessed: " + ex);
        } catch (InstantiationException ex) {
                throw new PluginException("Plugin class " + pluginClassName + " cannot be instantiated");
        }
	
        try {
                // A throwaway instance is built so that a job class that cannot be created is
                // rejected here, not later when a job is made.
                jobBeanWrapper = new BeanWrapper(jobClass.getName(), moduleManager.getClassLoader());
                // test if creatable
                jobBeanWrapper.newInstance();
        } catch (Exception ex) {
                throw new PluginException("Error with Job class " + jobClass.getName());
        }
	
	try {
                sampleBeanWrapper = new BeanWrapper(sampleClass.getName(), moduleManager.getClassLoader());
                // test if creatable
                sampleBeanWrapper.newInstance();
        } catch (Exception ex) {
                throw new PluginException("Error with Sample class " + sampleClass.getName());
        }
	
        // Built only after both bean wrappers have passed their creation checks.
        jobInfo = new JobInfo(jobBeanWrapper);
        sampleInfo = new SampleInfo(module, this, sampleBeanWrapper);
}

public String
getName()
{
	return name;
}

public BeanWrapper
getJobBeanWrapper()
{
	return jobBeanWrapper;
}

public BeanWrapper
getSampleBeanWrapper()
{
	return sampleBeanWrapper;
}

public Class
getSampleClass()
{
	return sampleClass;
}

public JobInfo
getJobInfo()
{
	return jobInfo;
}

public SampleInfo
getSampleInfo()
{
	return sampleInfo;
}

public boolean
isTargetable()
{
	return targetable;
}
	
public void
abort()
{
	plugin.abort();
}

public void
reset(JobPipeline pipeline) throws Exception
{
	plugin.reset(pipeline);
}

public String
next(JobPipeline pipeline) throws Exception
{
	return plugin.next(pipeline);
}

public void
finish(JobPipeline pipeline)
{
	plugin.finish(pipeline);
}

public boolean performCustomAction(String actionName,
                                   File dataFile,
				                        JobPipeline pipeline,
				                        CompletionHandler handler)
throws Throwable
{
	// An action name of "Export" looks up a public doExport(File, JobPipeline, CompletionHandler)
	// on the plugin class, inherited public methods included.
	String methodName = "do" + actionName;
	try {
		Method method = plugin.getClass().getMethod(methodName, STEP_METHOD_ARGS);
		// Only primitive boolean is accepted; a method declared to return Boolean is rejected with
		// a plain Exception that passes through the catches below.
		if (!method.getReturnType().equals(Boolean.TYPE))
			throw new Exception("Return type must be boolean for " + methodName);
		Boolean invocationResult =
			(Boolean)method.invoke(plugin, new Object[] {dataFile, pipeline, handler});
		// A false from the plugin is passed back as false, and true falls through to the return
		// below.
		if (!invocationResult.booleanValue()) return false;
	} catch (NoSuchMethodException ex) {
		throw new Exception("Method " + methodName + " not found in " + plugin.getClass());
	} catch (IllegalAccessException ex) {
		throw new Exception("Method " + methodName + " inaccessible " + plugin.getClass());
	} catch (InvocationTargetException ex) {
		// rethrow what the plugin method itself threw
		throw ex.getCause();
	}
	return true;
}

public String
toString()
{
	return name;
}

}
