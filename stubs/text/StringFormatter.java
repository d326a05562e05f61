package text;

/**
 * Helper that joins two strings.
 */
public final class StringFormatter {
    public static String join(String first, String second) {
        return first + second;
    }
}
