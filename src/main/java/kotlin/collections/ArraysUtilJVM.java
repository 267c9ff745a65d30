package kotlin.collections;

import org.joda.time.DateTimeField;
import org.joda.time.IllegalFieldValueException;

public class ArraysUtilJVM {
    /**
     * Two nulls are equal; one null and one non-null are not.
     */
    public static boolean equals(Object one, Object two){
        if(one==two) return true;

        if(one==null || two==null) return false;

        return one.equals(two);
    }

    /**
     * Calculates the addition of arg1 and arg2 and throws an ArithmeticException
     * if the calculation overflows.
     *
     * @param arg1  the first value
     * @param arg2  the second value
     * @return the new total
     * @throws ArithmeticException if the value is too big or too small
     */
    public static long safeAdd(long arg1, long arg2) {
        long sum = arg1 + arg2;
        // check for a change in sign in the result when the inputs have the same sign
        if ((arg1 ^ sum) < 0 && (arg1 ^ arg2) >= 0) {
            throw new ArithmeticException("The calculation caused an overflow: " +
                    arg1 + " + " + arg2);
        }
        return sum;
    }

    /**
     * Safely convert a long to an int.
     *
     * @param value  the value to convert
     * @return the value as an int
     * @throws ArithmeticException if the value is too big or too small
     */
    public static int safeToInt(final long value) {
        // 2147483648L throws, while -2147483648L converts.
        if (Integer.MIN_VALUE <= value && value <= Integer.MAX_VALUE) {
            return (int)value;
        }
        throw new ArithmeticException("Value cannot fit in an int: " + value);
    }

    /**
     * Checks whether the value is within the bounds of the field, throwing
     * an IllegalFieldValueException if not.
     */
    public static void verifyValueBounds(DateTimeField field, int value, int lowerBound, int upperBound) {
        // Both bounds are inclusive: lowerBound and upperBound themselves pass.
        if ((value < lowerBound) || (value > upperBound)) {
            throw new IllegalFieldValueException
                    (field.getType(), Integer.valueOf(value), Integer.valueOf(lowerBound), Integer.valueOf(upperBound));
        }
    }

    /** Returns the class, with primitive types replaced by their wrapper classes. */
    public static final <T>Class<T> wrap(Class<T> clazz) {
        // Reference types, arrays included, are returned unchanged.
        if (!clazz.isPrimitive()) {
            return clazz;
        }

        // Covers all nine primitive classes, void included.
        switch(clazz.getName()) {
        case "boolean": return (Class<T>)Boolean.class;
        case "char": return (Class<T>)Character.class;
        case "byte": return (Class<T>)Byte.class;
        case "short": return (Class<T>)Short.class;
        case "int": return (Class<T>)Integer.class;
        case "float": return (Class<T>)Float.class;
        case "long": return (Class<T>)Long.class;
        case "double": return (Class<T>)Double.class;
        case "void": return (Class<T>)Void.class;
        }
        return clazz;
    }
}
