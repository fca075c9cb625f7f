package com.cyreria;

/**
 * 
 * 在 GLThread 线程中需要执行的一个方法
 *
 */
public interface GLThreadMethod {
	/**
	 * Returns nothing and declares no checked exceptions, so results need shared state.
	 */
	public abstract void run();
}
