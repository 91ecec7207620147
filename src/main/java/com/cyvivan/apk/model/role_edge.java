/*
 * Serializable link between two nodes identified by long source and target ids, with direction
 * also stored as a long; all three are public and set by the only constructor.
 */
package com.cyvivan.apk.model;

import java.io.Serializable;

/**
 * 人物关系
 */
@SuppressWarnings("WeakerAccess")
public class role_edge implements Serializable {
    public long source;
    public long target;
    public long direction;

    public role_edge(long source, long target, long direction) {
        this.source = source;
        this.target = target;
        this.direction = direction;
    }
}
