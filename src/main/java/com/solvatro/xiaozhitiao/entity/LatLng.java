/*
 * Mutable pair of public doubles, with no range checks or conversion.
 */
package com.solvatro.xiaozhitiao.entity;

public class LatLng {
    /**
     * 纬度
     */
    public double latitude;
    /**
     * 经度
     */
    public double longitude;
}
