// Stand-in of the platform that loads these plug-ins: one language only, so a text is its own resource.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resId, String system) {
        return text;
    }
}
