/*
 * Static wrappers that let MainActivity show above the lock screen and turn the screen on, or undo
 * both, each passing true or false to the activity's own setter.
 */
package grid.zero.chat;

/**
 * Helper class wrapping MainActivity lock-screen window calls.
 */
public abstract class ActivityWindowHelper {

    public static void enableShowWhenLocked(MainActivity activity) {
        activity.setShowWhenLocked(true);
    }

    public static void enableTurnScreenOn(MainActivity activity) {
        activity.setTurnScreenOn(true);
    }

    public static void disableShowWhenLocked(MainActivity activity) {
        activity.setShowWhenLocked(false);
    }

    public static void disableTurnScreenOn(MainActivity activity) {
        activity.setTurnScreenOn(false);
    }
}
