package com.fennerix.tightser;

/** Type identifiers written before each value.
 * Tightser.parseType maps an id to values()[id - 1], so the
 * declared order of the elements must match their ids. */
public enum TightserType {
	/**
	 * Ids start at 1 and must stay consecutive in declared order. Above 127 a byte is negative, so
	 * parseType could not accept such an id.
	 */
	NULL((byte)1),
	STRING((byte)2),
	STRING_EMPTY((byte)3),
	BYTE((byte)4),
	SHORT((byte)5),
	INT_ZERO((byte)6),
	INT_ONE((byte)7),
	INT_ONE_NEG((byte)8),
	INT_BYTE((byte)9),
	INT_BYTE_NEG((byte)10),
	INT_SHORT((byte)11),
	INT_SHORT_NEG((byte)12),
	INT((byte)13),
	LONG_ZERO((byte)14),
	LONG_ONE((byte)15),
	LONG_ONE_NEG((byte)16),
	LONG_BYTE((byte)17),
	LONG_BYTE_NEG((byte)18),
	LONG_SHORT((byte)19),
	LONG_SHORT_NEG((byte)20),
	LONG_INT((byte)21),
	LONG_INT_NEG((byte)22),
	LONG((byte)23),
	FLOAT((byte)24),
	DOUBLE((byte)25),
	DATE((byte)26),
	BOOL_TRUE((byte)27),
	BOOL_FALSE((byte)28),
	UUID((byte)29),
	LIST((byte)30),
	LIST_EMPTY((byte)31),
	SET((byte)32),
	SET_EMPTY((byte)33),
	MAP((byte)34),
	MAP_EMPTY((byte)35),
	BYTEARR((byte)36),
	BYTEARR_EMPTY((byte)37);

	public final byte id;

	private TightserType(byte id) {
		this.id = id;
	}
}
