package com.baidu.mapapi;

/**
 * Stand-in for Baidu's map SDK manager (not served); the app only ever destroys it.
 */
public class BMapManager {

    /**
     * Empty here; Baidu's SDK releases its map engine.
     */
    public void destroy() {
    }
}
