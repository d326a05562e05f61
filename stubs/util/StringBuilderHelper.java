package util;

/**
 * Helper that starts a StringBuilder with the given text.
 */
public final class StringBuilderHelper {
    public static StringBuilder create(String text) {
        return new StringBuilder(text);
    }
}
