/*
 * Surface view that builds its own GLQueryRenderer when constructed and attaches it only when
 * startAnimation is called, making the view focusable first.
 */
package javax.microedition.midlet;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

public class GLQueryView extends GLSurfaceView{

   public GLQueryRenderer renderer = null;

   public GLQueryView(Context context, AttributeSet attrs) {
         super(context, attrs);
         renderer = new GLQueryRenderer(context, this);
   }
   
   public void startAnimation(){
         setFocusable(true);
         setRenderer(renderer);
   }
}
