// Stand-in for JNLua's JavaFunction: a Java function that Lua calls.
package com.naef.jnlua;

public interface JavaFunction {
	/** Reads its arguments from the stack and returns how many values at the top it gives back. */
	int invoke(LuaState L);
}
