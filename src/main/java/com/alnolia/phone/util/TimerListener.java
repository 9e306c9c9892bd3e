/*
 * Callbacks that RepeatTimer delivers on its handler thread for each tick and on finishing.
 */
package com.alnolia.phone.util;

public interface TimerListener {
    
    void onTick(RepeatTimer timer);
    
    void onFinish(RepeatTimer timer);
}
