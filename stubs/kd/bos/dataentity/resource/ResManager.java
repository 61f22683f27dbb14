/*
 * Stand-in for the platform's resource manager: this machine has one language, so the given text
 * is the localized text.
 */
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
