// Stand-in for the outside framework's InvokeExecutorHelper: reflective calls into optional classes, nothing when absent.
package io.dcloud.common.adapter.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class InvokeExecutorHelper {
	/** Optional push SDK: not part of this build, so its calls find nothing and return null. */
	public static final InvokeExecutor QHPushHelper = new InvokeExecutor("io.dcloud.feature.push.QHPushHelper");
	/** Optional statistics SDK: likewise absent. */
	public static final InvokeExecutor QihooInnerStatisticUtil = new InvokeExecutor("io.dcloud.feature.statistics.QihooInnerStatisticUtil");
	public static final InvokeExecutor AppStreamUtils = new InvokeExecutor("io.dcloud.streamdownload.utils.AppStreamUtils");

	/** Static members of one class, reached by name. */
	public static class InvokeExecutor {
		private final String className;
		private Class<?> cls;

		InvokeExecutor(String className) {
			this.className = className;
		}

		private Class<?> cls() {
			if (cls == null) {
				try {
					cls = Class.forName(className);
				} catch (ClassNotFoundException e) {
					return null;
				}
			}
			return cls;
		}

		private Object field(String name) {
			try {
				Field f = cls().getField(name);
				return f.get(null);
			} catch (Exception e) {
				return null;
			}
		}

		public String getString(String name) {
			Object value = field(name);
			return value == null ? null : value.toString();
		}

		public int getInt(String name) {
			Object value = field(name);
			return value instanceof Number ? ((Number) value).intValue() : 0;
		}

		/** Calls the static method with these parameter types; null when the class or method is absent. */
		public Object invoke(String method, Class[] types, Object... args) {
			if (cls() == null) {
				return null;
			}
			try {
				return cls.getMethod(method, types).invoke(null, args);
			} catch (Exception e) {
				Logger.e("InvokeExecutor", className + "." + method + ": " + e);
				return null;
			}
		}

		/** Calls the first static method of that name the arguments fit; null when none. */
		public Object invoke(String method, Object... args) {
			if (cls() == null) {
				return null;
			}
			for (Method m : cls.getMethods()) {
				if (m.getName().equals(method) && Modifier.isStatic(m.getModifiers()) && m.getParameterTypes().length == args.length) {
					try {
						return m.invoke(null, args);
					} catch (IllegalArgumentException e) {
						// other parameter types: try the next overload
					} catch (Exception e) {
						Logger.e("InvokeExecutor", className + "." + method + ": " + e);
						return null;
					}
				}
			}
			return null;
		}
	}
}
