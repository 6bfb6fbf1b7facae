/*
 * Builds log message text by replacing "{}" anchors in a pattern with string forms of the
 * arguments, and packs the text, the arguments and a trailing Throwable into an slf4j
 * FormattingTuple. format walks the pattern left to right and uses isEscaped and isDoubleEscaped
 * to decide whether a backslash before an anchor suppresses substitution. Every substituted
 * argument goes through appendObject, which handles null, failing toString calls, primitive arrays
 * and object arrays that contain themselves.
 */
package com.talnolio.javarebel;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.helpers.FormattingTuple;

public final class MessageFormatter {
    /**
     * Returns the last argument when it is a Throwable, else null; a null or empty array also
     * gives null. For {"id", ex} it returns ex, for {ex, "id"} it returns null.
     */
    final static Throwable getThrowable(Object[] argArray) {
        if (argArray == null || argArray.length == 0) {
            return null;
        } else {
            Object lastEntry = argArray[argArray.length - 1];

            return lastEntry instanceof Throwable ? (Throwable) lastEntry : null;
        }
    }

    /**
     * Replaces each "{}" anchor in the message pattern with the matching argument.
     * 
     * @param messagePattern
     *                The message pattern containing placeholders.
     * @param argArray an array of arguments to be substituted in place of formatting anchors
     * @return The formatted tuple
     */
    public final static FormattingTuple format(String messagePattern, Object[] argArray) {
        // Taken before the null checks so that the null-pattern result can still carry it.
        Throwable throwable = getThrowable(argArray);

        if (messagePattern == null) {
            return new FormattingTuple(null, argArray, throwable);
        }

        // With no arguments the pattern is returned untouched, backslashes included, since no
        // anchor can be filled.
        if (argArray == null) {
            return new FormattingTuple(messagePattern);
        }

        int j;
        int i = 0;
        StringBuffer buf = new StringBuffer(messagePattern.length() + 50);

        int argIndex;
        // argIndex counts consumed arguments; once they run out, any remaining "{}" is copied literally.
        for (argIndex = 0; argIndex < argArray.length; argIndex++) {

            j = messagePattern.indexOf("{}", i);

            if (j == -1) {
                // no more variables
                if (i == 0) { // this is a simple string
                    // Nothing has been copied into buf yet, so the pattern object itself is
                    // returned rather than a copy.
                    return new FormattingTuple(messagePattern, argArray, throwable);
                } // add the tail string which contains no variables and return
                // the result.
                buf.append(messagePattern.substring(i, messagePattern.length()));

                // Reached when arguments outnumber anchors: for "x {}" with {1, ex}, the second
                // pass finds no anchor and returns "x 1" with ex as the throwable.
                return new FormattingTuple(buf.toString(), argArray, throwable);
            } else {
                // A single backslash before the anchor emits "{" and drops the backslash; the next
                // search starts at the "}", which is copied later with the rest. For a\{}b the
                // output is a{}b and no argument is used.
                if (isEscaped(messagePattern, j)) {
                    if (!isDoubleEscaped(messagePattern, j)) {
                        argIndex--; // {} was escaped, do not increment argIndex
                        buf.append(messagePattern.substring(i, j - 1));
                        buf.append('{');
                        i = j + 1;
                    } else {
                        // foo\\{} case.
                        buf.append(messagePattern.substring(i, j - 1));
                        // A doubled backslash keeps one backslash and still substitutes: for a\\{}
                        // with {7} the output is a\7.
                        appendObject(buf, argArray[argIndex], new HashMap());
                        i = j + 2;
                    }
                } else {
                    // no escape char before "{}"
                    buf.append(messagePattern.substring(i, j));
                    // Each argument gets a fresh map, so cycle tracking never spans separate
                    // arguments.
                    appendObject(buf, argArray[argIndex], new HashMap());
                    i = j + 2; // skip the {}
                }
            }
        }
        // append the characters following the last {} pair.
        buf.append(messagePattern.substring(i, messagePattern.length()));

        if (argIndex < argArray.length - 1) {
            return new FormattingTuple(buf.toString(), argArray, throwable);
        } else {
            return new FormattingTuple(buf.toString(), argArray, null);
        }

    }

    /**
     * True when the character just before the anchor is a backslash; an anchor at index 0 has no
     * such character.
     */
    final static boolean isEscaped(String messagePattern, int delimeterStartIndex) {
        if (delimeterStartIndex == 0) {
            return false;
        }

        char potentialEscape = messagePattern.charAt(delimeterStartIndex - 1);

        if (potentialEscape == '\\') {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks the character two places before the anchor; format calls it only after isEscaped has
     * found the first backslash.
     */
    final static boolean isDoubleEscaped(String messagePattern, int delimeterStartIndex) {
        if (delimeterStartIndex >= 2 && messagePattern.charAt(delimeterStartIndex - 2) == '\\') {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Null prints as "null" and non-arrays go through appendSafeToString; arrays are routed by
     * component type so each element prints in its own form.
     */
    private static void appendObject(StringBuffer buf, Object o, Map seenMap) {
        if (o == null) {
            buf.append("null");

            return;
        }

        if (!o.getClass().isArray()) {
            appendSafeToString(buf, o);
        } else {
            // check for primitive array types because they
            // unfortunately cannot be cast to Object[]
            if (o instanceof boolean[]) {
                appendBooleans(buf, (boolean[]) o);
            } else if (o instanceof byte[]) {
                appendBytes(buf, (byte[]) o);
            } else if (o instanceof char[]) {
                appendChars(buf, (char[]) o);
            } else if (o instanceof short[]) {
                appendShorts(buf, (short[]) o);
            } else if (o instanceof int[]) {
                appendInts(buf, (int[]) o);
            } else if (o instanceof long[]) {
                appendLongs(buf, (long[]) o);
            } else if (o instanceof float[]) {
                appendFloats(buf, (float[]) o);
            } else if (o instanceof double[]) {
                appendDoubles(buf, (double[]) o);
            } else {
                // Every remaining array is an Object[] or a subtype such as String[] or int[][],
                // all of which this cast accepts.
                appendObjectArray(buf, (Object[]) o, seenMap);
            }
        }
    }

    /**
     * A toString that throws is reported on System.err with the class name and stack trace, and
     * "[FAILED toString()]" takes its place so the rest of the message still formats.
     */
    private static void appendSafeToString(StringBuffer buf, Object o) {
        try {
            buf.append(o.toString());
        } catch (Throwable t) {
            System.err.println("SLF4J: Failed toString() invocation on an object of type ["
                + o.getClass().getName() + "]");
            t.printStackTrace();
            buf.append("[FAILED toString()]");
        }
    }

    /**
     * seenMap holds the arrays on the current nesting path. Arrays keep identity equals and
     * hashCode, so the lookup is by identity; an array a = {1, a} prints as [1, [...]].
     */
    private static void appendObjectArray(StringBuffer buf, Object[] a, Map seenMap) {
        buf.append('[');

        if (!seenMap.containsKey(a)) {
            seenMap.put(a, null);

            final int len = a.length;

            for (int i = 0; i < len; i++) {
                appendObject(buf, a[i], seenMap);

                if (i != len - 1) {
                    buf.append(", ");
                }
            }
            // allow repeats in siblings
            seenMap.remove(a);
        } else {
            buf.append("...");
        }

        buf.append(']');
    }

    /**
     * Primitive arrays print as [e1, e2, ...] with no cycle check, since their elements cannot
     * refer to an array; an empty array prints [].
     */
    private static void appendBooleans(StringBuffer buf, boolean[] a) {
        buf.append('[');

        final int len = a.length;

        for (int i = 0; i < len; i++) {
            buf.append(a[i]);

            if (i != len - 1) {
                buf.append(", ");
            }
        }

        buf.append(']');
    }

    /**
     * Each byte widens to int in append, so bytes print as signed decimals: (byte) 0xFF shows as
     * -1.
     */
    private static void appendBytes(StringBuffer buf, byte[] a) {
        buf.append('[');

        final int len = a.length;

        for (int i = 0; i < len; i++) {
            buf.append(a[i]);

            if (i != len - 1) {
                buf.append(", ");
            }
        }

        buf.append(']');
    }

    /**
     * Chars are appended as characters, not numeric codes, so {'a', 'b'} prints [a, b].
     */
    private static void appendChars(StringBuffer buf, char[] a) {
        buf.append('[');

        final int len = a.length;

        for (int i = 0; i < len; i++) {
            buf.append(a[i]);

            if (i != len - 1) {
                buf.append(", ");
            }
        }

        buf.append(']');
    }

    private static void appendShorts(StringBuffer buf, short[] a) {
        buf.append('[');

        final int len = a.length;

        for (int i = 0; i < len; i++) {
            buf.append(a[i]);

            if (i != len - 1) {
                buf.append(", ");
            }
        }

        buf.append(']');
    }

    private static void appendInts(StringBuffer buf, int[] a) {
        buf.append('[');

        final int len = a.length;

        for (int i = 0; i < len; i++) {
            buf.append(a[i]);

            if (i != len - 1) {
                buf.append(", ");
            }
        }

        buf.append(']');
    }

    private static void appendLongs(StringBuffer buf, long[] a) {
        buf.append('[');

        final int len = a.length;

        for (int i = 0; i < len; i++) {
            buf.append(a[i]);

            if (i != len - 1) {
                buf.append(", ");
            }
        }

        buf.append(']');
    }

    private static void appendFloats(StringBuffer buf, float[] a) {
        buf.append('[');

        final int len = a.length;

        for (int i = 0; i < len; i++) {
            buf.append(a[i]);

            if (i != len - 1) {
                buf.append(", ");
            }
        }

        buf.append(']');
    }

    private static void appendDoubles(StringBuffer buf, double[] a) {
        buf.append('[');

        final int len = a.length;

        for (int i = 0; i < len; i++) {
            buf.append(a[i]);

            if (i != len - 1) {
                buf.append(", ");
            }
        }

        buf.append(']');
    }
}
