/*
 * Stand-in for the head unit firmware's HCTApi. getHctwmPloy gives the unit's window policy; a
 * plain single-window unit answers 0, so that finishing the player moves its task to the back.
 */
package android.microntek;

public class HCTApi {
    public static int getHctwmPloy() {
        return 0;
    }
}
