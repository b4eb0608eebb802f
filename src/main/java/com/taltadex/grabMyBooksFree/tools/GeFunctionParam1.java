/*
 * Abstract function object taking one argument of type T, returning nothing.
 */
package com.taltadex.grabMyBooksFree.tools;

public abstract class GeFunctionParam1<T> {
	
	public abstract void execute(T param);

}
