package kd.bos.dataentity.utils;

/**
 * Stand-in for the host platform's string helpers (stubs/).
 */
public class StringUtils {

    public static boolean isNotBlank(String text) {
        return text != null && !text.trim().isEmpty();
    }

    public static String defaultIfBlank(String text, String defaultText) {
        return isNotBlank(text) ? text : defaultText;
    }
}
