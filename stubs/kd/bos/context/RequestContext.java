package kd.bos.context;

/**
 * Stand-in for the host platform's request context (stubs/): the current user and client
 * context path, which the host's part sets.
 */
public class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();

    private String userId;

    private String clientFullContextPath;

    public static RequestContext get() {
        return CURRENT;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getClientFullContextPath() {
        return clientFullContextPath;
    }

    public void setClientFullContextPath(String clientFullContextPath) {
        this.clientFullContextPath = clientFullContextPath;
    }
}
