package com.galnotor.live.user;

import fi.iki.elonen.NanoHTTPD;

/** One LAN connection: runs the server's client handler on the dispatcher's thread. */
public final class RequestHandler implements Runnable {
    public final NanoHTTPD.ClientHandler client;

    public RequestHandler(NanoHTTPD.ClientHandler client) {
        this.client = client;
    }

    @Override
    public void run() {
        // The client handler closes its socket and reports back through the dispatcher's closed().
        client.run();
    }
}
