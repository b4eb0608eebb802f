/*
 * Abstract function object with no arguments and no result, run through execute.
 */
package com.taltadex.grabMyBooksFree.tools;

public abstract class GeFunction {
	
	public abstract void execute();
}
