/*
 * Stand-in for the platform's request context creator: puts a saved context on a pool thread.
 */
package kd.bos.context;

public class RequestContextCreator {
    public static void restoreForThreadPool(RequestContext context) {
        RequestContext.set(context);
    }
}
