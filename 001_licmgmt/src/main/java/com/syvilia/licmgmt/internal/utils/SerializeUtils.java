package com.syvilia.licmgmt.internal.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.bind.DatatypeConverter;

/**
 * Serialisation utility class for the maps of license-ids and notification / enabled values.
 *
 */
public final class SerializeUtils {

	private static final String SEPARATOR = ","; //$NON-NLS-1$

	/**
	 * Only these class names may be resolved when reading the encoded form. Any other class in the
	 * stream aborts reading with InvalidClassException.
	 */
	private static final Set<String> STORED_MAP_CLASS_NAMES = new HashSet<>(Arrays.asList( //
			HashMap.class.getName(), //
			java.util.LinkedHashMap.class.getName(), //
			java.util.TreeMap.class.getName(), //
			String.class.getName(), //
			Boolean.class.getName()));

	private SerializeUtils() {
		// Nothing to do in a utility class
	}

	/**
	 * Creates a persistent String representation of the specified map. Only the sorted keys of elements whose value
	 * differs from the default value are written, separated by commas. Elements with the default value or a
	 * <code>null</code> value are omitted.<br />
	 * Notification preferences e.g. will therefore be serialized with <code>baseFeatureID1,baseFeatureID2, ...</code>
	 * 
	 * @param map
	 *            The map to serialize
	 * @return The serialized map or <code>null</code> if no element differs from the default value
	 */
	public static String serialize(Map<String, Boolean> map, boolean defaultValue) {
		// With default false, {b=true, a=true, c=false} gives "a,b". An empty or all-default map
		// gives null.
		return map.keySet().stream() //
				.filter(key -> isNonDefault(map, key, defaultValue)) // Keep default value persistence efficient
				.sorted() //
				.reduce((a, b) -> {
					return a + SerializeUtils.SEPARATOR + b;
				}) //
				.orElse(null);
	}

	private static boolean isNonDefault(Map<String, Boolean> map, String key, boolean defaultValue) {
		Boolean value = map.get(key);
		if (value != null && defaultValue != value) {
			return true;
		}
		return false;
	}

	/**
	 * Creates a map representation of a persistent string.
	 * 
	 * @param str
	 *            The persistent value to restore
	 * @return restored-map The map that was restored
	 */
	public static Map<String, Boolean> deserialize(String str, boolean defaultValue) {
		// A null or blank string gives a new mutable empty map.
		if (str == null || str.trim().isEmpty()) {
			return new HashMap<>();
		}

		// Backwards compatibility to base64 encoding
		if (isBase64EncodedString(str)) {
			return deserializeBase64Map(str);
		}

		// With default true, "a,b" gives {a=false, b=false}. IDs are not trimmed, and a duplicate
		// ID makes toMap throw IllegalStateException.
		return Stream.of(str.split(SEPARATOR)).collect( //
				Collectors.toMap(x -> x, x -> !defaultValue) // Mapping to !default value
		);

	}

	/**
	 * We do not know for sure, that this is a base64 string, but a certain set of the first characters is a good hint!
	 * 
	 * @param str
	 *            The string to be checked
	 * @return Return true is this is a base64 encoded string
	 */
	public static boolean isBase64EncodedString(String str) {
		if (str.endsWith("=")) { //$NON-NLS-1$
			return true;
		}
		if (str.startsWith("rO0ABXN")) { //$NON-NLS-1$
			return true;
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Boolean> deserializeBase64Map(String str) {
		Object mapObject = deserializeBase64(str);
		if (mapObject instanceof Map<?, ?>) {
			return (Map<String, Boolean>) mapObject;
		}
		// Null when decoding failed or the object read is not a map.
		return null;
	}

	private static Object deserializeBase64(String str) {
		try {
			byte[] byteArray = DatatypeConverter.parseBase64Binary(str);
			try {
				ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(byteArray)) {
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc)
							throws IOException, ClassNotFoundException {
						if (!STORED_MAP_CLASS_NAMES.contains(desc.getName())) {
							throw new InvalidClassException(desc.getName(),
									"Unexpected class in stored preference value"); //$NON-NLS-1$
						}
						return super.resolveClass(desc);
					}
				};
				Object o = ois.readObject();
				ois.close();
				return o;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			// This exception appears if a wrong character is in the string
			return null;
		}
	}
}
