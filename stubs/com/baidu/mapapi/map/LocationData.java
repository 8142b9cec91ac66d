// Stand-in for the Baidu Map SDK's com.baidu.mapapi.map.LocationData (the SDK can't be had):
// the position that LocationService hands to AddPaperActivity.
package com.baidu.mapapi.map;

/**
 * Only the two coordinates; the SDK's class also has accuracy and direction.
 */
public class LocationData {
	public double latitude;
	public double longitude;
}
