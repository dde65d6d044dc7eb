/*
 * Interface with one no-argument perform method for a unit of work.
 */
package app.settings;

public interface Task {
    /** 执行任务 */
    void perform();
}
