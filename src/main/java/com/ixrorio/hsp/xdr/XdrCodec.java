/*
 * Encodes and decodes message objects by reflection. fields lists a class's public, non-static,
 * non-transient fields with superclass fields first, and writeObject and readFields walk that same
 * list, so both sides stay in step only while they share the same fields in the same order. write
 * and read dispatch on the declared type: lists recurse through the field's generic element type,
 * and any other class is handled as a nested object. Errors in either direction are wrapped in an
 * IllegalStateException naming the message class.
 */
package com.ixrorio.hsp.xdr;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The one codec of all xdr classes: their public instance fields, superclass fields first and
 * each class's in declaration order, in XDR form (big-endian; int, boolean, short and byte as 4
 * bytes, long and double as 8; strings and byte arrays as a length and the bytes padded to 4,
 * length -1 for null; a List&lt;T&gt; as its size then its elements; a nested object as a
 * present flag then its fields).
 */
public final class XdrCodec {
	private XdrCodec() {
	}

	public static byte[] encode(Object msg) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			writeObject(new DataOutputStream(bytes), msg);
			return bytes.toByteArray();
		} catch (IOException | IllegalAccessException e) {
			// A null msg fails with a NullPointerException before any encoding, and this catch
			// does not wrap it.
			throw new IllegalStateException("xdr encode " + msg.getClass().getName(), e);
		}
	}

	/** Fills msg's fields from data; fails when data does not hold msg's layout. */
	public static void decode(byte[] data, Object msg) {
		try {
			// Bytes beyond msg's layout are ignored; too few bytes end in an EOFException, wrapped
			// below.
			DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(data));
			readFields(in, msg);
		} catch (Exception e) {
			throw new IllegalStateException("xdr decode " + msg.getClass().getName(), e);
		}
	}

	private static List<Field> fields(Class<?> type) {
		// Recursion stops at the class whose superclass is null, so the topmost class's fields
		// come first; within a class, the order is the one getDeclaredFields returns.
		List<Field> fields = type.getSuperclass() == null ? new ArrayList<Field>() : fields(type.getSuperclass());
		for (Field f : type.getDeclaredFields()) {
			int mod = f.getModifiers();
			// Only public fields are taken, so f.get and f.set work without setAccessible.
			if (Modifier.isPublic(mod) && !Modifier.isStatic(mod) && !Modifier.isTransient(mod)) {
				fields.add(f);
			}
		}
		return fields;
	}

	private static void writeObject(DataOutputStream out, Object msg) throws IOException, IllegalAccessException {
		for (Field f : fields(msg.getClass())) {
			write(out, f.getType(), f, f.get(msg));
		}
	}

	private static void write(DataOutputStream out, Class<?> type, Field field, Object value) throws IOException, IllegalAccessException {
		// short and byte go through Number.intValue into 4 bytes; a null Integer writes 0, so null
		// and 0 both read back as 0.
		if (type == int.class || type == Integer.class || type == short.class || type == byte.class) {
			out.writeInt(value == null ? 0 : ((Number) value).intValue());
		} else if (type == long.class || type == Long.class) {
			out.writeLong(value == null ? 0L : (Long) value);
		} else if (type == boolean.class || type == Boolean.class) {
			// Anything other than Boolean.TRUE, including null, writes 0.
			out.writeInt(Boolean.TRUE.equals(value) ? 1 : 0);
		} else if (type == double.class || type == Double.class) {
			out.writeDouble(value == null ? 0d : (Double) value);
		} else if (type == String.class) {
			writeBytes(out, value == null ? null : ((String) value).getBytes(StandardCharsets.UTF_8));
		} else if (type == byte[].class) {
			writeBytes(out, (byte[]) value);
		} else if (List.class.isAssignableFrom(type)) {
			List<?> list = (List<?>) value;
			// A size of -1 marks a null list so read can return null; an empty list writes 0 and
			// reads back empty.
			out.writeInt(list == null ? -1 : list.size());
			if (list != null) {
				// Elements are written without a Field, so an element that is itself a List
				// reaches elementType(null) and throws.
				Class<?> elementType = elementType(field);
				for (Object element : list) {
					write(out, elementType, null, element);
				}
			}
		} else {
			// A 4-byte flag of 1 precedes a present object, and a lone 0 stands for null; encode
			// walks the value's runtime class, while decode builds the field's declared class.
			out.writeInt(value == null ? 0 : 1);
			if (value != null) {
				writeObject(out, value);
			}
		}
	}

	private static void writeBytes(DataOutputStream out, byte[] b) throws IOException {
		if (b == null) {
			out.writeInt(-1);
			return;
		}
		out.writeInt(b.length);
		out.write(b);
		// Pads to a multiple of 4: 5 bytes write the length 5, the bytes and 3 zero bytes, while 8
		// bytes add none because (4 - 0) % 4 is 0.
		out.write(new byte[(4 - b.length % 4) % 4]);
	}

	private static void readFields(DataInputStream in, Object msg) throws Exception {
		for (Field f : fields(msg.getClass())) {
			// Fields are set in the same order writeObject wrote them.
			f.set(msg, read(in, f.getType(), f));
		}
	}

	private static Object read(DataInputStream in, Class<?> type, Field field) throws Exception {
		if (type == int.class || type == Integer.class) {
			return in.readInt();
		} else if (type == short.class) {
			// Each 4-byte value is narrowed by the cast, which keeps only the low bits; 300 read
			// into a byte field gives 44.
			return (short) in.readInt();
		} else if (type == byte.class) {
			return (byte) in.readInt();
		} else if (type == long.class || type == Long.class) {
			return in.readLong();
		} else if (type == boolean.class || type == Boolean.class) {
			// Any nonzero int reads as true, not only 1.
			return in.readInt() != 0;
		} else if (type == double.class || type == Double.class) {
			return in.readDouble();
		} else if (type == String.class) {
			byte[] b = readBytes(in);
			return b == null ? null : new String(b, StandardCharsets.UTF_8);
		} else if (type == byte[].class) {
			return readBytes(in);
		} else if (List.class.isAssignableFrom(type)) {
			int size = in.readInt();
			// Any negative size, including write's -1, gives null.
			if (size < 0) {
				return null;
			}
			Class<?> elementType = elementType(field);
			List<Object> list = new ArrayList<Object>(size);
			for (int i = 0; i < size; i++) {
				list.add(read(in, elementType, null));
			}
			return list;
		} else {
			if (in.readInt() == 0) {
				return null;
			}
			// Nested classes need an accessible no-argument constructor, or decode fails with the
			// wrapped error.
			Object value = type.getDeclaredConstructor().newInstance();
			readFields(in, value);
			return value;
		}
	}

	private static byte[] readBytes(DataInputStream in) throws IOException {
		int length = in.readInt();
		if (length < 0) {
			return null;
		}
		byte[] b = new byte[length];
		in.readFully(b);
		// Skips the padding that writeBytes added, for example 3 bytes after a 5-byte string.
		in.skipBytes((4 - length % 4) % 4);
		return b;
	}

	private static Class<?> elementType(Field field) {
		// A raw List field has no type argument, so encoding or decoding it fails here.
		if (field == null || !(field.getGenericType() instanceof ParameterizedType)) {
			throw new IllegalArgumentException("xdr list needs an element type: " + field);
		}
		// Only the first type argument is used, and it must be a plain class: List<String> gives
		// String, while List<List<X>> has a ParameterizedType argument and this cast fails.
		return (Class<?>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
	}
}
