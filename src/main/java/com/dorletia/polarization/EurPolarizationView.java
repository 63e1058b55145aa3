/*
 * Draws a polarization dial for a React Native screen in layers: an optional background bitmap
 * filling the canvas, an antenna bitmap scaled to a fixed 381 by 506 aspect, a white ring with
 * tick marks every 5 degrees, and an lnb bitmap rotated at the ring's centre. The setters for
 * polarization, offset and radius ratio store the value and call invalidate. The three image
 * setters load bitmaps on a background thread and hand them to the UI thread with post. Each
 * onDraw first recomputes the layout rectangles from the canvas size, then paints back to front,
 * so later layers cover earlier ones.
 */
package com.dorletia.polarization;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class EurPolarizationView extends View {

    /**
     * Fraction of antennaHeight, measured down from the top of antennaRect, at which onDraw places
     * the dial centre.
     */
    private static final double RAPPORTHAUTEURLNBIMAGE = 0.6739130434782609;

  /**
   * These bitmaps stay null until their loader posts a result, and onDraw skips any that are null.
   */
  private Bitmap antennaBitmap = null;
  private Bitmap lnbBitmap = null;
  private Rect antennaRect;
  private Paint paint = new Paint();
  private Paint paint2 = new Paint();

  private Paint paint3 = new Paint();

  private Paint paint4 = new Paint();

  private Paint polarizationTickPaint = new Paint();

  private Paint paint6 = new Paint();

  private Paint minorTickPaint = new Paint();
  private Paint majorTickPaint = new Paint();
  private Bitmap backgroundBitmap = null;

  /**
   * onDraw adds polarization and angleOffset, in degrees, both to place the highlighted tick and
   * to rotate the lnb bitmap.
   */
  private double polarization;
  private double angleOffset = 0.0;

  /**
   * Half the smaller canvas side, set by computeAntennaRect; the ring radius is this value times
   * radiusRatio.
   */
  private double maxVertice = 0.0;

  private static final double DEG_TO_RAD = Math.PI / 180.0;

  private Rect dest;

  private double antennaHeight;
  /**
   * Stays 0.0 until setRadiusRatio is called, which makes the ring radius 0.
   */
  private double radiusRatio;

  public static Bitmap getBitmapFromURL(String src, Context context) {
    try {
      if(src.startsWith("file://") ){
        return BitmapFactory.decodeFile(src.substring(7));
      }else if(src.startsWith("src_assets_") ){
        Resources res=context.getResources();
         int idImg = res.getIdentifier(src, "drawable", context.getPackageName());
        return BitmapFactory.decodeResource(res,idImg);
      }else{
        URL url = new URL(src);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setDoInput(true);
        connection.connect();
        InputStream input = connection.getInputStream();
        Bitmap myBitmap = BitmapFactory.decodeStream(input);
        input.close();
        connection.disconnect();
        return myBitmap;
      }
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  public EurPolarizationView(Context context) {
    super(context);
    this.paint6.setColor(Color.WHITE);
    this.paint6.setStrokeWidth(3);

    this.minorTickPaint.setColor(Color.WHITE);
    this.minorTickPaint.setStrokeWidth(2);

    this.majorTickPaint.setColor(Color.WHITE);
    this.majorTickPaint.setStrokeWidth(3);

    this.polarizationTickPaint.setColor(Color.rgb(10, 123, 131));
    this.polarizationTickPaint.setStrokeWidth(6);
    this.paint.setColor(Color.GREEN);
    this.paint.setStrokeWidth(6);
    this.paint2.setColor(Color.WHITE);
    this.paint2.setStrokeWidth(5);
    this.paint3.setColor(Color.WHITE);
    this.paint3.setStrokeWidth(2);
    this.paint4.setColor(Color.WHITE);
    this.paint4.setTextSize(28);
    this.paint4.setAntiAlias(true);
    this.setWillNotDraw(false);
  }


  /**
   * Scales the 381 by 506 frame by the smaller of the two axis ratios, centres it horizontally and
   * pins it to the bottom. For a 1000 by 1012 canvas, hratio is about 2.62 and vratio is 2, so a
   * ratio of 2 gives a 762 by 1012 rect with an offset of 119. onDraw calls this first on every
   * pass because it reads dest and antennaRect.
   */
  public void computeAntennaRect(Canvas canvas) {
    int width = canvas.getWidth();
    int height = canvas.getHeight();
    this.dest = new Rect(0, 0, width, height);
    double hratio = width / 381.0;
    double vratio = height / 506.0;
    double ratio = Math.min(hratio, vratio);
    this.maxVertice = Math.min(width, height) / 2.0;
    this.antennaHeight = 506.0 * ratio;
    double antennaWidth = 381.0 * ratio;
    double offset = (width - antennaWidth) / 2.0;
    this.antennaRect = new Rect((int) offset, (int) (height - this.antennaHeight), (int) (width - offset), height);
  }


  public void setPolarization(double polarization){
    this.polarization = polarization;
    invalidate();
  }

  public void setOffset(double offset){
    this.angleOffset =  offset;
    invalidate();
  }


  /**
   * Loads off the UI thread, then sets the bitmap and redraws on the UI thread. The redraw shows
   * the new bitmap, or nothing if loading returned null.
   */
  public void setBackgroundImagePath(String src){
    new Thread( () -> {
              Bitmap bitmap = getBitmapFromURL(src, getContext());
              post(() -> {
                backgroundBitmap = bitmap;
                invalidate();
              });
            }
    ).start();
  }

  /**
   * Same load-then-post pattern as setBackgroundImagePath, here for the bitmap drawn into
   * antennaRect.
   */
  public void setAntennaImagePath(String src){
    new Thread( () -> {
              Bitmap bitmap = getBitmapFromURL(src, getContext());
              post(() -> {
                antennaBitmap = bitmap;
                invalidate();
              });
            }
    ).start();
  }

  /**
   * Same load-then-post pattern as setBackgroundImagePath, here for the bitmap drawn rotated at
   * the dial centre.
   */
  public void setLnbImagePath(String src){
    new Thread( () -> {
              Bitmap bitmap = getBitmapFromURL(src, getContext());
              post(() -> {
                lnbBitmap = bitmap;
                invalidate();
              });
            }
    ).start();
  }

  public void setRadiusRatio(double ratio){
    radiusRatio = ratio;
    invalidate();
  }

  /**
   * Positive angles turn clockwise on screen. createBitmap sizes the result to the rotated bounds,
   * so any angle that is not a multiple of 90 gives a larger bitmap, which onDraw then scales into
   * its square.
   */
  public static Bitmap RotateBitmap(Bitmap source, double angle) {
      Matrix matrix = new Matrix();
      matrix.postRotate((float) angle);
      return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    this.computeAntennaRect(canvas);
    if(this.backgroundBitmap != null){
      canvas.drawBitmap(this.backgroundBitmap,null, this.dest,null);
    }

    if(this.antennaBitmap != null){
      Log.d("EurPolarizationView", String.format("canvas %d x %d", canvas.getHeight(), canvas.getWidth()));
      canvas.drawBitmap(this.antennaBitmap,null, this.antennaRect,null);
    }
    double centerX = this.dest.right / 2.0;
    double radius = maxVertice * this.radiusRatio;
    // externalRadius is 0.8 of radius; for a radius of 250 it is 200.
    double externalRadius = radius * 200.0 / 250;
    double centerY = this.antennaRect.top + this.antennaHeight * RAPPORTHAUTEURLNBIMAGE;
    drawCircles(canvas, centerX, centerY, radius, 9, Color.WHITE);

    float xCenter = (float) centerX;
    float yCenter = (float) centerY;

    // Truncates toward zero, then applies a single wrap. For example, 370 becomes 10, -30
    // becomes 330 and 0 becomes 360, matching the 1..360 loop below.
    int curAngle =  (int)(this.polarization + this.angleOffset);
    if(curAngle > 360){
      curAngle = curAngle - 360;
    }else if(curAngle <= 0){
      curAngle = 360 + curAngle;
    }

    // Degrees run counterclockwise from the positive x axis because y is subtracted. Each tick
    // starts 5 pixels inside the ring. With a radius of 250, major ticks every 45 degrees and the
    // polarization tick end at 180, while minor ticks every 5 degrees end at 205. The polarization
    // tick replaces any other tick at curAngle.
    for(int i=1;i<=360;i++) {
      double cosValue = Math.cos(i * DEG_TO_RAD);
      double sinValue = Math.sin(i * DEG_TO_RAD);

      float startX = (float) (xCenter + (radius - 5) * cosValue);
      float startY = (float) (yCenter - (radius - 5) * sinValue);

      if(i == curAngle){
        float endX = (float) (xCenter + (externalRadius - 20) * cosValue);
        float endY = (float) (yCenter - (externalRadius - 20) * sinValue);
        canvas.drawLine(startX, startY, endX, endY, polarizationTickPaint);
      }else{
        if(i % 45 == 0){
          float endX = (float) (xCenter + (externalRadius - 20) * cosValue);
          float endY = (float) (yCenter - (externalRadius -  20) * sinValue);
          canvas.drawLine(startX, startY, endX, endY, majorTickPaint);
        }else if(i % 5 == 0){
          float endX = (float) (xCenter + (externalRadius + 5) * cosValue);
          float endY = (float) (yCenter - (externalRadius + 5) * sinValue);
          canvas.drawLine(startX, startY, endX, endY, minorTickPaint);
        }
      }
    }


    // A square with side length radius, centred on the dial.
    final double imageRad = radius / 2;
    Rect imageRect = new Rect((int) (xCenter - imageRad), (int) (yCenter - imageRad), (int) (xCenter + imageRad), (int) (yCenter + imageRad));
    if(this.lnbBitmap != null) {
          // Rotating by 90 minus the angle moves whatever points up in the bitmap to the
          // counterclockwise dial angle polarization plus offset, using the unwrapped and
          // untruncated sum. A new rotated bitmap is created on every draw.
          canvas.drawBitmap(
                  RotateBitmap(this.lnbBitmap, 90.0 - this.angleOffset - this.polarization),
                  null,
                  imageRect,
                  null
          );
    }
  }

  /**
   * Strokes one ring with a new Paint each call; size is truncated to an integer stroke width.
   */
  private void drawCircles(Canvas canvas, double cx, double cy, double radius, double size, int color) {
    final Paint paint = new Paint();
    paint.setStyle(Paint.Style.STROKE);
    paint.setColor(color);
    paint.setStrokeWidth((int) size);
    paint.setAntiAlias(true);
    canvas.drawCircle((float)cx, (float)cy, (float)radius, paint);
  }
}
