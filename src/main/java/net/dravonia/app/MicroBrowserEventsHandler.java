package net.dravonia.app;

/**
 * Receives the events that the MicroBrowser view posts to its activity on the UI thread.
 */
public interface MicroBrowserEventsHandler {

    void onMicroBrowserEvent(int id);
}
