/*
 * Calls AppSession.refreshAuth and ignores any throwable, so a failed refresh never escapes onto
 * the thread that runs it.
 */
package app.core;

public final class SessionRefreshTask implements Runnable {
    @Override
    public final void run() {
        try {
            AppSession.refreshAuth();
        } catch (Throwable authErr) {
        }
    }
}
