/*
 * Callback that EventBus invokes with the firing object and the event name.
 */
package com.alnolia.event;

public interface EventListener {
    public void fireEvent(Object source, final String event);
}
