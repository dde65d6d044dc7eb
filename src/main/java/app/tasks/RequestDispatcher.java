package app.tasks;

import com.galnotor.live.user.RequestHandler;

import fi.iki.elonen.NanoHTTPD;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class RequestDispatcher implements NanoHTTPD.AsyncRunner {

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

    @Override
    public void exec(NanoHTTPD.ClientHandler client) {
        dispatch(new RequestHandler(client));
    }

    /** Drops the finished connection's handler. */
    @Override
    public void closed(NanoHTTPD.ClientHandler client) {
        synchronized (requests) {
            for (int i = requests.size() - 1; i >= 0; i--) {
                if (((RequestHandler) requests.get(i)).client == client) requests.remove(i);
            }
        }
    }

    @Override
    public void closeAll() {
        Object[] open;
        synchronized (requests) {
            open = requests.toArray();
        }
        for (Object handler : open) {
            ((RequestHandler) handler).client.close();
        }
    }

    public RequestDispatcher(long requestCount, ArrayList requests) {
        this.requestCount = requestCount;
        this.requests = requests;
    }
}
