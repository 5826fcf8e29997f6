package net.dravonia.app;

import java.util.LinkedList;

/**
 * The engine's HTTP requests, first in, first out. The engine adds them, RefreshTask takes them.
 */
public class HttpQueue {

    private static final HttpQueue instance = new HttpQueue();

    private final LinkedList<HttpReq> requests = new LinkedList<HttpReq>();

    public static HttpQueue getInstance() {
        return instance;
    }

    public synchronized void addRequest(HttpReq req) {
        requests.addLast(req);
    }

    /**
     * @return the oldest request, or null when the queue is empty
     */
    public synchronized HttpReq getNextRequest() {
        return requests.pollFirst();
    }
}
