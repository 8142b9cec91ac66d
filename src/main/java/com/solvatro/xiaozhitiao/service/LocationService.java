package com.solvatro.xiaozhitiao.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.baidu.mapapi.map.LocationData;
import com.solvatro.xiaozhitiao.activity.AddPaperActivity;

/**
 * 定位服务: gets a fix from the framework's LocationManager (the newest last known one, or else
 * the first update of any enabled provider) and posts what=1 with a LocationData to
 * AddPaperActivity.locHandler, which stops the service.
 */
public class LocationService extends Service {
	private LocationManager locationManager;

	private LocationListener listener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			sendLocation(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		locate();
		return START_NOT_STICKY;
	}

	private void locate() {
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (locationManager == null) {
			return;
		}
		try {
			Location last = null;
			for (String provider : locationManager.getProviders(true)) {
				Location location = locationManager.getLastKnownLocation(provider);
				if (location != null && (last == null || location.getTime() > last.getTime())) {
					last = location;
				}
			}
			if (last != null) {
				sendLocation(last);
				return;
			}
			// 没有已知位置: 等待第一次定位
			for (String provider : locationManager.getProviders(true)) {
				locationManager.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
			}
		} catch (SecurityException e) {
			// 没有定位权限: 不能定位
			e.printStackTrace();
		}
	}

	private void sendLocation(Location location) {
		locationManager.removeUpdates(listener);
		Handler handler = AddPaperActivity.locHandler;
		if (handler != null) {
			LocationData data = new LocationData();
			data.latitude = location.getLatitude();
			data.longitude = location.getLongitude();
			Message msg = handler.obtainMessage(1, data);
			handler.sendMessage(msg);
		}
	}

	@Override
	public void onDestroy() {
		if (locationManager != null) {
			locationManager.removeUpdates(listener);
		}
		super.onDestroy();
	}
}
