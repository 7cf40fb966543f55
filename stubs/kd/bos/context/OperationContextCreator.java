/* Stand-in for the host platform's context creator: ensures the thread has a request context. */
package kd.bos.context;

public class OperationContextCreator {
    public static RequestContext getOrCreateForBos() {
        RequestContext rc = RequestContext.get();
        if (rc == null) {
            rc = new RequestContext(0L);
            RequestContext.set(rc);
        }
        return rc;
    }
}
