/*
 * Wraps an AMap 2D MapView with custom zoom and locate buttons, a user-location marker and a list
 * of added markers, and can be moved between parent views. The hosting screen must forward the
 * lifecycle calls onResume, onPause, onSaveInstanceState and onDestroy to the MapView through this
 * class. Location is one-shot: each locate call destroys any running AMapLocationClient and starts
 * a new one, and the first fix or error destroys it again in onLocationChanged. Camera events
 * update the cached position and zoom level that the zoom buttons build on, then fan out to
 * registered listeners.
 */
package com.evroren.schoolbus.view;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdate;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.evroren.schoolbus.R;

import java.util.ArrayList;
import java.util.List;

public class MapLayout extends RelativeLayout implements LocationSource, AMapLocationListener {
    /**
     * Values for setLanguage, passed straight to AMap.setMapLanguage.
     */
    public static final String CHINESE = "zh_cn";
    public static final String ENGLISH = "en";

    /**
     * Listeners that receive every camera event after this class has updated its own state.
     */
    private List<AMap.OnCameraChangeListener> mCameraChangeListeners = new ArrayList<>();

    private View mZoominView;
    private View mZoomoutView;
    private double mLocationAngle = 0;
    /**
     * Zoom level used for the first camera move, kept in step with the camera by
     * onCameraChangeFinish and stepped by the zoom buttons.
     */
    private float mCurrentLevel = 16;
    private float mMinZoomLevel;
    private float mMaxZoomLevel;
    /**
     * Last successful fix; until one arrives it holds this fixed starting coordinate, which is
     * also the initial camera target.
     */
    private LatLng mLocation = new LatLng(31.228833, 121.475190);
    /**
     * Camera state at the end of the last move; the zoom buttons keep its target as the center.
     */
    private CameraPosition mCameraPosition;
    /**
     * True only while a locate started from the locate button is pending, so only that fix
     * recenters the camera.
     */
    private boolean mCenter = false;

    private ViewGroup mViewGroup;
    private AMapLocationClient mLocationClient;
    private Marker mLocationMarker;
    /**
     * Markers created through add and removed by clear; the location marker is kept apart and
     * survives clear.
     */
    private List<Marker> mMarkers = new ArrayList<>();

    private MapView mMapView;
    private AMap mAMap;
    private Context mContext;
    private OnMyLocation mOnMyLocation;

    public MapLayout(Context context, Bundle savedInstanceState) {
        super(context);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.activity_map, this, true);

        mContext = context;
        mCenter = false;
        mMapView = findViewById(R.id.map);
        // The MapView must receive onCreate before its map is used.
        mMapView.onCreate(savedInstanceState);

        if (mAMap == null) {
            mAMap = mMapView.getMap();
        }
        init();
    }

    private void init() {
        mZoominView = findViewById(R.id.zoomin);
        mZoomoutView = findViewById(R.id.zoomout);
        findViewById(R.id.locate).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onLocate();
            }
        });
        mZoominView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                zoomin();
            }
        });
        mZoomoutView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                zoomout();
            }
        });

        UiSettings uiSettings = mAMap.getUiSettings();
        uiSettings.setZoomControlsEnabled(false);
        uiSettings.setScaleControlsEnabled(true);
        uiSettings.setMyLocationButtonEnabled(false);

        mMinZoomLevel = mAMap.getMinZoomLevel();
        mMaxZoomLevel = mAMap.getMaxZoomLevel();

        mAMap.setLocationSource(this);
        mAMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                MapLayout.this.onCameraChange(cameraPosition);
            }

            @Override
            public void onCameraChangeFinish(CameraPosition cameraPosition) {
                MapLayout.this.onCameraChangeFinish(cameraPosition);
            }
        });

        mAMap.setMyLocationEnabled(true);

        // The camera arguments 30 and 0 are reused for every camera move in this class, so only
        // target and zoom ever vary.
        mCameraPosition = new CameraPosition(mLocation, mCurrentLevel, 30, 0);
        mAMap.moveCamera(CameraUpdateFactory.newCameraPosition(mCameraPosition));
    }

    public Marker add(MarkerOptions options) {
        Marker marker = mAMap.addMarker(options);
        mMarkers.add(marker);
        return marker;
    }

    public void setLanguage(String language) {
        mAMap.setMapLanguage(language);
    }

    public LatLng getPosition() {
        return mLocation;
    }

    public void attach(ViewGroup viewGroup) {
        // Moving to a new parent first detaches from the old one, because a view can have only one
        // parent; attaching again to the same parent does nothing.
        if (mViewGroup != null && mViewGroup != viewGroup) {
            mViewGroup.removeView(this);
        }
        if (mViewGroup != viewGroup) {
            mViewGroup = viewGroup;
            mViewGroup.addView(this);
        }
    }

    public void attach(ViewGroup viewGroup, int index) {
        if (mViewGroup != null && mViewGroup != viewGroup) {
            mViewGroup.removeView(this);
        }
        if (mViewGroup != viewGroup) {
            mViewGroup = viewGroup;
            mViewGroup.addView(this, index);
        }
    }

    /**
     * Also removes the added markers, so a reattached map starts without them.
     */
    public void detach() {
        if (mViewGroup != null) {
            mViewGroup.removeView(this);
            mViewGroup = null;
        }

        clear();
    }

    public void clear() {
        for (int i = 0; i < mMarkers.size(); i++) {
            mMarkers.get(i).remove();
        }
        mMarkers.clear();
    }

    /**
     * Restarts location from scratch: deactivate drops any running client, so activate always
     * builds a new one.
     */
    public void locate() {
        deactivate();
        activate(null);
    }

    /**
     * The callback is one-shot and is called even when the fix fails, then with the last known or
     * default position.
     */
    public void locate(OnMyLocation onLocated) {
        mOnMyLocation = onLocated;
        deactivate();
        activate(null);
    }

    public void center() {
        mAMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(mLocation, mCurrentLevel, 30, 0)));
    }

    public void registerCameraChangeListener(AMap.OnCameraChangeListener l) {
        mCameraChangeListeners.add(l);
    }

    public void unregisterCameraChangeListener(AMap.OnCameraChangeListener l) {
        mCameraChangeListeners.remove(l);
    }

    public void moveCamera(CameraUpdate cameraUpdate) {
        mAMap.moveCamera(cameraUpdate);
    }

    public void moveCamera(double lng, double lat, float level) {
        mAMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(lat, lng), level, 30, 0)));
    }

    public AMap getMap() {
        return mAMap;
    }

    public void onPause() {
        mMapView.onPause();
        // Stops any pending location request while paused.
        deactivate();
    }

    public void onResume() {
        mMapView.onResume();
    }

    public void onSaveInstanceState(Bundle outState) {
        mMapView.onSaveInstanceState(outState);
    }

    public void onDestroy() {
        mMapView.onDestroy();
        deactivate();
    }

    @Override
    public void activate(OnLocationChangedListener listener) {
        if (mLocationClient == null) {
            mLocationClient = new AMapLocationClient(mContext.getApplicationContext());
            AMapLocationClientOption locationOption = new AMapLocationClientOption();
            mLocationClient.setLocationListener(this);

            locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            // One fix per client, with a five-second network timeout; onLocationChanged then
            // destroys the client.
            locationOption.setOnceLocation(true);
            locationOption.setHttpTimeOut(5000);
            mLocationClient.setLocationOption(locationOption);
            mLocationClient.startLocation();
        }
    }

    @Override
    public void deactivate() {
        if (mLocationClient != null) {
            mLocationClient.stopLocation();
            mLocationClient.onDestroy();
            mLocationClient = null;
        }
    }

    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        // Error code 0 marks a usable fix; a fix without a POI name is reported as failed, so
        // mLocation keeps its previous value.
        if (amapLocation != null && amapLocation.getErrorCode() == 0) {
            String name = amapLocation.getPoiName();

            onLocateFinish(name != null && name.length() > 0, name, amapLocation.getDistrict(),
                    (float)amapLocation.getLongitude(), (float)amapLocation.getLatitude());

            if (mLocationMarker != null) {
                mLocationMarker.setPosition(new LatLng(amapLocation.getLatitude(), amapLocation.getLongitude()));
            }
        }
        else {
            onLocateFinish(false, null, null, 0, 0);
        }
        // The client is torn down after each result, so later fixes need another locate call.
        deactivate();
    }

    private void onLocate() {
        mCenter = true;
        locate();
    }

    private void setLocationMarker(float lng, float lat) {
        if (mLocationMarker == null) {
            MarkerOptions options = new MarkerOptions();
            options.icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_map_location));
            options.anchor(.5f, .5f);
            options.position(new LatLng(lat, lng));
            mLocationMarker = mAMap.addMarker(options);
            // The rotation is set once at creation; later fixes only move the marker.
            mLocationMarker.setRotateAngle((float)mLocationAngle);
            mLocationMarker.setZIndex(1);
        }
        else {
            mLocationMarker.setPosition(new LatLng(lat, lng));
        }
    }

    private void zoomin() {
        // Steps one level and clamps: 16 with a maximum of 19 gives 17, and at 19 it stays 19; the
        // button states then follow the new level.
        mCurrentLevel++;
        if (mCurrentLevel > mMaxZoomLevel)
            mCurrentLevel = mMaxZoomLevel;
        enableZoom();
        // Zooms around the target of the last finished camera move, not around the user location.
        mAMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(mCameraPosition.target, mCurrentLevel, 30, 0)));
    }

    private void zoomout() {
        mCurrentLevel--;
        if (mCurrentLevel < mMinZoomLevel)
            mCurrentLevel = mMinZoomLevel;
        enableZoom();
        mAMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(mCameraPosition.target, mCurrentLevel, 30, 0)));
    }

    private void enableZoom() {
        mZoominView.setEnabled(mCurrentLevel < mMaxZoomLevel);
        mZoomoutView.setEnabled(mCurrentLevel > mMinZoomLevel);
    }

    private void onCameraChange(CameraPosition cameraPosition) {
        for (int i = 0; i < mCameraChangeListeners.size(); i++)
            mCameraChangeListeners.get(i).onCameraChange(cameraPosition);
    }

    private void onCameraChangeFinish(CameraPosition cameraPosition) {
        mCameraPosition = cameraPosition;
        // Syncs the level with gestures, so the buttons step from the zoom the user actually sees.
        mCurrentLevel = cameraPosition.zoom;

        mZoominView.setEnabled(cameraPosition.zoom < mMaxZoomLevel);
        mZoomoutView.setEnabled(cameraPosition.zoom > mMinZoomLevel);

        for (int i = 0; i < mCameraChangeListeners.size(); i++)
            mCameraChangeListeners.get(i).onCameraChangeFinish(cameraPosition);
    }

    private void onLocateFinish(boolean succeed, String name, String district, float lng, float lat) {
        if (succeed) {
            mLocation = new LatLng(lat, lng);
            setLocationMarker(lng, lat);
            // The camera recenters only when the request came from the locate button.
            if (mCenter)
                center();
        }
        if (mOnMyLocation != null) {
            mOnMyLocation.onMyLocation(mLocation);
            mOnMyLocation = null;
        }
        // Reset after every result so a later locate not started by the button does not recenter.
        mCenter = false;
    }

    public interface OnMyLocation {
        void onMyLocation(LatLng location);
    }
}
