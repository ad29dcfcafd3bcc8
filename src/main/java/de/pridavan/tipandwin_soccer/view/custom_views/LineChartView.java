package de.pridavan.tipandwin_soccer.view.custom_views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import de.pridavan.tipandwin_soccer.view.R;

import java.util.ArrayList;

/**
 * Draws a running-total line over matchdays: each matchday's points raise the line from the
 * bottom-left origin, on top of axes, grid lines and scale labels.
 */
public class LineChartView extends View {

	private static int OFFSET_X = 0;
	private static int OFFSET_Y = 0;

	private ArrayList<Integer> points = null;

	private int maxPoints = 0;
	private int maxMatchday = 0;
	private int canvas_height = 0;
	private int canvas_width = 0;
	private int xGap = 0;
	private float yGap = 0;
	private float onePointInPixel = 0;

	private Paint axisPaint = null;
	private Paint axisTextPaint = null;
	private Paint linePaint = null;
	private Paint helpLinePaint = null;

	private Rect textYAxisRect = null;
	private char[] textYAxisMaxChars = null;

	private Rect textXAxisRect1Char = null;
	private Rect textXAxisRect2Chars = null;
	private char[] textXAxis1Char = null;
	private char[] textXAxis2Chars = null;

	// Stuff for the line
	Path path = null;
	Pt[] myPath = null;

	public LineChartView(Context context) {
		super(context);

		axisPaint = new Paint();
		axisPaint.setColor(Color.WHITE);
		axisPaint.setStrokeWidth(2);

		helpLinePaint = new Paint();
		helpLinePaint.setColor(Color.argb(80, 255, 255, 255));
		helpLinePaint.setStrokeWidth(1);

		axisTextPaint = new Paint();
		axisTextPaint.setColor(Color.WHITE);
		axisTextPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.textsize_diagram_axis));

		linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(4);
		linePaint.setShader(new LinearGradient(0, 0, 0, getHeight() - OFFSET_Y, new int[] {
				Color.argb(255, 186, 6, 6), Color.argb(255, 230, 20, 20), },
				null, Shader.TileMode.MIRROR));
	}

	public LineChartView(Context context, AttributeSet attrs) {
		super(context, attrs);

		axisPaint = new Paint();
		axisPaint.setColor(Color.WHITE);
		axisPaint.setStrokeWidth(2);

		helpLinePaint = new Paint();
		helpLinePaint.setColor(Color.argb(80, 255, 255, 255));
		helpLinePaint.setStrokeWidth(1);

		axisTextPaint = new Paint();
		axisTextPaint.setColor(Color.WHITE);
		axisTextPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.textsize_diagram_axis));

		linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(4);
		linePaint.setShader(new LinearGradient(0, 0, 0, getHeight() - OFFSET_Y,
				new int[] { Color.argb(255, 186, 6, 6), Color.argb(255, 230, 20, 20), }, null, Shader.TileMode.MIRROR));
	}

	public LineChartView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		axisPaint = new Paint();
		axisPaint.setColor(Color.WHITE);
		axisPaint.setStrokeWidth(2);

		helpLinePaint = new Paint();
		helpLinePaint.setColor(Color.argb(80, 255, 255, 255));
		helpLinePaint.setStrokeWidth(1);

		axisTextPaint = new Paint();
		axisTextPaint.setColor(Color.WHITE);
		axisTextPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.textsize_diagram_axis));

		linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(4);
		linePaint.setShader(new LinearGradient(0, 0, 0, getHeight() - OFFSET_Y,
				new int[] { Color.argb(255, 186, 6, 6), Color.argb(255, 230, 20, 20), }, null, Shader.TileMode.MIRROR));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Nothing to draw if no points set yet or no games played.
		if (points == null || maxMatchday <= 0) {
			return;
		}

		// Measure the axis label texts.
		axisTextPaint.getTextBounds(textYAxisMaxChars, 0, textYAxisMaxChars.length, textYAxisRect);
		axisTextPaint.getTextBounds(textXAxis1Char, 0, textXAxis1Char.length, textXAxisRect1Char);
		axisTextPaint.getTextBounds(textXAxis2Chars, 0, textXAxis2Chars.length, textXAxisRect2Chars);

		// Calculate the offsets for X and Y
		OFFSET_X = textYAxisRect.width() + Math.round(textYAxisRect.width() / 2.0F);
		OFFSET_Y = textXAxisRect1Char.height() + Math.round(textXAxisRect1Char.height() / 2.0F);

		Log.d("TipAndWin", "BarChartView onDraw: headerHeight = " );
		Log.d("TipAndWin", "BarChartView onDraw: canvas.getHeight = " + canvas_height + ", canvas_width = " + canvas_width);
		Log.d("TipAndWin", "BarChartView onDraw: getHeight = " + getHeight() + ", getWidth() = " + getWidth());
		Log.d("TipAndWin", "BarChartView onDraw: OFFSET_X = " + OFFSET_X + ", OFFSET_Y = "
				+ OFFSET_Y);

		canvas_height = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ? canvas.getHeight() : getHeight();
		canvas_width = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ? canvas.getWidth() : getWidth();

		// drawAxis must run before the loop, because it sets xGap and onePointInPixel, which the
		// loop uses.
		drawAxis(canvas);

		// Set start point to the left, lower bottom.
		int currentX = OFFSET_X;
		int currentY = (canvas_height - OFFSET_Y);
		// Slot 0 is the origin, so myPath holds maxMatchday + 1 points.
		myPath[0] = new Pt(currentX, currentY);
		int currentPoints = 0;

		for (int index = 0; index < maxMatchday; index++) {
			// Calculate x and y axes position
			int currentStep = points.get(index);

			// Points add up: a matchday with 3 points lifts the line by 3 * onePointInPixel over
			// the previous one, so the line never goes down for non-negative points. The sum is
			// rounded to whole pixels (0 for no points, whose scale is infinite), so the line ends
			// on the top of the axis at maxPoints.
			currentPoints += currentStep;
			currentY = (canvas_height - OFFSET_Y) - Math.round(currentPoints * onePointInPixel);
			myPath[index + 1] = new Pt(currentX + xGap, currentY);

			currentX += xGap;
		}

		// The line of the last draw is dropped, so the path holds one line
		path.reset();
		path.moveTo(myPath[0].x, myPath[0].y);
		for (int i = 1; i < myPath.length; i++) {
			path.lineTo(myPath[i].x, myPath[i].y);
		}

		// The gradient runs over the view's height, which is known only once the view is laid out
		linePaint.setShader(new LinearGradient(0, 0, 0, getHeight() - OFFSET_Y,
				new int[] { Color.argb(255, 186, 6, 6), Color.argb(255, 230, 20, 20), }, null, Shader.TileMode.MIRROR));
		canvas.drawPath(path, linePaint);

		// Draw axis again = lying on top
		drawAxis(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int desiredWidth = MeasureSpec.getSize(widthMeasureSpec);
		int desiredHeight = MeasureSpec.getSize(heightMeasureSpec);

		setMeasuredDimension(desiredWidth, desiredHeight);
	}

	private void drawAxis(Canvas canvas) {
		// Horizontal spacing per matchday, e.g. width 500, OFFSET_X 30 and 10 matchdays give 440 /
		// 10 = 44 px.
		xGap = Math.round((float)(canvas_width - (OFFSET_X * 2)) / (float) maxMatchday);

		// X-Axis (y-constant)
		int fromX = OFFSET_X;
		int toX = canvas_width - OFFSET_X;
		int fromY = canvas_height - OFFSET_Y;
		int toY = fromY;
		Log.d("TipAndWin", "X-AXIS... fromX: " + fromX + ", toX: " + toX + ", fromY: " + fromY
				+ ", toY: " + toY);

		canvas.drawLine(fromX, fromY, toX, toY, axisPaint);

		// Y-Axis (x-constant)
		fromX = OFFSET_X;
		toX = OFFSET_X;
		fromY = canvas_height - OFFSET_Y;
		toY = OFFSET_Y;
		Log.d("TipAndWin", "Y-AXIS... fromX: " + fromX + ", toX: " + toX + ", fromY: " + fromY
				+ ", toY: " + toY);
		canvas.drawLine(fromX, fromY, toX, toY, axisPaint);

		// GridLines...
		int stepSize = 5;
		// Height per 5 points, e.g. height 400, OFFSET_Y 30 and maxPoints 25 give 340 / 25 * 5 =
		// 68 px, and onePointInPixel 13.6: both unrounded, so line and labels share one scale.
		yGap = ((float)canvas_height - (OFFSET_Y * 2)) / (float) maxPoints * stepSize;
		onePointInPixel = ((float)canvas_height - (OFFSET_Y * 2)) / (float) maxPoints;

		// One faint grid line per point, from just above the x-axis up to the top margin.
		for (float curY = canvas_height - OFFSET_Y - onePointInPixel; curY >= OFFSET_Y; curY -= onePointInPixel)
			canvas.drawLine(OFFSET_X, curY, canvas_width - OFFSET_X, curY, helpLinePaint);

		// Finally render texts to the axis (Starting in the bottom-left corner)
		int scaleCounterX = 1;
		// The y-scale labels start at 5 and go up in steps of 5, which matches maxPoints being a
		// multiple of 5.
		int scaleCounterY = stepSize;

		int currentX = OFFSET_X + xGap;
		float currentY = canvas_height - OFFSET_Y - yGap;

		// draw X-scale (left = 1, right = maxMatchday)
		while (scaleCounterX <= maxMatchday) {
			canvas.drawLine(currentX, canvas_height - OFFSET_Y - stepSize, currentX, canvas_height - OFFSET_Y
					+ stepSize, axisPaint);
			// Labels are centred on their tick, using the measured width of "9" or "36" as a
			// typical one- or two-digit label.
			if (scaleCounterX < 10) {
				canvas.drawText(String.valueOf(scaleCounterX),
						currentX - Math.round((float) textXAxisRect1Char.width() / 2), canvas_height, axisTextPaint);
			}
			else {
				// Centered for two digits
				canvas.drawText(String.valueOf(scaleCounterX),
						currentX - Math.round((float) textXAxisRect2Chars.width() / 2), canvas_height, axisTextPaint);
			}
			currentX += xGap;
			scaleCounterX++;
		}

		// draw Y-Scale (top = maxPoints, bottom = 0)
		while (scaleCounterY <= maxPoints) {
			canvas.drawLine(OFFSET_X - stepSize, currentY, OFFSET_X + stepSize, currentY, axisPaint);
			canvas.drawText(String.valueOf(scaleCounterY), 0, currentY + ((float) textYAxisRect.height() / 2),
					axisTextPaint);
			currentY -= yGap;
			scaleCounterY += stepSize;
		}
	}

	/**
	 * Must be called before the view draws, since it creates the path array, rects and label chars
	 * that onDraw uses. The list is kept by reference, and neither it nor its elements may be
	 * null.
	 */
	public void setPoints(ArrayList<Integer> points) {
		this.points = points;

		// Sum up all points to get the maximum for our diagram
		maxPoints = 0;
		for (Integer item : points) {
			maxPoints += item.intValue();
		}

		// Round up to the next "multiple of 5 number"
		while (maxPoints % 5 != 0) {
			maxPoints++;
		}

		maxMatchday = points.size();

		// Stuff for the line
		path = new Path();
		myPath = new Pt[maxMatchday + 1];

		// Create Rect and char[] only once. Do NOT create it every time the chart is redrawn!
		textXAxisRect1Char = new Rect();
		textXAxisRect2Chars = new Rect();
		textYAxisRect = new Rect();

		// Measured in onDraw to size the left margin for the widest y label.
		textYAxisMaxChars = String.valueOf(maxPoints).toCharArray();
		textXAxis1Char = "9".toCharArray();
		textXAxis2Chars = "36".toCharArray();
	}

	private class Pt {
		public int x;
		public int y;

		public Pt(int x, int y) {
			this.x = x;
			this.y = y;
		}
	}
}
