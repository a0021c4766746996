/*
 * A GLSurfaceView that builds a TriDBrowser engine, sets up a translucent OpenGL ES 2.0 context
 * and config for it, and draws it through the nested Renderer. onTouchEvent turns touches into
 * mouse-move, button, wheel and touch-began/moved/ended codes, with coordinates packed by
 * makeLong. It queues them on the UI thread through Renderer.enqueue, and flushPending delivers
 * them to the engine on the GL thread around each draw. The accelerometer listener forwards
 * throttled readings, scaled by gravity, through notify. onPause and onResume switch the
 * renderer's paused flag, the engine's pause state, the render mode and the sensor registration
 * together.
 */
package com.rentanix.adlib.adrra.trid;

import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.MotionEvent;

import java.util.HashMap;
import java.util.Vector;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

public class TriDContentsView extends GLSurfaceView {
	
  private static String TAG = "TriDContentsView";
  private static final boolean DEBUG = false;  
  /**
   * Set only by showLog(); gates the debug logs in goToApp, onResume and onPause.
   */
  private boolean showLog = false;
    
  // This is a OpenGL ES 2.0 view:
  private static final int INVALID_POINTER_ID = -1;

  /**
   * Event codes and wParam button flags passed to Renderer.enqueue; WHEEL_DELTA scales changes in
   * pinch distance into wheel amounts.
   */
  private static final int WM_MOUSEMOVE = 0x200;
  private static final int WM_LBUTTONDOWN = 0x201;
  private static final int WM_LBUTTONUP = 0x202;
  private static final int WM_MOUSEWHEEL = 0x20A;
  private static final int WM_USER_TOUCHES_BEGAN = 0x401;  
  private static final int WM_USER_TOUCHES_MOVED = 0x402;  
  private static final int WM_USER_TOUCHES_ENDED = 0x403;  
  private static final long MK_LBUTTON = 0x0001;  
  private static final long MK_MBUTTON = 0x0010;  
  private static final float WHEEL_DELTA = 120.0f;  
  
  /**
   * Id of the finger that began the gesture; only it sends left-button moves and the button-up,
   * and it becomes INVALID_POINTER_ID once it lifts.
   */
  private int  mActivePointerId;
  /**
   * Finger distance when the second pointer went down, or -1 when no pinch is active; moves within
   * 20 px of it pan instead of zooming.
   */
  private float initialDistance;
  /**
   * Distance at the previous two-finger move; wheel amounts come from the change against it, not
   * against initialDistance.
   */
  private float prevDistance;
  /**
   * Last packed position per pointer id, used to drop moves that did not change the position;
   * cleared at every ACTION_DOWN.
   */
  private HashMap< Integer, Integer> touchMap;
  /**
   * Set once a two-finger move has been sent, so that a later lift sends a button-less move to end
   * the pan or zoom.
   */
  private boolean multipleTouched;
  /**
   * True uses view-local coordinates; false uses screen coordinates, both for the hit test and for
   * every queued event.
   */
  public boolean useRelativeCoord = true;
  
  private TriDBrowser engineAPI;
  private Renderer myRenderer;  
  
  private SensorManager sensorManager;
  private AccelerationListener accelerationListener;
  private Sensor accelerationSensor;
  /**
   * Starts at -1 so the first reading always passes the time check.
   */
  private long lastUpdateForAccelerationSensor = -1;
  /**
   * Readings are handled at most once per SENSOR_CHECK_TIME ms, and only when some axis moved by
   * at least SENSOR_THRESHOLD.
   */
  private static final float SENSOR_THRESHOLD = 0.1f;
  private static final long SENSOR_CHECK_TIME = 100L;
  /**
   * Negative, so dividing by it gives readings in g with the sign flipped: a device lying flat
   * reports z = 9.81, which is sent as -1.0.
   */
  private static final float GRAVITY = -9.81f;
  private float accelerationX = 0.0f;
  private float accelerationY = 0.0f;
  private float accelerationZ = 0.0f;
  
	/**
	 * The engine is built first; if that throws, the error is logged and the constructor returns
	 * before init, so no renderer, EGL setup or sensor listener is created.
	 */
	public TriDContentsView( Context context, String strPackage, String strStartPage, String arg, OnNotifyListener listener, String libPath, boolean useExternalResource, boolean directLoadingLibTriD) {
	    super(context);		
		try{
			// With directLoadingLibTriD the given library path is ignored and the app's private
			// files directory is used instead.
			if(directLoadingLibTriD) libPath = context.getFilesDir().getAbsolutePath();	
			engineAPI = new TriDBrowser(getContext(), strPackage, strStartPage, arg, listener, libPath, useExternalResource, directLoadingLibTriD);
		}catch (Exception e){
			e.printStackTrace();
			Log.e("error", "TriDContentsView - error on TriDContentsView [1].");
			return;
		}catch (StackOverflowError e){
			Log.e("error", "TriDContentsView - error on TriDContentsView [2].".concat(e.toString()));
			return;
		}catch (java.lang.Error e){
			Log.e("error", "TriDContentsView - error on TriDContentsView [3].".concat(e.toString()));
			return;
		}catch (Throwable e){
			Log.e("error", "TriDContentsView - error on TriDContentsView [4].");
			return;
		}
		sensorManager = null;
		accelerationListener = null;
		accelerationSensor = null;
		
		mActivePointerId = INVALID_POINTER_ID;
		initialDistance = -1.0f;
		prevDistance = -1.0f;
		multipleTouched = false;
		touchMap = new HashMap<Integer, Integer>();		
	    // Translucent surface (8888 colour), depth of at least 16 bits, no stencil.
	    init(true, 16, 0);
	    
	    sensorManager = (SensorManager)getContext().getSystemService(Context.SENSOR_SERVICE);
	    accelerationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	    accelerationListener = new AccelerationListener();
	    // Registered here and again in onResume; onPause unregisters it.
	    sensorManager.registerListener(accelerationListener, accelerationSensor, SensorManager.SENSOR_DELAY_NORMAL);
	  }
	
	/**
	 * Passes the option to the engine's content through notify, enables engine logging, and turns
	 * on this view's own debug logs.
	 */
	public void showLog(){
		notify("setContentsOption", "showLog");
		engineAPI.enableLog(true);
		showLog = true;
	}
	
	/**
	 * Packs a into the low 16 bits and b into the high 16 bits; e.g. a = 100, b = 200 gives 200 *
	 * 65536 + 100 = 13107300. Callers cast floats to short first, so values past 32767 wrap.
	 */
	private static int makeLong(short a, short b) {
	    return (int) (((a & 0xffff) | ((b & 0xffff) << 16)));
	}
	  
	/**
	 * A null appName is ignored; anything the engine throws is logged and swallowed.
	 */
	public void goToApp( String appName, String extra ){
		try{
			if(appName == null)
				return;
			if(showLog) Log.d("log", "goToApp - " + appName + ", " + extra);
			engineAPI.goToApp( appName, extra );
		} catch (Exception e){
			e.printStackTrace();
			Log.e("error", "TriDContentsView - error on goToApp [1].");
			return;
		}catch (StackOverflowError e){
			Log.e("error", "TriDContentsView - error on goToApp [2].".concat(e.toString()));
			return;
		}catch (java.lang.Error e){
			Log.e("error", "TriDContentsView - error on goToApp [3].".concat(e.toString()));
			return;
		}catch (Throwable e){
			Log.e("error", "TriDContentsView - error on goToApp [4].");
			return;
		}
	}
	
	/**
	 * Every Throwable from the engine is logged and swallowed, so callers such as showLog and the
	 * sensor listener never see a failure.
	 */
	public void notify( String command, String param ){
		try{
			engineAPI.notifyMessage(command, param);
		} catch (Exception e){
			e.printStackTrace();		
			Log.e("error", "TriDContentsView - error on notify [1].");
			return;
		}catch (StackOverflowError e){
		Log.e("error", "TriDContentsView - error on notify [2].".concat(e.toString()));
		return;
		}catch (java.lang.Error e){
		  Log.e("error", "TriDContentsView - error on notify [3].".concat(e.toString()));
		  return;
		}catch (Throwable e){
		  Log.e("error", "TriDContentsView - error on notify [4].");
		  return;
		}
	}
	
	public String getPath(){		
		return engineAPI.getPath();
	}	  
  
  @Override
  public void onResume()
  {
	  // Cleared before rendering restarts so that the next frame is drawn rather than skipped.
	  myRenderer.paused = false;
	  setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
      engineAPI.pause(false);  
      // The sensor is registered again only if all three sensor objects were obtained in the
      // constructor.
      if(sensorManager != null && accelerationListener != null && accelerationSensor != null)
    	  sensorManager.registerListener(accelerationListener, accelerationSensor, SensorManager.SENSOR_DELAY_NORMAL);  
      if (showLog) { Log.d("log", "onResume"); }
  }
  
  /**
   * Frees the engine's sounds; nothing in this view calls it.
   */
  public void release(){
	  engineAPI.releaseAllSounds();
  }
  
  @Override
  public void onPause()
  {
	  // The paused flag makes onDrawFrame return at once; RENDERMODE_WHEN_DIRTY stops the
	  // continuous redraws.
	  myRenderer.paused = true;
	  engineAPI.pause(true);
	  setRenderMode (GLSurfaceView.RENDERMODE_WHEN_DIRTY);
	  if(sensorManager != null && accelerationListener != null)
		  sensorManager.unregisterListener(accelerationListener);
	  if (showLog) { Log.d("log", "onPause"); }
  }
  
  /**
   * Non-static so it can update the view's acceleration fields and call the view's notify.
   */
  final class AccelerationListener implements SensorEventListener {
	    public final void onAccuracyChanged(Sensor sensor, int accuracy) {}
	    public final void onSensorChanged(SensorEvent event) {
	      long currentTime = System.currentTimeMillis();
	      // The timestamp is updated even when the reading is then dropped by the threshold test
	      // below.
	      if ((currentTime - lastUpdateForAccelerationSensor) > SENSOR_CHECK_TIME) {
	    	  lastUpdateForAccelerationSensor = currentTime;
	    	  float x = event.values[0];
	    	  float y = event.values[1];
	    	  float z = event.values[2];
	    	  
	    	  // A reading is dropped only when all three axes differ from the last sent values by
	    	  // less than SENSOR_THRESHOLD.
	    	  if(Math.abs(accelerationX-x) < SENSOR_THRESHOLD && Math.abs(accelerationY-y) < SENSOR_THRESHOLD && Math.abs(accelerationZ-z) < SENSOR_THRESHOLD)
	    		  return;

	    	  accelerationX = x;
        	  accelerationY = y;
        	  accelerationZ = z;
	    	  // For (0, 0, 9.81) this gives "-0.0 -0.0 -1.0", because 0 divided by a negative
	    	  // float is -0.0.
	    	  String param=Float.toString(x/GRAVITY)+" "+Float.toString(y/GRAVITY)+" "+Float.toString(z/GRAVITY);
	    	  TriDContentsView.this.notify("_SENSOR_ACCELERATION", param);
	      }
	    }
	  }
  
  /**
   * Asks the engine whether the truncated touch point, in the chosen coordinate mode, hits its
   * content.
   */
  public boolean canProcessTouchEvent( MotionEvent e ) {
	  final int cursorX = useRelativeCoord ? (int) e.getX() : (int) e.getRawX();
	  final int cursorY = useRelativeCoord ? (int) e.getY() : (int) e.getRawY();
	  if(engineAPI.checkHitTest( cursorX, cursorY ) == false)
		  return false;
	  return true;
  }
  
  @Override
  public boolean onTouchEvent(final MotionEvent e) {
	  // Returning false lets the event pass to views underneath. A finger lifting outside the hit
	  // area still ends its touch.
	  int masked = e.getActionMasked();
	  if( masked != MotionEvent.ACTION_UP && masked != MotionEvent.ACTION_CANCEL
			  && masked != MotionEvent.ACTION_POINTER_UP && !canProcessTouchEvent(e) ) return false;
	  
	  // Screen-minus-view offset taken from pointer 0; added to each pointer's view-local position
	  // when useRelativeCoord is false, to give screen coordinates.
	  float deltaX = e.getRawX() - e.getX();
	  float deltaY = e.getRawY() - e.getY();
	  int action = e.getAction();
	  switch (action & MotionEvent.ACTION_MASK) {
	  // A new gesture: the first pointer becomes the active one, old positions are cleared, then
	  // left-button-down and touch-began are queued in that order.
	  case MotionEvent.ACTION_DOWN:{
			final float x = useRelativeCoord ? e.getX() : e.getRawX();
			final float y = useRelativeCoord ? e.getY() : e.getRawY();
			mActivePointerId = e.getPointerId(0);
			multipleTouched = false;
			final int value = makeLong((short) x, (short) y);  
			touchMap.clear();
			touchMap.put(mActivePointerId, value);
			myRenderer.enqueue(WM_LBUTTONDOWN, 0, value);
			myRenderer.enqueue(WM_USER_TOUCHES_BEGAN, mActivePointerId, value);
		}
		break;
	  case MotionEvent.ACTION_MOVE:{
			// With one pointer, only pointer 0 is checked and moved.
			int pointerId = e.getPointerId(0);
			final float x = useRelativeCoord ? e.getX(0) : e.getX(0) + deltaX; 
			final float y = useRelativeCoord ? e.getY(0) : e.getY(0) + deltaY;
			final int value = makeLong((short) x, (short) y); 
			int pc = e.getPointerCount();
			// Collects pointers whose position changed in this event; they are sent as touch-moved
			// events after any pan or wheel event.
			HashMap< Integer, Integer> cache = new HashMap<Integer, Integer>();
			if(pc == 1){
				Integer lv = touchMap.get(pointerId);
				// value is an int, so the comparison unboxes lv and compares values; an unchanged
				// position is consumed without queuing anything.
				if(lv != null && lv == value){
					return true;
				}
				touchMap.put(pointerId, value);
				// Only the finger that started the gesture drags the left button; a finger left
				// after the first one lifted still sends its touch moves.
				if(mActivePointerId==pointerId){
					myRenderer.enqueue(WM_MOUSEMOVE, MK_LBUTTON, value);
				}
				cache.put(pointerId, value);
			}
			// With two or more pointers, each one is compared with its last position; if none
			// moved, the event is consumed without queuing anything.
			if(pc >= 2) {
				int same = 0;
				for(int i=0; i<pc; i++){
					pointerId = e.getPointerId(i);
					final float pointX = useRelativeCoord ? e.getX(i) : e.getX(i) + deltaX; 					
					final float pointY = useRelativeCoord ? e.getY(i) : e.getY(i) + deltaY;
					final int pointValue = makeLong((short) pointX, (short) pointY);
					Integer lv = touchMap.get(pointerId);
					if(lv !=null && lv == pointValue){		
						same++;
						continue;
					}
					touchMap.put(pointerId, pointValue);
					cache.put(pointerId, pointValue);
				}
				if(same == pc){
					return true;
				}
			}
			// Pan or zoom: with initialDistance 200, a distance of 210 lies within 20 and sends a
			// middle-button move at the midpoint; 230 with prevDistance 225 sends a wheel event
			// with factor 5 * 120 / 10 = 60 in the high 16 bits. With three or more pointers only
			// touch-moved events are sent.
			if(pc == 2){
				final float x1 = useRelativeCoord ? e.getX(0) : e.getX(0) + deltaX;  
				final float y1 = useRelativeCoord ? e.getY(0) : e.getY(0) + deltaY; 
				final float x2 = useRelativeCoord ? e.getX(1) : e.getX(1) + deltaX;  
				final float y2 = useRelativeCoord ? e.getY(1) : e.getY(1) + deltaY; 
				final float curDistance = (float) Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
				float cx = (x1+x2)*(0.5f);
				float cy = (y1+y2)*(0.5f);
				if(Math.abs(curDistance-initialDistance) < 20.0f){
					myRenderer.enqueue(WM_MOUSEMOVE, MK_MBUTTON, makeLong((short) cx, (short) cy));
				}else{
					final float factor = ((curDistance - prevDistance) * WHEEL_DELTA) / 10.0f;	
					myRenderer.enqueue(WM_MOUSEWHEEL, makeLong((short) 0, (short) factor), makeLong((short) cx, (short) cy));
				}
				prevDistance = curDistance;
				multipleTouched = true;
			}
			// HashMap iteration order, not pointer order.
			for (Integer key : cache.keySet()) { 
				Integer position = cache.get(key);
				myRenderer.enqueue(WM_USER_TOUCHES_MOVED, key, position);
			}
		}
		break;
	  case MotionEvent.ACTION_UP:
	  case MotionEvent.ACTION_CANCEL:
	  case MotionEvent.ACTION_POINTER_UP:{
			// For ACTION_UP and ACTION_CANCEL the index bits are 0, so the first pointer is used.
			final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
			final int pointerId = e.getPointerId(pointerIndex);
			final float x = useRelativeCoord ? e.getX(pointerIndex) : e.getX(pointerIndex) + deltaX;
			final float y = useRelativeCoord ? e.getY(pointerIndex) : e.getY(pointerIndex) + deltaY;
			int pc = e.getPointerCount();
			// Once the active finger lifts, no other finger regains the left button until the next
			// ACTION_DOWN.
			if(mActivePointerId==pointerId){
				myRenderer.enqueue(WM_LBUTTONUP, 0, makeLong((short)x, (short)y));
				mActivePointerId = INVALID_POINTER_ID;
			}
			// The event still counts the lifting pointer, so when two fingers were down pc is 2
			// and the closing move goes to their midpoint; otherwise it goes to pointer 0.
			if(multipleTouched){
				//end multiple touch event
				initialDistance = -1.0f;
				float x1 = useRelativeCoord ? e.getX(0) : e.getX(0) + deltaX;  
				float y1 = useRelativeCoord ? e.getY(0) : e.getY(0) + deltaY;
				float cx = x1;
				float cy = y1;
				if(pc == 2){
					float x2 = useRelativeCoord ? e.getX(1) : e.getX(1) + deltaX;  
					float y2 = useRelativeCoord ? e.getY(1) : e.getY(1) + deltaY;
					cx = (x1+x2)*(0.5f);
					cy = (y1+y2)*(0.5f);
				}
				myRenderer.enqueue(WM_MOUSEMOVE, 0, makeLong((short)cx, (short)cy));
				multipleTouched = false;
			}
			// Sent for every lift, whatever the button and pinch state.
			myRenderer.enqueue(WM_USER_TOUCHES_ENDED, pointerId, makeLong((short)x, (short)y));
		}
		break;
	  case MotionEvent.ACTION_POINTER_DOWN :{
			int pc = e.getPointerCount();
			// Only the arrival of the second finger starts a pinch; a third finger does not reset
			// the distances.
			if(pc == 2) {
				final float x1 = useRelativeCoord ? e.getX(0) : e.getX(0) + deltaX;  
				final float y1 = useRelativeCoord ? e.getY(0) : e.getY(0) + deltaY; 
				final float x2 = useRelativeCoord ? e.getX(1) : e.getX(1) + deltaX;  
				final float y2 = useRelativeCoord ? e.getY(1) : e.getY(1) + deltaY; 
				initialDistance = (float) Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
				prevDistance = initialDistance;
			}
			final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
			final int pointerId = e.getPointerId(pointerIndex);
			final float x = useRelativeCoord ? e.getX(pointerIndex) : e.getX(pointerIndex) + deltaX;
			final float y = useRelativeCoord ? e.getY(pointerIndex) : e.getY(pointerIndex) + deltaY;
			// touchMap gets no entry here, so the new pointer's first move always counts as
			// changed.
			myRenderer.enqueue(WM_USER_TOUCHES_BEGAN, pointerId, makeLong((short)x, (short)y));
		}		
		break;
	  }
	  return true;
	}
  
  /**
   * translucent picks an 8888 colour config, otherwise 565; the EGL context factory and config
   * chooser have to be set before setRenderer, which GLSurfaceView requires.
   */
  private void init(boolean translucent, int depth, int stencil) {

	    /* By default, GLSurfaceView() creates a RGB_565 opaque surface.
	     * If we want a translucent one, we should change the surface's
	     * format here, using PixelFormat.TRANSLUCENT for GL Surfaces
	     * is interpreted as any 32-bit surface with alpha by SurfaceFlinger.
	     */
	    if (translucent) {
	        this.getHolder().setFormat(PixelFormat.TRANSLUCENT);
	    }

	    /* Setup the context factory for 2.0 rendering.
	     * See ContextFactory class definition below
	     */
	    setEGLContextFactory(new ContextFactory(engineAPI));

	    /* We need to choose an EGLConfig that matches the format of
	     * our surface exactly. This is going to be done in our
	     * custom config chooser. See ConfigChooser class definition
	     * below.
	     */
	    setEGLConfigChooser( translucent ?
	                         new ConfigChooser(8, 8, 8, 8, depth, stencil) :
	                         new ConfigChooser(5, 6, 5, 0, depth, stencil) );

	    /* Set the renderer responsible for frame rendering */
	    myRenderer = new Renderer( engineAPI );
	    setRenderer(myRenderer);
	}
  
  /**
   * Asks for an ES 2 client version, and calls the engine's hooks after each context is created
   * and before each one is destroyed.
   */
  static final class ContextFactory implements GLSurfaceView.EGLContextFactory {
	    private static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
	    private TriDBrowser engine;
	    
	    public ContextFactory(TriDBrowser engine_){
	    	engine = engine_;
	    }
	    
	    public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
	       Log.w(TAG, "creating OpenGL ES 2.0 context");
	       checkEglError("Before eglCreateContext", egl);
	       // Requests client version 2; the list ends with EGL_NONE.
	       int[] attrib_list = {EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
	       EGLContext context = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attrib_list);
	       checkEglError("After eglCreateContext", egl);
	       // EGL errors are only logged, so the hook runs and the context is returned whatever
	       // eglCreateContext produced.
	       engine.initFordeviceLost();
	       return context;
	    }

	    public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
	    	Log.w(TAG, "destroyContext");
	    	// The engine is told before the context is destroyed.
	    	engine.deviceLost();
	    	egl.eglDestroyContext(display, context);
	    }
	 }
  
  /**
   * eglGetError clears the error it reports, so the loop logs each pending error code and ends at
   * EGL_SUCCESS.
   */
  private static void checkEglError(String prompt, EGL10 egl) {
      int error;
      while ((error = egl.eglGetError()) != EGL10.EGL_SUCCESS) {
          Log.e(TAG, String.format("%s: EGL error: 0x%x", prompt, error));
      }
  }
  
  /**
   * First lists every config with at least 4 bits per colour that can render ES 2, then picks one
   * whose colour sizes match exactly and that meets the depth and stencil minimums.
   */
  static final class ConfigChooser implements GLSurfaceView.EGLConfigChooser {

	    public ConfigChooser(int r, int g, int b, int a, int depth, int stencil) {
	        redSize = r;
	        greenSize = g;
	        blueSize = b;
	        alphaSize = a;
	        depthSize = depth;
	        stencilSize = stencil;
	    }

	    /* This EGL config specification is used to specify 2.0 rendering.
	     * We use a minimum size of 4 bits for red/green/blue, but will
	     * perform actual matching in chooseConfig() below.
	     */
	    private static int EGL_OPENGL_ES2_BIT = 4;
	    private static int[] s_configAttribs2 =
	    {
	        EGL10.EGL_RED_SIZE, 4,
	        EGL10.EGL_GREEN_SIZE, 4,
	        EGL10.EGL_BLUE_SIZE, 4,
	        EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
	        EGL10.EGL_NONE
	    };

	    /**
	     * Two calls: the first, with a null array, only counts the matching configs; the second
	     * fills an array of that size. Returns null when none match.
	     */
	    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {

	        /* Get the number of minimally matching EGL configurations
	         */
	        int[] num_config = new int[1];
	        egl.eglChooseConfig(display, s_configAttribs2, null, 0, num_config);

	        int numConfigs = num_config[0];

	        if (numConfigs <= 0) {
	            Log.d("error", "chooseConfig - No configs match configSpec");
	            return null;
	        }

	        /* Allocate then read the array of minimally matching EGL configs
	         */
	        EGLConfig[] configs = new EGLConfig[numConfigs];
	        egl.eglChooseConfig(display, s_configAttribs2, configs, numConfigs, num_config);

	        /* Now return the "best" one
	         */
	        return chooseConfig(egl, display, configs);
	    }

	    /**
	     * The first exact match with depth of at least 24 and sample buffers is returned at once;
	     * otherwise the deepest match wins, and on a tie the earlier one stays. With depth 16, an
	     * 8888/d16 and an 8888/d24 without samples give d24. Returns null if nothing matches.
	     */
	    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display,
	            EGLConfig[] configs) {
	    	int depth = 0;
	    	EGLConfig config = null;
	        for(EGLConfig d : configs) {
	            int d_depth = getConfigAttrib(egl, display, d, EGL10.EGL_DEPTH_SIZE);
	            int d_stencil = getConfigAttrib(egl, display, d, EGL10.EGL_STENCIL_SIZE);
	            if ((d_depth >= depthSize) && (d_stencil >= stencilSize)) {
	                int d_r = getConfigAttrib(egl, display, d, EGL10.EGL_RED_SIZE);
	                int d_g = getConfigAttrib(egl, display, d, EGL10.EGL_GREEN_SIZE);
	                int d_b = getConfigAttrib(egl, display, d, EGL10.EGL_BLUE_SIZE);
	                int d_a = getConfigAttrib(egl, display, d, EGL10.EGL_ALPHA_SIZE);
	                int d_sample = getConfigAttrib(egl, display, d, EGL10.EGL_SAMPLE_BUFFERS);
	                if ((d_r == redSize) && (d_g == greenSize)
	                    && (d_b == blueSize) && (d_a == alphaSize)) {
	                    if(d_depth >= 24 && d_sample > 0){
	                    	//use anti-aliasing
	                    	Log.d("log", "chooseConfig - selected sampling size = "+d_sample+", d="+d_depth);
	                    	return d;
	                    }
	                    if(depth < d_depth){
	                    	depth = d_depth;
	                    	config = d;	
	                        Log.d("log", "chooseConfig - selected depth size = "+d_depth);
	                    }
	                }
	            }
	        }
	        if(config == null){
	        	Log.d("error", "chooseConfig - nothing.");
	        }
	        return config;
	    }

	    /**
	     * Reads into the shared one-element attribValue; a failed query returns 0, which fails any
	     * nonzero size requirement.
	     */
	    private int getConfigAttrib(EGL10 egl, EGLDisplay display,
	            EGLConfig config, int attribute) {
	            if (egl.eglGetConfigAttrib(display, config, attribute, attribValue)) {
	                    return attribValue[0];
	            }
	            return 0;
	    }

	    protected int redSize;
	    protected int greenSize;
	    protected int blueSize;
	    protected int alphaSize;
	    protected int depthSize;
	    protected int stencilSize;
	    private int[] attribValue = new int[1];    
  }

  
  /**
   * enqueue runs on the UI thread and flushPending on the GL thread, both locking on queue; dirty
   * lets flushPending skip the lock when nothing is queued.
   */
  static final class Renderer implements GLSurfaceView.Renderer {
	    private TriDBrowser engine;
	    private boolean dirty;
	    private Vector<Event> queue;
	    boolean paused;
	    
	    public Renderer( TriDBrowser engine_ ){
	    	dirty= false;
	    	paused = false;
	    	engine = engine_;
	    	queue = new Vector<Event>();
	    }
	    
	    public void onDrawFrame(GL10 gl) {
	    	if(paused)
	    		return;
	    	try{
	    		// Flushed before draw so queued input affects this frame, and again after it so
	    		// events queued during the draw are not held until the next frame.
	    		flushPending();
	    		if (engine!=null)
	    			engine.draw();
    			flushPending();
	    	} catch (Exception e){
    			e.printStackTrace();
    			Log.e("error", "Renderer - error on onDrawFrame [1].");
    			return;
    		}catch (StackOverflowError e){
    			Log.e("error", "Renderer - error on onDrawFrame [2].".concat(e.toString()));
    			return;
    		}catch (java.lang.Error e){
    			Log.e("error", "Renderer - error on onDrawFrame [3].".concat(e.toString()));
    			return;
    		}catch (Throwable e){
    			Log.e("error", "Renderer - error on onDrawFrame [4].");
    			return;
    		}
	    }

	    public void onSurfaceChanged(GL10 gl, int width, int height) {
	    	try{
	    		engine.setViewSize(width, height);
	    	} catch (Exception e){
    			e.printStackTrace();
    			Log.e("error", "Renderer - error on onSurfaceChanged [1].");
    			return;
    		}catch (StackOverflowError e){
    			Log.e("error", "Renderer - error on onSurfaceChanged [2].".concat(e.toString()));
    			return;
    		}catch (java.lang.Error e){
    			Log.e("error", "Renderer - error on onSurfaceChanged [3].".concat(e.toString()));
    			return;
    		}catch (Throwable e){
    			Log.e("error", "Renderer - error on onSurfaceChanged [4].");
    			return;
    		}
	    }

	    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	    }
	    
	    /**
	     * Copies of the queued events taken under the lock; sendTouchMessage then runs without the
	     * lock, so the UI thread can keep enqueueing.
	     */
	    Vector<Event> pendingEvents = new Vector<Event>();
	    private void flushPending(){
	    	if(dirty==false)
	    		return;
	    	synchronized(queue){
	    		for (Event e : queue)
	    			pendingEvents.add(new Event(e));
	    		queue.clear();
				dirty=false;
	    	}
	    	for (Event e : pendingEvents)
				engine.sendTouchMessage(e.eventType, e.wParam, e.lParam);
	    	pendingEvents.clear();
	    }
	    
	    /**
	     * Only mouse moves and touch-moved events are ever merged.
	     */
	    static private boolean isCoalescable( int eventType ){
	    	if(eventType == WM_MOUSEMOVE || eventType == WM_USER_TOUCHES_MOVED)
	    		return true;
	    	return false;
	    }
	    
	    /**
	     * The backward scan stops at the first event that is not a move, so a move never passes a
	     * button or began/ended event. A mouse move replaces the nearest earlier mouse move
	     * whatever its flags; a touch move replaces only one with the same pointer id. Given
	     * [DOWN, MOVE a, TMOVED 0] plus MOVE b, MOVE a is removed, giving [DOWN, TMOVED 0, MOVE
	     * b].
	     */
	    public void enqueue(int eventType, long wParam, long lParam) {
	    	synchronized(queue){
	    		Event e = new Event(eventType, wParam, lParam);
	    		if(isCoalescable(eventType)){
	    			// drop the newest queued move of the same kind, looking back only over move events
	    			for(int i = queue.size()-1 ; i >= 0 ; --i){
	    				Event l = queue.get(i);
		    			if(!isCoalescable(l.eventType))
		    				break;
		    			boolean replaced = false;
		    			if(e.eventType == l.eventType){
			    			if(l.eventType == WM_MOUSEMOVE){
			    				replaced = true;
			    			}else if(l.eventType == WM_USER_TOUCHES_MOVED && e.wParam == l.wParam){
			    				replaced = true;
			    			}
		    			}
		    			if(replaced){
		    				queue.remove(i);
		    				break;
		    			}
		    		}
	    		}
	    		queue.add(e);
	    		// Set under the lock, together with the add.
	    		dirty=true;
	    	}
	    }
	    
	    final class Event{
	    	int eventType;
	    	long wParam;
	    	long lParam;
	    	public Event(int eventType_, long wParam_, long lParam_) {
	    		eventType = eventType_;
	    		wParam = wParam_;
	    		lParam = lParam_;
	    	}
	    	/**
	    	 * Used by flushPending to copy queued events before the queue is cleared.
	    	 */
	    	public Event(Event other) {
	    		eventType = other.eventType;
	    		wParam = other.wParam;
	    		lParam = other.lParam;
	    	}
	    }
  }
  
}
