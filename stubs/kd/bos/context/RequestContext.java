/*
 * Stand-in for the platform's request context: the context of the current thread, inherited by the
 * threads it starts.
 */
package kd.bos.context;

public class RequestContext {
    private static final InheritableThreadLocal<RequestContext> CURRENT =
            new InheritableThreadLocal<RequestContext>() {
                @Override
                protected RequestContext initialValue() {
                    return new RequestContext();
                }
            };

    public static RequestContext get() {
        return CURRENT.get();
    }

    static void set(RequestContext context) {
        CURRENT.set(context);
    }
}
