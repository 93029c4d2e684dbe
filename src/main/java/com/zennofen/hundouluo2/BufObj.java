/*
 * Groups a byte array, a size and a ByteBuffer in one plain holder.
 */
package com.zennofen.hundouluo2;

import java.nio.ByteBuffer;

public class BufObj {
	public byte[] byteArray ;
	public int size; 
	public ByteBuffer dbuffer;
}
