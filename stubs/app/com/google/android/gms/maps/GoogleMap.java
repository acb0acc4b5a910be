/*
 * Stand-in for the Google Maps Android SDK (com.google.android.gms.maps), which no registry serves:
 * it keeps the camera and markers the app places, draws them as plain dots and shows the app's
 * info windows. Not a renderer.
 */
package com.google.android.gms.maps;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    final List<Marker> mMarkers = new ArrayList<Marker>();
    final View mView;
    CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 2f);
    int mMapType = MAP_TYPE_NORMAL;
    boolean mMyLocationEnabled;
    OnMapClickListener mMapClickListener;
    OnMarkerClickListener mMarkerClickListener;
    OnCameraChangeListener mCameraChangeListener;
    OnInfoWindowClickListener mInfoWindowClickListener;
    InfoWindowAdapter mInfoWindowAdapter;
    private View mInfoWindow;

    GoogleMap(View view) {
        mView = view;
    }

    public void setMapType(int type) {
        mMapType = type;
        mView.invalidate();
    }

    public void moveCamera(CameraUpdate update) {
        mCamera = update.apply(mCamera);
        cameraChanged();
    }

    public void animateCamera(CameraUpdate update) {
        // Moves at once with no animation, unlike the SDK.
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options.getPosition());
        mMarkers.add(marker);
        mView.invalidate();
        return marker;
    }

    public void clear() {
        mMarkers.clear();
        showInfoWindow(null);
        mView.invalidate();
    }

    public void setMyLocationEnabled(boolean enabled) {
        // Only stored; the SDK draws its my-location layer.
        mMyLocationEnabled = enabled;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mMapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mMarkerClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mCameraChangeListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mInfoWindowClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        mInfoWindowAdapter = adapter;
    }

    /**
     * Marker.showInfoWindow: the app's adapter builds the window, shown at the top of the map
     * view; a click on it goes to the info-window listener. Null hides it.
     */
    public void showInfoWindow(final Marker marker) {
        if (mInfoWindow != null) {
            ((ViewGroup) mView).removeView(mInfoWindow);
            mInfoWindow = null;
        }
        if (marker == null || mInfoWindowAdapter == null) {
            return;
        }
        View window = mInfoWindowAdapter.getInfoWindow(marker);
        if (window == null) {
            window = mInfoWindowAdapter.getInfoContents(marker);
        }
        // When both adapter methods give null nothing is shown, where the SDK shows its default
        // window with title and snippet. Contents are also added bare, not inside the SDK's
        // default frame.
        if (window != null) {
            window.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mInfoWindowClickListener != null) {
                        mInfoWindowClickListener.onInfoWindowClick(marker);
                    }
                }
            });
            mInfoWindow = window;
            ((ViewGroup) mView).addView(window, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER_HORIZONTAL | Gravity.TOP));
        }
    }

    /** Called by the view once it has a size, as the real map reports its first camera. */
    void cameraChanged() {
        mView.invalidate();
        // Reported after the move, as the real map does, not from within it.
        mView.post(new Runnable() {
            @Override
            public void run() {
                if (mCameraChangeListener != null) {
                    mCameraChangeListener.onCameraChange(mCamera);
                }
            }
        });
    }

    /** A tap on the map: a marker near it is clicked, else the map. */
    void click(LatLng point, Marker near) {
        if (near != null && mMarkerClickListener != null && mMarkerClickListener.onMarkerClick(near)) {
            return;
        }
        // Unlike the SDK's default, the camera does not move to the marker.
        if (near != null) {
            near.showInfoWindow();
        } else if (mMapClickListener != null) {
            mMapClickListener.onMapClick(point);
        }
    }
}
