/*
 * Abstract function object taking three typed arguments and returning nothing.
 */
package com.taltadex.grabMyBooksFree.tools;

public abstract class GeFunctionParam3<T_PARAM1, T_PARAM2, T_PARAM3> {
	
	public abstract void execute(T_PARAM1 param1,T_PARAM2 param2, T_PARAM3 param3);
	
}
