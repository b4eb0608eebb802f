/*
 * Abstract function object mapping two typed arguments to a T_RET result.
 */
package com.taltadex.grabMyBooksFree.tools;

public abstract class GeFunctionReturnParam2<T_RET,T_PARAM1,T_PARAM2> {
	
	public abstract T_RET execute(T_PARAM1 param1,T_PARAM2 param2);
}
