/*
 * Shows one line's bus and its school on the shared MapLayout, with a text line giving the bus
 * number, its reported time, and the driving distance and time from the bus to the map's position
 * and to the school. Bus and school coordinates are converted from GPS to map coordinates before
 * use. Every 20 seconds a Handler runnable, while mWake is set, asks the map to locate, fetches
 * the bus location through Session.locate, moves the marker and reruns both route searches, whose
 * results feed update(). Removing the view nulls the bus marker, which ends the polling loop.
 */
package com.evroren.schoolbus.view.line;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amap.api.maps2d.CameraUpdate;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.CoordinateConverter;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RideRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkRouteResult;
import com.evroren.schoolbus.R;
import com.evroren.schoolbus.local.Dataset;
import com.evroren.schoolbus.proto.Protoc;
import com.evroren.schoolbus.proto.Session;
import com.evroren.schoolbus.view.Layout;
import com.evroren.schoolbus.view.MapLayout;

public class LineMapView extends Layout {
    /**
     * Passed in by the caller; this view attaches it to its own container, adds markers and moves
     * its camera.
     */
    private MapLayout mMapLayout;
    /**
     * Non-null from init until onRemove. Every polling step checks it, so nulling it stops the
     * 20-second loop.
     */
    private Marker mBusMarker;
    /**
     * Bus position in map coordinates, derived from mCarLocation by getLocation. Both route
     * searches start from it.
     */
    private LatLng mCarPosition;
    private Protoc.Location mCarLocation;

    private TextView mInfoTextView;

    /**
     * Each is non-null only while its search is in flight. The listener nulls it after a result,
     * and routeSearch and schoolRouteSearch skip starting a new search while it is set.
     */
    private RouteSearch mRouteSearch;
    private RouteSearch mSchoolRouteSearch;

    /**
     * Route figures from the last search, or -1 when unknown. update() checks these to choose its
     * text format.
     */
    private float mDistance;
    private long mDuration;
    private float mSchoolDistance;
    private long mSchoolDuration;

    private int mLanguage;
    private Dataset mDataset;
    private String mLineName;
    private int mSchoolIndex;

    /**
     * Cleared by onSleep and set by onWake. While it is false, each poll only reschedules itself
     * and does not locate or fetch.
     */
    private boolean mWake;

    private Handler mHandler;
    private Runnable mRunnable;

    public LineMapView(Context context, int language, Dataset dataset, int schoolIndex, String lineName, MapLayout mapLayout, Protoc.Location location) {
        super(context, R.layout.line_map);

        init(context, language, dataset, schoolIndex, lineName, mapLayout, location);
    }

    private void init(Context context, int language, Dataset dataset, int schoolIndex, String lineName, MapLayout mapLayout, Protoc.Location location) {
        mDataset = dataset;
        mMapLayout = mapLayout;
        mLanguage = language;
        mSchoolIndex = schoolIndex;
        mLineName = lineName;
        mCarLocation = location;

        mCarPosition = getLocation(location);

        mInfoTextView = findViewById(R.id.info);

        mWake = true;

        TextView titleTextView = findViewById(R.id.title);
        titleTextView.setText(lineName);

        // The camera is centred midway between the map's position and the bus, with a half-span of
        // 1.5 times their separation on each axis, so both points sit in the middle third of the
        // view. Example: longitudes 120.00 and 120.02 give centre 120.01, dx 0.03 and bounds from
        // 119.98 to 120.04.
        LatLng p = mMapLayout.getPosition();

        double latitude = (p.latitude + mCarPosition.latitude) / 2;
        double longitude = (p.longitude + mCarPosition.longitude) / 2;

        double dx = Math.abs(p.longitude - mCarPosition.longitude) * 1.5;
        double dy = Math.abs(p.latitude - mCarPosition.latitude) * 1.5;

        LatLngBounds bounds = LatLngBounds.builder().include(new LatLng(latitude - dy, longitude - dx)).include(new LatLng(latitude + dy, longitude + dx)).build();
        // Padding is 0 because the margin is already built into the bounds.
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 0);
        mMapLayout.moveCamera(cu);

        ViewGroup mapContainer = findViewById(R.id.map_layout);
        mMapLayout.attach(mapContainer, 0);

        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_bus));
        markerOptions.anchor(0.5f, 0.5f);
        markerOptions.position(mCarPosition);
        mBusMarker = mMapLayout.add(markerOptions);

        // The school's stored coordinates are GPS, and they are converted the same way as the bus
        // position so that both markers use one coordinate system.
        Protoc.School school = mDataset.customer.user.getSchool(mSchoolIndex);

        CoordinateConverter converter = new CoordinateConverter();
        converter.from(CoordinateConverter.CoordType.GPS);
        converter.coord(new LatLng(school.getLatitude(), school.getLongitude()));

        markerOptions = new MarkerOptions();
        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_school));
        markerOptions.anchor(0.5f, 0.5f);
        markerOptions.position(converter.convert());
        mMapLayout.add(markerOptions);

        // -1 marks both routes as unknown, so the first update() below shows only the bus number
        // and time.
        mDistance = -1;
        mDuration = -1;

        mSchoolDistance = -1;
        mSchoolDuration = -1;

        update();

        // Both searches start at once; each reports back separately and calls update() on its own.
        routeSearch();
        schoolRouteSearch();

        // The Handler is bound to the looper of the thread running the constructor. The first poll
        // fires 20 seconds (20 * 1000 ms) later.
        mHandler = new Handler();
        mRunnable = new Runnable() {
            @Override
            public void run() {
                onRunnable();
            }
        };
        mHandler.postDelayed(mRunnable, 20 * 1000);

        View driverTextView = findViewById(R.id.driver);
        driverTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onDriver();
            }
        });

        View commentsTextView = findViewById(R.id.comments);
        commentsTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onComments();
            }
        });
    }

    /**
     * Opens the driver screen only when lock() returns true; onComments does the same for the
     * comments screen. Both pass this line's language, dataset, school index and name along.
     */
    private void onDriver() {
        if (lock()) {
            DriverView driverView =
                    new DriverView(getContext(),
                            mLanguage,
                            mDataset,
                            mSchoolIndex,
                            mLineName);
            driverView.add(null);
        }
    }

    private void onComments() {
        if (lock()) {
            CommentsView commentsView =
                    new CommentsView(getContext(),
                            mLanguage,
                            mDataset,
                            mSchoolIndex,
                            mLineName);
            commentsView.add(null);
        }
    }

    /**
     * One poll step. If the view was removed (marker null), nothing is rescheduled and the loop
     * ends. When awake, it asks the map to locate and continues in onMyLocation, which reschedules
     * after the server replies; when asleep, it only reschedules. The position handed to the
     * locate callback is not used here.
     */
    private void onRunnable() {
        if (mBusMarker != null) {
            if (mWake)
                mMapLayout.locate(new MapLayout.OnMyLocation() {
                    @Override
                    public void onMyLocation(LatLng myLocation) {
                        LineMapView.this.onMyLocation();
                    }
                });
            else
                mHandler.postDelayed(mRunnable, 20 * 1000);
        }
    }

    /**
     * Fetches the bus location for this line at the selected school. Both callbacks reschedule the
     * next poll only while the marker exists, so a reply arriving after removal does not restart
     * the loop. A failed fetch keeps the previous position and figures.
     */
    private void onMyLocation() {
        Protoc.School school = mDataset.customer.user.getSchool(mSchoolIndex);
        Session.locate(mLanguage,
                school.getId(),
                mLineName, new Session.Response<Protoc.Location>() {
                    @Override
                    public void onSuccess(Protoc.Location response) {
                        if (mBusMarker != null) {
                            locateCompleted(response);
                            mHandler.postDelayed(mRunnable, 20 * 1000);
                        }
                    }

                    @Override
                    public void onFailure() {
                        if (mBusMarker != null)
                            mHandler.postDelayed(mRunnable, 20 * 1000);
                    }
                });
    }

    /**
     * Replaces the stored location, converts it for the map, moves the marker and reruns both
     * searches. update() runs when their results arrive, which also refreshes the number and time
     * shown.
     */
    private void locateCompleted(Protoc.Location location) {
        mCarLocation = location;
        mCarPosition = getLocation(location);
        mBusMarker.setPosition(mCarPosition);

        routeSearch();
        schoolRouteSearch();
    }

    /**
     * Uses the base format with number and time while the bus route is unknown, and the full
     * format with distance and duration once it is known. The school part is appended only when
     * both school figures are positive, so the -1 marker and a distance of 0 both leave it off.
     */
    private void update() {
        String text;
        if (mDistance < 0 || mDuration < 0)
            text = getContext().getString(
                    R.string.bus_info_base_format,
                    mCarLocation.getNumber(),
                    mCarLocation.getTime());
        else
            text = getContext().getString(
                    R.string.bus_info_format,
                    mCarLocation.getNumber(),
                    mCarLocation.getTime(),
                    formatDistance(mDistance),
                    formatDuration(mDuration));

        if (mSchoolDistance > 0 && mSchoolDuration > 0)
            text += getContext().getString(R.string.bus_distance_school_format, formatDistance(mSchoolDistance), formatDuration(mSchoolDuration));

        mInfoTextView.setText(text);
    }

    private void routeSuccess(DrivePath path) {
        mDistance = path.getDistance();
        mDuration = path.getDuration();

        update();
    }

    /**
     * Resets to -1 so update() falls back to the base text instead of showing old figures.
     */
    private void routeFailure() {
        mDistance = -1;
        mDuration = -1;

        update();
    }

    private void schoolRouteSuccess(DrivePath path) {
        mSchoolDistance = path.getDistance();
        mSchoolDuration = path.getDuration();

        update();
    }

    /**
     * Same reset for the school figures, which drops the school part from the text.
     */
    private void schoolRouteFailure() {
        mSchoolDistance = -1;
        mSchoolDuration = -1;

        update();
    }

    /**
     * Distances over 1000 are shown in the kilometre format as distance / 1000, and all others in
     * the metre format; exactly 1000 stays in metres. Example: 2500 gives 2.5 in the km format,
     * and 800 gives 800 in the m format.
     */
    @NonNull
    private String formatDistance(float distance) {
        String text;
        if (distance > 1000) {
            text = getContext().getString(
                    R.string.bus_info_distance_format,
                    distance / 1000);
        } else {
            text = getContext().getString(
                    R.string.bus_info_distance_m_format,
                    distance);
        }
        return text;
    }

    @NonNull
    private String formatDuration(long duration) {
        String text;
        if (duration >= 3600) {
            long h = duration / 3600, m = (duration - 3600 * h) / 60;
            if (m > 0) {
                text = getContext().getString(
                        R.string.bus_info_duration_h_m_format,
                        h, m);
            } else {
                text = getContext().getString(
                        R.string.bus_info_duration_h_format,
                        h);
            }
        } else {
            text = getContext().getString(
                    R.string.bus_info_duration_m_format,
                    duration / 60);
        }
        return text;
    }

    /**
     * Starts an asynchronous drive route search from the bus to the map's current position, unless
     * one is already pending; in that case the call is skipped and the next position update tries
     * again. A new RouteSearch is built for each search because the listener nulls the field when
     * a result arrives.
     */
    private void routeSearch() {
        if (mRouteSearch == null) {
            mRouteSearch = new RouteSearch(getContext());
            mRouteSearch.setRouteSearchListener(new RouteSearch.OnRouteSearchListener() {
                @Override
                public void onBusRouteSearched(BusRouteResult busRouteResult, int i) {

                }

                @Override
                public void onDriveRouteSearched(DriveRouteResult driveRouteResult, int i) {
                    // Any code other than success, or an empty path list, clears the figures.
                    if (i == AMapException.CODE_AMAP_SUCCESS && driveRouteResult.getPaths().size() > 0) {
                        routeSuccess(driveRouteResult.getPaths().get(0));
                    } else {
                        routeFailure();
                    }

                    // Clearing the field lets the next routeSearch call start a new search.
                    mRouteSearch = null;
                }

                @Override
                public void onWalkRouteSearched(WalkRouteResult walkRouteResult, int i) {

                }

                @Override
                public void onRideRouteSearched(RideRouteResult rideRouteResult, int i) {

                }
            });

            // The map position is used as given, with no GPS conversion, unlike the bus position.
            LatLng p = mMapLayout.getPosition();

            RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(
                    new LatLonPoint(mCarPosition.latitude, mCarPosition.longitude),
                    new LatLonPoint(p.latitude, p.longitude));

            // Uses the default driving strategy; the remaining optional arguments are passed as
            // null.
            RouteSearch.DriveRouteQuery driveRouteQuery = new RouteSearch.DriveRouteQuery(
                    fromAndTo, RouteSearch.DrivingDefault, null, null, null);

            mRouteSearch.calculateDriveRouteAsyn(driveRouteQuery);
        }
    }

    /**
     * Same one-at-a-time scheme as routeSearch, but towards the school; the school's GPS
     * coordinates are converted again on every search.
     */
    private void schoolRouteSearch() {
        if (mSchoolRouteSearch == null) {
            mSchoolRouteSearch = new RouteSearch(getContext());
            mSchoolRouteSearch.setRouteSearchListener(new RouteSearch.OnRouteSearchListener() {
                @Override
                public void onBusRouteSearched(BusRouteResult busRouteResult, int i) {

                }

                @Override
                public void onDriveRouteSearched(DriveRouteResult driveRouteResult, int i) {
                    if (i == AMapException.CODE_AMAP_SUCCESS && driveRouteResult.getPaths().size() > 0) {
                        schoolRouteSuccess(driveRouteResult.getPaths().get(0));
                    } else {
                        schoolRouteFailure();
                    }

                    mSchoolRouteSearch = null;
                }

                @Override
                public void onWalkRouteSearched(WalkRouteResult walkRouteResult, int i) {

                }

                @Override
                public void onRideRouteSearched(RideRouteResult rideRouteResult, int i) {

                }
            });

            Protoc.School school = mDataset.customer.user.getSchool(mSchoolIndex);

            CoordinateConverter converter = new CoordinateConverter();
            converter.from(CoordinateConverter.CoordType.GPS);
            converter.coord(new LatLng(school.getLatitude(), school.getLongitude()));

            LatLng p = converter.convert();

            LatLonPoint schoolPoint = new LatLonPoint(p.latitude, p.longitude);

            RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(
                    new LatLonPoint(mCarPosition.latitude, mCarPosition.longitude),
                    schoolPoint);

            RouteSearch.DriveRouteQuery driveRouteQuery = new RouteSearch.DriveRouteQuery(
                    fromAndTo, RouteSearch.DrivingDefault, null, null, null);

            mSchoolRouteSearch.calculateDriveRouteAsyn(driveRouteQuery);
        }
    }

    /**
     * Converts a server location from GPS to the map's coordinate system. It is used for the
     * initial bus position and for every polled one.
     */
    private LatLng getLocation(Protoc.Location location){
        CoordinateConverter converter = new CoordinateConverter();
        converter.from(CoordinateConverter.CoordType.GPS);
        converter.coord(new LatLng(location.getLatitude(), location.getLongitude()));

        return converter.convert();
    }

    @Override
    protected void onRemove() {
        // Nulling the marker afterwards is what stops polling: onRunnable and both locate
        // callbacks check it before rescheduling, so an already-posted runnable fires once more
        // and returns without doing anything.
        super.onRemove();

        mBusMarker = null;
    }

    @Override
    protected void onVisible() {
        super.onVisible();
    }

    @Override
    protected void onInVisible() {
        super.onInVisible();

        // The shared map is detached from this view's container when this screen closes; a screen
        // opened over it only pauses it (Layout.add), so the map is still here on return.
        mMapLayout.detach();
    }

    @Override
    public void onSleep() {
        super.onSleep();

        mWake = false;
    }

    @Override
    public void onWake() {
        // Polling resumes at the next scheduled tick, up to 20 seconds later, not immediately.
        super.onWake();

        mWake = true;
    }

}
