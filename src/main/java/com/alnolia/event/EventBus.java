/*
 * Process-wide publish/subscribe keyed by event name strings. Listeners are kept per event in a
 * map, and every change to that map locks on the map itself. fireEvent copies the list under the
 * lock and notifies listeners after releasing it, so a listener may add or remove listeners while
 * an event is being delivered.
 */
package com.alnolia.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class EventBus {

    private static EventBus instance;

    /**
     * Maps each event name to its listeners. An event's entry is removed once its list becomes
     * empty.
     */
    protected Map<String, List<EventListener>> listeners;

    public EventBus() {
        this.listeners = new HashMap<String, List<EventListener>>();
    }

    public static synchronized EventBus getInstance() {
        if (EventBus.instance == null) {
            EventBus.instance = new EventBus();
        }

        return EventBus.instance;
    }

    /**
     * Replaces the shared instance with an empty bus. Listeners registered on the old bus are not
     * carried over.
     */
    public static void reset() {
        EventBus.instance = new EventBus();
    }

    public static void release() {
        EventBus.instance = null;
    }

    public void addListener(EventListener listener, final String event) {
        synchronized (listeners) {
            List<EventListener> lst = listeners.get(event);

            if (lst == null) {
                lst = new LinkedList<EventListener>();
                listeners.put(event, lst);
            }

            // The same listener is added only once per event, as judged by equals.
            if (!lst.contains(listener))
                lst.add(listener);
        }
    }

    public void fireEvent(Object source, final String event) {

        // builds a description of the event that is not used further
        new StringBuilder().append(source.toString()).append(" fires event: ").append(event);

        List<EventListener> slst = null;
        synchronized (this.listeners) {
            List<EventListener> lst = this.listeners.get(event);
            if (lst == null)
                return;

            // The copy taken under the lock lets the listeners be called outside it.
            slst = new ArrayList<EventListener>(lst);
        }

        for (EventListener l : slst) {
            // Compares by identity, so the object that fires an event is not notified of it, even
            // when it listens to that event.
            if (l != source)
                l.fireEvent(source, event);
        }
    }

    public void removeListener(EventListener listener, final String event) {
        synchronized (listeners) {
            List<EventListener> lst = listeners.get(event);
            if (lst != null) {
                lst.remove(listener);
                // Dropping the empty list keeps the map small; a later addListener call creates a
                // new list.
                if (lst.size() == 0)
                    listeners.remove(event);
            }
        }
    }

}
