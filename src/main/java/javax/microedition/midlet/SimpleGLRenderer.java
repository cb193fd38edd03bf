/*
 * Draws a per-frame list of 2D items with OpenGL ES 1.x on an Android GLSurfaceView. Each frame,
 * onDrawFrame runs the game view's update, applies queued texture deletions and uploads, then
 * walks the Vector given to setSprites and hands each entry by type to a draw method or a blend
 * change. The draw methods share static scratch arrays and direct float buffers, plus cached GL
 * state (mode, bound texture, colour, blend, crop rectangle), so repeated GL calls are skipped;
 * setGLState must run before a draw so texturing and client arrays suit the primitive. Textures
 * are cached per resource id and created on first use. onSurfaceChanged fits a 320-unit-high
 * virtual view to the screen, and a separate group of methods builds a texture from the
 * framebuffer and draws it back for a motion-blur pass.
 */
package javax.microedition.midlet;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;

import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.sys.FixedPoint;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Vector;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;
import javax.microedition.lcdui.game.BlendMode;
import javax.microedition.lcdui.game.Line2D;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.SpriteEx;
import javax.microedition.lcdui.game.Triangle2D;
import javax.microedition.lcdui.game.Triangle2DVertexColoured;
import javax.microedition.lcdui.j2meImage;

/**
 * GLSurfaceView calls the three Renderer callbacks on its GL thread, and all GL work here happens
 * inside them. The static caches, queues and scratch buffers are shared by every instance of this
 * class.
 */
public class SimpleGLRenderer implements GLSurfaceView.Renderer { 
	
	/**
	 * These are selectors passed to CreateMotionBlurTexture. The interpolation and quality values
	 * share numbers (1 means both linear and medium), so each only has meaning in its own
	 * argument.
	 */
	protected static final int Texture_Interpolation =1;
	protected static final int Texture_HiQuality     = 2;
	protected static final int Texture_MeQuality     = 1;
	protected static final int Texture_LoQuality     = 0;
	protected static final int Texture_Near          = 0;
	
	
	/**
	 * This is the size of the virtual coordinate space, set in onSurfaceChanged. The draw methods
	 * store viewHeight minus the game y, so game y grows downwards.
	 */
	protected int viewWidth, viewHeight;
		
    /**
     * Its process() runs once at the start of every frame, before any queued texture work or
     * drawing.
     */
    protected GLGameView mGameView;
    /**
     * Passed to loadTexureFromImage, which only checks that it is non-null before creating a
     * texture.
     */
    protected Context mContext;

    /**
     * Sets the shared bitmap options to 16-bit RGB_565 and allocates the direct vertex, UV and
     * colour buffers before the first frame. Because those buffers are static, a second renderer
     * replaces them.
     */
    public SimpleGLRenderer(Context context,GLGameView gameView) {
        sBitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        mContext = context;
        mGameView = gameView;
        initDynamicVertexBuffers();
    }

    /**
     * Allocates a direct buffer of SizeX*SizeY*Channels bytes, which allocateDirect fills with
     * zeros, keeps it in the static memoryBuffer and hands it to GenerateTextureMem. It returns
     * true only if no GL error is pending afterwards; for example, 256x256 with 3 channels needs
     * 196608 bytes.
     */
    protected boolean GenerateTexture ( GL10 gl, int Texture, int SizeX, int SizeY, int Channels, int Format, int Min_Filter,int Mag_Filter ) { 
        boolean Status = false;
        // Channels counts bytes per texel, since the upload below uses GL_UNSIGNED_BYTE.
        int memoryRequiredSize = SizeX*SizeY*Channels;
        
        // Generate memory buffer
        memoryBuffer = ByteBuffer.allocateDirect ( memoryRequiredSize );
        
        // Did we get the memory?
        if ( memoryBuffer == null ) { 
            Status = false;
        } else { 
            // Generate texture
            Status = GenerateTextureMem(gl,Texture,SizeX,SizeY,Channels,Format,Min_Filter,Mag_Filter,memoryBuffer);
            int ErrorStatus = gl.glGetError();
            if ( ErrorStatus == GL10.GL_NO_ERROR ) { 
                Status = true;
            } 
        } 

        // Return status
        return ( Status );
    } 

    /**
     * Creates a new texture name, makes it the current motionBlur_Texture, binds it, sets filters
     * and edge clamping, and uploads the buffer as level 0. Format is used as both the internal
     * and the pixel format, and the result is true when glGetError reports nothing.
     */
    protected boolean GenerateTextureMem ( GL10 gl, int Texture, int SizeX, int SizeY, int Channels, int Format, int Min_Filter,int Mag_Filter, Buffer memoryBuffer ) { 
        boolean Status = false;

        // Did we get the memory?
        if ( memoryBuffer == null ) { 
            Status = false;
        } else { 
            // Generate texture
            gl.glGenTextures    ( 1, textureNameWorkspace, 0 );
            // The new name becomes the texture that CopyScreenToTexture, RenderToMotionBlurTexture
            // and ShowMotionBlurTexture all bind.
            motionBlur_Texture = textureNameWorkspace[0];
            // Set texture parameters
            gl.glBindTexture    ( GL10.GL_TEXTURE_2D, motionBlur_Texture);
            gl.glTexParameterf  ( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, Min_Filter );
            gl.glTexParameterf  ( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, Mag_Filter );
            // Clamping stops linear filtering from blending in the opposite edge where the quad's
            // UVs reach exactly 0 and 1.
            gl.glTexParameterf  ( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,     GL10.GL_CLAMP_TO_EDGE);
            gl.glTexParameterf  ( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,     GL10.GL_CLAMP_TO_EDGE);
            // The sizes come from CreateMotionBlurTexture as 128, 256 or 512, keeping to the
            // power-of-two sizes GLES 1.x needs for ordinary textures.
            gl.glTexImage2D     ( GL10.GL_TEXTURE_2D, 0, Format, SizeX, SizeY, 0, Format, GL10.GL_UNSIGNED_BYTE, memoryBuffer);
            int ErrorStatus = gl.glGetError();
            if ( ErrorStatus == GL10.GL_NO_ERROR ) { 
                Status = true;
            } 

        } 

        // Return status
        return ( Status );
    } 

    /**
     * for motion blur
     * Quality = 0,1,2 - Loq,Me,High
     */

    protected static int motionBlur_Texture;
    protected static int motionBlur_Texture_X;              // Simulated texture for Motion Blur
    protected static int motionBlur_Texture_Y;             // Simulated texture for Motion Blur
    protected static int motionBlur_Texture_channels;         // Simulated texture for Motion Blur
    /**
     * This pixel format is used both for the empty upload and when copying the framebuffer into
     * the texture.
     */
    protected static int motionBlur_Texture_type;
    protected static ByteBuffer   memoryBuffer;
    protected static int textureName;

    protected static float motionBlur_Alpha_intensity;
    protected static float motionBlur_Blue_intensity;
    protected static float motionBlur_Green_intensity;
    protected static float motionBlur_Red_intensity;

    /**
     * These set the projection extent in ShowMotionBlurTexture. The quad drawn there spans exactly
     * 0..windowX by 0..windowY.
     */
    protected static int windowX;
    protected static int windowY;
    
    /**
     * Picks the size and format from Quality and the filters from interpolation, then creates the
     * texture. For example, Quality 1 with interpolation 1 gives a 256x256 RGB texture filtered
     * linearly. A Quality outside 0..2 leaves the size and format from the previous call, which
     * are zero before any call.
     */
    public boolean CreateMotionBlurTexture ( GL10 gl, int Quality, int interpolation ) { 
        switch ( Quality ) {
            case Texture_LoQuality:
                    motionBlur_Texture_X = 128;
                    motionBlur_Texture_Y = 128;
                    motionBlur_Texture_channels = 3;
                    motionBlur_Texture_type     = GL11.GL_RGB;
                break;

            case Texture_MeQuality:
                    motionBlur_Texture_X = 256;
                    motionBlur_Texture_Y = 256;

                    motionBlur_Texture_channels = 3;
                    motionBlur_Texture_type     = GL11.GL_RGB;
                break;

            case Texture_HiQuality:
                    motionBlur_Texture_X = 512;
                    motionBlur_Texture_Y = 512;

                    motionBlur_Texture_channels = 3;
                    motionBlur_Texture_type     = GL11.GL_RGB;
                break;
        }

        
        int min_filter;
        int mag_filter;
        
        // Any interpolation value other than Texture_Interpolation gives nearest sampling.
        switch ( interpolation ) {
            case Texture_Near:       
                        min_filter = GL11.GL_NEAREST;
                        mag_filter = GL11.GL_NEAREST;
                         break;
            case Texture_Interpolation:
                        min_filter = GL11.GL_LINEAR;
                        mag_filter = GL11.GL_LINEAR;
                break;
            default:    
                        min_filter = GL11.GL_NEAREST;
                        mag_filter = GL11.GL_NEAREST;
        }

        return(GenerateTexture(gl,motionBlur_Texture,motionBlur_Texture_X,motionBlur_Texture_Y,motionBlur_Texture_channels, motionBlur_Texture_type,min_filter,mag_filter));
    }

    /**
     * Replaces the texture with the framebuffer's lower-left motionBlur_Texture_X by
     * motionBlur_Texture_Y pixels, since GL window coordinates start at the bottom-left.
     * CreateMotionBlurTexture must run first so the size and format are set.
     */
    public void CopyScreenToTexture ( GL10 gl ) { 
        gl.glBindTexture( GL11.GL_TEXTURE_2D, motionBlur_Texture);
        gl.glCopyTexImage2D ( GL11.GL_TEXTURE_2D, 0,motionBlur_Texture_type, 0, 0, motionBlur_Texture_X, motionBlur_Texture_Y, 0 );
    } 

    /**
     * Draws the texture as a square with one corner at (256,256) in whatever projection and
     * modelview are current, tinted white so texels keep their colour under modulate. It
     * overwrites the shared scratch arrays and buffers.
     */
    public void RenderToMotionBlurTexture ( GL10 gl ) { 
        gl.glEnableClientState  ( GL11.GL_VERTEX_ARRAY);
        gl.glEnableClientState  ( GL11.GL_TEXTURE_COORD_ARRAY);
        
        setGLColor(gl,0xffffffff);
        
        gl.glBindTexture(GL10.GL_TEXTURE_2D, motionBlur_Texture );
        // Vertices 0-1-2 and 3-4-5 form two triangles sharing the diagonal from (256,256) to
        // (256+X,256+Y). For X=Y=128 the square spans 256..384 on both axes.
        triangle_pts[0] = 256;                           triangle_pts[1] = 256;                           triangle_pts[2] = 0.0f;
        triangle_pts[3] = motionBlur_Texture_X+256;      triangle_pts[4] = 256;                           triangle_pts[5] = 0.0f;
        triangle_pts[6] = motionBlur_Texture_X+256;      triangle_pts[7] = motionBlur_Texture_Y+256;      triangle_pts[8] = 0.0f;

        triangle_pts[9]  = 256;                          triangle_pts[10] = motionBlur_Texture_Y+256;     triangle_pts[11] = 0.0f;
        triangle_pts[12] = 256;                          triangle_pts[13] = 256;                          triangle_pts[14] = 0.0f;
        triangle_pts[15] = motionBlur_Texture_X+256;     triangle_pts[16] = motionBlur_Texture_Y+256;     triangle_pts[17] = 0.0f;
        vertexBuffer.position( 0 );
        vertexBuffer.put( triangle_pts,0,3*6);
        vertexBuffer.position( 0 );
        gl.glVertexPointer( 3, GL10.GL_FLOAT, 0, vertexBuffer );

        // Now we need the UV for texturing
        line_pts[0] = 0;         line_pts[1] = 0;
        line_pts[2] = 1;         line_pts[3] = 0;
        line_pts[4] = 1;         line_pts[5] = 1;

        line_pts[6] = 0;         line_pts[7] = 1;
        line_pts[8] = 0;         line_pts[9] = 0;
        line_pts[10]= 1;         line_pts[11]= 1;
        // line_pts is reused here as UV scratch. Each UV pair matches the vertex with the same
        // index, so the whole texture (0..1) maps onto the square.
        uvBuffer.position( 0 );
        uvBuffer.put( line_pts,0,2*6  );
        uvBuffer.position( 0 );
        gl.glTexCoordPointer( 2, GL10.GL_FLOAT, 0, uvBuffer );

        
        // Six vertices make two triangles; both client arrays enabled at the top must still be on
        // for this call.
        gl.glDrawArrays( GL10.GL_TRIANGLES, 0, 6 );
    }

    /**
     * Clears colour and depth to transparent black, then draws the texture stretched over the
     * window in a temporary orthographic projection. It pushes and later pops both matrix stacks,
     * so the projection set in onSurfaceChanged is back in place afterwards.
     */
    void ShowMotionBlurTexture( GL10 gl ) { 
                // Switching to sprite mode enables texturing and resets the cached texture, colour
                // and crop values.
                if ( glState != cGLStateSprite ) {
                    setGLState( gl, cGLStateSprite  );
                        }
                gl.glClearColor ( 0.0f, 0.0f, 0.0f, 0.0f );
                gl.glClear      ( GL10.GL_DEPTH_BUFFER_BIT|GL10.GL_COLOR_BUFFER_BIT );
                gl.glLoadIdentity();
                gl.glMatrixMode(GL10.GL_MODELVIEW);
                gl.glPushMatrix();
                
                gl.glMatrixMode(GL10.GL_PROJECTION);
                gl.glPushMatrix();
                
                gl.glBindTexture( GL11.GL_TEXTURE_2D, motionBlur_Texture );
                gl.glLoadIdentity();
                // Top is 0 and bottom is windowY, so y grows downwards here, unlike the y-up
                // projection the other draw methods rely on.
                gl.glOrthof             ( 0, windowX, windowY, 0, 0, 1 );
                gl.glMatrixMode(GL10.GL_MODELVIEW);

                gl.glLoadIdentity();

                // Screen
                gl.glColor4f( 1,1,1, 1);
                // Two triangles cover the full window, with the same vertex order as in
                // RenderToMotionBlurTexture.
                triangle_pts[0] = 0;                                triangle_pts[1] = 0;            triangle_pts[2] = 0.0f;
                triangle_pts[3] = windowX;                          triangle_pts[4] = 0;            triangle_pts[5] = 0.0f;
                triangle_pts[6] = windowX;                          triangle_pts[7] = windowY;      triangle_pts[8] = 0.0f;

                triangle_pts[9]  = 0;                               triangle_pts[10] = windowY;     triangle_pts[11] = 0.0f;
                triangle_pts[12] = 0;                               triangle_pts[13] = 0;           triangle_pts[14] = 0.0f;
                triangle_pts[15] = windowX;                         triangle_pts[16] = windowY;     triangle_pts[17] = 0.0f;
                vertexBuffer.position( 0 );
                vertexBuffer.put( triangle_pts,0,3*6 );
                vertexBuffer.position( 0 );
                gl.glVertexPointer( 3, GL10.GL_FLOAT, 0, vertexBuffer );


                // Now we need the UV for texturing
                line_pts[0] = 0;         line_pts[1] = 0;
                line_pts[2] = 1;         line_pts[3] = 0;
                line_pts[4] = 1;         line_pts[5] = 1;

                line_pts[6] = 0;         line_pts[7] = 1;
                line_pts[8] = 0;         line_pts[9] = 0;
                line_pts[10]= 1;         line_pts[11]= 1;
                uvBuffer.position( 0 );
                uvBuffer.put( line_pts,0,2*6  );
                uvBuffer.position( 0 );
                gl.glTexCoordPointer( 2, GL10.GL_FLOAT, 0, uvBuffer );
                
                // Sprite mode enables no client arrays, so they are switched on here before
                // drawing.
                gl.glEnableClientState  ( GL11.GL_VERTEX_ARRAY);
                gl.glEnableClientState  ( GL11.GL_TEXTURE_COORD_ARRAY);
                gl.glDrawArrays( GL10.GL_TRIANGLES, 0, 6 );

                // Each matrix mode has its own stack, so each pop restores the matrix pushed in
                // that mode above.
                gl.glMatrixMode(GL10.GL_PROJECTION);
                gl.glPopMatrix();
                
                gl.glMatrixMode(GL10.GL_MODELVIEW);
                gl.glPopMatrix();
            }

	/**
	 * Builds an attribute list for EGL config selection, asking for zero depth bits; the list ends
	 * with EGL_NONE, as EGL attribute lists require.
	 */
	public int[] getConfigSpec() {
        return new int[] {
                EGL10.EGL_DEPTH_SIZE,       0,            // no depth buffer needed
                EGL10.EGL_NONE
            };
    }
    
    private static j2meImage[]    textureCacheInfo    = new j2meImage[SimpleGLRenderer.cMaxResID]; // used to hold ref to last used image for each resource
    protected static int[]            textureCache        = new int[SimpleGLRenderer.cMaxResID]; // will be initialised to -1 in invalidateCachedTextures
                                                    // which should be called as our surface is created

	public static final int cGLStateUnknown         = 0;
	/**
	 * These are the drawing modes kept in glState. The modes differ in whether texturing and the
	 * vertex, texture-coordinate and colour arrays are enabled (see setGLState).
	 */
	public static final int cGLStateSprite          = 1;
	public static final int cGLStateLine            = 2;
	public static final int cGLStateLineVertexColoured     = 3;
	public static final int cGLStateSpriteBatch     = 4;

	// textures are looked up in a cache indexed by resource id
	public static final int cMaxResID  = 512;
    /**
     * Sets the size of the scratch arrays at class load and of the direct buffers at construction,
     * so changing it later does not resize either.
     */
    public static int cMaxPolygonsPerDraw = 256;
    /**
     * This is the time budget in milliseconds for reloading recycled bitmaps within one frame.
     * Past it, loadTexureFromImage returns -1 and that sprite is skipped until a later frame.
     */
    public static final long cMaxTextureLoadTime          = 1000;// time (in ms)
    
	/**
	 * Reset at the start of each frame and set by the first bitmap reload of that frame, whose
	 * start time goes into loadStartTime.
	 */
	protected boolean loadingTextures = false;
    protected long    loadStartTime;
    
	/**
	 * Keeps the Vector by reference and walks it in full on every frame until it is replaced;
	 * passing null stops all list drawing.
	 */
	public void setSprites( Vector sprites) {
		vecPending = sprites;
	}

	protected Vector vecPending;

    /**
     * These direct native-order buffers are where GL reads vertex positions (3 floats), texture
     * coordinates (2 floats) and colours (4 floats). Each draw rewrites them from position 0.
     */
    protected static FloatBuffer vertexBuffer;
    protected static FloatBuffer uvBuffer;
    protected static FloatBuffer vcBuffer;
    /**
     * Float scratch arrays are filled before being copied into the buffers; line_pts also carries
     * UV pairs for textured quads.
     */
    protected static float[] line_pts = new float[cMaxPolygonsPerDraw*6];
    protected static float[] triangle_pts = new float[cMaxPolygonsPerDraw*9];
    protected static float[] colour_pts = new float[cMaxPolygonsPerDraw*12];
    protected static ByteBuffer    vbb,uvbb,vcbb;
    /**
     * Receives the name from glGenTextures in loadTexureFromImage and is passed back to
     * glDeleteTextures when that load fails.
     */
    protected int[] mTextureNameWorkspace = new int[1];

    /**
     * Sizes each buffer for cMaxPolygonsPerDraw triangles. With 256, positions take 256*3
     * vertices*3 floats*4 bytes = 9216 bytes, UVs take 6144 and colours 12288. Native byte order
     * is required because GL reads this memory directly.
     */
    public void initDynamicVertexBuffers() {
        // build a float buffer for our vertex data
        vbb = ByteBuffer.allocateDirect( cMaxPolygonsPerDraw * 3*3 * 4);
        vbb.order( ByteOrder.nativeOrder() );
        vertexBuffer = vbb.asFloatBuffer();

        uvbb = ByteBuffer.allocateDirect( cMaxPolygonsPerDraw * 3*2 * 4 );
        uvbb.order( ByteOrder.nativeOrder() );
        uvBuffer = uvbb.asFloatBuffer();

        vcbb = ByteBuffer.allocateDirect( cMaxPolygonsPerDraw * 3*4 * 4 );
        vcbb.order( ByteOrder.nativeOrder() );
        vcBuffer = vcbb.asFloatBuffer();
    }

    /**
     * Filled by markImageForDeletion and emptied by processImageUploadAndDeletions at the start of
     * the next frame.
     */
    static Vector vecImagesToDelete = new Vector();
    /**
     * Queues the image once: if the same reference is already queued, the call returns without
     * adding it. The check is a linear scan of the queue.
     */
    public static void markImageForDeletion( j2meImage image_to_delete ) {
        for (int i=0;i<vecImagesToDelete.size();i++){
            j2meImage image = (j2meImage)vecImagesToDelete.elementAt(i);
            if ( image == image_to_delete ) {
                return;
            }
        }
        vecImagesToDelete.addElement(image_to_delete);
    }

    static Vector vecImagesToUpload = new Vector();
    /**
     * Queues an image for texture upload at the next frame, ignoring a reference already in the
     * queue; the check is a linear scan.
     */
    public static void markImageForUpload( j2meImage image_to_upload ) {
        for (int i=0;i<vecImagesToUpload.size();i++){
            j2meImage image = (j2meImage)vecImagesToUpload.elementAt(i);
            if ( image == image_to_upload ) {
                return;
            }
        }
        vecImagesToUpload.addElement(image_to_upload);
    }

    /**
     * Runs every deletion before any upload, so an image queued for both ends the frame with a
     * freshly loaded texture. Both queues are emptied afterwards. Uploads go through setGLTexture,
     * which also binds the texture and updates last_texture.
     */
    protected void processImageUploadAndDeletions(GL10 gl) {
        boolean image_work_to_do = false;
        if ( vecImagesToDelete.size() > 0 || vecImagesToUpload.size() > 0 ) {
            image_work_to_do = true;
        }
        if ( image_work_to_do == true ) {
            for (int i=0;i<vecImagesToDelete.size();i++){
                j2meImage image_to_delete = (j2meImage)vecImagesToDelete.elementAt(i);
                deleteTexureFromCache( gl, image_to_delete.resourceID );
            }
            vecImagesToDelete.removeAllElements();
            for (int i=0;i<vecImagesToUpload.size();i++){
                j2meImage image_to_upload = (j2meImage)vecImagesToUpload.elementAt(i);
                setGLTexture(gl, image_to_upload);
            }
            vecImagesToUpload.removeAllElements();
        }
    }

	/**
	 * The order matters. The game update runs first so it can queue images or replace the pending
	 * list, and queued texture work runs before any draw so sprites find their textures ready.
	 */
	@Override
	public void onDrawFrame(GL10 gl) {
	    // Starts this frame's reload time budget afresh.
	    loadingTextures = false;
		mGameView.process();
		processImageUploadAndDeletions(gl);
		if ( vecPending != null ) {
			gl.glMatrixMode( GL10.GL_MODELVIEW );
            // Setting last_blend_mode to -1 forces setGLBlendMode to issue glBlendFunc. Setting
            // glState to unknown sends the first draw through setGLState, whose unknown branch
            // first disables texturing and both client arrays.
            last_blend_mode = -1;
            setGLBlendMode(gl,BlendMode.BLEND_NORMAL);
			glState = cGLStateUnknown;
			// Items are drawn in list order. A BlendMode entry changes blending for everything
			// after it, and objects of any other type are skipped.
			for (int i=0;i<vecPending.size();i++){
				Object object = vecPending.elementAt(i);
    			if ( object instanceof Sprite ) {
    			    drawSprite( gl,(Sprite)object);
    			} else if ( object instanceof SpriteEx ) {
                    drawSpriteEx( gl,(SpriteEx)object);
    			} else if ( object instanceof Line2D ) {
    			    drawLine2D( gl,(Line2D)object);
    			} else if ( object instanceof Triangle2D ) {
    			    drawTriangle2D( gl,(Triangle2D)object);
    			} else if ( object instanceof Triangle2DVertexColoured ) {
    			    drawTriangle2DVertexColoured( gl,(Triangle2DVertexColoured)object);
    			} else if ( object instanceof BlendMode ) {
    			    setGLBlendMode(gl,((BlendMode)object).blendMode);
    			}
			}
		}
	}
    /**
     * These are the ratio of physical pixels to virtual units. drawSprite uses them because
     * glDrawTexfOES takes window pixels rather than projected coordinates.
     */
    static public float  scaleX = 1.0f;
    static public float  scaleY = 1.0f;
	/**
	 * Keeps the virtual height at 320 and stretches the virtual width to the screen's aspect
	 * ratio. For a 1920x1080 surface the ratio is 1.778, viewWidth is (int)(480*1.778/1.5) = 568,
	 * scaleX is 1920/568 ≈ 3.38 and scaleY is 1080/320 = 3.375.
	 */
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
        {
            gl.glViewport( 0, 0, width, height );

            // we set the resolution of our display to 480x320
        	// but we want our games to scale regardless of the screen size or orientation
            float displayAspectRatio = (float)width/(float)height;
        	float gameAspectRatio    = (480.0f/320.0f);
        	viewWidth = (int)(480.0f * (displayAspectRatio/gameAspectRatio));
        	viewHeight = 320;
        	scaleX = (float)width/(float)viewWidth;
        	scaleY = (float)height/(float)viewHeight;
        	BaseScreen.displayWidth         = viewWidth;
            BaseScreen.displayHeight        = viewHeight;
            BaseScreen.visibleRect.w        = (short)viewWidth;
            BaseScreen.visibleRect.h        = (short)viewHeight;
            BaseScreen.setDefaultRes(480,320);
            // orthographic projection over the virtual view
            gl.glMatrixMode(GL10.GL_PROJECTION);
            gl.glLoadIdentity();

            // Bottom is 0 and top is viewHeight, so y grows upwards here; this is why the draw
            // methods store viewHeight minus the game y.
            gl.glOrthof(0,viewWidth,0, viewHeight, 0, 1);

            gl.glShadeModel  (GL10.GL_SMOOTH);
            gl.glEnable      (GL10.GL_BLEND);

            gl.glBlendFunc   (GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
            gl.glAlphaFunc   (GL11.GL_GREATER, 0.5f);
            // 0x10000 is 1.0 in 16.16 fixed point, so the current colour starts as opaque white.
            gl.glColor4x( 0x10000, 0x10000, 0x10000, 0x10000 );    

            // turn on 2d textureing
            gl.glEnable      (GL10.GL_TEXTURE_2D);    
        
        }
    }

    
	/**
	 * This multiplier turns a 0..255 channel into 0..1; for example, 128*cOO255 ≈ 0.502.
	 */
	static final float cOO255 = 1.0f/255.0f;
 	
	/**
	 * Checked before each setGLState call, so the mode only switches when the kind of primitive
	 * changes.
	 */
	protected int glState = cGLStateUnknown;
	

	/**
	 * A new surface comes with a new GL context whose texture names no longer exist. The cache is
	 * therefore emptied to -1 without calling glDeleteTextures, and images reload on first use.
	 */
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	    gl.glHint               (GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);

	    gl.glClearColor         (0.5f, 0.5f, 0.5f, 1.0f);

	    gl.glShadeModel         (GL10.GL_SMOOTH);

	    // Depth testing is off, matching the zero-depth config from getConfigSpec, so draw order
	    // alone decides what ends up on top.
	    gl.glDisable            (GL10.GL_DEPTH_TEST);
	    gl.glDisable            (GL10.GL_DITHER);
	    gl.glDisable            (GL10.GL_LIGHTING);
	    
	    gl.glClear              ( GL10.GL_DEPTH_BUFFER_BIT|GL10.GL_COLOR_BUFFER_BIT );


        invalidateCachedTextures();

	}
	
	/**
	 * Deletes every cached texture name and empties each slot. Unlike invalidateCachedTextures,
	 * which only forgets the names, it needs the live GL context.
	 */
	public void shutdown( GL10 gl ) {
        int[] oneival = new int[1];
	    for (int i=0;i<cMaxResID;i++){
	        if( textureCache[i] != -1 ) {
	            oneival[0] = textureCache[i];
	            gl.glDeleteTextures(1, oneival, 0 );
	            textureCache[i] = -1;
	            textureCacheInfo[i] = null;
	        }
	    }
	}	
	
	/**
	 * Only the low 16 bits of resID pick the slot; for example, 0x00030005 and 0x00070005 both
	 * select slot 5. The masked id must be below cMaxResID (512), since it indexes textureCache
	 * directly.
	 */
	public void deleteTexureFromCache( GL10 gl, int resID ){
	    int resourceID = resID & 0xffff;
	    int[] oneival = new int[1];
        if (textureCache[resourceID]!=-1){
            oneival[0] = textureCache[resourceID];
            gl.glDeleteTextures(1, oneival, 0 );
            textureCache[resourceID] = -1;
            textureCacheInfo[resourceID] = null;
        }
        
	}

	/**
	 * Returns -1 for an empty slot or for a masked id of 512 or more, and the caller treats -1 as
	 * "load it now".
	 */
	protected int     getTextureFromCache( int resID ) {
	    int resourceID = resID & 0xffff;
	    int foundTexID = -1;
	    if ( resourceID >= 0 && resourceID < cMaxResID ) {
	        foundTexID = textureCache[resourceID]; 
	    }
		return(foundTexID);
	}

	/**
	 * Stores texID even when it is -1 from a failed load, so the next setGLTexture call tries
	 * again. Ids of 512 or more are never cached, so each use of such an image loads a new
	 * texture.
	 */
	protected void setTextureInCache( j2meImage image, int texID ) {
        int resourceID = image.resourceID & 0xffff;
	    if ( resourceID >= 0 && resourceID < cMaxResID ) {
	        textureCache[resourceID]  = texID;
	    }
	}

	/**
	 * Resets every slot to -1 without touching GL, which is what a lost context needs.
	 */
	public static void invalidateCachedTextures(){
	    for (int i=0;i<cMaxResID;i++){
	        textureCache[i]=-1;
            textureCacheInfo[i] = null;
	    }
	}

    /**
     * Shared decode options, set to RGB_565 by the constructor.
     */
    protected static BitmapFactory.Options sBitmapOptions = new BitmapFactory.Options();
    
	/**
	 * Creates and binds a new texture, then fills it from the first source it finds: the bitmap,
	 * else the compressedTexture buffer. When there is no compressed data and the bitmap is
	 * missing or recycled, it reloads the image first. It returns the texture name, or -1 after
	 * deleting the name on any failure; it returns -1 without creating anything if context or gl
	 * is null.
	 */
	protected int loadTexureFromImage(Context context, GL10 gl,j2meImage image ){
		int textureName = -1;
		if ( context != null && gl != null ) {
    		gl.glGenTextures( 1, mTextureNameWorkspace, 0 );
    		textureName = mTextureNameWorkspace[0];
    
    		gl.glBindTexture( 		GL11.GL_TEXTURE_2D, textureName);
    
    		// Point-sampled images use GL_NEAREST for both filters; all others use GL_LINEAR.
    		gl.glTexParameterf(		GL11.GL_TEXTURE_2D,
    								GL11.GL_TEXTURE_MIN_FILTER, 
    								(image.pointSampling==true)?GL11.GL_NEAREST:GL11.GL_LINEAR);
    
    		gl.glTexParameterf(		GL11.GL_TEXTURE_2D,
    								GL11.GL_TEXTURE_MAG_FILTER, 
    								(image.pointSampling==true)?GL11.GL_NEAREST:GL11.GL_LINEAR);
    
    		gl.glTexParameterf(		GL11.GL_TEXTURE_2D,
    								GL11.GL_TEXTURE_WRAP_S,     
    								GL11.GL_CLAMP_TO_EDGE );
    
    		gl.glTexParameterf(		GL11.GL_TEXTURE_2D,
    								 GL11.GL_TEXTURE_WRAP_T,     
    								 GL11.GL_CLAMP_TO_EDGE );
    		
    		// the bitmap may have been recycled, so reload it, giving up if
    		// texture loading has already taken too long this frame
            if ( ( image.compressedTexture == null && ( image.bitmap == null || image.bitmap.isRecycled() == true ) ) ) {
                // The first reload in a frame starts the clock. Later reloads in the same frame go
                // ahead until more than cMaxTextureLoadTime ms have passed; for example, a reload
                // attempted 1200 ms after the first is refused and the new name deleted.
                if ( loadingTextures == false ) {
                    loadingTextures = true;
                    loadStartTime   = System.currentTimeMillis();
                } else if ( System.currentTimeMillis() - loadStartTime > cMaxTextureLoadTime ) {
                    textureName = -1;
                    gl.glDeleteTextures(1, mTextureNameWorkspace, 0 );

                    return(textureName);
                }
                image.reload();
            }
            
    		// When both a bitmap and compressed data exist, the bitmap is used.
    		if ( image.bitmap != null ) {
    			 GLUtils.texImage2D( 	GL11.GL_TEXTURE_2D, 
    									0, 
    									image.bitmap,
    									0 );
                  
                  // Once a non-dynamic image's bitmap is recycled, a later load of that image
                  // finds it recycled and reloads it.
                  if ( image.isDynamic==false) {
                      // no longer need this, unless we're in dynamic mode
                      image.bitmap.recycle();
                  }
    		} else if ( image.compressedTexture != null ){
    		      // raw (uncompressed) pixel data is uploaded with glTexImage2D
    		      if ( image.compressedFormat == 32856 ){
                      // Alpha images upload as RGBA and others as RGB. The per-channel data type
                      // comes from image.pixelFormat, so the buffer layout must match both.
                      int internalColourFormat;
    		          int textureUncompressedFormat = GL10.GL_RGB;
                      if ( image.alpha == true ) {
                          internalColourFormat               = GL10.GL_RGBA;
                          textureUncompressedFormat = GL10.GL_RGBA;
                      } else {   
                          internalColourFormat               = GL10.GL_RGB;
                          textureUncompressedFormat = GL10.GL_RGB;
                      }

                      gl.glTexImage2D( GL10.GL_TEXTURE_2D, 
                                       0, 
                                       internalColourFormat, 
                                       image.getWidth(), 
                                       image.getHeight(), 
                                       0, 
                                       textureUncompressedFormat, 
                                       image.pixelFormat, 
                                       image.compressedTexture );
                      int errorStatus = gl.glGetError();
                      
                      if ( errorStatus != GL10.GL_NO_ERROR ) {
                          textureName = -1;
                      } else {
                          // Clearing compressedTexture after a successful upload means a later
                          // load of this image takes the reload-and-bitmap path.
                          image.compressedTexture = null;
                      }
    		      } else {

                      // Every other format code is sent as already-compressed data, with the
                      // buffer's capacity as its size argument.
                      gl.glCompressedTexImage2D( 	GL10.GL_TEXTURE_2D, 
                                                    0, 
                                                    image.compressedFormat, 
                                                    image.getWidth(), 
                                                    image.getHeight(), 
                                                    0, 
                                                    image.compressedTexture.capacity(), 
                                                    image.compressedTexture );
     		          
                      int errorStatus = gl.glGetError();
                      
                      if ( errorStatus != GL10.GL_NO_ERROR ) {
                          textureName = -1;
                      } else {
                    	  image.compressedTexture = null;
                      }
    		      }
    		} else {
    			// Having neither source, for instance when a reload produced no bitmap, counts as
    			// a failure.
    			textureName = -1;
    		} 
    
    		// This final check also covers the bitmap path, which has no error check of its own.
    		int errorStatus = gl.glGetError();
    		if ( errorStatus != GL10.GL_NO_ERROR ) {
    			textureName = -1;
    		}
    
    		if ( textureName == -1 ) {
                // Failed loads release the generated name, so repeated retries do not pile up
                // unused texture names.
                gl.glDeleteTextures(1, mTextureNameWorkspace, 0);
    		}    		
		}
		
		return(textureName);
	}
	
    /**
     * These cache the state shared by all draw methods; a value of -1 makes the next set call
     * issue its GL call.
     */
    protected static int last_texture = -1;
    protected static int last_colour = 0;  
    protected static int last_blend_mode = -1;

    /**
     * Undoes what the old mode enabled, then enables what the new mode needs and resets the caches
     * the new mode depends on; a call with the current mode does nothing. Sprite mode enables only
     * texturing, because glDrawTexfOES needs no vertex arrays.
     */
    protected void setGLState( GL10 gl, int new_state ) {
        if ( glState != new_state ) {
            // remove the old state
            switch ( glState ) {
                case cGLStateUnknown:
                    gl.glDisable(GL10.GL_TEXTURE_2D);

                    gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
                    gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
                    break;
                case cGLStateLine:
                    gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
                    break;
                case cGLStateSprite:
                    gl.glDisable(GL10.GL_TEXTURE_2D);
                    break;
                case cGLStateLineVertexColoured:
                    gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
                    gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
                    break;
                case cGLStateSpriteBatch:
                    gl.glDisable(GL10.GL_TEXTURE_2D);
                    gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
                    gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
                    break;
                default:
                    break;
            }

            // set the new state
            switch ( new_state ) {
            case cGLStateLine:
                    // -1 is opaque white as packed ARGB, matching the glColor4f call, so the
                    // colour cache stays consistent with GL.
                    last_colour = -1;
                    gl.glColor4f(1, 1, 1, 1 );
                    gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
                break;
            case cGLStateLineVertexColoured:
                    last_colour = -1;
                    gl.glColor4f(1, 1, 1, 1 );
                    gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
                    gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
                break;
            case cGLStateSprite:
                    gl.glEnable(GL10.GL_TEXTURE_2D);
                    gl.glColor4f(1, 1, 1, 1 );
                    // Modulate multiplies texels by the current colour, which is how setGLColor
                    // tints and fades sprites.
                    gl.glTexEnvf( GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE );
                    last_texture = -1;
                    last_colour  = -1;
                    
                    // Resetting the crop cache makes the first sprite always send its crop
                    // rectangle.
                    uv_params[0]=-1;
                    uv_params[1]=-1;
                    uv_params[2]=-1;
                    uv_params[3]=-1;
                    
                break;
            case cGLStateSpriteBatch:
                gl.glEnable(GL10.GL_TEXTURE_2D);
                gl.glColor4f(1, 1, 1, 1 );
                last_texture = -1;
                last_colour  = -1;
                
                gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
                gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
                
                break;
            default:
                break;
            }
            glState = new_state;
        }
    }

    /**
     * Normal blending weights the source by its alpha; additive adds source times alpha onto the
     * destination. An unrecognised mode still updates last_blend_mode without any GL call.
     */
    protected final void setGLBlendMode( GL10 gl, int blend_mode ) {
        if ( blend_mode != last_blend_mode ){
            switch( blend_mode){
            case BlendMode.BLEND_NORMAL: gl.glBlendFunc   ( GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA ); break;
            case BlendMode.BLEND_ADDITIVE: gl.glBlendFunc   ( GL10.GL_SRC_ALPHA, GL10.GL_ONE );                 break;
            default: break;
            }
            last_blend_mode = blend_mode;
        }
    }

    /**
     * Returns true once the image's texture is bound. An invalidated image first loses its cached
     * texture so it is rebuilt, and a failed load caches -1 so the next call retries.
     */
    protected final boolean setGLTexture( GL10 gl, j2meImage image ) {
        if ( image.invalidated ) {
            deleteTexureFromCache( gl, image.resourceID );
            image.invalidated = false;
        }
        int texID = getTextureFromCache(image.resourceID);
        boolean success;
        if ( texID == -1 ) {
            texID = loadTexureFromImage(mContext, gl, image );
            setTextureInCache( image, texID );
        }
        if ( texID == -1 ){
            success = false;
        }else {
            // The texture is bound only when the name changes. A bind also resets uv_params[0],
            // because the crop rectangle is per-texture state and drawSprite must send it again.
            if ( last_texture != texID ) {
                last_texture = texID;
                gl.glBindTexture( GL10.GL_TEXTURE_2D, texID );
                uv_params[0] = -1;
            }
            success = true;
        }
        return(success);
    }

    /**
     * c is packed ARGB; for example, 0x80FF0000 gives red 1.0, green 0, blue 0 and alpha 128/255 ≈
     * 0.502.
     */
    protected final void setGLColor( GL10 gl, int c){
        if ( c != last_colour ) {
            gl.glColor4f( ((c>>16)&0xff)*cOO255,
                          ((c>>8)&0xff)*cOO255,
                           ((c>>0)&0xff)*cOO255,
                          ((c>>24)&0xff)*cOO255);
            last_colour = c;
        }
        
    }
    
    /**
     * Draws one segment in a uniform colour with y flipped; the first 6 floats of line_pts serve
     * as the two positions here.
     */
    protected void drawLine2D( GL10 gl, Line2D line ) {
        if ( glState != cGLStateLine ) {
            setGLState( gl, cGLStateLine );
        }
        setGLColor( gl, line.colour );
            line_pts[0] = line.x0;                           line_pts[1] = viewHeight-line.y0;    line_pts[2] = 0.0f;
            line_pts[3] = line.x1;                           line_pts[4] = viewHeight-line.y1;    line_pts[5] = 0.0f;

            vertexBuffer.position( 0 );
            vertexBuffer.put( line_pts,0,6);
            vertexBuffer.position( 0 );
            gl.glVertexPointer( 3, GL10.GL_FLOAT, 0, vertexBuffer );

            gl.glDrawArrays( GL10.GL_LINE_STRIP, 0, 2 );
        }

    /**
     * Uses line mode (no texturing, vertex array only) for a flat-coloured filled triangle; a
     * three-vertex strip is exactly one triangle.
     */
    protected void drawTriangle2D( GL10 gl, Triangle2D triangle ) {
        if ( glState != cGLStateLine ) {
            setGLState( gl, cGLStateLine );
        }
        setGLColor( gl, triangle.colour );
            triangle_pts[0] = triangle.x0;             triangle_pts[1] = viewHeight-triangle.y0;    triangle_pts[2] = 0.0f;
            triangle_pts[3] = triangle.x1;             triangle_pts[4] = viewHeight-triangle.y1;    triangle_pts[5] = 0.0f;
            triangle_pts[6] = triangle.x2;             triangle_pts[7] = viewHeight-triangle.y2;    triangle_pts[8] = 0.0f;

            vertexBuffer.position( 0 );
            vertexBuffer.put( triangle_pts,0,3*3);
            vertexBuffer.position( 0 );
            gl.glVertexPointer( 3, GL10.GL_FLOAT, 0, vertexBuffer );

            gl.glDrawArrays( GL10.GL_TRIANGLE_STRIP, 0, 3 );
        }

    /**
     * Same geometry as drawTriangle2D, but each corner has its own colour from the colour array,
     * and GL blends between them under smooth shading.
     */
    protected void drawTriangle2DVertexColoured( GL10 gl, Triangle2DVertexColoured triangle ) {
        if ( glState != cGLStateLineVertexColoured ) {
            setGLState( gl, cGLStateLineVertexColoured );
        }

        // Per-vertex colours take red from the lowest byte, then green and blue, with alpha in the
        // top byte; this is the reverse channel order from setGLColor. For example, 0xFF0000FF is
        // opaque red here.
        colour_pts[0] = (triangle.c0&0xff)/255.0f;             colour_pts[1] = ((triangle.c0>>8)&0xff)/255.0f;            colour_pts[2] = ((triangle.c0>>16)&0xff)/255.0f;colour_pts[3]=((triangle.c0>>24)&0xff)/255.0f;
        colour_pts[4] = (triangle.c1&0xff)/255.0f;             colour_pts[5] = ((triangle.c1>>8)&0xff)/255.0f;            colour_pts[6] = ((triangle.c1>>16)&0xff)/255.0f;colour_pts[7]=((triangle.c1>>24)&0xff)/255.0f;
        colour_pts[8] = (triangle.c2&0xff)/255.0f;             colour_pts[9] = ((triangle.c2>>8)&0xff)/255.0f;            colour_pts[10]= ((triangle.c2>>16)&0xff)/255.0f;colour_pts[11]=((triangle.c2>>24)&0xff)/255.0f;

        vcBuffer.position( 0 );
        vcBuffer.put( colour_pts,0,4*3);
        vcBuffer.position( 0 );
        gl.glColorPointer(  4, GL10.GL_FLOAT, 0, vcBuffer );
        
        triangle_pts[0] = triangle.x0;             triangle_pts[1] = viewHeight-triangle.y0;    triangle_pts[2] = 0.0f;
        triangle_pts[3] = triangle.x1;             triangle_pts[4] = viewHeight-triangle.y1;    triangle_pts[5] = 0.0f;
        triangle_pts[6] = triangle.x2;             triangle_pts[7] = viewHeight-triangle.y2;    triangle_pts[8] = 0.0f;

        vertexBuffer.position( 0 );
        vertexBuffer.put( triangle_pts,0,3*3);
        vertexBuffer.position( 0 );
        gl.glVertexPointer( 3, GL10.GL_FLOAT, 0, vertexBuffer );

        gl.glDrawArrays( GL10.GL_TRIANGLE_STRIP, 0, 3 );
    }
    
    /**
     * Holds the last crop rectangle sent to GL as u, v, width and height in texels; a -1 forces a
     * resend.
     */
    protected static int[] uv_params = {-1,-1,-1,-1};
    /**
     * Receives the name from glGenTextures in GenerateTextureMem.
     */
    protected static int[] textureNameWorkspace    = new int[1];

    /**
     * Draws an axis-aligned sprite with glDrawTexfOES, which copies the bound texture's crop
     * rectangle straight to window pixels. A destination width or height of zero or less draws
     * nothing.
     */
    protected void drawSprite( GL10 gl, Sprite spr ) {
        if ( spr.dw > 0 && spr.dh > 0 ) {
            if ( glState != cGLStateSprite ) {
                setGLState( gl, cGLStateSprite  );
            }
            setGLColor( gl, spr.c );
            if (setGLTexture( gl, spr.image ) == true ) {
                int x0,y0,xs,ys;
                boolean flip_h = false;
                boolean flip_v = false;
                
                // trans 1 mirrors horizontally, 2 vertically and 6 both; any other value draws
                // unflipped.
                if ( spr.trans == 1 || spr.trans == 6 ) {
                    flip_h = true;
                }
                if ( spr.trans == 2 || spr.trans == 6 ) {
                    flip_v = true;
                }
                // A negative crop width or height makes GL read the rectangle backwards. Without a
                // vertical flip the crop starts at v+h with height -h; for example, v=16 and h=32
                // give y0=48 and ys=-32.
                x0 = flip_h ? (spr.u+spr.w) : spr.u;
                xs = flip_h ? -spr.w : spr.w;
                y0 = flip_v ? (spr.v) : (spr.v+spr.h);
                ys = flip_v ? (spr.h) : (-spr.h);

                // For these two format codes v is measured from the other edge. On a
                // 256-texel-high image, y0=48 becomes 208 and ys=-32 becomes 32.
                if ( spr.image.compressedFormat == 35842 || spr.image.compressedFormat == 32856 ){
                    // these textures need to be flipped in the v axis
                    y0 = spr.image.getHeight()-y0;
                    ys = -ys;
                }
                
                // The GL call is skipped when the rectangle is unchanged, because the crop stays
                // set on the texture between draws.
                if ( uv_params[0] != x0 || uv_params[1] != y0 || uv_params[2] != xs || uv_params[3] != ys ) {
                    uv_params[0] = x0;
                    uv_params[1] = y0;
                    uv_params[2] = xs;
                    uv_params[3] = ys;
                    
                    ((GL11)gl).glTexParameteriv(GL10.GL_TEXTURE_2D, 
                                                GL11Ext.GL_TEXTURE_CROP_RECT_OES,
                                                uv_params,
                                                0); // offset
                }
                // Converts to window pixels with y flipped, so the sprite's lower edge,
                // spr.y+spr.dh, becomes the starting y.
                float f_x=(spr.x*scaleX);
                float f_y=((viewHeight-(spr.y+spr.dh))*scaleY);
                float f_w=(spr.dw*scaleX);
                float f_h=(spr.dh*scaleY);
                
                int i_x=(int)(f_x);
                int i_y=(int)(f_y);
                int i_w=(int)(f_w);
                int i_h=(int)(f_h);

                // For example, with scaleX 3.38, x=10 and dw=20: f_x=33.8 gives i_x=33, f_w=67.6
                // gives i_w=67, and f_x2=101.4. So i_w grows by (int)(101.4-100)=1 to 68, and the
                // right edge reaches 101 as the unrounded one does.
                float f_x2=((spr.x+spr.dw)*scaleX);
                float f_y2=((viewHeight-spr.y)*scaleY);
                
                // stretch the size so the far edge lands where the unrounded one would
                i_w += (int)(f_x2-(i_x+i_w));
                i_h += (int)(f_y2-(i_y+i_h));
                
                ((GL11Ext) gl).glDrawTexfOES(i_x, i_y, 0,
                                             i_w, i_h);
            }
        }
    }

    /**
     * Draws a scaled, rotated sprite centred on (spr.x, spr.y) as two textured triangles through
     * the vertex arrays, using normalised UVs instead of the crop rectangle.
     */
    protected void drawSpriteEx( GL10 gl, SpriteEx spr ) {
        if ( glState != cGLStateSpriteBatch ) {
            setGLState( gl, cGLStateSpriteBatch  );
        }
        setGLColor( gl, spr.c );
            if (setGLTexture( gl, spr.image ) == true ) {
                int vert_index = 0;
                int uv_index = 0;
                // now we need to calculate the uv
                float u0,v0,u1,v1,x,y;
                // These are multiplied into texel coordinates to get UVs; with 1/256, u=64 and
                // w=32 give u0=0.25 and u1=0.375.
                float oo_width  = spr.image.ooWidth;
                float oo_height = spr.image.ooHeight;


                u0 = spr.u*oo_width;
                v0 = spr.v*oo_height;

                u1 = (spr.u+spr.w)*oo_width;
                v1 = (spr.v+spr.h)*oo_height;
                
                // Applies the same vertical flip as drawSprite, done here in normalised space.
                if ( spr.image.compressedFormat == 35842 || spr.image.compressedFormat == 32856 ){
                        v0 = 1.0f-v0;
                        v1 = 1.0f-v1;
                
                }
                
                float size_x,size_y,cosf,sinf;
                // spr.s is scaled by 1/65536 and halved, so size_x and size_y are half extents;
                // for example, s=0x10000 and w=32 give size_x=16.
                float scale = spr.s*(1.0f/65536.0f)*0.5f;
                size_x  = spr.w*scale;
                size_y  = spr.h*scale;

                x = spr.x;
                y = viewHeight-spr.y;
                
                // Only trans 1 is handled here, mirroring the sprite horizontally by swapping u0
                // and u1.
                if ( spr.trans == 1 ){
                    float temp;
                    temp    = u0;
                    u0  = u1;
                    u1  = temp;
                }
                
                // cos is sin shifted by a quarter turn
                sinf                     = FixedPoint.sinLut(spr.r)*(1.0f/65536.0f);
                cosf                     = FixedPoint.sinLut(spr.r+(0x400000))*(1.0f/65536.0f);

                // The corners are the half extents rotated by the angle. When sinf is 0 and cosf
                // is 1, p0 = (-size_x, -size_y) and p2 = (+size_x, +size_y).
                float x_sizex = size_x*cosf;
                float y_sizex = size_x*sinf;
                float x_sizey = size_y*cosf;
                float y_sizey = size_y*sinf;

                float p0x = (-x_sizex) + (+y_sizey);     float p0y = (-x_sizey) + (-y_sizex); 
                float p1x = (+x_sizex) + (+y_sizey);     float p1y = (-x_sizey) + (+y_sizex); 
                float p2x = (+x_sizex) + (-y_sizey);     float p2y = (+x_sizey) + (+y_sizex); 
                float p3x = (-x_sizex) + (-y_sizey);     float p3y = (+x_sizey) + (-y_sizex);

                // Subtracting p.y flips the offsets into the y-up projection. Triangles p0-p1-p2
                // and p0-p2-p3 cover the quad, each vertex taking the UV of its corner.
                triangle_pts[vert_index++] = x + p0x;           triangle_pts[vert_index++] = y - (p0y);           triangle_pts[vert_index++] = 0.0f;              line_pts[uv_index++]=u0;    line_pts[uv_index++]=v0;
                triangle_pts[vert_index++] = x + p1x;           triangle_pts[vert_index++] = y - (p1y);           triangle_pts[vert_index++] = 0.0f;              line_pts[uv_index++]=u1;    line_pts[uv_index++]=v0;
                triangle_pts[vert_index++] = x + p2x;           triangle_pts[vert_index++] = y - (p2y);           triangle_pts[vert_index++] = 0.0f;              line_pts[uv_index++]=u1;    line_pts[uv_index++]=v1;
                
                triangle_pts[vert_index++] = x + p0x;           triangle_pts[vert_index++] = y - (p0y);           triangle_pts[vert_index++] = 0.0f;              line_pts[uv_index++]=u0;    line_pts[uv_index++]=v0;
                triangle_pts[vert_index++] = x + p2x;           triangle_pts[vert_index++] = y - (p2y);           triangle_pts[vert_index++] = 0.0f;              line_pts[uv_index++]=u1;    line_pts[uv_index++]=v1;
                triangle_pts[vert_index++] = x + p3x;           triangle_pts[vert_index++] = y - (p3y);           triangle_pts[vert_index++] = 0.0f;              line_pts[uv_index++]=u0;    line_pts[uv_index++]=v1;

                vertexBuffer.position( 0 );   vertexBuffer.put( triangle_pts,0,vert_index); vertexBuffer.position( 0 );   gl.glVertexPointer( 3, GL10.GL_FLOAT, 0, vertexBuffer );
                uvBuffer.position( 0 );       uvBuffer.put( line_pts,0,uv_index);           uvBuffer.position( 0 );       gl.glTexCoordPointer( 2, GL10.GL_FLOAT, 0, uvBuffer );

                // vert_index counts floats, so vert_index/3 gives 6 vertices.
                gl.glDrawArrays( GL11.GL_TRIANGLES, 0, vert_index/3 );
            }
        }

}
