package app.tasks;

import com.galnotor.live.user.RequestHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class RequestDispatcher {

    /** Number of request handlers dispatched so far. */
    public long requestCount = 0;

    /** Dispatched request handlers, by insertion order. */
    public final List requests;

    public RequestDispatcher() {
        requests = Collections.synchronizedList(new ArrayList());
    }

    /**
     * Runs the handler on its own daemon thread and records it.
     *
     * @param handler {@code Runnable} that handles the request.
     */
    public final void dispatch(RequestHandler handler) {
        requestCount++;

        Thread thread = new Thread(handler);
        thread.setDaemon(true);
        thread.setName("NanoHttpd Request Processor (#" + requestCount + ")");

        requests.add(handler);
        thread.start();
    }

    public RequestDispatcher(long requestCount, ArrayList requests) {
        this.requestCount = requestCount;
        this.requests = requests;
    }
}
