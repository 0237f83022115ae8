package daltetec.scripting;

import javax.script.Bindings;
import javax.script.ScriptEngine;

/**
 * A JavaScript global scope: the objects and classes it was made with, and whatever the scripts
 * run in it have defined (e.g. functions that later scripts call).
 */
public class ScriptEnvironment {

	final ScriptEngine engine;
	final Bindings bindings;

	ScriptEnvironment(ScriptEngine engine, Bindings bindings) {
		this.engine = engine;
		this.bindings = bindings;
	}
}
