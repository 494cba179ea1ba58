/*
 * Holds the names of the two custom permissions, for cloud messaging and map reception, under the
 * app's package prefix.
 */
package com.talrivel.biduzzapp;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.talrivel.biduzzapp.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.talrivel.biduzzapp.permission.MAPS_RECEIVE";
    }
}
