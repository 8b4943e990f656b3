/*
 * Reads fields and calls methods through reflection, searching the class and then each superclass,
 * and forcing access so private members can be reached. The public getters take the class from the
 * target object, so a null target yields null or false. Any lookup or access failure is swallowed
 * into the same null or false result.
 */
package app.util;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** Reflection accessors for reading private fields and calling methods. */
public abstract class ReflectUtils {
	private static Logger log = Logger.get("DzClass");

	private static Object readFieldFrom(Class<?> cls, Object target, String fieldName,
			Object defaultValue) {
		if (target != null) {
			cls = target.getClass();
		}
		if (cls == null) {
			return null;
		}

		Field field = findField(cls, fieldName);

		if (field != null) {
			try {
				// Any error from get is ignored and reported as null, the same as a missing field.
				return field.get(target);
			} catch (Throwable e) {
			}
		}
		return null;
	}

	public static Object invokeMethod(Method method, Object target, Object... args) {
		if (method == null) {
			return null;
		}
		try {
			// A null return can't tell a failed call from a method that returned null or void.
			// Failures are logged, and an exception thrown by the method itself arrives wrapped in
			// InvocationTargetException.
			Object result = method.invoke(target, args);
			return result;
		} catch (IllegalArgumentException e) {
			log.errorFormat(
					"DzClass.invokeMethod(%s, %s, ..) failed for IllegalArgumentException %s",
					method.getName(), target, e.toString());
		} catch (IllegalAccessException e) {
			log.errorFormat("DzClass.invokeMethod(%s, %s, ..) failed for IllegalAccessException %s",
					method.getName(), target, e.toString());
		} catch (InvocationTargetException e) {
			log.errorFormat(
					"DzClass.invokeMethod(%s, %s, ..) failed for InvocationTargetException %s",
					method.getName(), target, e.toString());
		}
		return null;
	}

	private static Field findField(Class<?> cls, String fieldName) {
		for (Class<?> current = cls; current != null; current = current.getSuperclass()) {
			try {
				Field field = current.getDeclaredField(fieldName);
				if (field != null) {
					field.setAccessible(true);
					return field;
				}
			} catch (Exception e) {
				// not declared here, keep searching the superclasses
			}
		}
		return null;
	}

	/**
	 * parameterTypes must match the declared types exactly. Because the walk starts at cls, a
	 * matching method in a subclass wins over one in a superclass.
	 */
	public static Method findMethod(Class<?> cls, String methodName, Class<?>... parameterTypes) {
		for (Class<?> current = cls; current != null; current = current.getSuperclass()) {
			try {
				Method method = current.getDeclaredMethod(methodName, parameterTypes);
				if (method != null) {
					method.setAccessible(true);
					return method;
				}
			} catch (Exception e) {
				// not declared here, keep searching the superclasses
			}
		}
		return null;
	}

	private static boolean readBooleanField(Class<?> cls, Object target,
			String fieldName, boolean defaultValue) {
		if (target != null) {
			cls = target.getClass();
		}
		if (cls == null) {
			return false;
		}

		Field field = findField(cls, fieldName);

		if (field != null) {
			try {
				// getBoolean also fails for a field that is not a primitive boolean, which ends in
				// false just like a missing field.
				return field.getBoolean(target);
			} catch (Throwable e) {
			}
		}
		return false;
	}

	public static boolean getBooleanField(Object target, String fieldName) {
		return readBooleanField(null, target, fieldName, false);
	}

	public static Object getField(Object target, String fieldName) {
		return readFieldFrom(null, target, fieldName, null);
	}
}
