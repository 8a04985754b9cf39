package kd.bos.logging;

/**
 * Stand-in for the host platform's log factory (stubs/): prints each message with its {} filled
 * in, after the logger's class name.
 */
public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        return (message, args) -> {
            StringBuilder text = new StringBuilder(message);
            for (Object arg : args) {
                int at = text.indexOf("{}");
                if (at < 0) {
                    break;
                }
                text.replace(at, at + 2, String.valueOf(arg));
            }
            System.out.println("[" + clazz.getSimpleName() + "] " + text);
        };
    }
}
