/*
 * Abstract function object taking two typed arguments and returning nothing.
 */
package com.taltadex.grabMyBooksFree.tools;

public abstract class GeFunctionParam2<T_PARAM1,T_PARAM2> {
	
	public abstract void execute(T_PARAM1 param1,T_PARAM2 param2);
}
