/*
 * Gives reflective access to non-public methods and fields. call and callStatic share invoke,
 * which walks from the given class up through its superclasses and runs the first declared method
 * whose name and argument count match. get and set share field, which walks up the same way from
 * the target's runtime class. open makes each member accessible before use. A failed lookup
 * becomes IllegalArgumentException.
 */
package app.concurrency;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** Reaches the members a library keeps private, by their real names, on the target's class or a superclass. */
public final class PrivateMembers {
    private PrivateMembers() {
    }

    /** Calls the private method of that name taking as many arguments; what it throws is thrown on. */
    public static Object call(Object target, String name, Object... args) {
        // The lookup starts at the target's runtime class, so a method declared on a subclass is
        // found before one of the same name higher up.
        return invoke(target.getClass(), target, name, args);
    }

    /** Calls the private static method of that name on the owner class. */
    public static Object callStatic(Class<?> owner, String name, Object... args) {
        return invoke(owner, null, name, args);
    }

    private static Object invoke(Class<?> owner, Object target, String name, Object... args) {
        for (Class<?> type = owner; type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                // Matching uses the name and argument count only, not the parameter types. With
                // overloads of equal arity, the first one returned by getDeclaredMethods is used,
                // and that order is not specified.
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    try {
                        return open(method).invoke(target, args);
                    } catch (InvocationTargetException e) {
                        // Unchecked causes are rethrown as they are. A checked cause is wrapped in
                        // IllegalStateException because these methods declare no checked
                        // exceptions.
                        if (e.getCause() instanceof RuntimeException) {
                            throw (RuntimeException) e.getCause();
                        }
                        if (e.getCause() instanceof Error) {
                            throw (Error) e.getCause();
                        }
                        throw new IllegalStateException(e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        throw new IllegalArgumentException("no method " + name + " on " + owner.getName());
    }

    /** Reads the private field of that name. */
    public static Object get(Object target, String name) {
        try {
            return field(target, name).get(target);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Writes the private field of that name. */
    public static void set(Object target, String name, Object value) {
        try {
            field(target, name).set(target, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Object target, String name) {
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                // The first class that declares the name wins, so a subclass field hides a
                // superclass field with the same name.
                return open(type.getDeclaredField(name));
            } catch (NoSuchFieldException e) {
                // declared further up
            }
        }
        throw new IllegalArgumentException("no field " + name + " on " + target.getClass().getName());
    }

    private static <T extends AccessibleObject> T open(T member) {
        member.setAccessible(true);
        return member;
    }
}
