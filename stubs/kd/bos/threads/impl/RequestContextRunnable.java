/* Stand-in for the host platform's context-carrying task: runs the task with the given request context. */
package kd.bos.threads.impl;

import kd.bos.context.RequestContext;

public class RequestContextRunnable implements Runnable {
    private final Runnable task;
    private final RequestContext rc;

    public RequestContextRunnable(Runnable task, RequestContext rc) {
        this.task = task;
        this.rc = rc;
    }

    @Override
    public void run() {
        RequestContext prev = RequestContext.get();
        RequestContext.set(rc);
        try {
            task.run();
        } finally {
            RequestContext.set(prev);
        }
    }
}
