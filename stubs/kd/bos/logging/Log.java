package kd.bos.logging;

/**
 * Stand-in for the host platform's log (stubs/).
 */
public interface Log {

    void info(String message, Object... args);
}
