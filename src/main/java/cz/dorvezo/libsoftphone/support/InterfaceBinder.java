package cz.dorvezo.libsoftphone.support;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Binds an interface to a class that is not visible at compile time (such as a hidden platform class).
 * Calls of the interface methods go by reflection to the methods of the same name and parameter types
 * of the class. A returned object that does not implement the interface method's return type (when that
 * type is an interface) is bound to that interface the same way, through its instance methods.
 *
 * @param <T> the interface
 */
public final class InterfaceBinder<T> {

    private final Class<T> mInterface;
    private final Class<?> mTarget;

    public InterfaceBinder(Class<T> anInterface, String className) throws ClassNotFoundException {
        Objects.requireNonNull(anInterface, "interface is null");
        Objects.requireNonNull(className, "class name is null");
        if (!anInterface.isInterface()) throw new IllegalArgumentException(anInterface.getName() + " is not an interface");
        mInterface = anInterface;
        mTarget = Class.forName(className);
    }

    public T getStatic() {
        return bind(mInterface, mTarget, null);
    }

    private static <I> I bind(Class<I> anInterface, Class<?> target, Object receiver) {
        final Map<Method, Method> resolved = new ConcurrentHashMap<>();
        final InvocationHandler handler = (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                switch (method.getName()) {
                    case "equals":
                        return proxy == args[0];
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    default:
                        return anInterface.getName() + "->" + (receiver == null ? target.getName() : receiver.toString());
                }
            }
            final Method targetMethod = resolved.computeIfAbsent(method, m -> resolve(target, m, receiver == null));
            final Object result;
            try {
                result = targetMethod.invoke(receiver, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            final Class<?> returnType = method.getReturnType();
            if (result != null && returnType.isInterface() && !returnType.isInstance(result)) {
                return bind(returnType, result.getClass(), result);
            }
            return result;
        };
        return anInterface.cast(Proxy.newProxyInstance(anInterface.getClassLoader(), new Class<?>[]{anInterface}, handler));
    }

    private static Method resolve(Class<?> target, Method method, boolean isStatic) {
        for (Class<?> type = target; type != null; type = type.getSuperclass()) {
            for (Method candidate : type.getDeclaredMethods()) {
                if (candidate.getName().equals(method.getName())
                        && Modifier.isStatic(candidate.getModifiers()) == isStatic
                        && Arrays.equals(candidate.getParameterTypes(), method.getParameterTypes())) {
                    candidate.setAccessible(true);
                    return candidate;
                }
            }
        }
        throw new IllegalStateException("No " + (isStatic ? "static" : "instance") + " method " + method.getName()
                + Arrays.toString(method.getParameterTypes()) + " in " + target.getName());
    }
}
