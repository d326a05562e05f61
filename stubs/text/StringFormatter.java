package text;

/**
 * Stand-in for the text formatter: joins two strings.
 */
public final class StringFormatter {
    public static String join(String first, String second) {
        return first + second;
    }
}
