/*
 * Abstract function object taking four typed arguments, in declared order, and returning nothing.
 */
package com.taltadex.grabMyBooksFree.tools;

public abstract class GeFunctionParam4<T_PARAM1,
									   T_PARAM2,
									   T_PARAM3,
									   T_PARAM4> {
	
	public abstract void execute(T_PARAM1 param1,
								 T_PARAM2 param2,
								 T_PARAM3 param3,
								 T_PARAM4 param4);
	
}
