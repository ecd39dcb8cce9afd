/*
 * A cancel takes effect when the running work next checks isCancelled.
 */
package com.dalvaza.com;

/**
 * A running save or load of a cache file that another thread may cancel.
 */
public interface CacheTask {

    void cancel();

    boolean isCancelled();
}
