/*
 * Stand-in for the API-level check that the notification code runs before it builds each channel
 * (API 26+). Channels exist on every API level that reaches it, so it has nothing to do.
 */
package E;

public final class a_2 {

    private a_2() {}

    public static void p() {
    }
}
