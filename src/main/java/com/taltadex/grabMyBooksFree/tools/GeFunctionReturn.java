/*
 * Abstract function object with no arguments that produces a value of type T.
 */
package com.taltadex.grabMyBooksFree.tools;

public abstract class GeFunctionReturn<T> {
	
	public abstract T execute();

}
