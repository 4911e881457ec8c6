package com.fennerix.tightser;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Serialize data in a somewhat compact and easy to parse format.
 * Every value starts with a type id byte. Common values such as null,
 * empty strings, empty lists, sets and maps are written as that single
 * byte. Ints take 1-5 bytes and longs 1-9 bytes, depending on the value. */
public class Tightser {
	public static final Charset CHARSET = Charset.forName("UTF-8");
	/**
	 * This distinct instance is shared by every empty string read back.
	 */
	public static final String EMPTY_STRING = new String("");
	public static final byte[] EMPTY_BYTEARR = new byte[0];

	/**
	 * values() returns a new copy of the array on each call, so it is cached once here.
	 */
	private static final TightserType[] tightserTypes = TightserType.values();

	/** Write an int in 1-5 bytes depending on size.
	 * Writes the type id byte, then nothing for 0, 1 and -1,
	 * 1 byte if the magnitude is at most 255, 2 bytes(big-endian)
	 * if it is at most 65535 and 4 bytes otherwise. Returns bytes written. */
	public static int writeInt(int value, ByteBuffer buffer) {
		if(value < 0) {
			if(value == -1) {
				buffer.put(TightserType.INT_ONE_NEG.id);
				return 1;
			} else if(value == Integer.MIN_VALUE) {
				buffer.put(TightserType.INT.id);
				buffer.putInt(value);
				return 5;
			}
			// This is reached only after MIN_VALUE is handled, so value now holds a positive
			// magnitude.
			value = -value;
			if(value <= 255) {
				buffer.put(TightserType.INT_BYTE_NEG.id);
				buffer.put((byte)(value & 0xFF));
				return 2;
			} else if(value <= 65535) {
				buffer.put(TightserType.INT_SHORT_NEG.id);
				// Magnitudes up to 65535 do not fit a signed short, but the reader masks with
				// 0xFFFF, so 40000 is stored as -25536 and read back as 40000.
				buffer.putShort((short)(value & 0xFFFF));
				return 3;
			} else {
				buffer.put(TightserType.INT.id);
				// Negating again restores the original negative value for the full 4 byte form.
				buffer.putInt(-value);
				return 5;
			}
		} else {
			if(value == 0) {
				buffer.put(TightserType.INT_ZERO.id);
				return 1;
			} else if(value == 1) {
				buffer.put(TightserType.INT_ONE.id);
				return 1;
			} else if(value <= 255) {
				buffer.put(TightserType.INT_BYTE.id);
				buffer.put((byte)(value & 0xFF));
				return 2;
			} else if(value <= 65535) {
				buffer.put(TightserType.INT_SHORT.id);
				buffer.putShort((short)(value & 0xFFFF));
				return 3;
			} else {
				buffer.put(TightserType.INT.id);
				buffer.putInt(value);
				return 5;
			}
		}
	}

	/** Read int written with writeInt. */
	public static int readInt(ByteBuffer buffer) {
		final TightserType type = readType(buffer);
		switch(type) {
		case INT_ZERO:
			return 0;
		case INT_ONE:
			return 1;
		case INT_ONE_NEG:
			return -1;
		case INT_BYTE:
			// Masking undoes sign extension, so a stored byte of 200 reads as 200 rather than -56.
			return buffer.get() & 0xFF;
		case INT_BYTE_NEG:
			return -(buffer.get() & 0xFF);
		case INT_SHORT:
			return buffer.getShort() & 0xFFFF;
		case INT_SHORT_NEG:
			return -(buffer.getShort() & 0xFFFF);
		case INT:
			return buffer.getInt();
		default:
			throw new TightserException("Not a integer type: " + type);
		}
	}

	/** Write a long in 1-9 bytes depending on size.
	 * Writes the type id byte, then nothing for 0, 1 and -1,
	 * 1 byte if the magnitude is at most 255, 2 bytes if it is
	 * at most 65535, 4 bytes if it is at most 4294967295
	 * and 8 bytes otherwise. Returns bytes written. */
	public static int writeLong(long value, ByteBuffer buffer) {
		if(value < 0) {
			if(value == -1) {
				buffer.put(TightserType.LONG_ONE_NEG.id);
				return 1;
			} else if(value == Long.MIN_VALUE) {
				buffer.put(TightserType.LONG.id);
				buffer.putLong(value);
				return 9;
			} else {
				value = -value;
				if(value <= 255) {
					buffer.put(TightserType.LONG_BYTE_NEG.id);
					buffer.put((byte)(value & 0xFF));
					return 2;
				} else if(value <= 65535) {
					buffer.put(TightserType.LONG_SHORT_NEG.id);
					buffer.putShort((short)(value & 0xFFFF));
					return 3;
				} else if(value <= 4294967295L) {
					buffer.put(TightserType.LONG_INT_NEG.id);
					// Keeps the low 32 bits; 3000000000 is stored as -1294967296, and the reader's
					// 0xFFFFFFFFL mask gives 3000000000 back.
					buffer.putInt((int)(value & 0xFFFFFFFF));
					return 5;
				} else {
					buffer.put(TightserType.LONG.id);
					buffer.putLong(-value);
					return 9;
				}
			}
		} else {
			if(value == 0) {
				buffer.put(TightserType.LONG_ZERO.id);
				return 1;
			} else if(value == 1) {
				buffer.put(TightserType.LONG_ONE.id);
				return 1;
			} else if(value <= 255) {
				buffer.put(TightserType.LONG_BYTE.id);
				buffer.put((byte)(value & 0xFF));
				return 2;
			} else if(value <= 65535) {
				buffer.put(TightserType.LONG_SHORT.id);
				buffer.putShort((short)(value & 0xFFFF));
				return 3;
			} else if(value <= 4294967295L) {
				buffer.put(TightserType.LONG_INT.id);
				buffer.putInt((int)(value & 0xFFFFFFFF));
				return 5;
			} else {
				buffer.put(TightserType.LONG.id);
				buffer.putLong(value);
				return 9;
			}
		}
	}

	/** Read long written with writeLong. */
	public static long readLong(ByteBuffer buffer) {
		final TightserType type = readType(buffer);
		switch(type) {
		case LONG_ZERO:
			return 0;
		case LONG_ONE:
			return 1;
		case LONG_ONE_NEG:
			return -1;
		case LONG_BYTE:
			return buffer.get() & 0xFF;
		case LONG_BYTE_NEG:
			return -(buffer.get() & 0xFF);
		case LONG_SHORT:
			return buffer.getShort() & 0xFFFF;
		case LONG_SHORT_NEG:
			return -(buffer.getShort() & 0xFFFF);
		case LONG_INT:
			return buffer.getInt() & 0xFFFFFFFFL;
		case LONG_INT_NEG:
			return -(buffer.getInt() & 0xFFFFFFFFL);
		case LONG:
			return buffer.getLong();
		default:
			throw new TightserException("Not a long type: " + type);
		}
	}

	/** Write string. Handles null and
	 * empty strings particularly efficiently by writing just a
	 * single byte(type id). Normal strings are prefixed by
	 * int encoded byte array length. Returns bytes written. */
	public static int writeString(String value, ByteBuffer buffer) {
		if(value == null) {
			buffer.put(TightserType.NULL.id);
			return 1;
		} else if(value.isEmpty()) {
			buffer.put(TightserType.STRING_EMPTY.id);
			return 1;
		} else {
			buffer.put(TightserType.STRING.id);
			final byte[] data = value.getBytes(CHARSET);
			// The length is a full writeInt value with its own type id byte, and readLength reads
			// it back through readInt.
			final int len = writeInt(data.length, buffer);
			buffer.put(data);
			return 1 + len + data.length;
		}
	}

	/** Read string written with writeString(). */
	public static String readString(ByteBuffer buffer) {
		final TightserType type = readType(buffer);
		switch(type) {
		case NULL:
			return null;
		case STRING:
			// readLength rejects a length larger than the remaining bytes before the array is
			// allocated.
			byte[] data = new byte[readLength(buffer, 1)];
			buffer.get(data);
			return new String(data, CHARSET);
		case STRING_EMPTY:
			return EMPTY_STRING;
		default:
			throw new TightserException("Not a string type: " + type);
		}
	}

	/** Write byte array. Handles null and empty byte arrays by
	 * writing a single byte(type id) for them. Normal byte arrays
	 * are prefixed by int encoded length. Returns bytes written. */
	public static int writeByteArray(byte[] bytes, ByteBuffer buffer) {
		if(bytes == null) {
			buffer.put(TightserType.NULL.id);
			return 1;
		} else if(bytes.length == 0) {
			buffer.put(TightserType.BYTEARR_EMPTY.id);
			return 1;
		} else {
			buffer.put(TightserType.BYTEARR.id);
			final int len = writeInt(bytes.length, buffer);
			buffer.put(bytes);
			return 1 + len + bytes.length;
		}
	}

	/** Read byte array written with writeByteArray(). */
	public static byte[] readByteArray(ByteBuffer buffer) {
		final TightserType type = readType(buffer);
		switch(type) {
		case NULL:
			return null;
		case BYTEARR:
			byte[] data = new byte[readLength(buffer, 1)];
			buffer.get(data);
			return data;
		case BYTEARR_EMPTY:
			return EMPTY_BYTEARR;
		default:
			throw new TightserException("Not a byte array type: " + type);
		}
	}

	/** Get maximum size for given string. */
	public static int maxSize(String value) {
		if(value == null) {
			return 1;
		} else if(value.isEmpty()) {
			return 1;
		} else {
			// One type byte, at most 5 bytes of length, and at most 3 UTF-8 bytes per UTF-16 char.
			// A surrogate pair is 2 chars and 4 bytes, so it stays within the bound.
			return 1 + 5 + value.length() * 3;
		}
	}

	/** Get maximum size for given byte array. */
	public static int maxSize(byte[] arr) {
		if(arr == null) {
			return 1;
		} else if(arr.length == 0) {
			return 1;
		} else {
			return 1 + 5 + arr.length;
		}
	}

	/** Get maximum size for given object. */
	public static int maxSize(Object obj) {
		if(obj == null) {
			return 1;
		} else if(obj instanceof String) {
			return maxSize((String)obj);
		} else if(obj instanceof byte[]) {
			return maxSize((byte[])obj);
		} else if(obj instanceof Byte) {
			return 1+1;
		} else if(obj instanceof Short) {
			return 1+2;
		} else if(obj instanceof Integer) {
			// 5 bytes is the largest form writeInt produces.
			return 1+4;
		} else if(obj instanceof Long) {
			return 1+8;
		} else if(obj instanceof Float) {
			return 1+4;
		} else if(obj instanceof Double) {
			return 1+8;
		} else if(obj instanceof Date) {
			return 1+8;
		} else if(obj instanceof Boolean) {
			return 1;
		} else if(obj instanceof UUID) {
			return 1+2*8;
		} else if(obj instanceof List) {
			final List<?> list = (List<?>)obj;
			if(list.isEmpty()) {
				return 1;
			} else {
				// One type byte plus at most 5 bytes for the size, followed by the bound of each
				// element.
				int max = 1+5;
				for(Object o: list) {
					max += maxSize(o);
				}
				return max;
			}
		} else if(obj instanceof Set) {
			final Set<?> set = (Set<?>)obj;
			if(set.isEmpty()) {
				return 1;
			} else {
				int max = 1+5;
				for(Object o: set) {
					max += maxSize(o);
				}
				return max;
			}
		} else if(obj instanceof Map) {
			final Map<?, ?> map = (Map<?, ?>)obj;
			if(map.isEmpty()) {
				return 1;
			} else {
				int max = 1+5;
				for(Map.Entry<?, ?> e: map.entrySet()) {
					max += maxSize(e.getKey()) + maxSize(e.getValue());
				}
				return max;
			}
		} else {
			// Types written only through a fallback serializer have no size bound here.
			throw new TightserException("Unsupported type: " + obj.getClass().getName() + " " + obj);
		}
	}

	/** Write an Object. May not support all objects. */
	public static int write(Object obj, ByteBuffer buffer) {
		return write(obj, buffer, null);
	}

	/** Write an Object, using a fallback TightserSerializer
	 * implementation for types not handled here. The fallback
	 * must write at least one byte and return exactly the number
	 * of bytes it moved the buffer position.
	 * @throws TightserException if type of obj not supported,
	 * if fallbackSerializer writes not a single byte
	 * or writes more or less than its return value says */
	public static int write(Object obj, ByteBuffer buffer, TightserSerializer fallbackSerializer) {
		if(obj == null) {
			buffer.put(TightserType.NULL.id);
			return 1;
		} else if(obj instanceof String) {
			return writeString((String)obj, buffer);
		} else if(obj instanceof Byte) {
			buffer.put(TightserType.BYTE.id);
			buffer.put((byte)obj);
			return 2;
		} else if(obj instanceof Short) {
			buffer.put(TightserType.SHORT.id);
			buffer.putShort((short)obj);
			return 3;
		} else if(obj instanceof Integer) {
			return writeInt((int)obj, buffer);
		} else if(obj instanceof Long) {
			return writeLong((long)obj, buffer);
		} else if(obj instanceof Float) {
			buffer.put(TightserType.FLOAT.id);
			buffer.putFloat((float)obj);
			return 5;
		} else if(obj instanceof Double) {
			buffer.put(TightserType.DOUBLE.id);
			buffer.putDouble((double)obj);
			return 9;
		} else if(obj instanceof Date) {
			buffer.put(TightserType.DATE.id);
			// Dates are stored as epoch milliseconds in a fixed 8 bytes, without the compact long
			// forms.
			buffer.putLong(((Date)obj).getTime());
			return 9;
		} else if(obj instanceof Boolean) {
			if((boolean)obj) {
				buffer.put(TightserType.BOOL_TRUE.id);
			} else {
				buffer.put(TightserType.BOOL_FALSE.id);
			}
			return 1;
		} else if(obj instanceof UUID) {
			final UUID uuid = (UUID)obj;
			buffer.put(TightserType.UUID.id);
			buffer.putLong(uuid.getMostSignificantBits());
			buffer.putLong(uuid.getLeastSignificantBits());
			return 17;
		} else if(obj instanceof List) {
			final List<?> list = (List<?>)obj;
			if(list.isEmpty()) {
				buffer.put(TightserType.LIST_EMPTY.id);
				return 1;
			} else {
				buffer.put(TightserType.LIST.id);
				int written = 1;
				written += writeInt(list.size(), buffer);
				for(Object o: list) {
					// Nested elements get the same fallback, so custom types may appear inside
					// collections.
					written += write(o, buffer, fallbackSerializer);
				}
				return written;
			}
		} else if(obj instanceof Set) {
			final Set<?> set = (Set<?>)obj;
			if(set.isEmpty()) {
				buffer.put(TightserType.SET_EMPTY.id);
				return 1;
			} else {
				buffer.put(TightserType.SET.id);
				int written = 1;
				written += writeInt(set.size(), buffer);
				for(Object o: set) {
					written += write(o, buffer, fallbackSerializer);
				}
				return written;
			}
		} else if(obj instanceof Map) {
			final Map<?, ?> map = (Map<?, ?>)obj;
			if(map.isEmpty()) {
				buffer.put(TightserType.MAP_EMPTY.id);
				return 1;
			} else {
				buffer.put(TightserType.MAP.id);
				int written = 1;
				written += writeInt(map.size(), buffer);
				for(Map.Entry<?, ?> e: map.entrySet()) {
					written += write(e.getKey(), buffer, fallbackSerializer);
					written += write(e.getValue(), buffer, fallbackSerializer);
				}
				return written;
			}
		} else if(obj instanceof byte[]) {
			return writeByteArray((byte[])obj, buffer);
		} else if(fallbackSerializer != null) {
			final int pos = buffer.position();
			// The checks below compare buffer positions, so the fallback must leave the position
			// right after the bytes it wrote.
			final int ret = fallbackSerializer.write(obj, buffer);
			//Sanity check.
			if(buffer.position() == pos) {
				throw new TightserException("Nothing written by fallback serializer for type: " + obj.getClass().getName() + " " + obj);
			} else if(ret != (buffer.position() - pos)) {
				throw new TightserException("Wrong byte count returned by fallback serializer for type: " + obj.getClass().getName() + " " + obj + " (got:" + ret + " expected: " + (buffer.position() - pos) +")");
			} else {
				return ret;
			}
		} else {
			throw new TightserException("Unsupported type: " + obj.getClass().getName() + " " + obj);
		}
	}

	/** Read a generic type. */
	public static Object read(ByteBuffer buffer) throws TightserException {
		// This consumes the type byte before dispatching on it.
		return read(buffer.get(), buffer);
	}

	/** Read a generic type, with a type id read
	 * in some other way (useful when dealing with custom types). */
	public static Object read(byte type, ByteBuffer buffer) throws TightserException {
		switch(parseType(type)) {
		case NULL:
			return null;
		case STRING:
			byte[] data = new byte[readLength(buffer, 1)];
			buffer.get(data);
			return new String(data, CHARSET);
		case STRING_EMPTY:
			return EMPTY_STRING;
		case BYTE:
			return buffer.get();
		case SHORT:
			return buffer.getShort();
		case INT_ZERO:
			return 0;
		case INT_ONE:
			return 1;
		case INT_ONE_NEG:
			return -1;
		case INT_BYTE:
			return buffer.get() & 0xFF;
		case INT_BYTE_NEG:
			return -(buffer.get() & 0xFF);
		case INT_SHORT:
			return buffer.getShort() & 0xFFFF;
		case INT_SHORT_NEG:
			return -(buffer.getShort() & 0xFFFF);
		case INT:
			return buffer.getInt();
		case LONG_ZERO:
			// Each long case produces a long before boxing, so the generic reader returns a Long,
			// never an Integer, for values written by writeLong.
			return 0L;
		case LONG_ONE:
			return 1L;
		case LONG_ONE_NEG:
			return -1L;
		case LONG_BYTE:
			return (long)(buffer.get() & 0xFF);
		case LONG_BYTE_NEG:
			return -(long)(buffer.get() & 0xFF);
		case LONG_SHORT:
			return (long)(buffer.getShort() & 0xFFFF);
		case LONG_SHORT_NEG:
			return -(long)(buffer.getShort() & 0xFFFF);
		case LONG_INT:
			return buffer.getInt() & 0xFFFFFFFFL;
		case LONG_INT_NEG:
			return -(buffer.getInt() & 0xFFFFFFFFL);
		case LONG:
			return buffer.getLong();
		case FLOAT:
			return buffer.getFloat();
		case DOUBLE:
			return buffer.getDouble();
		case DATE:
			return new Date(buffer.getLong());
		case BOOL_TRUE:
			return true;
		case BOOL_FALSE:
			return false;
		case UUID:
			// Java evaluates arguments left to right, so the most significant half is read first,
			// matching the write order.
			return new UUID(buffer.getLong(), buffer.getLong());
		case LIST: {
			final int len = readLength(buffer, 1);
			final List<Object> list = new ArrayList<Object>(len);
			for(int i = 0; i < len; i++) {
				// Elements go through read(ByteBuffer), so each element must carry an id known to
				// TightserType.
				list.add(read(buffer));
			}
			return list;
		}
		case LIST_EMPTY:
			// The shared empty collections are immutable, so an empty list, set or map read back
			// cannot be added to.
			return Collections.EMPTY_LIST;
		case SET: {
			final int len = readLength(buffer, 1);
			// Equal elements collapse, so the set can end up smaller than len.
			final Set<Object> set = new HashSet<Object>(len);
			for(int i = 0; i < len; i++) {
				set.add(read(buffer));
			}
			return set;
		}
		case SET_EMPTY:
			return Collections.EMPTY_SET;
		case MAP: {
			// Each map entry is a key and a value, each at least one type byte, so an entry takes
			// at least 2 bytes.
			final int len = readLength(buffer, 2);
			final Map<Object, Object> map = new HashMap<Object, Object>(len);
			for(int i = 0; i < len; i++) {
				// The key is read before the value. If a key repeats, the last value is kept.
				map.put(read(buffer), read(buffer));
			}
			return map;
		}
		case MAP_EMPTY:
			return Collections.EMPTY_MAP;
		case BYTEARR:
			byte[] arr = new byte[readLength(buffer, 1)];
			buffer.get(arr);
			return arr;
		case BYTEARR_EMPTY:
			return EMPTY_BYTEARR;
		default:
			throw new TightserException("Unhandled type: " + type);
		}
		
	}
	
	/** Read an int encoded length and check that the remaining
	 * buffer can hold that many elements of at least the given size. */
	private static int readLength(ByteBuffer buffer, int minBytesPerElement) {
		final int len = readInt(buffer);
		// Dividing the remaining bytes by the minimum element size cannot overflow, and it rejects
		// a corrupt length before any array is allocated; with 10 bytes left and 2 bytes per map
		// entry, at most 5 entries pass.
		if(len < 0 || len > buffer.remaining() / minBytesPerElement) {
			throw new TightserException("Invalid length: " + len);
		}
		return len;
	}

	/** Parse a type identifier byte.
	 * @see TightserType */
	public static TightserType parseType(byte type) throws TightserException {
		try {
			// Ids start at 1, so byte 0 gives index -1, and a byte above 127 is negative; both end
			// in the catch below.
			return tightserTypes[type - 1];
		} catch(IndexOutOfBoundsException e) {
			throw new TightserException("Not a known type ID: " + type);
		}
	}

	/** Read a type identifier byte.
	 * @see TightserType */
	public static TightserType readType(ByteBuffer buffer) throws TightserException {
		return parseType(buffer.get());
	}
}
