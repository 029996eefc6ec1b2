/*
 * Null-safe equality, ordering and string helpers, plus equality and hashing of serializable
 * lambdas by the code they run and the values they capture. The lambda methods turn each object
 * into its SerializedLambda form with serializedLambda, then compare the implementation class,
 * method name and signature along with the capturedArgs list, from which values of the excluded
 * types are removed. Equality and hash code read the same four parts, so lambdas that compare
 * equal also hash equal. Objects that give no SerializedLambda fall back to Objects.equals and
 * Objects.hashCode.
 */
package com.telteno.common.lang;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

import java.lang.invoke.SerializedLambda;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public final class ObjectUtils {

    private ObjectUtils() {
    }

    public static boolean equal(Object o1, Object o2) {
        return Objects.equals(o1, o2);
    }

    public static boolean notEqual(Object o1, Object o2) {
        return !Objects.equals(o1, o2);
    }

    /**
     * Null-safe comparison, null is less than any value.
     */
    public static <T extends Comparable<? super T>> int compareTo(T o1, T o2) {
        if (o1 == null || o2 == null) {
            // Example: compareTo(null, 5) gives -1, compareTo(5, null) gives 1, and two nulls give
            // 0, so nulls sort first.
            return o1 == o2 ? 0 : (o1 == null ? -1 : 1);
        }
        return o1.compareTo(o2);
    }

    public static String toStringIfNotNull(Object o) {
        return o == null ? null : o.toString();
    }

    public static String reflectionToString(Object o) {
        // SHORT_PREFIX_STYLE renders as the simple class name followed by the fields in brackets.
        return new ReflectionToStringBuilder(o, ToStringStyle.SHORT_PREFIX_STYLE) {
            @Override
            protected void appendFieldsIn(Class<?> clazz) {
                // fields of classes in packages not open to us (java.lang.Throwable on Java 17) are left out
                if (clazz.getModule().isOpen(clazz.getPackageName(), ReflectionToStringBuilder.class.getModule())) {
                    super.appendFieldsIn(clazz);
                }
            }
        }.toString();
    }

    /**
     * Compares two serializable lambdas by their implementation method and captured arguments,
     * ignoring captured arguments of the given types (e.g. the enclosing instance). Objects that
     * are not serializable lambdas are compared with equals.
     */
    public static boolean lambdasEqualExcludingArgsOfType(Object lambda1, Object lambda2, Class<?>... excludedTypes) {
        SerializedLambda l1 = serializedLambda(lambda1);
        SerializedLambda l2 = serializedLambda(lambda2);
        // If either side is not a serializable lambda, for example a plain object or a
        // non-serializable lambda, ordinary equals decides.
        if (l1 == null || l2 == null) {
            return Objects.equals(lambda1, lambda2);
        }
        // Two lambdas made from the same source expression share class, method and signature, so
        // only their captured values can tell them apart.
        return l1.getImplClass().equals(l2.getImplClass())
                && l1.getImplMethodName().equals(l2.getImplMethodName())
                && l1.getImplMethodSignature().equals(l2.getImplMethodSignature())
                && capturedArgs(l1, excludedTypes).equals(capturedArgs(l2, excludedTypes));
    }

    /**
     * Hash code consistent with {@link #lambdasEqualExcludingArgsOfType(Object, Object, Class[])}.
     */
    public static int lambdaHashCodeExcludingArgsOfType(Object lambda, Class<?>... excludedTypes) {
        SerializedLambda l = serializedLambda(lambda);
        if (l == null) {
            return Objects.hashCode(lambda);
        }
        // These are the same four parts the equality method compares.
        return Objects.hash(l.getImplClass(), l.getImplMethodName(), l.getImplMethodSignature(),
                capturedArgs(l, excludedTypes));
    }

    private static SerializedLambda serializedLambda(Object lambda) {
        if (lambda == null) {
            return null;
        }
        try {
            // The class of a serializable lambda has a private writeReplace method that returns a
            // SerializedLambda. Other objects have no such method, so a NoSuchMethodException
            // leads to null, and failures from setAccessible are caught as RuntimeException.
            Method writeReplace = lambda.getClass().getDeclaredMethod("writeReplace");
            writeReplace.setAccessible(true);
            Object replacement = writeReplace.invoke(lambda);
            return replacement instanceof SerializedLambda ? (SerializedLambda) replacement : null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    private static List<Object> capturedArgs(SerializedLambda lambda, Class<?>[] excludedTypes) {
        List<Object> args = new ArrayList<>(lambda.getCapturedArgCount());
        for (int i = 0; i < lambda.getCapturedArgCount(); i++) {
            Object arg = lambda.getCapturedArg(i);
            // A null captured value is always kept. Arrays are wrapped with Arrays.asList so that
            // list equality and hashing use their contents rather than array identity.
            if (arg == null || Arrays.stream(excludedTypes).noneMatch(type -> type.isInstance(arg))) {
                args.add(arg instanceof Object[] ? Arrays.asList((Object[]) arg) : arg);
            }
        }
        return args;
    }
}
