/*
 * Describes a store of download entries keyed by URI. Setters create entries as needed, lookups
 * fall back to defaults, one status listener can be set, and cache file paths are named from the
 * URI. AudioCacheMap implements it.
 */
package com.sylarel.tickingclocksounds;

interface CacheBinding {

    CacheItem getItem(String fromUri);

    String getCachePath();

    void setListener(CacheListener listener);

    void setItemProgress(String fromUri, int progress);

    void setItemState(String fromUri, int progress, CacheItem.CacheState state);

    void setItemStatus(String fromUri, CacheItem.CacheState state);

    void setItemPath(String fromUri, String path);

    void setItemCompleted(String fromUri, boolean completed);

    boolean hasItem(String fromUri);

    boolean isCached(String fromUri);

    CacheItem.CacheState getItemStatus(String fromUri);

    String getItemPath(String fromUri);

    String getItemLabel(String fromUri);

    String createItemPath(String fromUri);
}
