/*
 * Builds a nested map holding a non-ASCII string, an int, a long, a UUID, a Date and a mixed list,
 * then serializes it with Tightser. The buffer is allocated at the size maxSize returns, written,
 * flipped and read back. It prints the result, whether it equals the input, and the bytes written
 * against that bound.
 */
import com.fennerix.tightser.Tightser;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Writes a nested Map into a buffer sized with Tightser.maxSize
 * and reads it back with Tightser.read. */
public class Example {
	public static void main(String[] args) {
		Map<String, Object> inner = new HashMap<>();
		inner.put("id", UUID.randomUUID());
		inner.put("created", new Date());
		inner.put("tags", Arrays.asList("compact", "fast", 3));

		Map<String, Object> value = new HashMap<>();
		value.put("name", "Grüße");
		value.put("count", 40000);
		value.put("total", 3000000000L);
		value.put("inner", inner);

		ByteBuffer buffer = ByteBuffer.allocate(Tightser.maxSize(value));
		int written = Tightser.write(value, buffer);
		// Flipping sets the limit to the bytes written and the position to zero, so read starts at
		// the first written byte and stops at the last.
		buffer.flip();
		Object back = Tightser.read(buffer);

		System.out.println("read back: " + back);
		System.out.println("equal: " + value.equals(back));
		System.out.println("bytes written: " + written + " of at most " + buffer.capacity());
	}
}
