package com.dorletia.skyview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class EurSkyView extends View {

	public static Bitmap getBitmapFromURL(final String src, Context context) {
		try {
			if (src.startsWith("file://")) {
				return BitmapFactory.decodeFile(src.substring(7));
			} else if (src.startsWith("src_assets_")) {
				Resources resources = context.getResources();
				final int resourceId = resources.getIdentifier(src, "drawable", context.getPackageName());
				return BitmapFactory.decodeResource(resources, resourceId);
			} else {
				// Android rejects network access on the main thread, and the resulting exception
				// is caught as null, so this branch needs a background thread, as
				// setSatelliteImagePath provides.
				URL url = new URL(src);
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				connection.setDoInput(true);
				connection.connect();
				InputStream input = connection.getInputStream();
				Bitmap bmp = BitmapFactory.decodeStream(input);
				input.close();
				connection.disconnect();
				return bmp;
			}
		} catch (Exception e) {
			return null;
		}
	}

	private double elevation;
	private double azimuth;
	private Bitmap antennaBitmap = null; 
	private double angleOffset = 0;

	/**
	 * Degrees covered by each of the azimuth and elevation bars, drawn as half as many 2-degree
	 * ticks.
	 */
	final int NB_DEGREES_ON_SCREEN = 56;

	private String mPackageName = null;
	private Resources mResources = null;

	// stores the values of the accelerometer
	public static float[] accelerometerValues;
	// stores the values of the magnetic field sensor
	public static float[] magneticValues;

	static final float ALPHA = 0.2f; // if ALPHA = 1, no filter applies
	static boolean first = true;

	// contains the event listener of the accelerometer
	protected SensorEventListener myAccelerometerEventListener;
	// contains the event listener of the magnetic field sensor
	protected SensorEventListener myMagneticEventListener;

	/**
	 * Window size of the ring buffers that average sensor readings.
	 */
	final int NB_VALUES_SENSOR_TO_AVERAGE = 10;
	// accelerometer values to be averaged
	float[] xValsAcc = new float[NB_VALUES_SENSOR_TO_AVERAGE];
	float[] yValsAcc = new float[NB_VALUES_SENSOR_TO_AVERAGE];
	float[] zValsAcc = new float[NB_VALUES_SENSOR_TO_AVERAGE];
	int averageCountAcc = 0;

	// mag. field sensor values to be averaged
	float[] xValsMag = new float[NB_VALUES_SENSOR_TO_AVERAGE];
	float[] yValsMag = new float[NB_VALUES_SENSOR_TO_AVERAGE];
	float[] zValsMag = new float[NB_VALUES_SENSOR_TO_AVERAGE];
	int averageCountMag = 0;

	Paint targetPaint = new Paint();
	Paint majorTickPaint = new Paint();
	Paint minorTickPaint = new Paint();
	Paint labelPaint = new Paint();
	Paint devicePaint = new Paint();
	
	Paint paint6 = new Paint();
	Paint paint7 = new Paint();

	Paint paint8 = new Paint();

	Paint satPaint = new Paint();
	private Bitmap sat = null;

	final int heightAzimuthBar = 110;

	Rect dest = new Rect();
	int CORRECTION_HEIGHT = 42;
	double RAPPORTHAUTEURLNBIMAGE = 355.0 / 570.0;

	double relativeDensity = 1.0;

	public EurSkyView(Context context) {
		super(context);
		
		// Sizes below are tuned for a density of 2.5, e.g. a density of 2.0 gives 0.8, so a 6-unit
		// stroke becomes 4.8 pixels.
		relativeDensity = this.getContext().getResources().getDisplayMetrics().density / 2.5;

		paint6.setColor(Color.WHITE);
		paint6.setStrokeWidth(3);
		
		paint7.setColor(Color.WHITE);
		paint7.setStrokeWidth(2);

		paint8.setColor(Color.WHITE);
		paint8.setStrokeWidth(3);

		devicePaint.setColor(Color.RED);
		devicePaint.setStrokeWidth((float) relativeDensity * 6);

		targetPaint.setColor(Color.GREEN);
		targetPaint.setStrokeWidth((float) relativeDensity * 6);

		majorTickPaint.setColor(Color.WHITE);
		majorTickPaint.setStrokeWidth((float) relativeDensity * 5);

		minorTickPaint.setColor(Color.WHITE);
		minorTickPaint.setStrokeWidth((float) relativeDensity * 2);

		labelPaint.setColor(Color.WHITE);
		labelPaint.setTextSize((float) relativeDensity * 28);
		labelPaint.setAntiAlias(true);

		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int width = display.getWidth(); // deprecated
		int height = display.getHeight(); // deprecated

		dest = new Rect(0, 0, width, height - CORRECTION_HEIGHT);

		satPaint.setAntiAlias(true);
		satPaint.setFilterBitmap(true);
		satPaint.setDither(true);

		// A View skips onDraw by default in some setups; this makes sure drawing happens.
		setWillNotDraw(false);

		initSensors(context);
	}

	/**
	 * Resources and the package name are cached on first use. getIdentifier returns 0 when no
	 * resource has that name.
	 */
	protected int getResourceId(String typeName, String resourceName) {
		if (mResources == null)
			mResources = getContext().getResources();
		if (mPackageName == null)
			mPackageName = getContext().getPackageName();
		return mResources.getIdentifier(resourceName, typeName, mPackageName);
	}

	/**
	 * Both listeners call invalidate(), so each sensor reading triggers a redraw.
	 */
	public void initSensors(Context context) {

		myAccelerometerEventListener = new SensorEventListener() {
			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
				// required method
			}

			@Override
			public void onSensorChanged(SensorEvent event) {
				if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
					// Readings are first averaged over ten samples, then low-pass filtered, before
					// being stored in the shared static field.
					accelerometerValues = smoothSensorValues(averageAccelValues(event.values), accelerometerValues);

					invalidate();
				}
			}
		};

		// magnetic field sensor event listener
		myMagneticEventListener = new SensorEventListener() {
			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
				// required method
			}

			@Override
			public void onSensorChanged(SensorEvent event) {
				if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
					magneticValues = smoothSensorValues(averageMagnFldValues(event.values), magneticValues);

					invalidate();
				}

			}
		};

		// we retrieve sensor service
		SensorManager sensorService = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

		// we retrieve the accelerometer sensor
		Sensor accelerometerSensor = sensorService.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

		sensorService.registerListener(myAccelerometerEventListener, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);

		// we retrieve the magnetic field sensor
		Sensor magneticSensor = sensorService.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

		sensorService.registerListener(myMagneticEventListener, magneticSensor, SensorManager.SENSOR_DELAY_NORMAL);
	}

	/**
	 * Unregisters the listeners that initSensors registered.
	 */
	public void stopSensors() {
		SensorManager sensorService = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
		sensorService.unregisterListener(myAccelerometerEventListener);
		sensorService.unregisterListener(myMagneticEventListener);
	}

	public void setAzimuth(double az) {
		this.azimuth = az;
	}

	public void setElevation(double elev) {
		this.elevation = elev;
	}

	/**
	 * Loads on a background thread and scales by relativeDensity. The bitmap only shows once a
	 * later sensor event calls invalidate(). A null bitmap leaves the previous image in place.
	 */
	public void setSatelliteImagePath(final String path) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = getBitmapFromURL(path, EurSkyView.this.getContext());
				if (bitmap != null) {
					sat = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * relativeDensity), (int) (bitmap.getHeight() * relativeDensity),
							true);
				}
			}
		});
		t.start();
	}

	/**
	 * Rotates about the origin. createBitmap sizes the result to fit the rotated bounds and
	 * filters it.
	 */
	public static Bitmap RotateBitmap(Bitmap source, double angle) {
		Matrix matrix = new Matrix();
		matrix.postRotate((float) angle);
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(),
				source.getHeight(), matrix, true);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {

		// Nothing is drawn until both sensors have delivered at least one reading, because
		// getRotationMatrix needs both vectors.
		if (accelerometerValues == null || accelerometerValues.length <= 0 || magneticValues == null || magneticValues.length <= 0) {
			return;
		}

		float[] calculatedValues = getSensorsCalculatedValues();

		// get device current elevation and azimuth
		double actualElevation = calculElevationActuelle(calculatedValues, accelerometerValues);
		double actualAzimuth = calculAzimuthActuel(calculatedValues, actualElevation);
		calculPolarisationActuelle(calculatedValues, accelerometerValues);

		/* 1. Geometry calculation */
		double[] angleElevAz = calculAngle(elevation, actualElevation, azimuth, actualAzimuth);
		// calculAngle works in degrees, while cos and sin below need radians.
		double angle = angleElevAz[0] * Math.PI / 180; /*
														 * angle in radian which
														 * is used to represent
														 * the antenna
														 */

		/* 2. Draw Sky View elements */
		final int centerX = canvas.getWidth() / 2;
		final int centerY = canvas.getHeight() / 2;
        
		double norm = Math.sqrt(angleElevAz[1] * angleElevAz[1] + angleElevAz[2] * angleElevAz[2]);

		double dX, dY;

		// Offsets under 5 count as on target: a green ring with the satellite at the center.
		if (norm < 5) {

			drawCircles(canvas, centerX, centerY, centerX - 150, 10, Color.GREEN);
			drawSatellite(canvas, centerX, centerY);

		} else if (norm * 3 <= 135) {

			// satellite is close enough to be drawn inside the circle
			double distance = norm * 3;
			dX = distance * Math.cos(angle);
			dY = distance * Math.sin(angle);

			// draw the stuff
			drawCircles(canvas, centerX, centerY, centerX - 70, 10, Color.rgb(255, 165, 0));
			drawArrow(canvas, centerX, centerY, centerX - 70, angle, Color.rgb(255, 165, 0));
			drawSatellite(canvas, dX + centerX, -dY + centerY);

		} else {

			drawCircles(canvas, centerX, centerY, centerX - 120, 8, Color.RED);

			// calculRayon takes degrees.
			double rayon = calculRayon(canvas, angleElevAz[0]) - 120;

			// simple transposition of the radius
			dX = rayon * Math.cos(angle);
			dY = rayon * Math.sin(angle);

			// draw the stuff
			drawArrow(canvas, centerX, centerY, centerX - 120, angle, Color.RED);
			// Screen y grows downward, so dY is subtracted to put positive angles above the
			// center, the same convention drawArrow uses.
			drawSatellite(canvas, dX + centerX, -dY + centerY);
		}

		drawAzimuthBar(canvas, actualAzimuth);
		drawElevationBar(canvas, actualElevation);

	}

	/**
	 * Returns an array of the euclidian angles of device rotation, use
	 * Math.toDegrees to get the azimuth in degrees
	 * 
	 * @return an array of 3 angles
	 */
	private float[] getSensorsCalculatedValues() {
		float[] values = new float[3];
		float[] matrixRotation = new float[9];

		// When getRotationMatrix fails, the orientation stays all zeros, so the azimuth read from
		// it is 0.
		if (SensorManager.getRotationMatrix(matrixRotation, null, accelerometerValues, magneticValues)) {
			SensorManager.getOrientation(matrixRotation, values);
		}

		return values;
	}

	/**
	 * Draws the composite azimuth bar containing the range of azimuth the
	 * device currently is pointing at, the azimuth currently pointed at by the
	 * device, and the ideal range of azimuth to be pointed at
	 * 
	 * @param canvas
	 * @param deviceAzimuth
	 */
	private void drawAzimuthBar(Canvas canvas, double deviceAzimuth) {

		int height = (int) (100 * relativeDensity); // height lines of thick
													// mark
		int height2 = (int) (75 * relativeDensity); // height lines of thin marks
		// The bar shows NB_DEGREES_ON_SCREEN degrees as 28 ticks of 2 degrees each, so width is
		// the pixel spacing of one tick.
		int width = canvas.getWidth() / (NB_DEGREES_ON_SCREEN / 2);

		int a = (int) deviceAzimuth - NB_DEGREES_ON_SCREEN / 2;
		if (a < 0)
			a += 360;

		int startValue = 0;
		if ((a % 2) == 0) { // case equals 2, 4, 6, 8, ..
			startValue = a;
		} else { // case 1, 3, 5, 7, 9 ..
			startValue = a + 1;
		}

		int value = startValue;
		for (int i = 0; i < NB_DEGREES_ON_SCREEN / 2; i++) {
			if ((value % 10) == 0) {
				// The label is shifted one tick to the left of its line, plus 15 pixels.
				canvas.drawText(Integer.toString(value), ((i - 1) * width) + 15, canvas.getHeight()
						- (int) (105 * relativeDensity), labelPaint);
				canvas.drawLine(width * i, canvas.getHeight(), width * i, canvas.getHeight() - height, majorTickPaint);
			} else {
				canvas.drawLine(width * i, canvas.getHeight(), width * i, canvas.getHeight() - height2, minorTickPaint);
			}
			value += 2;
			if (value >= 360) {
				// back to zero once we reach 360
				value -= 360;
			}
		}

		// MIDDLE LINE: the azimuth the device is currently aiming at
		canvas.drawLine(canvas.getWidth() / 2 - 1, canvas.getHeight(), canvas.getWidth() / 2 - 1, canvas.getHeight() - (int) (100 * relativeDensity),
				devicePaint);

		drawAzimuthToReach(canvas, startValue, azimuth, width);
	}

	/**
	 * Draws the composite elevation bar containing the range of elevation the
	 * device currently is pointing at, the elevation currently pointed at by
	 * the device, and the ideal range of elevation to be pointed at
	 * 
	 * @param canvas
	 * @param deviceElevation
	 */
	private void drawElevationBar(Canvas canvas, double deviceElevation) {
		int height = (int) (40 * relativeDensity); // height lines of thick
													// mark
		int height2 = (int) (15 * relativeDensity); // height lines of thin marks
		// Vertical space left after reserving the 60- and 110-unit margins; it is split into 28
		// tick spacings below.
		int height3 = canvas.getHeight() - (int) (60 * relativeDensity) - (int) (110 * relativeDensity);

		int width = height3 / (NB_DEGREES_ON_SCREEN / 2);

		// Top of the bar, rounded down to an even degree. The test also catches negative odd
		// values because Java's % keeps the sign. Example: elevation 25 gives -3, then -4.
		int b = (int) (deviceElevation - NB_DEGREES_ON_SCREEN / 2);
		// computes the correct first number that will appear in one the side of
		// the screen
		if ((b % 2) != 0) { // case 1, 3, 5, 7, ..
			b--;
		}
		// Keeps the start in -180..180; the loop below wraps the same way past 180.
		if (b < -180) { // if it goes below -180, wrap around
			b += 360;
		}

		if (b > 180) { // if it goes to more than 180, like 190, then it takes
						// -170
			b -= 360;
		}

		int startValue = b;

		for (int i = 0; i < NB_DEGREES_ON_SCREEN / 2; i++) {
			if ((b % 10) == 0) {
				canvas.drawText(Integer.toString(b), canvas.getWidth() - (int) (110 * relativeDensity),
						((int) (10 * relativeDensity)) + width * i, labelPaint);
				// increases at each iteration
				canvas.drawLine(canvas.getWidth(), width * i, canvas.getWidth() - height, width * i, majorTickPaint);
			} else {
				canvas.drawLine(canvas.getWidth(), width * i, canvas.getWidth() - height2, width * i, minorTickPaint);
			}
			b += 2;
			if (b > 180) {
				b -= 360;
			}
		}
		canvas.drawLine(canvas.getWidth(), (canvas.getHeight() - (int) (110 * relativeDensity)) / 2 - 1, canvas.getWidth() - (int) (60 * relativeDensity),
				(canvas.getHeight() - (int) (110 * relativeDensity)) / 2 - 1, devicePaint);
		drawElevationToReach(canvas, startValue, elevation, width);
	}

	/**
	 * The bitmap is centered on (x, y), then moved where needed so that it stays wholly on the
	 * canvas.
	 */
	private void drawSatellite(Canvas canvas, double x, double y) {
		if (sat == null) {
			return;
		}

		int left = (int) x - sat.getWidth() / 2;
		int top = (int) y - sat.getHeight() / 2;

		if (left < 0) {
			left = 0;
		} else if (left > canvas.getWidth() - sat.getWidth()) {
			left = canvas.getWidth() - sat.getWidth();
		}

		if (top < 0) {
			top = 0;
		} else if (top > canvas.getHeight() - sat.getHeight()) {
			top = canvas.getHeight() - sat.getHeight();
		}

		canvas.drawBitmap(sat, left, top, null);
	}

	/**
	 * Draws the azimuth bar part indicating the azimuth currently pointed at by
	 * the device, and the ideal azimuth to be pointed at
	 * 
	 * @param canvas
	 * @param startingDegreeValue
	 * @param azimuthToReach
	 * @param widthPerTick
	 */
	private void drawAzimuthToReach(Canvas canvas, int startingDegreeValue, double azimuthToReach, int widthPerTick) {

		// The bar spans NB_DEGREES_ON_SCREEN degrees from the start value. Targets outside that
		// span are pinned to the nearest edge.
		int endDegreeValue = startingDegreeValue + NB_DEGREES_ON_SCREEN;
		// On a bar that runs past 360, a target just past 0 is counted from 360.
		if (azimuthToReach < startingDegreeValue && azimuthToReach + 360 <= endDegreeValue) {
			azimuthToReach += 360;
		}
		int height = (int) (100 * relativeDensity);
		if (azimuthToReach < startingDegreeValue) { // if the azimuth to reach is
													// less than the starting
													// drawn value, draws a line
													// at x=0
			canvas.drawLine(0, canvas.getHeight(), 0, canvas.getHeight() - height, targetPaint);
		} else if (azimuthToReach > endDegreeValue) { // if the azimuth to reach
													// exceeds the displayed
													// range, draws a line at
													// x=canvas.getWidth()
			canvas.drawLine(canvas.getWidth(), canvas.getHeight(), canvas.getWidth(), canvas.getHeight() - height, targetPaint);
		} else {
			/*
			 * xDrawLine would be the exact value at which we can draw the
			 * azimuth to reach line if it doesnt exceed the range displayed
			 */
			int xDrawLine = (int) (((azimuthToReach - startingDegreeValue) / 2) * widthPerTick);
			if ((xDrawLine % 2) != 0) {// if odd
				xDrawLine += 1;
			}
			canvas.drawLine(xDrawLine, canvas.getHeight(), xDrawLine, canvas.getHeight() - height, targetPaint);
		}
	}

	/**
	 * Draws the elevation bar part indicating the elevation currently pointed
	 * at by the device, and the ideal elevation to be pointed at
	 * 
	 * @param canvas
	 * @param startingDegreeValue
	 * @param elevationToReach
	 * @param heightPerTick
	 */
	private void drawElevationToReach(Canvas canvas, int startingDegreeValue, double elevationToReach, int heightPerTick) {
		int endDegreeValue = startingDegreeValue + NB_DEGREES_ON_SCREEN;
		int height = (int) (10 * relativeDensity);
		int width = (int) (60 * relativeDensity);
		int height2 = (int) (170 * relativeDensity);
		if (elevationToReach < startingDegreeValue) { // if the elevation to reach is
													// less than the starting
													// drawn value, draws a line
													// near the top
			canvas.drawLine(canvas.getWidth(), height, canvas.getWidth() - width, height, targetPaint);
		} else if (elevationToReach > endDegreeValue) { // if the elevation to reach
													// exceeds the displayed
													// range, draws a line
													// at
													// y=canvas.getHeight()-height2
			canvas.drawLine(canvas.getWidth(), canvas.getHeight() - height2, canvas.getWidth() - width, canvas.getHeight() - height2, targetPaint);
		} else {
			// Same 2-degrees-per-tick scaling as the azimuth marker, measured down from the top of
			// the canvas.
			int yDrawLine = (int) (((elevationToReach - startingDegreeValue) / 2) * heightPerTick);
			if ((yDrawLine % 2) != 0) {
				yDrawLine += 1;
			}
			canvas.drawLine(canvas.getWidth(), yDrawLine, canvas.getWidth() - width, yDrawLine, targetPaint);
		}
	}

	/**
	 * Returns the elevation of the device in degrees, computed from the
	 * accelerometer values
	 * 
	 * @param values
	 * @param regularAccelerometerValues
	 * @return
	 */
	private double calculElevationActuelle(float[] values, float[] regularAccelerometerValues) {
		double elevationActuelle = 0;
		double accelMoyenne = Math.sqrt((regularAccelerometerValues[0] * regularAccelerometerValues[0]) + (regularAccelerometerValues[1] * regularAccelerometerValues[1])
				+ (regularAccelerometerValues[2] * regularAccelerometerValues[2]));
		double orientationCosSurAccel = regularAccelerometerValues[1] / accelMoyenne;

		elevationActuelle = Math.round(Math.acos(orientationCosSurAccel) * (180.0 / Math.PI));

		if (regularAccelerometerValues[2] > 0) {
			elevationActuelle *= -1;
		}

		return elevationActuelle;
	}

	/**
	 * Returns tilt of device
	 * 
	 * @param values
	 * @param regularAccelerometerValues
	 * @return
	 */
	private double calculPolarisationActuelle(float[] values, float[] regularAccelerometerValues) {
		double polarisationActuelle = 0;
		double accelMoyenne = Math.sqrt((regularAccelerometerValues[0] * regularAccelerometerValues[0]) + (regularAccelerometerValues[1] * regularAccelerometerValues[1])
				+ (regularAccelerometerValues[2] * regularAccelerometerValues[2]));
		double orientationCosSurAccel = regularAccelerometerValues[0] / accelMoyenne;

		polarisationActuelle = Math.round(Math.acos(orientationCosSurAccel) * (180.0 / Math.PI));

		polarisationActuelle *= -1;

		if (regularAccelerometerValues[1] < 0) {
			polarisationActuelle *= -1;
		}

		return polarisationActuelle;
	}

	/**
	 * Returns the azimuth the device is pointing at
	 * 
	 * @param values
	 * @param elevationActuelle
	 * @return
	 */
	private double calculAzimuthActuel(float[] values, double elevationActuelle) {
		// getOrientation gives the azimuth in radians in -PI..PI, so this is in -180..180.
		double azimuthActuel = Math.toDegrees(values[0]);

		// For non-negative elevation the heading is turned by 180 and lands in 0..360, e.g. -90
		// becomes 90.
		if (elevationActuelle >= 0) {
			azimuthActuel = (azimuthActuel + 180) % 360;
		}

		return azimuthActuel;
	}

	private void drawCircles(Canvas canvas, double cx, double cy, double radius, double width, int color) {
		Paint p = new Paint();
		p.setStyle(Paint.Style.STROKE);
		p.setColor(color);
		p.setStrokeWidth((int) width);
		p.setAntiAlias(true);
		canvas.drawCircle((float) cx, (float) cy, (float) radius, p);
	}

	/**
	 * Filled diamond pointing outward. The tip is 20 pixels beyond the circle, and the side points
	 * sit on the circle 0.3 rad on either side of the angle. y is subtracted because screen y
	 * grows downward.
	 */
	private void drawArrow(Canvas canvas, double cx, double cy, double radius, double angle, int color) {
		float x0 = (float) (cx + radius * Math.cos(angle));
		float y0 = (float) (cy - radius * Math.sin(angle));
		float x1 = (float) (cx + (radius + 20) * Math.cos(angle));
		float y1 = (float) (cy - (radius + 20) * Math.sin(angle));
		float x2 = (float) (cx + radius * Math.cos(angle - .3));
		float y2 = (float) (cy - radius * Math.sin(angle - .3));
		float x3 = (float) (cx + radius * Math.cos(angle + .3));
		float y3 = (float) (cy - radius * Math.sin(angle + .3));
		Paint paint = new Paint();
		Path path = new Path();
		path.moveTo(x0, y0);
		path.lineTo(x2, y2);
		path.lineTo(x1, y1);
		path.lineTo(x3, y3);
		path.lineTo(x0, y0);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(color);
		canvas.drawPath(path, paint);
	}

	private double calculRayon(Canvas canvas, double angle) {

		if (angle >= 0 && angle < NB_DEGREES_ON_SCREEN) {

			return canvas.getWidth() / Math.cos(angle * Math.PI / 180);

		} else if (angle >= NB_DEGREES_ON_SCREEN && angle < 90) {

			return canvas.getHeight() / Math.cos(Math.PI / 2 - (angle * Math.PI / 180));

		} else if (angle >= 90 && angle < 180 - NB_DEGREES_ON_SCREEN) {

			return canvas.getHeight() / Math.cos((angle * Math.PI / 180) - Math.PI / 2);

		} else if (angle >= 180 - NB_DEGREES_ON_SCREEN && angle < 180) {

			return canvas.getWidth() / Math.cos(Math.PI - (angle * Math.PI / 180));

		} else if (angle >= 180 && angle < 180 + NB_DEGREES_ON_SCREEN) {

			return canvas.getWidth() / Math.cos((angle * Math.PI / 180) - Math.PI);

		} else if (angle >= 180 + NB_DEGREES_ON_SCREEN && angle < 180 + 90) {

			return canvas.getHeight() / Math.cos(3 * Math.PI / 2 - (angle * Math.PI / 180));

		} else if (angle >= 270 && angle < 360 - NB_DEGREES_ON_SCREEN) {

			return canvas.getHeight() / Math.cos((angle * Math.PI / 180) - 3 * Math.PI / 2);

		} else if (angle >= 360 - NB_DEGREES_ON_SCREEN && angle <= 360) {

			return canvas.getWidth() / Math.cos(2 * Math.PI - (angle * Math.PI / 180));

		}

		return 0.0;
	}

	/**
	 * Returns {direction of the target in degrees, azimuth offset, elevation offset}. The
	 * elevation offset is doubled, so one degree of elevation weighs twice one degree of azimuth.
	 * Azimuth offsets wrap across 0/360, e.g. target 100 with device at 290 gives 100 - 290 + 360
	 * = 170, and target 190 with device at 5 gives 5 - 190 + 360 = 175.
	 */
	private double[] calculAngle(double el2RT, double actualElev, double az2RT, double actualAzimuth) {
		double angleSousFonction = 0;
		double diffEl = 2 * (el2RT - actualElev);
		double diffAz = 0;

		if (az2RT < 180) {

			if (az2RT < actualAzimuth && actualAzimuth < az2RT + 180) {

				// cas 1
				diffAz = actualAzimuth - az2RT;
				angleSousFonction = calculAngleSousFonctionGauche(diffEl, diffAz);

			} else {
				if (actualAzimuth >= az2RT + 180) {
					// az 2 reach is below 180, so the difference wraps around 360
					diffAz = az2RT - actualAzimuth + 360;

				} else if (actualAzimuth <= az2RT) {

					diffAz = az2RT - actualAzimuth;

				}

				angleSousFonction = calculAngleSousFonctionDroite(diffEl, diffAz);
			}

		} else {

			if (az2RT - 180 < actualAzimuth && actualAzimuth < az2RT) {

				diffAz = az2RT - actualAzimuth;
				angleSousFonction = calculAngleSousFonctionDroite(diffEl, diffAz);

			} else {
				if (az2RT <= actualAzimuth) {

					diffAz = actualAzimuth - az2RT;

				} else if (actualAzimuth <= az2RT - 180) {

					// for instance if you are aiming at az2RT = 190, the
					// azimuths up to 190-180 = 10 wrap around 360
					diffAz = actualAzimuth - az2RT + 360;

				}

				angleSousFonction = calculAngleSousFonctionGauche(diffEl, diffAz);
			}
		}

		double[] angleCorrige = new double[3];
		angleCorrige[0] = angleSousFonction;
		angleCorrige[1] = diffAz;
		angleCorrige[2] = diffEl;

		return angleCorrige;
	}

	/**
	 * Smooths out the readings of the accelerometer and magnetic field sensors
	 * 
	 * @param newValues
	 * @param oldValues
	 * @return
	 */
	private float[] smoothSensorValues(float[] newValues, float[] oldValues) {
		if (oldValues == null) {
			return newValues;
		}

		// we reuse the old array so that we don't instantiate a new float[3]
		// -> saves memory
		for (int i = 0; i < newValues.length; i++) {
			oldValues[i] = oldValues[i] + ALPHA * (newValues[i] - oldValues[i]);
		}

		return oldValues;
	}

	/**
	 * Smooths out the movement readings of the accelerometer
	 * 
	 * @param values
	 * @return
	 */
	private float[] averageAccelValues(float[] values) {

		float[] retVal = new float[3];

		float xVal = values[0];
		float yVal = values[1];
		float zVal = values[2];

		float xValAverage = 0;
		float yValAverage = 0;
		float zValAverage = 0;

		if (averageCountAcc == NB_VALUES_SENSOR_TO_AVERAGE - 1) {
			averageCountAcc = 0;
		} else {
			averageCountAcc++;
		}

		xValsAcc[averageCountAcc] = xVal;
		yValsAcc[averageCountAcc] = yVal;
		zValsAcc[averageCountAcc] = zVal;

		for (int i = 0; i < xValsAcc.length; i++) {
			xValAverage += xValsAcc[i];
			yValAverage += yValsAcc[i];
			zValAverage += zValsAcc[i];
		}

		xValAverage /= xValsAcc.length;
		yValAverage /= yValsAcc.length;
		zValAverage /= zValsAcc.length;

		retVal[0] = xValAverage;
		retVal[1] = yValAverage;
		retVal[2] = zValAverage;

		return retVal;
	}

	/**
	 * Smooths out the movement readings of the magnetic field sensor
	 * 
	 * @param values
	 * @return
	 */
	private float[] averageMagnFldValues(float[] values) {
		float[] retVal = new float[3];

		float xVal = values[0];
		float yVal = values[1];
		float zVal = values[2];

		float xValAverage = 0;
		float yValAverage = 0;
		float zValAverage = 0;

		if (averageCountMag == NB_VALUES_SENSOR_TO_AVERAGE - 1) {
			averageCountMag = 0;
		} else {
			averageCountMag++;
		}

		xValsMag[averageCountMag] = xVal;
		yValsMag[averageCountMag] = yVal;
		zValsMag[averageCountMag] = zVal;

		for (int i = 0; i < xValsMag.length; i++) {
			xValAverage += xValsMag[i];
			yValAverage += yValsMag[i];
			zValAverage += zValsMag[i];
		}

		xValAverage /= xValsMag.length;
		yValAverage /= yValsMag.length;
		zValAverage /= zValsMag.length;

		retVal[0] = xValAverage;
		retVal[1] = yValAverage;
		retVal[2] = zValAverage;

		return retVal;
	}

	/**
	 * Calculates to how many degrees an elevation offset relates to an azimuth
	 * offset
	 * 
	 * @param diffElevation
	 * @param diffAzimuth
	 * @return
	 */
	private double calculAngleSousFonctionDroite(double diffElevation, double diffAzimuth) {

		double angleDegree = 0;

		if (diffElevation >= 0) {
			if ((diffAzimuth == 0) || (diffElevation / diffAzimuth > 1)) {
				// 90 degree
				angleDegree = 90 - ((diffAzimuth / diffElevation) * 45);

			} else {
				// which means diffElevation / diffAzimuth <= 1, like 0.5 or 0.2
				angleDegree = ((diffElevation / diffAzimuth) * 45);
			}
		} else {

			// we'll use momdiffElevation and momdiffAzimuth so we don't modify
			// modify the orginal values
			double momdiffElevation = diffElevation * -1;
			double momdiffAzimuth = diffAzimuth;

			if ((diffAzimuth == 0) || (diffElevation / diffAzimuth < -1)) {

				angleDegree = 270 + (45 * ((momdiffAzimuth) / momdiffElevation));

			} else {

				angleDegree = 360 - (45 * ((momdiffElevation) / momdiffAzimuth));

			}

		}

		return angleDegree;
	}

	/**
	 * Calculates to how many degrees an elevation offset relates to an azimuth
	 * offset
	 * 
	 * @param diffElevation
	 * @param diffAzimuth
	 * @return
	 */
	private double calculAngleSousFonctionGauche(double diffElevation, double diffAzimuth) {
		double angleDegree = 0;

		if (diffElevation >= 0) {
			if ((diffAzimuth == 0) || (diffElevation / diffAzimuth > 1)) {
				// 90 degree
				angleDegree = 90 + ((diffAzimuth / diffElevation) * 45);

			} else {
				// elevation < azimuth, like 0.5 or 0.2
				angleDegree = 180 - ((diffElevation / diffAzimuth) * 45);

			}
		} else {

			// we'll use momdiffElevation and momdiffAzimuth so we don't modify
			// modify the orginal values
			double momdiffElevation = diffElevation * -1;
			double momdiffAzimuth = diffAzimuth;

			if ((diffAzimuth == 0) || (diffElevation / diffAzimuth < -1)) {

				angleDegree = 270 - (45 * ((momdiffAzimuth) / momdiffElevation));

			} else {

				angleDegree = 180 + (45 * ((momdiffElevation) / momdiffAzimuth));

			}
		}
		return angleDegree;
	}
}
