package util;

/**
 * Stand-in for the string builder helper: starts a StringBuilder with the given text.
 */
public final class StringBuilderHelper {
    public static StringBuilder create(String text) {
        return new StringBuilder(text);
    }
}
