package com.cyvivan.apk.activity.write.map.mapFun;

/**
 * Holder of the value suppliers the map helpers take, e.g. the value that
 * MapGeometryUtils.clampAndRound clamps and rounds.
 */
public class ValueProviders {

    public interface Provider {
        double provide();
    }
}
