package com.fennerix.tightser;

import java.nio.ByteBuffer;

/** Implementation of this interface can be used with the generic
 * tightser write method to write non-standard types.
 * @see Tightser#write(Object, ByteBuffer, TightserSerializer) */
public interface TightserSerializer {
	/** Should write object to buffer, starting at the current
	 * buffer position. Writing nothing, or returning a count
	 * different from the bytes actually written, results in
	 * an exception in the calling code.
	 * @return amount of actual bytes written to buffer. */
	public abstract int write(Object obj, ByteBuffer buffer);
}
