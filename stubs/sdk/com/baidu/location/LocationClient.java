/*
 * Stand-in for the Baidu location SDK (com.baidu.location, not served), the device's location: start() and
 * requestLocation() hand every registered listener, on the main thread, the fix that the system property
 * "stub.location" gives as "latitude,longitude,province,city,district,street" (the address parts only when the
 * option asks for the address). Without the property there is no fix and no listener is called.
 */
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

    private final List<BDLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    public LocationClient(Context context) {
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void start() {
        started = true;
        deliver();
    }

    public boolean isStarted() {
        return started;
    }

    public void requestLocation() {
        deliver();
    }

    private void deliver() {
        String setting = System.getProperty("stub.location");
        if (setting == null) {
            return;
        }
        String[] parts = setting.split(",", -1);
        final BDLocation location = new BDLocation();
        location.latitude = Double.parseDouble(parts[0]);
        location.longitude = Double.parseDouble(parts[1]);
        if (option.needAddress) {
            location.province = parts[2];
            location.city = parts[3];
            location.district = parts[4];
            location.street = parts[5];
        }
        final List<BDLocationListener> targets = new ArrayList<>(listeners);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (BDLocationListener listener : targets) {
                    listener.onReceiveLocation(location);
                }
            }
        });
    }
}
