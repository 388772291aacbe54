// Stand-in for JNLua's LuaState: a Lua stack with JNLua's rules over LuaJ, with only the members
// that the plug-in and its host call. Index 1 is the first argument, -1 the top.
package com.naef.jnlua;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

import java.util.ArrayList;
import java.util.List;

public class LuaState {
	private final Globals globals;
	private final List<LuaValue> stack = new ArrayList<>();

	public LuaState(Globals globals) {
		this.globals = globals;
	}

	/** Host side: a Lua function that calls the Java function with its arguments on a new stack. */
	public LuaValue function(final JavaFunction function) {
		return new VarArgFunction() {
			@Override
			public Varargs invoke(Varargs args) {
				LuaState frame = new LuaState(globals);
				for (int i = 1; i <= args.narg(); i++) {
					frame.stack.add(args.arg(i));
				}
				int results = function.invoke(frame);
				int top = frame.getTop();
				return LuaValue.varargsOf(frame.stack.subList(top - results, top).toArray(new LuaValue[0]));
			}
		};
	}

	private LuaValue get(int index) {
		int position = index > 0 ? index - 1 : stack.size() + index;
		return position < stack.size() ? stack.get(position) : LuaValue.NIL;
	}

	private LuaValue pop() {
		return stack.remove(stack.size() - 1);
	}

	public int getTop() {
		return stack.size();
	}

	public String toString(int index) {
		LuaValue value = get(index);
		return value.isstring() ? value.tojstring() : null;
	}

	public String checkString(int index) {
		return get(index).checkjstring();
	}

	public boolean isString(int index) {
		return get(index).isstring();
	}

	public boolean toBoolean(int index) {
		return get(index).toboolean();
	}

	/** As in Lua's C API, a null string pushes nil. */
	public void pushString(String value) {
		stack.add(value == null ? LuaValue.NIL : LuaValue.valueOf(value));
	}

	public void pushBoolean(boolean value) {
		stack.add(LuaValue.valueOf(value));
	}

	public void pushInteger(int value) {
		stack.add(LuaValue.valueOf(value));
	}

	public void newTable(int arrayCount, int recordCount) {
		stack.add(new LuaTable(arrayCount, recordCount));
	}

	/** Sets field key of the table at index to the top value, and pops that value. */
	public void setField(int index, String key) {
		LuaValue table = get(index);
		table.set(key, pop());
	}

	/** Sets entry key of the table at index to the top value, without metamethods, and pops it. */
	public void rawSet(int index, int key) {
		LuaValue table = get(index);
		table.rawset(key, pop());
	}

	/** Makes a table of the functions under their names the loaded module moduleName, and pushes it. */
	public void register(String moduleName, NamedJavaFunction[] functions) {
		LuaTable module = new LuaTable();
		for (NamedJavaFunction function : functions) {
			module.set(function.getName(), function(function));
		}
		globals.get("package").get("loaded").set(moduleName, module);
		stack.add(module);
	}
}
