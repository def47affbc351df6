// Stand-in of the platform that loads these plug-ins: one signed-in user, no sign-in service.
package kd.bos.context;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();

    public static RequestContext get() {
        return CURRENT;
    }

    /**
     * Always 1 here, unlike the platform, which gives the signed-in user's id.
     */
    public long getCurrUserId() {
        return 1L;
    }
}
