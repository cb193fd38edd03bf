/*
 * OpenGL ES 1.x renderer for a splash screen shown while the game loads: onSurfaceCreated picks a
 * texture-format suffix from the driver's extension string and uploads the splash image as a
 * texture, onSurfaceChanged sets a pixel-sized orthographic projection, and onDrawFrame draws the
 * splash over the whole view with a fade-in followed by an additive brightening pulse. On the
 * sixth frame it starts a background thread that calls init and startApp on the application and
 * then sets Application.doFinishedLoading. The static kill flag makes frames delete the texture
 * instead of drawing, and inFrame is true only while a frame is being drawn.
 */
package javax.microedition.midlet;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.Build;

import com.openfeint.api.R;
import com.dorbeno.j2me.lib.sys.Application;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

public class GLQueryRenderer implements GLSurfaceView.Renderer {

	/**
	 * -1 means no texture is held; shutdown checks it, so the texture is deleted at most once.
	 */
	private int textureID = -1;
	private int[] mTextureNameWorkspace = new int[1];
	/**
	 * Crop rectangle passed to GL_TEXTURE_CROP_RECT_OES as u, v, width, height in texels.
	 */
	private int[] uv_params = new int[4];
	private int viewWidth = 0;
	private int viewHeight = 0;
	
    /**
     * Checked both before and after a frame's drawing, so the texture is released on the next
     * check whichever side of a frame the flag is set.
     */
    public static boolean kill = false;
    public static boolean inFrame = false;
    
    protected Context mContext;
    
    protected GLQueryView mQueryView;
    
    private int splash_width;
    private int splash_height;
    
    private Bitmap bitmap;
    
    /**
     * Runs apart from the GL thread so splash frames keep drawing during loading;
     * doFinishedLoading is set only after init and startApp both return, and stays unset if either
     * throws.
     */
    class LoadingThread implements Runnable{
    	
		public void run() {
      		Application.instance.init();
      		Application.instance.startApp();
	      	Application.doFinishedLoading = true;
		}   	
    };
    
    public GLQueryRenderer(Context context, GLQueryView view){
       mContext = context;
       mQueryView = view;
    }
    
  	private int framecount = 0;
  	
    @Override public void onDrawFrame(GL10 gl) {
	 	if (kill){
        	shutdown(gl);
		}
		else
		{
			inFrame = true;			
			// Number of frames for the fade-in, and also for each half of the later brightening
			// pulse.
			int fadelength = 25;
			
		  	framecount++;
		  	//start loading the game in the background after a few splash frames
		  	if (framecount>5 && !haveSetFinishedLoading)
		  	{
		  		haveSetFinishedLoading = true;
		  	
    	       	Thread runner = new Thread(new LoadingThread(),"loading thread");
    	       	runner.start();
    		}
		  	
		    //framebuffer render
		    gl.glClear(GL10.GL_COLOR_BUFFER_BIT|GL10.GL_DEPTH_BUFFER_BIT);
		  	
			//fade in/out
			float blend_alpha = ((float)(framecount)) / ((float)(fadelength));
			float blend_add = 0;
	       	if (blend_alpha < 0)
	       		blend_alpha = 0;
	       	// Trace: frames 1 to 25 raise alpha 0.04 to 1; frames 26 to 50 raise blend_add 0.04 to
	       	// 1; frames 51 to 74 fold it back down, e.g. frame 60 gives 1.4, then 2 - 1.4 = 0.6;
	       	// from frame 75 blend_add exceeds 1 and is zeroed.
	       	if (blend_alpha > 1)
	       	{
	       		blend_add = blend_alpha-1;
	       		if (blend_add>1 && blend_add<2)
	       		{
	       			blend_add = 2 - blend_add;
	       		}
	       		if (blend_add>1)
	       			blend_add = 0;
	       		blend_alpha = 1;
	       	}
	            		    	
	       	gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA );
	 		gl.glEnable(GL10.GL_TEXTURE_2D);
	 		gl.glColor4f(1f, 1f, 1f, blend_alpha);
	 		// Modulate multiplies the texture by the current colour, so blend_alpha controls how
	 		// opaque the splash is.
	 		gl.glTexEnvf(GL10.GL_TEXTURE_ENV,
	 				GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);                       
	 		gl.glBindTexture(GL11.GL_TEXTURE_2D, textureID);
	 		
	 		//again we have to bind uv co-ordinates
			uv_params[0] = 0;     // u
			// v starts at the image height with a negative height, so the crop reads rows
			// bottom-up and flips the image for the bottom-left origin of glDrawTexfOES; only the
			// splash-sized corner of the 512x512 texture is used.
			uv_params[1] = splash_height;     // v
			uv_params[2] = splash_width;     // u width
			uv_params[3] = -splash_height;     // v height
			((GL11)gl).glTexParameteriv(GL10.GL_TEXTURE_2D,
			GL11Ext.GL_TEXTURE_CROP_RECT_OES, uv_params, 0);
			((GL11Ext)gl).glDrawTexfOES(0, 0, 0, viewWidth, viewHeight);
			
			// Two extra additive draws at half of blend_add each add blend_add times the texture
			// colour in total; at frame 60 each draw uses alpha 0.3.
			if (blend_add>0)
			{
				gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
		 		gl.glColor4f(1f, 1f, 1f, 0.5f*blend_add);
				((GL11Ext)gl).glDrawTexfOES(0, 0, 0, viewWidth, viewHeight);
				((GL11Ext)gl).glDrawTexfOES(0, 0, 0, viewWidth, viewHeight);
			}
	 		
			inFrame = false;
			if (kill)
		        	shutdown(gl);
		}
	 	
	}
	
   private boolean haveSetFinishedLoading = false;
   /**
    * Deletes the splash texture and resets textureID to -1, so further calls do nothing.
    */
   public void shutdown(GL10 gl)
   {
	   //release the splash texture
	   if (textureID!=-1)
	   {
		   mTextureNameWorkspace[0] = textureID;
		   gl.glDeleteTextures(1, mTextureNameWorkspace, 0);
		   textureID = -1;
	   }
   }
    
   /**
    * Puts the origin at the bottom-left with one unit per pixel; viewWidth and viewHeight size the
    * full-screen splash draw.
    */
   @Override public void onSurfaceChanged(GL10 gl, int width, int height) {
		gl.glViewport(0, 0, width, height);
		
		//remember the view size for drawing purposes
		viewWidth = width;
		viewHeight = height;
		
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		gl.glOrthof(0.0f, width, 0.0f, height, 0.0f, 1.0f);
		gl.glShadeModel(GL10.GL_SMOOTH);
		
		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		// 0x10000 is 1.0 in 16.16 fixed point, so this sets opaque white.
		gl.glColor4x(0x10000, 0x10000, 0x10000, 0x10000);
		gl.glEnable(GL10.GL_TEXTURE_2D);
   }

   @Override public void onSurfaceCreated(GL10 gl, EGLConfig config) {
       gl.glClearColor(0,0,0, 1);
       gl.glShadeModel(GL10.GL_SMOOTH);
       gl.glDisable(GL10.GL_DEPTH_TEST);
       gl.glDisable(GL10.GL_DITHER);
       gl.glDisable(GL10.GL_LIGHTING);
       gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
       
       //extension detection
       String extensions = gl.glGetString(GL10.GL_EXTENSIONS);
       int indexOfTPVR = extensions.indexOf("GL_IMG_texture_compression_pvrtc");
       int indexOfTATC = extensions.indexOf("GL_ATI_texture_compression_atitc");
       int indexOfTDXT = extensions.indexOf("GL_EXT_texture_compression_dxt1");
       if (indexOfTPVR!=-1)
       {
      	 //detected pvr --- use the pvr image type!
      	 Application.GFX_EXTENSION = "_pvr";
      	 Application.isPVR = true;
       }
       else if (indexOfTATC!=-1)
       {
      	 //detected atitc --- use the ati image type
      	 Application.GFX_EXTENSION = "_ati";
      	 Application.isATI = true;
       }
       else if (indexOfTDXT!=-1)
       {
      	 //detected dxt1 --- use the dxt image type
      	 Application.GFX_EXTENSION = "_dxt";
      	 Application.isDXT = true;
       }
       else
      	 Application.GFX_EXTENSION = "_16b"; //default to 16b loading
       		
       //load the splash texture
       BitmapFactory.Options options = new BitmapFactory.Options();
       // inScaled false keeps the decoded bitmap at the resource's own pixel size instead of
       // scaling it for screen density.
       options.inScaled=false;
       Bitmap origImg = BitmapFactory.decodeResource(Application.instance.getResources(), R.drawable.splash, options);

       splash_width = origImg.getWidth();
       splash_height = origImg.getHeight();
       
       // The splash is copied into a fixed 512x512 RGB_565 bitmap, a power-of-two size; alpha is
       // dropped and any part beyond 512 pixels is clipped.
       bitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.RGB_565 );

       // Bitmap.setDensity exists only from API level 4, so it is called only when the parsed SDK
       // level is 4 or more.
       if (Integer.parseInt(Build.VERSION.SDK)>=4){		
	       	System.out.println("API LEVEL 4 or above detected");
	
	       	class API4Class {
		        public API4Class(Bitmap bitmap, Bitmap origImg ) {
		        	bitmap.setDensity(origImg.getDensity()); //match the density of the source image
		        }
       		}    		
	       	new API4Class( bitmap, origImg );
       }
       else
       {
	       	System.out.println("API LEVEL 3 or below detected");
       }
   
       Canvas canvas = new Canvas(bitmap);
       canvas.drawBitmap(origImg, 0f, 0f, null);

       // The texture gets linear filtering and edge clamping, then the bitmap is uploaded and its
       // reference dropped.
       gl.glGenTextures(1, mTextureNameWorkspace, 0);
       textureID = mTextureNameWorkspace[0];
       gl.glBindTexture(GL10.GL_TEXTURE_2D, textureID);

       gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,GL10.GL_LINEAR);
       gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,GL10.GL_LINEAR);
       gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
       gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);

       GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
       bitmap = null;
   }

   /**
    * Asks for an EGL config with no depth buffer; EGL_NONE ends the attribute list.
    */
   public int[] getConfigSpec() {
       int[] configSpec = { EGL10.EGL_DEPTH_SIZE, 0,
                            EGL10.EGL_NONE };
       return configSpec;
   }

}
