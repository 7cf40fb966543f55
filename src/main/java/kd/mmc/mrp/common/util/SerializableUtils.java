/*
 * Turns a Serializable object into Base64 text of its Java serialization, for string caches.
 */
package kd.mmc.mrp.common.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Base64;

public class SerializableUtils {

	private SerializableUtils() {
	}

	public static String toSerializedString(Object obj) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
			oos.writeObject(obj);
		} catch (IOException e) {
			throw new IllegalStateException("serialize failed: " + obj.getClass().getName(), e);
		}
		return Base64.getEncoder().encodeToString(bos.toByteArray());
	}
}
