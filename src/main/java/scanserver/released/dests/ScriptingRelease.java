/*
 * Runs a release destination whose behaviour lives in script code. configure builds one script
 * environment that exposes the release log, a ClassUtils helper and the DbClientScript class, then
 * runs the ScriptInit text and calls its configure function. Every later lifecycle call builds a
 * short-lived ScriptExecutor on that shared environment, calls the script function of the same
 * name, and disposes the executor in a finally block. configure must therefore run before any
 * other method, because it sets both senv and log. ClassUtils lets scripts load classes through
 * classLoaderFunc, which has to be set before a script calls it.
 */
package scanserver.released.dests;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

import org.apache.commons.beanutils.ConstructorUtils;

import daltetec.model.RuntimeEnv;
import daltetec.scripting.DbClientScript;
import daltetec.scripting.ScriptEnvironment;
import daltetec.scripting.ScriptEnvironmentFactory;
import daltetec.scripting.ScriptExecutor;
import daltetec.scripting.ScriptObject;
import daltetec.scripting.ScriptingException;
import daltetec.util.Errors;

import scanserver.released.rdpi.ConfigurationException;
import scanserver.released.rdpi.LifecycleException;
import scanserver.released.rdpi.ReleaseContext;
import scanserver.released.rdpi.ReleaseDestination;
import scanserver.released.rdpi.ReleaseDestinationConfiguration;
import scanserver.released.rdpi.ReleaseException;
import scanserver.released.rdpi.ReleaseLog;

public class ScriptingRelease implements ReleaseDestination {

    /**
     * Set in configure; every later error path writes to it, so it is null until configure runs.
     */
    private ReleaseLog log;
    private String script;
    /**
     * Shared by every executor this class creates, so functions defined by the ScriptInit run stay
     * callable in later calls.
     */
    private ScriptEnvironment senv;
    /**
     * Read by ClassUtils on each call, so replacing it later changes what scripts load.
     */
    private BiFunction<String, String, Class> classLoaderFunc;

    @Override
    public void configure(ReleaseDestinationConfiguration configuration, ReleaseLog log) throws ConfigurationException {
        this.log = log;
        final Set<Class> classes = new HashSet<>();
        classes.add(DbClientScript.class);

        final Map<String, Object> objs = new HashMap<>();
        // These map keys are the names under which the objects are handed to the script
        // environment.
        objs.put("log", this.log);
        objs.put("ClassUtils", new ClassUtils());
        final ScriptEnvironmentFactory senvFactory = new ScriptEnvironmentFactory(RuntimeEnv.released, objs, classes);

        // The field is assigned before validation, so a rejected value is still stored.
        this.script = configuration.getParameter("ScriptInit");
        if (this.script == null || this.script.isEmpty()) {
            throw new ConfigurationException("Invalid value for parameter ScriptInit: " + this.script);
        } else {
            // The environment is created only for a non-empty script, so a failed configure leaves
            // senv unset.
            this.senv = senvFactory.newScriptEnvironment();
        }
        final ScriptExecutor sexec = new ScriptExecutor(this.senv, Arrays.asList(new String[]{this.script}));
        try {
            sexec.callFunction("configure", new Object[]{configuration, log});
        } catch (ScriptingException ex) {
            this.log.error(ex.getMessage());
            throw new ConfigurationException(ex.getMessage());
        } finally {
            sexec.dispose();
        }
    }

    @Override
    public int getMaxConcurrentThreads() {
        // The executor gets ";" instead of script text, so the function called must come from the
        // environment that ScriptInit populated.
        final ScriptExecutor sexec = new ScriptExecutor(this.senv, Arrays.asList(new String[]{";"}));
        try {
            final ScriptObject so = sexec.callFunction("getMaxConcurrentThreads", new Object[0]);
            return so.asInt();
        } catch (ScriptingException ex) {
            this.log.error(ex.getMessage());
            // A scripting failure is logged and the destination falls back to one thread.
            return 1;
        } finally {
            sexec.dispose();
        }
    }

    @Override
    public void start() throws LifecycleException {
        final ScriptExecutor sexec = new ScriptExecutor(this.senv, Arrays.asList(new String[]{";"}));
        try {
            sexec.callFunction("start", new Object[0]);
        } catch (Throwable t) {
            this.log.error(t.getMessage());
            throw new LifecycleException("Error while executing method 'start' of release.", t);
        } finally {
            sexec.dispose();
        }
    }

    @Override
    public void release(ReleaseContext context) throws ReleaseException {
        // The cast runs before the try block, so a non-String parameter fails with
        // ClassCastException rather than ReleaseException.
        final String scriptRelease = (String) context.getReleaseParameters().get("ScriptRelease");
        if (scriptRelease == null || scriptRelease.isEmpty()) {
            throw new ReleaseException("Invalid value for parameter ScriptRelease: " + scriptRelease);
        }
        // The release script text comes from each job's parameters, not from the configured
        // ScriptInit.
        final ScriptExecutor sexec = new ScriptExecutor(this.senv, Arrays.asList(new String[]{scriptRelease}));
        try {
            sexec.callFunction("release", new Object[]{context});
        } catch (Throwable t) {
            this.log.error(t.getMessage());
            throw new ReleaseException("Error while executing method 'release' of release.", t);
        } finally {
            sexec.dispose();
        }
    }

    @Override
    public void stop() throws LifecycleException {
        final ScriptExecutor sexec = new ScriptExecutor(this.senv, Arrays.asList(new String[]{";"}));
        try {
            sexec.callFunction("stop", new Object[0]);
        } catch (Throwable t) {
            this.log.error(t.getMessage());
            throw new LifecycleException("Error while executing method 'stop' of release.", t);
        } finally {
            sexec.dispose();
        }
    }

    public BiFunction<String, String, Class> getClassLoaderFunc() {
        return classLoaderFunc;
    }

    public void setClassLoaderFunc(BiFunction<String, String, Class> classLoaderFunc) {
        this.classLoaderFunc = classLoaderFunc;
    }

    /**
     * Inner (non-static) class so that each call reads the enclosing instance's current
     * classLoaderFunc.
     */
    public class ClassUtils {
        public Class loadClass(String pluginName, String className) {
            return classLoaderFunc.apply(pluginName, className);
        }

        public Object newObject(String pluginName, String className, Object... args) {
            // ConstructorUtils picks a constructor that accepts the given arguments, and
            // reflection failures pass through Errors.rethrow().
            return Errors.rethrow().get(() -> {
                Class clz = loadClass(pluginName, className);
                return ConstructorUtils.invokeConstructor(clz, args);
            });
        }

        public Object invoke(String pluginName, String className, String methodName, Object... args) {
            return Errors.rethrow().get(() -> {
                Class clz = loadClass(pluginName, className);
                // Parameter types are taken from the arguments' runtime classes, so a null
                // argument throws NullPointerException, and an Integer argument looks for an
                // Integer parameter, not int.
                Class[] argsClasses = Arrays.stream(args).map(arg -> arg.getClass()).toArray(Class[]::new);
                // getDeclaredMethod finds only methods declared in that class itself, and the null
                // target means the method must be static.
                return clz.getDeclaredMethod(methodName, argsClasses).invoke(null, args);
            });
        }
    }
}
