/*
 * Android OpenGL surface view that hosts the game: startAnimation attaches a BatchGLRenderer and
 * gives it the static glGraphics.drawList, process runs one application step and repaints the
 * current screen through a reused glGraphics, and the touch and key callbacks turn Android input
 * into pointer and key calls on Display.screen. Touch coordinates are divided by the renderer's
 * static scale factors before being passed on. Every input handler does nothing and reports the
 * event unhandled while no screen is set.
 */
package javax.microedition.midlet;

import android.content.Context;
import android.graphics.Canvas;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.dorbeno.j2me.lib.sys.Application;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.glGraphics;
import javax.microedition.lcdui.j2meCanvas;

public class GLGameView extends GLSurfaceView{
	
   /**
    * Single graphics object reused by every call to process.
    */
   private glGraphics g = new glGraphics();
   private SimpleGLRenderer renderer = null;

   private int frameCount = 0;

   public GLGameView(Context context, AttributeSet attrs) {
      super(context, attrs);
      // The renderer is only created here; it is attached to the surface later, in startAnimation.
      renderer = new BatchGLRenderer(context, this);
   }

  
   public void startAnimation(){
      setFocusable(true);
      // setRenderer starts the GL render thread, after which the renderer is handed the same
      // static list object that glGraphics holds.
      setRenderer(renderer);
      renderer.setSprites(glGraphics.drawList);
   }
   
   public void process(){		
	  // While the application lacks focus, both the game step and the repaint are skipped.
	  if (Application.hasFocus){
	      // The step runs before painting so each paint shows the updated state.
	      Application.instance.processInternal();
	      
	      // Display.screen is painted without a null check, so a screen must be set before process
	      // runs while focused.
	      glGraphics.setCanvas(null);
	      Display.screen.paint(g);
	   }
   }
   
   public void onFocusChanged(View view, boolean hasFocus) {
   }
   
   @Override
	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
	}
   
   @Override public void onPause() {
         super.onPause();
   }
   
   @Override public void onResume() {
         super.onResume();
   }
   
   @Override public boolean onTouchEvent(MotionEvent event)
   {
	    j2meCanvas canvas = Display.screen;
	    boolean eventHandled = false;
	   	// Dividing by the renderer's scale maps view pixels to game coordinates; with scaleX 2.0 a
	   	// touch at x 301 gives 150.5, truncated to 150 by the cast.
	   	int x = (int) (event.getX()/SimpleGLRenderer.scaleX);
	   	int y = (int) (event.getY()/SimpleGLRenderer.scaleY);
	   	if (canvas!=null)
	   	{
		   	// Only down, move and up are forwarded; any other action value leaves the event
		   	// unhandled.
		   	switch (event.getAction() ) 
		   	{
		   	case MotionEvent.ACTION_DOWN:
		   		canvas.pointerPressed(x,y);
		   		eventHandled = true;
			    break;
			    
		   	case MotionEvent.ACTION_MOVE:
			   	{
					//throttle drag events to roughly the frame rate
					try {
						// Sleeps for the last frame time when it is under 100, otherwise 50:
						// lastFrameTime 33 sleeps 33 ms, 250 sleeps 50 ms. This blocks the thread
						// delivering touch events, and any exception from the sleep is swallowed
						// so the drag is still forwarded.
						int sleep_time = (Application.lastFrameTime<100)?Application.lastFrameTime:50;
						Thread.sleep(sleep_time);
					}
					catch(Exception e) 
					{  
					} 
					canvas.pointerDragged(x,y);
					eventHandled = true;
			   	}
			    break;
			    
		   	case MotionEvent.ACTION_UP:
		   		canvas.pointerReleased(x,y);
		   		eventHandled = true;
			    break;
	
		   	}
	  	}
	   	
	   	return eventHandled;
   }
   
   /**
    * Mapped keys go to fixed canvas codes: up 21, down 1, left 19, right 20, centre 2, back -7,
    * menu -6. Any other key returns false, so the event continues to Android's default handling.
    */
   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
	    j2meCanvas canvas = Display.screen;
	    boolean eventHandled = false;
	    
	   	if (canvas!=null)
	   	{		        
	        //map Android keys to the canvas key codes
	        switch (event.getKeyCode()) 
	        {
	            case KeyEvent.KEYCODE_DPAD_UP:
	            	canvas.keyPressed(21);
	            	eventHandled = true;
	                break;
	                
	            case KeyEvent.KEYCODE_DPAD_DOWN:
	            	canvas.keyPressed(1);
	            	eventHandled = true;
	                break;
	                
	            case KeyEvent.KEYCODE_DPAD_LEFT:
	            	canvas.keyPressed(19);
	            	eventHandled = true;
	                break;
	                
	            case KeyEvent.KEYCODE_DPAD_RIGHT:
	            	canvas.keyPressed(20);
	            	eventHandled = true;
	                break;
	            
	            case KeyEvent.KEYCODE_DPAD_CENTER:
	            	canvas.keyPressed(2);
	            	eventHandled = true;
	                break;
	            case KeyEvent.KEYCODE_BACK:
	            	canvas.keyPressed(-7);
	            	eventHandled = true;
					break;
				case KeyEvent.KEYCODE_MENU:
	            	canvas.keyPressed(-6);
	            	eventHandled = true;
					break;
					
				case KeyEvent.KEYCODE_SEARCH:
					//consumed without forwarding
				    eventHandled = true;
					break;
					
	        }
	   	}					
			
		return eventHandled;
    }
   
   /**
    * Uses the same key codes as onKeyDown, so a screen receives matching press and release codes
    * for each mapped key.
    */
   @Override
   public boolean onKeyUp(int keyCode, KeyEvent event) {
	    j2meCanvas canvas = Display.screen;
	   boolean eventHandled = false;
	    
	   if (canvas!=null)
	   {	    
	        //map Android keys to the canvas key codes
	        switch (event.getKeyCode()) 
	        {
	            case KeyEvent.KEYCODE_DPAD_UP:
	            	canvas.keyReleased(21);
	            	eventHandled = true;
	                break;
	                
	            case KeyEvent.KEYCODE_DPAD_DOWN:
	            	canvas.keyReleased(1);
	            	eventHandled = true;
	                break;
	                
	            case KeyEvent.KEYCODE_DPAD_LEFT:
	            	canvas.keyReleased(19);
	            	eventHandled = true;
	                break;
	                
	            case KeyEvent.KEYCODE_DPAD_RIGHT:
	            	canvas.keyReleased(20);
	            	eventHandled = true;
	                break;
	                
	            case KeyEvent.KEYCODE_DPAD_CENTER:
	            	canvas.keyReleased(2);
	            	eventHandled = true;
	                break;
	                
				case KeyEvent.KEYCODE_BACK:
	            	canvas.keyReleased(-7);
	            	eventHandled = true;
					break;
					
				case KeyEvent.KEYCODE_MENU:
	            	canvas.keyReleased(-6);
	            	eventHandled = true;
					break;				
				case KeyEvent.KEYCODE_SEARCH:
					//consumed without forwarding
				    eventHandled = true;
					break;					
	        }
	   }

		return eventHandled;
    }   
}
