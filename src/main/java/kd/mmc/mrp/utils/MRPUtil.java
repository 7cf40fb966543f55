/*
 * Static helpers of the MRP steps: run mode, stack traces, tolerant value conversion for cached
 * detail rows and plan info maps, and id set parsing for QFilter "in" values.
 */
package kd.mmc.mrp.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MRPUtil {

	private static final String PLAN_ORDER = "mrp_planorder";
	private static final String PLAN_ORDER_SUFFIX = "_planorder";

	private MRPUtil() {
	}

	/** true when the run dispatches its events through MQ (system property mrp.byMQ, off by default) */
	public static boolean isByMQ() {
		return Boolean.getBoolean("mrp.byMQ");
	}

	public static String getStackTrace(Throwable e) {
		if (e == null) {
			return "";
		}
		StringWriter sw = new StringWriter();
		try (PrintWriter pw = new PrintWriter(sw)) {
			e.printStackTrace(pw);
		}
		return sw.toString();
	}

	/**
	 * Converts value to the class of defaultValue (Long, Integer, BigDecimal, String, Boolean);
	 * returns defaultValue when value is null or cannot be converted. A null default returns value as is.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T convert(Object value, T defaultValue) {
		if (defaultValue == null) {
			return (T) value;
		}
		Object ret = convertTo(value, defaultValue.getClass());
		return ret == null ? defaultValue : (T) ret;
	}

	/** null and unconvertible values give BigDecimal.ZERO */
	public static BigDecimal toBigDecimal(Object value) {
		return convert(value, BigDecimal.ZERO);
	}

	/** null when the key is absent or not a number */
	public static Long getLong(Map<String, Object> map, String key) {
		return map == null ? null : (Long) convertTo(map.get(key), Long.class);
	}

	/** 0 when the key is absent or not a number */
	public static int getInt(Map<String, Object> map, String key) {
		Integer ret = map == null ? null : (Integer) convertTo(map.get(key), Integer.class);
		return ret == null ? 0 : ret.intValue();
	}

	/** the standard plan order entity or one of its extensions (named *_planorder) */
	public static boolean isPlanOrderExtendEntity(String entity) {
		return entity != null && (PLAN_ORDER.equals(entity) || entity.endsWith(PLAN_ORDER_SUFFIX));
	}

	/** parses id strings to longs, skipping blanks */
	public static Set<Long> setStringParseLong(Set<String> values) {
		Set<Long> ret = new HashSet<>();
		if (values == null) {
			return ret;
		}
		for (String v : values) {
			if (v != null && !v.trim().isEmpty()) {
				ret.add(Long.valueOf(v.trim()));
			}
		}
		return ret;
	}

	/** the converted value, or null when value is null or not convertible to cls */
	private static Object convertTo(Object value, Class<?> cls) {
		if (value == null) {
			return null;
		}
		if (cls.isInstance(value)) {
			return value;
		}
		try {
			if (cls == String.class) {
				return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
			}
			if (cls == Boolean.class) {
				String s = value.toString().trim();
				return "true".equalsIgnoreCase(s) ? Boolean.TRUE : "false".equalsIgnoreCase(s) ? Boolean.FALSE : null;
			}
			BigDecimal num = toNumber(value);
			if (num == null) {
				return null;
			}
			if (cls == Long.class) {
				return num.longValue();
			}
			if (cls == Integer.class) {
				return num.intValue();
			}
			if (cls == BigDecimal.class) {
				return num;
			}
		} catch (NumberFormatException e) {
			return null;
		}
		return null;
	}

	private static BigDecimal toNumber(Object value) {
		if (value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		if (value instanceof Number) {
			return new BigDecimal(value.toString());
		}
		if (value instanceof String) {
			String s = ((String) value).trim();
			return s.isEmpty() ? null : new BigDecimal(s);
		}
		return null;
	}
}
