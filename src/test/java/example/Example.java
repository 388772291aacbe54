/*
 * Sets up a LuaJ environment whose require can load Java plug-ins, and runs a Lua script in it as
 * a JUnit test; other tests call runtime() to get the same kind of environment.
 */
package example;

import com.ansca.corona.CoronaEnvironment;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.OneArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the Corona runtime's part under Robolectric: require "NAME" creates NAME.LuaLoader and
 * calls it with NAME as argument 1. Runs example/main.lua, or the file that -Dscript names.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	public static Globals runtime() {
		CoronaEnvironment.setApplicationContext(RuntimeEnvironment.getApplication());
		Globals globals = JsePlatform.standardGlobals();
		final LuaState L = new LuaState(globals);
		LuaValue searchers = globals.get("package").get("searchers");
		// The searcher is added after the standard searchers, so Lua files and library modules are
		// found first; returning a string rather than raising an error lets require go on and add
		// this text to its not-found message.
		searchers.set(searchers.length() + 1, new OneArgFunction() {
			@Override
			public LuaValue call(LuaValue name) {
				try {
					Class<?> loader = Class.forName(name.checkjstring() + ".LuaLoader");
					return L.function((JavaFunction) loader.getDeclaredConstructor().newInstance());
				} catch (ReflectiveOperationException e) {
					return valueOf("\n\tno plug-in " + name + ".LuaLoader");
				}
			}
		});
		return globals;
	}

	@Test
	public void main() {
		runtime().loadfile(System.getProperty("script", "example/main.lua")).call();
	}
}
