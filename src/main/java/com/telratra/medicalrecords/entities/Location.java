/*
 * Keeps one shared location-and-selection state. The instance is built when the class loads and
 * the constructor is private, so getInstance always returns that object and every caller reads and
 * writes the same public fields.
 */
package com.telratra.medicalrecords.entities;

public class Location {

    private static final Location LOCATION = new Location();

    /**
     * 地址
     */
    public String address;
    /**
     * 纬度
     */
    public double latitude;
    /**
     * 经度
     */
    public double longitude;
    /**
     * 城市名称
     */
    public String cityName;
    /**
     * 医院名称
     */
    public String hospitalName;
    /**
     * 医院代码
     */
    public String hospitalCode;
    /**
     * 当前选择的城市，没选过时为 null
     */
    public City currentCity;
    /**
     * 定位到的城市，没定位到时为 null
     */
    public City locationCity;

    private Location() {

    }

    public static Location getInstance() {
        return LOCATION;
    }
}
