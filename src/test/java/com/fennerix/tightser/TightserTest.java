/*
 * Tests Tightser round trips against one 1024-byte buffer. Each test writes values, flips the
 * buffer, reads them back, and checks both the value and that the reader's position ends where the
 * writer's did. Tables of sizes fix how many bytes each integer range takes. A fallback serializer
 * shows how an unknown type is written and then read by hand. Other tests check that maxSize
 * bounds each write, and that bad type ids, mismatched types and impossible lengths raise
 * TightserException with known message prefixes.
 */
package com.fennerix.tightser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;

public class TightserTest {
	private final ByteBuffer buffer = ByteBuffer.allocate(1024);

	/** A type of the test's own, written by a fallback serializer under id 100. */
	static class Point {
		final int x, y;

		Point(int x, int y) {
			this.x = x;
			this.y = y;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof Point && ((Point)o).x == x && ((Point)o).y == y;
		}

		@Override
		public int hashCode() {
			return 31 * x + y;
		}
	}

	static final byte POINT_ID = 100;

	/**
	 * Only the start of the message is compared, and a call that returns normally fails the test.
	 */
	private void assertThrows(String message, Runnable call) {
		try {
			call.run();
			fail("expected TightserException");
		} catch(TightserException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith(message));
		}
	}

	@Test
	public void intsRoundTripInEachForm() {
		// 0, 1 and -1 take one byte, 200 and -200 take two, 40000 and -40000 take three, and 70000
		// and Integer.MIN_VALUE take five.
		int[] values = {0, 1, -1, 200, -200, 40000, -40000, 70000, Integer.MIN_VALUE};
		int[] sizes = {1, 1, 1, 2, 2, 3, 3, 5, 5};
		for(int i = 0; i < values.length; i++) {
			buffer.clear();
			// The returned count, the write position and the read position must all agree, so
			// reader and writer use the same length for each form.
			assertEquals(sizes[i], Tightser.writeInt(values[i], buffer));
			assertEquals(sizes[i], buffer.position());
			buffer.flip();
			assertEquals(values[i], Tightser.readInt(buffer));
			assertEquals(sizes[i], buffer.position());
		}
	}

	@Test
	public void longsRoundTripInEachForm() {
		// Longs add a nine-byte form: 3000000000 still fits in five bytes, but 1L << 40 and
		// Long.MIN_VALUE need nine.
		long[] values = {0, 1, -1, 200, -200, 40000, -40000, 3000000000L, -3000000000L, 1L << 40, Long.MIN_VALUE};
		int[] sizes = {1, 1, 1, 2, 2, 3, 3, 5, 5, 9, 9};
		for(int i = 0; i < values.length; i++) {
			buffer.clear();
			assertEquals(sizes[i], Tightser.writeLong(values[i], buffer));
			assertEquals(sizes[i], buffer.position());
			buffer.flip();
			assertEquals(values[i], Tightser.readLong(buffer));
			assertEquals(sizes[i], buffer.position());
		}
	}

	@Test
	public void stringsRoundTrip() {
		String text = "Grüße, 日本 \uD83D\uDE00";
		Tightser.writeString(null, buffer);
		Tightser.writeString("", buffer);
		int written = Tightser.writeString(text, buffer);
		buffer.flip();
		assertNull(Tightser.readString(buffer));
		// The empty string comes back as the shared constant rather than a new instance.
		assertSame(Tightser.EMPTY_STRING, Tightser.readString(buffer));
		assertEquals(text, Tightser.readString(buffer));
		// Null and the empty string take one byte each, so the reader ends at 2 plus the text's
		// byte count.
		assertEquals(1 + 1 + written, buffer.position());
	}

	@Test
	public void byteArraysRoundTrip() {
		byte[] bytes = {1, -2, 3, 127, -128};
		Tightser.writeByteArray(null, buffer);
		Tightser.writeByteArray(new byte[0], buffer);
		// Five payload bytes cost eight bytes in all.
		assertEquals(1 + 2 + bytes.length, Tightser.writeByteArray(bytes, buffer));
		buffer.flip();
		assertNull(Tightser.readByteArray(buffer));
		assertSame(Tightser.EMPTY_BYTEARR, Tightser.readByteArray(buffer));
		assertArrayEquals(bytes, Tightser.readByteArray(buffer));
	}

	@Test
	public void nestedMapOfEachSupportedTypeRoundTrips() {
		Map<Object, Object> inner = new HashMap<>();
		inner.put("set", new HashSet<>(Arrays.asList(1, "two", 3L)));
		inner.put(7, new ArrayList<>());
		inner.put(8, new HashSet<>());
		inner.put(9, new HashMap<>());
		Map<Object, Object> map = new HashMap<>();
		map.put("byte", (byte)-5);
		map.put("short", (short)-30000);
		map.put("int", 123456);
		map.put("long", 5L);
		map.put("float", 1.5f);
		map.put("double", -2.25);
		map.put("date", new Date(1234567890123L));
		map.put(true, false);
		map.put("uuid", UUID.randomUUID());
		// A key mapped to null must come back as a present key, because map equality checks
		// containsKey for null values.
		map.put("null", null);
		map.put("list", Arrays.asList("a", 1, inner));
		int written = Tightser.write(map, buffer);
		assertEquals(buffer.position(), written);
		buffer.flip();
		Map<?, ?> back = (Map<?, ?>)Tightser.read(buffer);
		assertEquals(map, back);
		// Small longs are not narrowed: 5L is read back as a Long, not an Integer.
		assertEquals(Long.class, back.get("long").getClass());
		assertEquals(written, buffer.position());

		// Without a fallback serializer, a type Tightser does not handle is refused.
		assertThrows("Unsupported type", () -> Tightser.write(new Point(1, 2), buffer));
	}

	@Test
	public void customTypeGoesThroughFallbackSerializer() {
		// The fallback writes its own id byte and then both coordinates, and it returns the full
		// byte count, which Tightser checks.
		TightserSerializer points = (obj, buf) -> {
			Point p = (Point)obj;
			buf.put(POINT_ID);
			return 1 + Tightser.writeInt(p.x, buf) + Tightser.writeInt(p.y, buf);
		};
		List<Object> list = Arrays.asList("a", new Point(3, -400), 7);
		int written = Tightser.write(list, buffer, points);
		assertEquals(buffer.position(), written);
		buffer.flip();

		// The list header is read by hand so that each element's id byte can be inspected first.
		// POINT_ID is decoded here, and other ids go to read(id, buffer).
		assertEquals(TightserType.LIST, Tightser.readType(buffer));
		List<Object> back = new ArrayList<>();
		for(int i = Tightser.readInt(buffer); i > 0; i--) {
			byte id = buffer.get();
			if(id == POINT_ID) {
				back.add(new Point(Tightser.readInt(buffer), Tightser.readInt(buffer)));
			} else {
				back.add(Tightser.read(id, buffer));
			}
		}
		assertEquals(list, back);

		buffer.clear();
		// Returning 0 is rejected as nothing written, and returning 2 after putting one byte is
		// rejected as a wrong count.
		assertThrows("Nothing written", () -> Tightser.write(new Point(1, 2), buffer, (obj, buf) -> 0));
		assertThrows("Wrong byte count", () -> Tightser.write(new Point(1, 2), buffer, (obj, buf) -> {
			buf.put(POINT_ID);
			return 2;
		}));
	}

	@Test
	public void maxSizeBoundsWhatIsWritten() {
		Object[] values = {
			"Grüße \uD83D\uDE00 日本",
			new byte[300],
			Arrays.asList(Collections.singletonMap("k", Integer.MIN_VALUE), new HashSet<>(Arrays.asList(Long.MIN_VALUE, "x")))
		};
		for(Object value: values) {
			buffer.clear();
			// maxSize must never undercount for a multi-byte string, a 300-byte array, or nested
			// collections holding minimum ints and longs.
			assertTrue(Tightser.maxSize(value) >= Tightser.write(value, buffer));
		}
		assertThrows("Unsupported type", () -> Tightser.maxSize(new Point(1, 2)));
	}

	@Test
	public void parseTypeMapsIdsAndRejectsUnknownOnes() {
		// Id 1 is NULL and 37 is BYTEARR_EMPTY, while 0, 38 and -56 are unknown.
		assertEquals(TightserType.NULL, Tightser.parseType((byte)1));
		assertEquals(TightserType.BYTEARR_EMPTY, Tightser.parseType((byte)37));
		for(byte id: new byte[] {0, 38, -56}) {
			assertThrows("Not a known type ID", () -> Tightser.parseType(id));
		}
	}

	@Test
	public void corruptInputIsRejected() {
		Tightser.writeString("abc", buffer);
		buffer.flip();
		// A string's type byte is not an integer form, so readInt refuses it rather than
		// reinterpreting the bytes.
		assertThrows("Not a integer type", () -> Tightser.readInt(buffer));

		// A LIST claiming 5 elements with only 4 bytes left.
		ByteBuffer list = ByteBuffer.wrap(new byte[] {TightserType.LIST.id, TightserType.INT_BYTE.id, 5, 1, 1, 1, 1});
		// Five elements need at least five bytes, and only four remain after the count.
		assertThrows("Invalid length", () -> Tightser.read(list));

		// A MAP claiming 3 entries with 5 bytes left: enough for 3 bytes, not for 3 entries.
		ByteBuffer map = ByteBuffer.wrap(new byte[] {TightserType.MAP.id, TightserType.INT_BYTE.id, 3, 1, 1, 1, 1, 1});
		// Each entry needs a key and a value, so 3 entries need at least 6 bytes. The check must
		// count entries, not just bytes.
		assertThrows("Invalid length", () -> Tightser.read(map));
	}
}
