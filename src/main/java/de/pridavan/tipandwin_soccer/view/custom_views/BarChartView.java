/*
 * Draws a bar chart of integer values, one bar per list index, with x-axis labels numbered from 1
 * and y-axis labels every 5 points. setPoints stores the list, finds the scale top and creates the
 * text buffers that onDraw measures. onDraw skips everything until a non-empty list is set. It
 * then sizes the margins from text bounds and calls drawAxis, which sets the slot width and
 * pixels-per-point. Next it draws the bars with those values, and finally calls drawAxis again so
 * the axes sit on top of the bars.
 */
package de.pridavan.tipandwin_soccer.view.custom_views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import de.pridavan.tipandwin_soccer.view.R;

import java.util.ArrayList;

public class BarChartView extends View {
	
	/**
	 * Static, so one value is shared by every instance; onDraw rewrites both offsets from the
	 * label text bounds before each draw.
	 */
	private static int OFFSET_X = 0;
	private static int OFFSET_Y = 0;

	/**
	 * Stored by reference, so later changes to the caller's list show on the next draw; index i
	 * becomes the bar labelled i + 1.
	 */
	private ArrayList<Integer> points = null;
	
	/**
	 * maxPoints is the top of the y scale, rounded up to a multiple of 5 in setPoints; maxMatchday
	 * is the bar count.
	 */
	private int maxPoints = 0;
	private int maxMatchday = 0;
	
	private int canvas_height = 0;
	private int canvas_width = 0;
	/**
	 * xGap and onePointInPixel are written by drawAxis and then read by the bar loop in onDraw, so
	 * drawAxis must run first.
	 */
	private int xGap = 0;
	private float yGap = 0;
	private float onePointInPixel = 0;
	
    private Paint axisPaint = null;
    private Paint axisTextPaint = null;
    private Paint barPaint = null;
    private Paint helpLinePaint = null;
	
    /**
     * Created in setPoints together with the char arrays below; onDraw fills these bounds before
     * it uses them.
     */
    private Rect textYAxisRect = null;
    private Rect textXAxisRect1Char = null;
    private Rect textXAxisRect2Chars = null;

    private char[] textYAxisMaxChars = null;
    private char[] textXAxis1Char = null;
    private char[] textXAxis2Chars = null;
	
	public BarChartView(Context context) {
		super(context);
	    axisPaint = new Paint();
	    axisPaint.setColor(Color.WHITE);
	    axisPaint.setStrokeWidth(2);
		
	    helpLinePaint = new Paint();
	    // Alpha 80 of 255 keeps the per-point help lines faint behind the bars.
	    helpLinePaint.setColor(Color.argb(80, 255, 255, 255));
	    helpLinePaint.setStrokeWidth(1);

	    axisTextPaint = new Paint();
	    axisTextPaint.setColor(Color.WHITE);
	    axisTextPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.textsize_diagram_axis));
	    
	    barPaint = new Paint();
	    barPaint.setStyle(Paint.Style.FILL);
	}
	
	public BarChartView(Context context, AttributeSet attrs) {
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
	    
	    barPaint = new Paint();
	    barPaint.setStyle(Paint.Style.FILL);
	}
	
	public BarChartView(Context context, AttributeSet attrs, int defStyle) {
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
	    
	    barPaint = new Paint();
	    barPaint.setStyle(Paint.Style.FILL);
	}	
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// Guards against drawing before setPoints, and against an empty list, which would give a
		// zero divisor for xGap.
		if(points == null || maxMatchday <= 0) return;
		
	    axisTextPaint.getTextBounds(textYAxisMaxChars, 0, textYAxisMaxChars.length, textYAxisRect);
	    axisTextPaint.getTextBounds(textXAxis1Char, 0, textXAxis1Char.length, textXAxisRect1Char);
	    axisTextPaint.getTextBounds(textXAxis2Chars, 0, textXAxis2Chars.length, textXAxisRect2Chars);
	    
	    // Margins are 1.5 times the label size, e.g. a y label 20px wide gives OFFSET_X = 20 + 10
	    // = 30.
	    OFFSET_X = textYAxisRect.width() + Math.round(textYAxisRect.width() / 2F);
	    OFFSET_Y = textXAxisRect1Char.height() + Math.round(textXAxisRect1Char.height() / 2F);

	    Log.d("TipAndWin", "BarChartView onDraw: headerHeight = ");
	    Log.d("TipAndWin", "BarChartView onDraw: canvas.getHeight = " + canvas_height + ", canvas_width = " + canvas_width);
	    Log.d("TipAndWin", "BarChartView onDraw: getHeight = " + getHeight() + ", getWidth() = " + getWidth());
	    Log.d("TipAndWin", "BarChartView onDraw: OFFSET_X = " + OFFSET_X + ", OFFSET_Y = " + OFFSET_Y);
	    
	    // From Honeycomb on, the canvas size is used; earlier versions use the view size.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	    	
	    	canvas_height = canvas.getHeight();
	    	canvas_width = canvas.getWidth();
	    	
	    }else{
	    	canvas_height = getHeight();
	    	canvas_width = getWidth();
	    }   // end-if

	    // Must precede the bar loop: it computes xGap and onePointInPixel for the current size.
	    drawAxis(canvas);

	    int startX = Math.round(xGap / 2F);
	    int lastX = OFFSET_X + xGap;
	    int lastY = canvas_height - OFFSET_Y;
	    for(int i = 0; i < maxMatchday; i++){
	    	
	    	// The gradient runs from white at canvas y = 0 to red at y = bar height and is clamped
	    	// beyond that.
	    	barPaint.setShader(new LinearGradient(0, 0, 0, Math.round(onePointInPixel * points.get(i)), Color.WHITE, Color.argb(255, 186, 6, 6), Shader.TileMode.CLAMP));
	        // Bar i is centred on OFFSET_X + xGap/2 + i*xGap and is 5px narrower than its slot on
	        // each side. Its height is points.get(i) * onePointInPixel, rounded to whole pixels
	        // (0 for an all-zero list, whose scale is infinite), measured up from the x axis.
	        canvas.drawRect((lastX - startX - (xGap / 2F) + 5), (lastY - Math.round(onePointInPixel * points.get(i))), (lastX - startX + (xGap / 2F) - 5), lastY, barPaint);
	        lastX += xGap;
	    }	// end-for
	    
	    // Drawing the axes a second time paints the ticks and axis lines over the bar edges.
	    drawAxis(canvas);
	}	// end-method: onDraw

	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
        // Takes the new size as measured and forces a redraw so margins and scales are recomputed.
        setMeasuredDimension(w, h);
	    invalidate();
	}	// end-method: onSizeChanged

	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    // Uses the offered sizes whatever the spec mode, so the view fills the space its parent
	    // gives it.
	    int width = MeasureSpec.getSize(widthMeasureSpec);
	    int height = MeasureSpec.getSize(heightMeasureSpec);
	    setMeasuredDimension(width, height);
	}	// end-method: onMeasure
	
	
	private void drawAxis(Canvas canvas){
	    // Slot width per bar, e.g. width 630 with OFFSET_X 30 over 19 bars gives round(570 / 19) =
	    // 30.
	    xGap = Math.round((float) (canvas_width - OFFSET_X * 2) / maxMatchday);
	    int startX = OFFSET_X;
	    int startY = canvas_height - OFFSET_Y;
	    int lastX = canvas_width - OFFSET_X;
	    int lastY = canvas_height - OFFSET_Y;
	    
	    Log.d("TipAndWin", "X-AXIS... fromX: " + startX + ", toX: " + lastX + ", fromY: " + startY + ", toY: " + lastY);
	    
	    canvas.drawLine(startX, startY, lastX, lastY, axisPaint);
	    
	    startX = OFFSET_X;
	    startY = canvas_height - OFFSET_Y;
	    lastX = OFFSET_X;
	    lastY = OFFSET_Y;

	    Log.d("TipAndWin", "Y-AXIS... fromX: " + startX + ", toX: " + lastX + ", fromY: " + startY + ", toY: " + lastY);

	    canvas.drawLine(startX, startY, lastX, lastY, axisPaint);
	    
	    // Pixels per 5 points: a plot 400px high (height 440, OFFSET_Y 20) with maxPoints 40 gives
	    // yGap = 50.
	    yGap = (float)(canvas_height -  OFFSET_Y*2)/maxPoints*5;
	    
	    /*DRAW HELP-LINES*/
	    onePointInPixel = (float)(canvas_height -  OFFSET_Y*2)/maxPoints;
	    // onePointInPixel is pixels per point (10 in the same example), unrounded like yGap, so
	    // bars and labels share one scale and a plot lower than the points still gets a step.
	    // Help lines run one per point, from one point above the x axis up to OFFSET_Y.
	    float currentHelpLine = canvas_height - OFFSET_Y - onePointInPixel;
	    while(currentHelpLine>=OFFSET_Y){
		    startY = Math.round(currentHelpLine);
		    lastY = Math.round(currentHelpLine);
		    canvas.drawLine(startX, startY, (canvas_width - OFFSET_X), lastY, helpLinePaint);

		    currentHelpLine-=onePointInPixel;
	    }
	    /*DRAW HELP-LINES*/

	    
	    int loopX = OFFSET_X + xGap;
	    float loopY = canvas_height - OFFSET_Y - yGap;
	    int valueX = 1;
	    int valueY = 5;
	    int startXOffsetXText = Math.round(xGap / 2F);
	    // One tick and label per slot centre, numbered from 1 to maxMatchday.
	    while(valueX <= maxMatchday){
	    	
		    startX = (loopX - startXOffsetXText);
		    startY = (canvas_height - OFFSET_Y);
		    lastX = (loopX - startXOffsetXText);
		    lastY = (canvas_height - OFFSET_Y - 5);
		    
		    // Each tick spans 5px below and 5px above the x axis.
		    canvas.drawLine(startX, startY+5, lastX, lastY, axisPaint);
		    
		    // Labels sit on the bottom edge, shifted left by half the width of a one- or two-digit
		    // sample so they centre under the tick.
		    if(valueX < 10){
			    canvas.drawText(String.valueOf(valueX), startX - Math.round(textXAxisRect1Char.width() / 2F), canvas_height, axisTextPaint);
		    }else{
			    canvas.drawText(String.valueOf(valueX), startX - Math.round(textXAxisRect2Chars.width() / 2F), canvas_height, axisTextPaint);
		    }

		    loopX+=xGap;
		    valueX++;
	    }
	    
	    // One tick and label per 5 points, up to maxPoints.
	    while(valueY <= maxPoints){
	    	
		    startX = OFFSET_X - 5;
		    startY = Math.round(loopY);
		    lastX = OFFSET_X + 5;
		    lastY = Math.round(loopY);
		    
		    canvas.drawLine(startX, startY, lastX, lastY, axisPaint);

		    // Drawn from x = 0 with the baseline lowered by half the text height, so the label
		    // centres on its tick.
		    canvas.drawText(String.valueOf(valueY), 0, loopY + textYAxisRect.height() / 2F, axisTextPaint);
		  
		    loopY-=yGap;
		    valueY+=5;
	    }	// end-while
	}	// end-mehtod: drawAxis
	
	public void setPoints(ArrayList<Integer> points){
		this.points = points;
		
		maxPoints = 0;
		// Unboxes every element, so a null list or null element throws; values below 0 leave
		// maxPoints at 0.
		for(Integer i : points){
			if(i > maxPoints) maxPoints = i;
		}	// end-for
		
		// Rounds up to the next multiple of 5, e.g. 23 becomes 25; 25 and 0 stay as they are.
		while((maxPoints % 5) != 0){
			maxPoints++;
		}	// end-while: modulo 5 == 0?
		
		maxMatchday = points.size();

		textXAxisRect1Char = new Rect();
		textXAxisRect2Chars = new Rect();
		textYAxisRect = new Rect();
		// The widest y label is maxPoints itself; "9" and "36" serve as sample widths for one- and
		// two-digit x labels. Nothing here calls invalidate, so the new data shows on the next
		// draw pass.
		textYAxisMaxChars = String.valueOf(maxPoints).toCharArray();
		textXAxis1Char = "9".toCharArray();
		textXAxis2Chars = "36".toCharArray();
		
	}	// end-method: setPoints
}
