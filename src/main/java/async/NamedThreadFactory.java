/*
 * Creates daemon threads named by the kind given to the constructor, so one factory names every
 * thread of its executor alike. Kinds 0 and 1 pick fixed names, and any other value also gives the
 * thread minimum priority.
 */
package async;

import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {
    public final int kind;

    public NamedThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread;
        switch (kind) {
            case 0:
                thread = new Thread(runnable, "ms-plugin-resolve");
                // Daemon threads do not keep the JVM running at exit.
                thread.setDaemon(true);
                return thread;
            case 1:
                thread = new Thread(runnable, "ms-epg");
                thread.setDaemon(true);
                return thread;
            default:
                thread = new Thread(runnable, "ms-log-io");
                thread.setDaemon(true);
                thread.setPriority(Thread.MIN_PRIORITY);
                return thread;
        }
    }
}
