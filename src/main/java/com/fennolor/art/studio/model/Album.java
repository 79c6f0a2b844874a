/*
 * Collects one bucket's images as parallel lists of ids, orientations and paths, plus a prepared
 * item list and a cover id. The three lists are final and returned directly, so callers fill them
 * through the getters and must keep them the same length and order. The items list can instead be
 * replaced whole with setItems.
 */
package com.fennolor.art.studio.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The saved images of one media bucket.
 */
public class Album {
    private int bucketId;
    private String name;
    private long coverId;
    private final List<Long> imageIds = new ArrayList<>();
    private final List<Integer> orientations = new ArrayList<>();
    private final List<String> paths = new ArrayList<>();
    /**
     * Not final, unlike the lists above, so setItems stores the caller's own list rather than
     * filling this one.
     */
    private List<ImageItem> items = new ArrayList<>();

    public int getBucketId() {
        return bucketId;
    }

    public void setBucketId(int bucketId) {
        this.bucketId = bucketId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getCoverId() {
        return coverId;
    }

    public void setCoverId(long coverId) {
        this.coverId = coverId;
    }

    public List<Long> getImageIds() {
        return imageIds;
    }

    public List<Integer> getOrientations() {
        return orientations;
    }

    public List<String> getPaths() {
        return paths;
    }

    public List<ImageItem> getItems() {
        return items;
    }

    public void setItems(List<ImageItem> items) {
        this.items = items;
    }
}
