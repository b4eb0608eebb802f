/*
 * Abstract function object mapping one T_PARAM argument to a T_RET result.
 */
package com.taltadex.grabMyBooksFree.tools;

public abstract class GeFunctionReturnParam1<T_RET,T_PARAM> {
	
	public abstract T_RET execute(T_PARAM param);
}
