/*
 * Shows a square selection box over the view that the user can resize with one corner handle or
 * drag as a whole. The four corners are ColorBall handles whose points are the top-left of their
 * bitmaps; the box runs between the bitmap centres of handles 0 and 2. The handles are created on
 * the first onDraw from the canvas size, and touches before that are ignored. On ACTION_DOWN,
 * onTouchEvent picks a handle into balID; ACTION_MOVE then either grows or shrinks the square from
 * handle 2 or shifts all four handles. getRect reports the current box.
 */
package de.pridavan.tipandwin_soccer.view.custom_views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import de.pridavan.tipandwin_soccer.view.R;

import java.util.ArrayList;

public class DrawView extends View {

	/**
	 * Order is 0 top-left, 1 bottom-left, 2 bottom-right, 3 top-right; the touch code relies on
	 * these indexes.
	 */
	private ArrayList<ColorBall> colorballs = null;
	/**
	 * Index of the handle grabbed on the last ACTION_DOWN, or -1 when the touch missed every
	 * handle and the whole box is moved.
	 */
	private int balID = 0;
	private Paint paint = new Paint();
	public Canvas canvas;
	
	public DrawView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.setFocusable(true);
	}
	
	public DrawView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setFocusable(true);
	}
	
	public DrawView(Context context) {
		super(context);
		this.setFocusable(true);
	}	// end-constructor	(1)
		
	/**
	 * Places a 150px square centred on the canvas, e.g. a 480x800 canvas puts handle 0 at (165,
	 * 325) and handle 2 at (315, 475).
	 */
	private void initRectangle(Canvas canvas){
		this.canvas = canvas;
		
		int CANVAS_WIDTH = canvas.getWidth();
		int CANVAS_HEIGHT = canvas.getHeight();
		int rectHeight_Width = 150;
		

		Point position[] = new Point[4];
		for(int i=0; i<position.length; i++){
			position[i] = new Point();
		}	// end-for
		
		position[0].x = Math.round((CANVAS_WIDTH - rectHeight_Width) / 2F);
		position[0].y = Math.round((CANVAS_HEIGHT - rectHeight_Width) / 2F);

		position[1].x = position[0].x;
		position[1].y = position[0].y + rectHeight_Width;
		
		position[2].x = position[1].x + rectHeight_Width;
		position[2].y = position[1].y;
		
		position[3].x = position[0].x + rectHeight_Width;
		position[3].y = position[0].y;

		// Handle 2 counts as grabbed until the first ACTION_DOWN resets balID.
		balID = 2;
		
		colorballs = new ArrayList<ColorBall>();
		for(int i=0; i<position.length; i++){
			// Only the bottom-right handle gets the visible resize bitmap; the other three use a
			// separate drawable but still take part in hit tests.
			if(i==2)
				colorballs.add(new ColorBall(this.getContext(), R.drawable.resize, position[i], i));
			else
				colorballs.add(new ColorBall(this.getContext(), R.drawable.resize_invisible, position[i], i));
		}	// end-for
	}	// end-method: initRectancle
	
	
	@Override  
	protected void onDraw(Canvas canvas) {
		// Handles are built lazily here, because the canvas size is first known at draw time.
		if(colorballs == null)	initRectangle(canvas);		
      
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStyle(Paint.Style.STROKE);
		
		// The square is drawn twice with the same colour: first a 2px outline with higher alpha,
		// then a more transparent fill.
		paint.setColor(Color.parseColor("#AADB1255"));
		paint.setStrokeWidth(2.0f);
		canvas.drawRect(
				(colorballs.get(0).getX() + colorballs.get(0).getWidthOfBall() / 2),
				(colorballs.get(0).getY() + colorballs.get(0).getWidthOfBall() / 2),
				(colorballs.get(2).getX() + colorballs.get(2).getWidthOfBall() / 2),
				(colorballs.get(2).getY() + colorballs.get(2).getWidthOfBall() / 2),
				paint);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.parseColor("#55DB1255"));
		paint.setStrokeWidth(0.0f);
		canvas.drawRect(
				(colorballs.get(0).getX() + colorballs.get(0).getWidthOfBall() / 2),
				(colorballs.get(0).getY() + colorballs.get(0).getWidthOfBall() / 2),
				(colorballs.get(2).getX() + colorballs.get(2).getWidthOfBall() / 2),
				(colorballs.get(2).getY() + colorballs.get(2).getWidthOfBall() / 2),
				paint);
		
		
		// Handles are drawn last so their bitmaps lie on top of the square.
		paint.setColor(Color.RED);
		paint.setStrokeWidth(0.0f);
		// Draw Touch Points  
		for(int i=0; i<colorballs.size(); i++){
			canvas.drawBitmap(
					colorballs.get(i).getBitmap(), 
					colorballs.get(i).getX(), 
					colorballs.get(i).getY(), 
					paint);
        }

    }  
  
  
    @Override  
    public boolean onTouchEvent(MotionEvent event) {  
        // Before the first draw there are no handles, but the event is still consumed.
        if(colorballs == null) return true;
        
        int eventaction = event.getAction();  
          
        int X = (int)event.getX();  
        int Y = (int)event.getY();  
  
		switch (eventaction) {   
        	case MotionEvent.ACTION_DOWN:   
		        // Starting from -1 means a touch on no handle falls through to moving the whole
		        // box.
		        balID = -1;  
		        // Searches from the last index down and stops at the first hit, so where handles
		        // overlap the higher index wins.
		        for (int i = colorballs.size()-1; i>=0; i--) {  
			          ColorBall ball = colorballs.get(i);  
			            // calculate center of bitmap  
			            int centerX = ball.getX() + ball.getWidthOfBall();  
			            int centerY = ball.getY() + ball.getHeightOfBall();  
			            paint.setColor(Color.CYAN);  

			            // calculate the radius from the touch to the center of the ball  
			            double radCircle  = Math.sqrt((double) (((centerX - X) * (centerX - X)) + (centerY - Y)*(centerY - Y)));
			  
			            // The reference point is the handle position plus the bitmap's full width
			            // and height. A handle 40px wide at (315, 475) gives (355, 515); a touch
			            // at (380, 530) is about 29px away, under the 80px limit, so it hits.
			            if (radCircle < ball.getWidthOfBall() * 2) {  
			            	balID = ball.getID();  
			            	invalidate();  
		            	break;
			            }
		        }
		        break;
  
		        case MotionEvent.ACTION_MOVE:	// touch drag with the ball  
		        	// Box centre in handle coordinates, e.g. handles 0 and 3 at x 165 and 315 give
		        	// centerX 240.
		        	int centerX = Math.round((colorballs.get(0).getX() + colorballs.get(3).getX()) / 2F);
		        	int centerY = Math.round((colorballs.get(0).getY() + colorballs.get(1).getY()) / 2F);
		        	
		        	// Any handle other than 2 returns without a redraw, so only handle 2 resizes.
		        	if(balID > -1 && balID < 5){
		        		if(balID == 2){
		        			// Main-Ball in a MOVE-Listener
		        			if(X > colorballs.get(balID).getX() && Y > colorballs.get(balID).getY()){
		        				
		        				// Grows by the larger of the two offsets so the box stays square,
		        				// e.g. handle at (315, 475), finger at (330, 500) gives 25 and a
		        				// side of 175.
		        				int differenceX = X - colorballs.get(balID).getX();
		        				int differenceY = Y - colorballs.get(balID).getY();
		        				
		        				int newDistance = differenceX;
		        				if(differenceX > differenceY){
		        					newDistance = differenceX;
		        				}else
		        					newDistance = differenceY;
		        				
		        				// Handle 0 stays fixed; handle 3 follows in x and handle 1 in y,
		        				// so the corners stay aligned.
		        				colorballs.get(balID).setX(colorballs.get(balID).getX() + newDistance);
		        				colorballs.get(balID).setY(colorballs.get(balID).getY() + newDistance);

		        				colorballs.get(3).setX(colorballs.get(3).getX() + newDistance);
		        				colorballs.get(1).setY(colorballs.get(1).getY() + newDistance);
		        				
		        				
		        			}else if(X < colorballs.get(balID).getX() && Y < colorballs.get(balID).getY()){
		        				
		        				// Shrinks by the larger offset, again keeping all four sides
		        				// equal.
		        				int differenceX = colorballs.get(balID).getX() - X;
		        				int differenceY = colorballs.get(balID).getY() - Y;
		        				
		        				int newDistance = differenceX;
		        				if(differenceX > differenceY){
		        					newDistance = differenceX;
		        				}else
		        					newDistance = differenceY;
		        				// The square shrinks down to the width of a handle, so handle 2
		        				// never passes handle 0 and the square never turns over.
		        				newDistance = Math.min(newDistance, colorballs.get(balID).getX() - colorballs.get(0).getX() - colorballs.get(balID).getWidthOfBall());
		        				
		        				colorballs.get(balID).setX(colorballs.get(balID).getX() - newDistance);
		        				colorballs.get(balID).setY(colorballs.get(balID).getY() - newDistance);

		        				colorballs.get(3).setX(colorballs.get(3).getX() - newDistance);
		        				colorballs.get(1).setY(colorballs.get(1).getY() - newDistance);
		        				
		        			}else{
		        				// A finger below-left or above-right of the handle, or level with
		        				// it on either axis, changes nothing.
		        				return true;
		        			}
		        		}else{
		        			return true;
		        		}	// end-if: balId == 2
		        		paint.setColor(Color.GREEN);
		        		
		        	}else{
		        		
		        		
		        		// With no handle held, every handle shifts by the finger's offset from the
		        		// box centre, so the centre jumps to the finger on each move. For example,
		        		// centre (240, 400) and finger (250, 390) move all handles by +10 in x and
		        		// -10 in y. Nothing limits the shift, so the square may leave the view.
		        		if(X < centerX && Y < centerY){
		        			
		        			int differenceX = centerX - X;
		        			int differenceY = centerY - Y;

		        			colorballs.get(0).setX(colorballs.get(0).getX() - differenceX);
		        			colorballs.get(0).setY(colorballs.get(0).getY() - differenceY);
		        			
		        			colorballs.get(1).setX(colorballs.get(1).getX() - differenceX);
		        			colorballs.get(1).setY(colorballs.get(1).getY() - differenceY);

		        			colorballs.get(2).setX(colorballs.get(2).getX() - differenceX);
		        			colorballs.get(2).setY(colorballs.get(2).getY() - differenceY);

		        			colorballs.get(3).setX(colorballs.get(3).getX() - differenceX);
		        			colorballs.get(3).setY(colorballs.get(3).getY() - differenceY);

		        		}else if(X < centerX && Y > centerY){
		        			
		        			int differenceX = centerX - X;
		        			int differenceY = Y - centerY;

		        			colorballs.get(0).setX(colorballs.get(0).getX() - differenceX);
		        			colorballs.get(0).setY(colorballs.get(0).getY() + differenceY);
		        			
		        			colorballs.get(1).setX(colorballs.get(1).getX() - differenceX);
		        			colorballs.get(1).setY(colorballs.get(1).getY() + differenceY);

		        			colorballs.get(2).setX(colorballs.get(2).getX() - differenceX);
		        			colorballs.get(2).setY(colorballs.get(2).getY() + differenceY);

		        			colorballs.get(3).setX(colorballs.get(3).getX() - differenceX);
		        			colorballs.get(3).setY(colorballs.get(3).getY() + differenceY);

		        		}else if(X > centerX && Y < centerY){
		        			
		        			int differenceX = X - centerX;
		        			int differenceY = centerY - Y;

		        			colorballs.get(0).setX(colorballs.get(0).getX() + differenceX);
		        			colorballs.get(0).setY(colorballs.get(0).getY() - differenceY);
		        			
		        			colorballs.get(1).setX(colorballs.get(1).getX() + differenceX);
		        			colorballs.get(1).setY(colorballs.get(1).getY() - differenceY);

		        			colorballs.get(2).setX(colorballs.get(2).getX() + differenceX);
		        			colorballs.get(2).setY(colorballs.get(2).getY() - differenceY);

		        			colorballs.get(3).setX(colorballs.get(3).getX() + differenceX);
		        			colorballs.get(3).setY(colorballs.get(3).getY() - differenceY);

		        		}else if(X > centerX && Y > centerY){
		        			
		        			int differenceX = X - centerX;
		        			int differenceY = Y - centerY;

		        			colorballs.get(0).setX(colorballs.get(0).getX() + differenceX);
		        			colorballs.get(0).setY(colorballs.get(0).getY() + differenceY);
		        			
		        			colorballs.get(1).setX(colorballs.get(1).getX() + differenceX);
		        			colorballs.get(1).setY(colorballs.get(1).getY() + differenceY);

		        			colorballs.get(2).setX(colorballs.get(2).getX() + differenceX);
		        			colorballs.get(2).setY(colorballs.get(2).getY() + differenceY);

		        			colorballs.get(3).setX(colorballs.get(3).getX() + differenceX);
		        			colorballs.get(3).setY(colorballs.get(3).getY() + differenceY);
		        		
		        		}else if(X < centerX){
		        			
		        			// These four cases handle a finger level with the centre on one axis;
		        			// a finger exactly on the centre moves nothing.
		        			int differenceX = centerX - X;
		        			colorballs.get(0).setX(colorballs.get(0).getX() - differenceX);
		        			colorballs.get(1).setX(colorballs.get(1).getX() - differenceX);
		        			colorballs.get(2).setX(colorballs.get(2).getX() - differenceX);
		        			colorballs.get(3).setX(colorballs.get(3).getX() - differenceX);

		        		}else if(X > centerX){
		        			
		        			int differenceX = X - centerX;
		        			colorballs.get(0).setX(colorballs.get(0).getX() + differenceX);
		        			colorballs.get(1).setX(colorballs.get(1).getX() + differenceX);
		        			colorballs.get(2).setX(colorballs.get(2).getX() + differenceX);
		        			colorballs.get(3).setX(colorballs.get(3).getX() + differenceX);
		        			
		        		}else if(Y < centerY){
		        			
		        			int differenceY = centerY - Y;
		        			colorballs.get(0).setY(colorballs.get(0).getY() - differenceY);
		        			colorballs.get(1).setY(colorballs.get(1).getY() - differenceY);
		        			colorballs.get(2).setY(colorballs.get(2).getY() - differenceY);
		        			colorballs.get(3).setY(colorballs.get(3).getY() - differenceY);
		        			
		        		}else if(Y > centerY){
		        			
		        			int differenceY = Y - centerY;
		        			colorballs.get(0).setY(colorballs.get(0).getY() + differenceY);
		        			colorballs.get(1).setY(colorballs.get(1).getY() + differenceY);
		        			colorballs.get(2).setY(colorballs.get(2).getY() + differenceY);
		        			colorballs.get(3).setY(colorballs.get(3).getY() + differenceY);
		        		}	// end-if: checking position X & position Y
		        	
		        	}	// end-if: balID > -1 && balID < 5
		        	
		        	break;  
        	
		        case MotionEvent.ACTION_UP:  
		        // touch drop 
		        	break;  
		}	// end-switch: eventaction
        	
        // Returning true on ACTION_DOWN is what makes Android deliver the following ACTION_MOVE
        // events to this view.
        invalidate();
        return true;
    }	// end-method: onTouchEvent  
      
    /**
     * A handle: a bitmap decoded from a drawable resource, drawn with its top-left at the point,
     * plus the index it was created with.
     */
    public static class ColorBall {  
        Bitmap bitmap;  
        Context mContext;  
        Point point;  
        int id;  
  
        public ColorBall(Context context, int resourceId, Point point, int id) {  
            this.id = id;  
            bitmap = BitmapFactory.decodeResource(context.getResources(),  
                    resourceId);  
            mContext = context;  
            // The Point is kept by reference, so setX and setY change the very Point passed in.
            this.point = point;  
  
        }  
  
        public int getWidthOfBall() {   
            return bitmap.getWidth();   
        }  
  
        public int getHeightOfBall() {  
            return bitmap.getHeight();  
        }  
  
        public Bitmap getBitmap() {  
            return bitmap;  
        }  
  
        public int getX() {  
            return point.x;  
        }  
  
        public int getY() {  
            return point.y;  
        }  
  
        public int getID() {  
            return id;  
        }  
  
        public void setX(int x) {  
            point.x = x;  
        }  
  
        public void setY(int y) {  
            point.y = y;  
        }  
    }	// end-class: ColorBall
    
    /**
     * Same box as onDraw, but the vertical offset uses the bitmap height where onDraw uses width;
     * the two agree for square bitmaps. The handles exist only after the first onDraw, and before
     * that this throws on the null list.
     */
    public Rect getRect() {  
    	Rect rect = new Rect();
    	rect.left = (colorballs.get(0).getX() + colorballs.get(0).getWidthOfBall() / 2);  
    	rect.top = (colorballs.get(0).getY() + colorballs.get(0).getHeightOfBall() / 2);  
    	rect.right = (colorballs.get(2).getX() + colorballs.get(2).getWidthOfBall() / 2);  
    	rect.bottom = (colorballs.get(2).getY() + colorballs.get(2).getHeightOfBall() / 2);  
        return rect;  
    }
}
