// Stand-in for Google Maps (com.google.android.gms:play-services-maps): the plain view of the
// map: a coloured ground with the map's polylines, markers, the my-location dot and the shown
// info window, placed by the camera. A tap on the info window reaches the map's listener.
package com.google.android.gms.maps;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;
import java.util.List;

final class MapCanvasView extends FrameLayout {
    GoogleMap map;
    private View infoWindow;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    MapCanvasView(Context context) {
        super(context);
        density = getResources().getDisplayMetrics().density;
        setWillNotDraw(false);
    }

    /** Before layout the view has no size: the screen's then stands for it. */
    MapProjection projection() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int w = getWidth() > 0 ? getWidth() : dm.widthPixels;
        int h = getHeight() > 0 ? getHeight() : dm.heightPixels;
        return new MapProjection(w, h, dm.density);
    }

    void showInfoWindow(View window) {
        hideInfoWindow();
        if (window.getParent() instanceof ViewGroup) ((ViewGroup) window.getParent()).removeView(window);
        infoWindow = window;
        window.setOnClickListener(v -> {
            if (map.infoWindowClickListener != null && map.infoWindowMarker != null) {
                map.infoWindowClickListener.onInfoWindowClick(map.infoWindowMarker);
            }
        });
        addView(window, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    void hideInfoWindow() {
        if (infoWindow != null) removeView(infoWindow);
        infoWindow = null;
    }

    private List<Marker> visibleMarkers() {
        List<Marker> list = new ArrayList<>();
        for (Marker m : map.markers) if (m.isVisible()) list.add(m);
        list.sort((a, b) -> Float.compare(a.getZIndex(), b.getZIndex()));
        return list;
    }

    private Drawable icon(Marker marker) {
        if (marker.getIcon() == null) return null;
        try {
            return getContext().getDrawable(marker.getIcon().getResourceId());
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    private int iconWidth(Drawable d) {
        return d != null && d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : (int) (24 * density);
    }

    private int iconHeight(Drawable d) {
        return d != null && d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : (int) (32 * density);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (infoWindow == null || map == null || map.infoWindowMarker == null) return;
        // the info window stands above its marker
        Marker marker = map.infoWindowMarker;
        PointF p = projection().toScreen(map.camera, marker.getPosition());
        int w = infoWindow.getMeasuredWidth();
        int h = infoWindow.getMeasuredHeight();
        int x = (int) p.x - w / 2;
        int y = (int) p.y - iconHeight(icon(marker)) - h;
        infoWindow.layout(x, y, x + w, y + h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (map == null) return;
        // Each map type gets one flat colour and no tiles: satellite and hybrid share one colour,
        // and MAP_TYPE_NONE paints light grey where the real map shows no base map.
        switch (map.mapType) {
            case GoogleMap.MAP_TYPE_SATELLITE:
            case GoogleMap.MAP_TYPE_HYBRID:
                canvas.drawColor(Color.rgb(0x3b, 0x4a, 0x3a));
                break;
            case GoogleMap.MAP_TYPE_NONE:
                canvas.drawColor(Color.LTGRAY);
                break;
            default:
                canvas.drawColor(Color.rgb(0xf2, 0xef, 0xe9));
        }
        MapProjection projection = projection();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        for (Polyline line : map.polylines) {
            Path path = new Path();
            boolean first = true;
            for (LatLng point : line.getPoints()) {
                PointF p = projection.toScreen(map.camera, point);
                if (first) path.moveTo(p.x, p.y);
                else path.lineTo(p.x, p.y);
                first = false;
            }
            paint.setColor(line.getColor());
            paint.setStrokeWidth(line.getWidth());
            canvas.drawPath(path, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        for (Marker marker : visibleMarkers()) {
            PointF p = projection.toScreen(map.camera, marker.getPosition());
            Drawable d = icon(marker);
            if (d != null) {
                int w = iconWidth(d);
                int h = iconHeight(d);
                d.setBounds((int) p.x - w / 2, (int) p.y - h, (int) p.x + w / 2, (int) p.y);
                d.draw(canvas);
            } else {
                paint.setColor(Color.rgb(0xea, 0x43, 0x35));
                canvas.drawCircle(p.x, p.y - 12 * density, 8 * density, paint);
            }
        }
        // The my-location layer here is a bare dot at the last known fix, with no accuracy circle
        // and no my-location button as on the real map.
        Location me = map.myLocation();
        if (me != null) {
            PointF p = projection.toScreen(map.camera, new LatLng(me.getLatitude(), me.getLongitude()));
            paint.setColor(Color.WHITE);
            canvas.drawCircle(p.x, p.y, 9 * density, paint);
            paint.setColor(Color.rgb(0x42, 0x85, 0xf4));
            canvas.drawCircle(p.x, p.y, 7 * density, paint);
        }
    }

}
