/*
 * Stand-in for the Google Maps Android SDK (com.google.android.gms.maps), which no registry serves:
 * it keeps the camera and markers the app places, and draws them as plain dots. Not a renderer.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class MapView extends FrameLayout {
    private static final float DEGREES_ACROSS_AT_ZOOM_0 = 360f;
    private final GoogleMap mMap = new GoogleMap(this);
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mCreated;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public void onCreate(Bundle savedInstanceState) {
        mCreated = true;
    }

    /**
     * Does nothing in this stub, as do onPause and onLowMemory below; the real MapView needs these
     * calls forwarded to run its map.
     */
    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        mCreated = false;
    }

    public void onLowMemory() {
    }

    /** The map, once onCreate has run. */
    public GoogleMap getMap() {
        return mCreated ? mMap : null;
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(mMap);
            }
        });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mMap.cameraChanged();
    }

    private float degreesPerPixel() {
        return DEGREES_ACROSS_AT_ZOOM_0 / (float) Math.pow(2, mMap.mCamera.zoom)
                / Math.max(1, getWidth());
    }

    private float x(LatLng p) {
        return getWidth() / 2f + (float) (p.longitude - mMap.mCamera.target.longitude) / degreesPerPixel();
    }

    private float y(LatLng p) {
        return getHeight() / 2f - (float) (p.latitude - mMap.mCamera.target.latitude) / degreesPerPixel();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mMap.mMapType == GoogleMap.MAP_TYPE_NONE) {
            return;
        }
        canvas.drawColor(Color.rgb(0xDD, 0xEE, 0xD5));
        mPaint.setColor(Color.RED);
        for (Marker m : mMap.mMarkers) {
            canvas.drawCircle(x(m.getPosition()), y(m.getPosition()), 12, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a lifting finger counts, read as a tap; the real map also pans and zooms on drags
        // and pinches, which never move the camera here.
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return true;
        }
        float d = degreesPerPixel();
        LatLng point = new LatLng(mMap.mCamera.target.latitude - (event.getY() - getHeight() / 2f) * d,
                mMap.mCamera.target.longitude + (event.getX() - getWidth() / 2f) * d);
        Marker near = null;
        for (Marker m : mMap.mMarkers) {
            if (Math.hypot(x(m.getPosition()) - event.getX(), y(m.getPosition()) - event.getY()) < 48) {
                near = m;
            }
        }
        mMap.click(point, near);
        return true;
    }
}
