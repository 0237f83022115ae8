package daltetec.scripting;

import java.util.List;

import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

/**
 * Runs scripts in an environment and then calls the functions they (or earlier scripts of the
 * same environment) define.
 */
public class ScriptExecutor {

	private ScriptEnvironment senv;
	private final List<String> scripts;
	private boolean evaluated;

	public ScriptExecutor(ScriptEnvironment senv, List<String> scripts) {
		this.senv = senv;
		this.scripts = scripts;
	}

	/**
	 * @throws ScriptingException when a script fails, the function is not defined or throws
	 */
	public ScriptObject callFunction(String name, Object[] args) throws ScriptingException {
		if (senv == null) {
			throw new ScriptingException("Script executor has been disposed");
		}
		Object fn;
		synchronized (senv) {
			if (!evaluated) {
				for (String script : scripts) {
					try {
						senv.engine.eval(script, senv.bindings);
					} catch (ScriptException ex) {
						throw new ScriptingException("Script error: " + ex.getMessage(), ex);
					}
				}
				evaluated = true;
			}
			fn = senv.bindings.get(name);
		}
		if (!(fn instanceof ScriptObjectMirror) || !((ScriptObjectMirror) fn).isFunction()) {
			throw new ScriptingException("Script function not defined: " + name);
		}
		try {
			return new ScriptObject(((ScriptObjectMirror) fn).call(null, args));
		} catch (RuntimeException ex) {
			throw new ScriptingException(String.format("Script function %s failed: %s", name, ex.getMessage()), ex);
		}
	}

	public void dispose() {
		senv = null;
	}
}
