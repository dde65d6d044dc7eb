package app.tasks;

/**
 * Whether the player screen has been destroyed; queued startup steps check it and do nothing
 * once it is true. The screen clears it in onCreate and sets it in onDestroy.
 */
public abstract class AppState {
    public static volatile boolean stopped;
}
