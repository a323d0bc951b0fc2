/*
 * Draws a scaled map of stored GPS coordinates on a View. Each segment is coloured by speed
 * change, flag sprites mark the track's start and finish, and a ring marks the current coordinate.
 * The setters store the data source, lap and position, and all except setTrack request a redraw.
 * onDraw calls drawTrack first because drawTrack computes pointsPerDegree and the paddings from
 * the store's bounding box, and toCanvasPoint, used later for the position marker, reads those
 * fields. With no store or no coordinates, a centred text message is drawn instead.
 */
package com.dalnevan.trackattack.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.location.Location;
import android.text.TextPaint;
import android.view.View;

import com.dalnevan.trackattack.R;
import com.dalnevan.trackattack.data.datastore.AbstractLocationStore;
import com.dalnevan.trackattack.data.domain.GeoCoordinate;
import com.dalnevan.trackattack.data.remote.RM_RaceLap;
import com.dalnevan.trackattack.data.remote.RM_RaceTrack;

import java.util.List;

/**
 * Minimap displays track scheme and current position
 *
 */
public class MinimapView extends View {
    /**
     * Message shown in the middle of the view when there is nothing to plot.
     */
    private String NO_DATA = "No location data";

    /**
     * Pixels kept free on every side of the plotted track.
     */
    private static final int BUILTIN_PADDING = 4;

    /**
     * Radii of three concentric circles drawn largest first (white, black, white), so the smaller
     * circles paint over the larger ones and leave a black ring.
     */
    private static final int CURRENT_RADIUS_1 = 5;
    private static final int CURRENT_RADIUS_2 = 4;
    private static final int CURRENT_RADIUS_3 = 3;

    private static final int TRACK_STROKE = 2;

    private AbstractLocationStore store;
    private AbstractLocationStore.LocationStats fullStats;
    private GeoCoordinate currentCoordinate;
    private RM_RaceLap currentLap;
    private RM_RaceTrack track;

    private int paddingTop = 0;
    private int paddingLeft = 0;

    /**
     * Pixels per degree, written by drawTrack; while it is zero, toCanvasPoint returns (0,0).
     */
    private double pointsPerDegree = 0.0;

    /**
     * Offset added to the lap's start and finish times before they are compared with coordinate
     * timestamps.
     */
    private long gpsFileDelta = 0;

    private Paint constantSpeedPaint;
    private Paint acceleratingSpeedPaint;
    private Paint decceleratingSpeedPaint;
    private Paint whitePaint;
    private Paint blackPaint;
    private TextPaint whiteText = new TextPaint();

    private Bitmap checkedFlagSprite;



    public AbstractLocationStore getStore() {
        return store;
    }

    /**
     * The bounding box is read from the store once here, so fullStats holds the store's stats as
     * they were when it was set; store must not be null.
     */
    public void setStore(AbstractLocationStore store) {
        this.store = store;
        fullStats = store.getStats();
        invalidate();
    }

    public GeoCoordinate getCurrentCoordinate() {
        return currentCoordinate;
    }

    public void setCurrentCoordinate(GeoCoordinate currentCoordinate) {
        this.currentCoordinate = currentCoordinate;
        invalidate();
    }

    public RM_RaceLap getCurrentLap() {
        return currentLap;
    }

    public void setCurrentLap(RM_RaceLap currentLap) {
        this.currentLap = currentLap;
        // A non-null lap needs the store to be set first, because the time delta is asked of it.
        this.gpsFileDelta = currentLap == null ? 0 : store.getGpsTimeDelta(currentLap);
        invalidate();
    }

    public RM_RaceTrack getTrack() {
        return track;
    }

    public void setTrack(RM_RaceTrack track) {
        // No invalidate here, so a new track appears only at the next redraw.
        this.track = track;
    }

    public MinimapView(Context context) {
        super(context);

        this.whiteText.setColor(Color.WHITE);

        constantSpeedPaint = new Paint();
        constantSpeedPaint.setColor(Color.YELLOW);
        constantSpeedPaint.setStrokeWidth(TRACK_STROKE);

        acceleratingSpeedPaint = new Paint();
        acceleratingSpeedPaint.setColor(Color.GREEN);
        acceleratingSpeedPaint.setStrokeWidth(TRACK_STROKE);

        decceleratingSpeedPaint = new Paint();
        decceleratingSpeedPaint.setColor(Color.RED);
        decceleratingSpeedPaint.setStrokeWidth(TRACK_STROKE);

        whitePaint = new Paint();
        whitePaint.setColor(Color.WHITE);

        blackPaint = new Paint();
        blackPaint.setColor(Color.BLACK);

        // The flag sprite is decoded once and reused for both start and finish.
        checkedFlagSprite = BitmapFactory.decodeResource(getResources(), R.drawable.sp_checked_flag);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        drawTrack(canvas);

        if( store == null || store.getCoordinates().size() == 0 ) {
            // Adding the text size to the height before halving moves the baseline down so the
            // text sits roughly in the vertical middle.
            float y = (getHeight() + whiteText.getTextSize())/  2;
            float x = (getWidth() - whiteText.measureText(NO_DATA))/2;

            canvas.drawText(NO_DATA, x, y, whiteText);
        } else if( currentCoordinate != null) {
            drawCurrentPosition(canvas);
        }
    }

    private void drawCurrentPosition(Canvas canvas) {
        PointF point = toCanvasPoint(currentCoordinate);

        canvas.drawCircle(point.x, point.y, CURRENT_RADIUS_1, whitePaint);
        canvas.drawCircle(point.x, point.y, CURRENT_RADIUS_2, blackPaint);
        canvas.drawCircle(point.x, point.y, CURRENT_RADIUS_3, whitePaint);
    }

    private void drawTrack(Canvas canvas) {
        if( store == null || store.getCoordinates().size() == 0 ) {
            return;
        }

        double mapWCoord = Math.abs(fullStats.getEasternPoint() - fullStats.getWesternPoint());   //length of the graticule
        double mapHCoord = Math.abs(fullStats.getNothernPoint() - fullStats.getSouthernPoint());

        double ppdW = (getWidth() - 2*BUILTIN_PADDING) /mapWCoord;
        double ppdH = (getHeight()- 2*BUILTIN_PADDING) /mapHCoord;

        // Keep the aspect ratio by using the smaller scale for both axes and centring along the
        // axis with room to spare. Example: a 208x108 view leaves 200x100 after padding; a 0.01 by
        // 0.01 degree map gives ppdW 20000 and ppdH 10000, so the scale is 10000 and paddingLeft
        // is (208 - 100) / 2 - 4 = 50.
        if( ppdW > ppdH ) {
            // Height is the tighter axis, so the map is centred horizontally and starts at the top
            // padding.
            this.pointsPerDegree = ppdH;
            this.paddingLeft = (int)((getWidth()- pointsPerDegree*mapWCoord ) / 2) - BUILTIN_PADDING;
            this.paddingTop = 0;
        } else {
            // Width is the tighter axis, so the map is centred vertically instead.
            this.pointsPerDegree = ppdW;
            this.paddingTop = (int)((getHeight() - pointsPerDegree*mapHCoord)/ 2) - BUILTIN_PADDING;
            this.paddingLeft = 0;
        }

        GeoCoordinate previousCoordinate = null;

        List<GeoCoordinate> coords;

        // The lap window is shifted by gpsFileDelta before the current timestamp is placed in it.
        // Example: start 1000 and delta 50 give a window opening at 1050, so a timestamp of 1040
        // draws the coordinates before the lap.
        if( currentLap != null && currentCoordinate != null) {
            if( currentCoordinate.getTimestamp() < currentLap.getStart().getTime() + gpsFileDelta) {
                coords = store.getCoordinatesBefore(currentLap);
            } else if( currentCoordinate.getTimestamp() > currentLap.getFinish().getTime() + gpsFileDelta ) {
                coords = store.getCoordinatesAfter(currentLap);
            } else {
                coords = store.getCoordinates(currentLap);
            }
        } else {
            // Without both a lap and a position, the whole recording is drawn.
            coords = store.getCoordinates();
        }

        for( GeoCoordinate geoCoordinate: coords ) {
            // The first coordinate only seeds previousCoordinate, so n coordinates give n-1
            // segments and a single coordinate draws nothing.
            if( previousCoordinate == null ) {
                previousCoordinate = geoCoordinate;
                continue;
            }

            PointF from = toCanvasPoint(previousCoordinate);
            PointF to = toCanvasPoint(geoCoordinate);

            canvas.drawLine(from.x, from.y, to.x, to.y, getTrackPartPaint(previousCoordinate, geoCoordinate));

            previousCoordinate = geoCoordinate;
        }

        //Draw remaining part
        if( track != null && !track.isFinishPointSet()
                && currentLap != null && coords.size() > 2
                && currentCoordinate != null
                && currentCoordinate.getTimestamp() >= currentLap.getStart().getTime() + gpsFileDelta) {
            PointF from = toCanvasPoint(coords.get(coords.size() - 1));
            PointF to = toCanvasPoint(coords.get(0));

            canvas.drawLine(from.x, from.y, to.x, to.y, constantSpeedPaint);
        }

        if( track != null ) {
            // Each sprite is offset by half its width and height so that it is centred on the
            // location.
            PointF point = toCanvasPoint(track.getStartLocation());
            canvas.drawBitmap(checkedFlagSprite, point.x - checkedFlagSprite.getWidth()/2, point.y - checkedFlagSprite.getHeight()/2, null);

            if( track.isFinishPointSet()) {
                PointF pointFin = toCanvasPoint(track.getFinishLocation());
                canvas.drawBitmap(checkedFlagSprite, pointFin.x - checkedFlagSprite.getWidth()/2, pointFin.y - checkedFlagSprite.getHeight()/2, null);
            }
        }
    }

    /**
     * Converts a coordinate to view pixels: degrees past the western and southern edges are
     * scaled, the padding is added, and y is flipped because canvas y grows downward. Example:
     * 0.005 degrees east at 10000 points per degree with paddingLeft 50 gives x = 50 + 4 + 50 =
     * 104.
     */
    private PointF toCanvasPoint(GeoCoordinate coordinate) {
        PointF point;

        // Without a store or a computed scale, (0,0) is returned rather than dividing or reading
        // null stats.
        if( coordinate == null || store == null || pointsPerDegree == 0) {
            point = new PointF(0,0);
        } else {
            float pointX = (float)(( coordinate.getLongitude() - fullStats.getWesternPoint()) * pointsPerDegree) + BUILTIN_PADDING + paddingLeft ;
            float pointY = (float)(( coordinate.getLatitude() - fullStats.getSouthernPoint()) * pointsPerDegree) + BUILTIN_PADDING + paddingTop;

            pointY = getHeight() - pointY;

            point = new PointF(pointX, pointY);
        }

        return point;
    }

    /**
     * Same mapping for an Android Location, used for the track's start and finish points.
     */
    private PointF toCanvasPoint(Location coordinate) {
        PointF point;

        if( coordinate == null || store == null || pointsPerDegree == 0) {
            point = new PointF(0,0);
        } else {
            float pointX = (float)(( coordinate.getLongitude() - fullStats.getWesternPoint()) * pointsPerDegree) + BUILTIN_PADDING + paddingLeft ;
            float pointY = (float)(( coordinate.getLatitude() - fullStats.getSouthernPoint()) * pointsPerDegree) + BUILTIN_PADDING + paddingTop;

            pointY = getHeight() - pointY;

            point = new PointF(pointX, pointY);
        }

        return point;
    }

    /**
     * Green when the later point is faster, red when it is slower, yellow when the speeds are
     * equal.
     */
    private Paint getTrackPartPaint(GeoCoordinate from, GeoCoordinate to) {
        return to.getSpeed() > from.getSpeed() ? acceleratingSpeedPaint
                : to.getSpeed() < from.getSpeed()  ? decceleratingSpeedPaint
                : constantSpeedPaint;
    }





}
