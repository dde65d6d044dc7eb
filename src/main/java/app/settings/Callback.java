package app.settings;

/** 无参 void 回调 */
public interface Callback {
    /**
     * Takes no arguments. ChildLockSaver hands it to applyChildLockAndRun.
     */
    void perform();
}
