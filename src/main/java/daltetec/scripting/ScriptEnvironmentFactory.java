/*
 * Makes JavaScript environments and reads the scripts bundled with the classes. Each call to
 * newScriptEnvironment builds a new ES6 engine and bindings. It then fills them with the
 * configured objects, the runtime name, and one global per configured class, and wraps the engine
 * and bindings in a ScriptEnvironment. getScript loads a classpath resource named after the enum
 * constant and decodes it as UTF-8.
 */
package daltetec.scripting;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

import daltetec.model.RuntimeEnv;

/**
 * Makes script environments for one program: each starts with the given objects as globals and
 * the given classes under their simple names.
 */
public class ScriptEnvironmentFactory {

	private final RuntimeEnv runtimeEnv;
	private final Map<String, Object> objects;
	private final Set<Class> classes;

	public ScriptEnvironmentFactory(RuntimeEnv runtimeEnv, Map<String, Object> objects, Set<Class> classes) {
		this.runtimeEnv = runtimeEnv;
		this.objects = objects;
		this.classes = classes;
	}

	public ScriptEnvironment newScriptEnvironment() {
		// A new engine per call means globals that scripts define in one environment are not seen
		// in another.
		ScriptEngine engine = new NashornScriptEngineFactory().getScriptEngine("--language=es6");
		Bindings bindings = engine.createBindings();
		bindings.putAll(objects);
		// Put after putAll, so an entry named "runtimeEnv" in objects is replaced by this name
		// string.
		bindings.put("runtimeEnv", runtimeEnv.name());
		for (Class c : classes) {
			try {
				// For a class a.b.Foo this evaluates "this['Foo'] = Java.type('a.b.Foo');". Of two
				// classes with the same simple name, the later one in the set's order wins.
				engine.eval("this['" + c.getSimpleName() + "'] = Java.type('" + c.getName() + "');", bindings);
			} catch (ScriptException ex) {
				throw new IllegalStateException("Cannot expose class " + c.getName() + " to scripts", ex);
			}
		}
		return new ScriptEnvironment(engine, bindings);
	}

	/**
	 * @return the text of a script shipped with the product
	 */
	public static String getScript(DefaultScript script) {
		// The name is resolved next to this class, e.g. constant X gives "X.js" in the same
		// package folder.
		try (InputStream in = ScriptEnvironmentFactory.class.getResourceAsStream(script.name() + ".js")) {
			if (in == null) {
				throw new IllegalStateException("Missing default script " + script);
			}
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException ex) {
			throw new IllegalStateException("Cannot read default script " + script, ex);
		}
	}
}
