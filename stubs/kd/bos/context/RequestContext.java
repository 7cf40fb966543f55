/* Stand-in for the host platform's request context: the current user, held per thread (inherited by new threads). */
package kd.bos.context;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = new InheritableThreadLocal<>();
    private final long userId;

    public RequestContext(long userId) {
        this.userId = userId;
    }

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static void set(RequestContext rc) {
        if (rc == null) CURRENT.remove();
        else CURRENT.set(rc);
    }

    public static RequestContext copy(RequestContext rc) {
        return rc == null ? null : new RequestContext(rc.userId);
    }

    public long getCurrUserId() {
        return userId;
    }
}
