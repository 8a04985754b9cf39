package kd.bos.dataentity.resource;

/**
 * Stand-in for the host platform's resource manager (stubs/): gives back the given text,
 * formatted with the arguments when there are any.
 */
public class ResManager {

    public static String loadKDString(String text, String key, String project, Object... args) {
        return args.length == 0 ? text : String.format(text, args);
    }
}
