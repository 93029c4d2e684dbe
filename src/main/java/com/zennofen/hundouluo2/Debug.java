/*
 * Holds a single static flag, false by default, readable program-wide.
 */
package com.zennofen.hundouluo2;

public class Debug {
	public static boolean DEBUG_PERFORMACE = false;
}
