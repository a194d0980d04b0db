/*
 * Receives each state change made through AudioCacheMap's setItemState or setItemStatus.
 */
package com.sylarel.tickingclocksounds;

interface CacheListener {

    void onStatusChanged(String fromUri, CacheItem.CacheState state);
}
