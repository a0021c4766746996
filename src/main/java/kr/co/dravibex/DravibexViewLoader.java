/*
 * Hosts an engine-rendered contents view with a button menu drawn over it, and turns the contents'
 * messages into events for a listener. Calls must come in order: initEngine creates the engine
 * loader only on OpenGL ES 2.0 devices; loadContents builds the contents view, menu and message
 * callback once the loader is ready; openApp attaches the views, starts the app and arms a
 * 4-second start timeout. Messages from the contents drive play start, menu display, layout, and
 * the orientation sensor and microphone. Those readings are sent back through notifyContents.
 * Errors and progress all go through fireEvent, which does nothing when no listener is set.
 */
package kr.co.dravibex;

import android.app.ActivityManager;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.rentanix.adlib.adrra.trid.OnNotifyListener;
import com.rentanix.adlib.adrra.trid.TriDLoader;
import com.rentanix.adlib.util.LogUtil;

import java.util.Timer;
import java.util.TimerTask;

import kr.co.dravibex.DravibexConstans.ContentsEvent;
import kr.co.dravibex.sensor.NoiseRecorder;
import kr.co.dravibex.sensor.OrientationListener;
import kr.co.dravibex.sensor.ReadingCallback;

public class DravibexViewLoader extends LinearLayout implements ErrorListener
{
	/**
	 * Used for system services and as the parent context of every child view built here.
	 */
	private Context context;
    private String enginePath = "";
    private String appId = "";
    private RelativeLayout layout;
    private DravibexContentsView contentsView;
    private TriDLoader loader;
    /**
     * Set true when the contents report play "tap" or "ready"; the openApp timer checks it 4000 ms
     * after the app is opened.
     */
    private boolean started = false;
    
    /**
     * Last layout type and parameter; sent again on play (message 100) and on replay through
     * sendScreenLayout.
     */
    String typeName = "FULL";
    String typeParam = "";
    
    /**
     * Stored by openApp and handed back to the contents on "getDataPath" with
     * "&engineData=data.json" appended.
     */
    private String dataPath = "";
    
    private DravibexMenu menu;
    /**
     * Sets z-order-on-top for both surfaces and the order in which the contents and menu are added
     * to the layout.
     */
    private boolean bringToFront = true;

	/**
	 * Becomes true once the menu is shown by message 200 or "showButton"; a "layout" message
	 * redraws the menu only while it is set, and replay clears it.
	 */
	private boolean menuVisible = false;
	/**
	 * Both flags come from the ringer mode in syncSoundState; vibrateMode only changes the icon,
	 * while soundOff decides the "on"/"off" sent to the contents.
	 */
	private boolean vibrateMode = false;

	private boolean soundOff = false;
    
    private DravibexViewListener dravibexListener;
    
    private OnNotifyListener notifyListener;
    
    private DravibexConstans.MenuState menuState = DravibexConstans.MenuState.ALL;
    private DravibexConstans.DravibexType contentsType = DravibexConstans.DravibexType.INTERSTITIAL;
    
    /**
     * Second of the four numbers in a "layout" message, passed to menu.drawMenu.
     */
    private float layoutRatio = 0f;
    
    /**
     * Main-looper handler: what 100 starts play, what 200 shows the menu.
     */
    private Handler handler;
    private Handler stateHandler;
    
    private OrientationListener rotationSensor;
    private NoiseRecorder micRecorder;
    
    /**
     * Forwards each reading under the key the contents expect for its source; readings that arrive
     * with no contents view are dropped.
     */
    private ReadingCallback sensorCallback = new ReadingCallback()
	{
    	@Override
		public void onReading(String about, String data)
		{
			if(contentsView == null) return;
			
			if(about.equals("ORIENTATION"))
			{
				notifyContents("gyro", data);
			}
			else if(about.equals("ROTATION_VECTOR"))
			{
				notifyContents("setSensorRotation", data);
			}
			else if(about.equals("MIC"))
			{
				notifyContents("decibel", data);
			}
		}
	};

    public DravibexViewLoader(Context context)
    {
        super(context);
        this.context = context;
        
        handler = new Handler(Looper.getMainLooper())
        {
			@Override
			public void handleMessage(Message msg)
			{
				switch(msg.what)
				{
				// Sent right after the contents report "ready"; if the view was already released,
				// the play cannot start and an error is fired instead.
				case 100:
					if(contentsView == null)
					{
						fireEvent(ContentsEvent.FORCE_CLOSE_CONTENTS_ERROR);
						return;
					}
					
					notifyContents("action", "play");
					
					notifyContents("sound", soundOff ? "off" : "on");
					
					sendScreenLayout(typeName, typeParam);
					
					fireEvent(ContentsEvent.PLAY_REQUEST);
					
					break;
					
				// Arrives 3200 ms after "ready" or after a replay, so the buttons appear only
				// after play has run for a while.
				case 200:
					menuVisible = true;
					layoutMenu();
					break;
				}
			}
        };
        
        // maps the engine loader state to an error event
        stateHandler = new Handler(Looper.getMainLooper())
        {
			@Override
			public void handleMessage(Message msg)
			{
				int tState = loader.getState();
				
				// The message content is ignored and only the loader's current state counts: 0 and
				// 1 fire nothing, 2 to 6 each map to their own event, and any other value falls to
				// ERROR_DLL_9.
				switch(tState)
				{
				case 0: case 1:
					break;
					
				case 2:
					fireEvent(ContentsEvent.FORCE_CLOSE_ENGINE_ERROR);
					break;
					
				case 3:
					fireEvent(ContentsEvent.ERROR_DLL_1);
					break;
				case 4:
					fireEvent(ContentsEvent.ERROR_DLL_2);
					break;
				case 5:
					fireEvent(ContentsEvent.ERROR_DLL_3);
					break;
				case 6:
					fireEvent(ContentsEvent.ERROR_DLL_4);
					break;
				default:
					fireEvent(ContentsEvent.ERROR_DLL_9);
				}
			}
		};
    }
    
    public void onPause()
    {
    	if(contentsView != null) contentsView.onPause();
    }
    
    /**
     * Restores the sound state, focus and a fresh frame after the surface resumes.
     */
    public void onResume()
    {
    	if(contentsView != null)
    	{
    		contentsView.onResume();
    		updateSound();
    		if(!contentsView.isFocused()) contentsView.requestFocus();
    		contentsView.requestRender();
    	}
    	
    	if(menu != null) menu.draw();
    }
    
    public void onDestroy()
    {
    	if(contentsView != null)
    	{
    		contentsView.release();
    		contentsView = null;
    	}
    	// Sensors and the microphone that the contents turned on end with the view.
    	stopRotationSensor();
    	stopMic();
    	// With the listener cleared, later events, including the start-timeout check, are dropped
    	// by fireEvent.
    	dravibexListener = null;
    }
    
    /**
     * reqGlEsVersion holds the major version in its upper 16 bits, so 0x20000 means ES 2.0. The
     * loader is made only once: a second call returns early and keeps the first loader, though
     * enginePath is still overwritten first.
     */
    public final void initEngine(String mediaPath, String enginePath)
    {
    	this.enginePath = enginePath;
    	
    	ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    	
    	boolean supportGLES = am.getDeviceConfigurationInfo().reqGlEsVersion >= 0x20000;
    	
    	if(supportGLES)
    	{
	    	if(context == null || loader != null) return;
	    	loader = new TriDLoader(context, mediaPath, stateHandler);
    	}
    	else
    	{
			fireEvent(ContentsEvent.ERROR_UNSUPPORTED_OPENGL);
    	}
    }
    
    /**
     * The type's value becomes the layout type name, and contentsType also decides which menu
     * buttons layoutMenu sets.
     */
    public void setContentsType(DravibexConstans.DravibexType type, String typeParam)
    {
    	contentsType = type;
    	typeName = type.getValue();
    	this.typeParam = typeParam;
    }
    
    /**
     * Stays false until initEngine has created a loader.
     */
    public final boolean isReady()
    {
    	boolean result = false;
    	if(loader != null) result = loader.ready();
    	
    	return result;
    }
    
    /**
     * The icon follows the priority vibrate, then off, then on; the contents receive only "on" or
     * "off".
     */
    private void updateSound()
    {
    	String soundPath = "adlib/dravibex_sound_on.png";
		if(vibrateMode)
		{
			soundPath = "adlib/dravibex_vib_mode.png";
		}
		else if(soundOff)
		{
			soundPath = "adlib/dravibex_sound_off.png";
		}
		
		if(menu != null) menu.setSoundPath(soundPath);
		
		notifyContents("sound", soundOff ? "off" : "on");
    }
    
    public final void loadContents()
    {
    	// Receives action/param pairs from the contents view. Nulls become empty strings, and a
    	// pair with either part empty is ignored; every other pair goes to the outside
    	// notifyListener first, then is handled here. The return value is 0 on every path.
    	final OnNotifyListener innerNotify = new OnNotifyListener()
		{
			@Override
			public int onNotify(String action, String param)
			{
				if(action == null) action = "";
				if(param == null) param = "";
				
				if(action.equals("") || param.equals("")) return 0;
				
				if(notifyListener != null) notifyListener.onNotify(action, param);
				
				if(action.equals("play"))
				{
					if(param.equals("tap"))
					{
						started = true;
						syncSoundState();
						notifyContents("sound", soundOff ? "off" : "on");
					}
					else if(param.equals("ready"))
					{
						// Play has begun, so the sound state is read from the device, play is
						// started through message 100, and the menu is scheduled for 3200 ms
						// later.
						started = true;
						syncSoundState();
						fireEvent(ContentsEvent.LOADING_COMPLETE);
						
						handler.sendEmptyMessage(100);
						handler.sendEmptyMessageDelayed(200, 3200);
					}
					else if(param.equals("end"))
					{
						fireEvent(ContentsEvent.PLAY_COMPLETE);
					}
					else if(param.equals("getDataPath"))
					{
						// For example, a dataPath of "x?id=1" is sent back as
						// "x?id=1&engineData=data.json".
						notifyContents("getData", dataPath + "&engineData=data.json");
					}
					else if(param.equals("showButton"))
					{
						menuVisible = true;
						layoutMenu();
					}
					else if(param.equals("getDeviceInfo"))
					{
						notifyContents("deviceInfo", Build.MODEL);
					}
				}
				else if(action.equals("actn"))
				{
					if(param.equals("close"))
					{
						fireEvent(ContentsEvent.CONTENTS_CLOSE);
					}
					else
					{
						// The same enum constant is reused each time and carries the parameter as
						// its value for the listener to read.
						ContentsEvent tEvent = ContentsEvent.CONTENTS_ACTION; 
						tEvent.setValue(param);
						fireEvent(tEvent);
					}
				}
				else if(action.equals("expend"))
				{
					if(param.equals("start"))
					{
						fireEvent(ContentsEvent.CONTENTS_EXPAND_START);
					}
					else if(param.equals("complete"))
					{
						fireEvent(ContentsEvent.CONTENTS_EXPAND_COMPLETE);
					}
				}
				else if(action.equals("layout"))
				{
					// Exactly four comma-separated numbers are needed and other counts are
					// ignored; for example "0,0.5,1,1" sets the touch area and gives layoutRatio
					// 0.5. Float.valueOf throws NumberFormatException on a non-numeric part.
					String[] tSet = param.split(",");
					if(tSet.length == 4)
					{
						contentsView.setTouchAdMode(Float.valueOf(tSet[0]),
								Float.valueOf(tSet[1]),
								Float.valueOf(tSet[2]),
								Float.valueOf(tSet[3]));
						
						layoutRatio = Float.valueOf(tSet[1]);
						
						if(menuVisible) layoutMenu();
					}
				}
				else if(action.equals("point"))
				{
				}
				else if(action.equals("gyro"))
				{
					if(param.equals("on"))
					{
						// Gyro and VR share one rotationSensor field, so turning either on stops
						// whichever sensor was running.
						startRotationSensor("ORIENTATION");
						
						fireEvent(ContentsEvent.GYRO_START);
					}
					else if(param.equals("off"))
					{
						stopRotationSensor();
						
						fireEvent(ContentsEvent.GYRO_STOP);
					}
				}
				else if(action.equals("mic"))
				{
					if(param.equals("on"))
					{
						startMic();
						
						fireEvent(ContentsEvent.MIC_START);
					}
					else if(param.equals("off"))
					{
						stopMic();
						
						fireEvent(ContentsEvent.MIC_STOP);
					}
				}
				else if(action.equals("vr"))
				{
					if(param.equals("on"))
					{
						startRotationSensor("ROTATION_VECTOR");
						fireEvent(ContentsEvent.VR_START);
					}
					else if(param.equals("off"))
					{
						stopRotationSensor();
						fireEvent(ContentsEvent.VR_STOP);
					}
				}
				else if(action.equals("directLanding"))
				{
					ContentsEvent tEvent = ContentsEvent.CONTENTS_ACTION; 
					tEvent.setValue(param);
					fireEvent(tEvent);
				}
				
				return 0;
			}
		};
		
		// The loader is null when initEngine was never called or the device lacks OpenGL ES 2.0.
		if(loader == null)
		{
			fireEvent(ContentsEvent.FORCE_CLOSE_CONTENTS_ERROR);
			return;
		}
		
		// The loader's own engine path replaces the one given to initEngine.
		enginePath = loader.getEnginePath();
    	
    	try
    	{
	    	if(loader.ready())
	    	{
		    	// An earlier contents view is released so a repeated load replaces it; the menu is
		    	// also rebuilt on every load.
		    	if(contentsView != null)
		    	{
		    		contentsView.release();
		    		contentsView = null;
		    	}
		    	
		    	if(layout == null) layout = new RelativeLayout(context);
		    	
		    	// -1 is MATCH_PARENT, so both views fill the layout in width and height.
		    	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -1);
		    	
		    	layout.setLayoutParams(params);
		    	
		    	menu = new DravibexMenu(context, this);
		    	menu.setZOrderOnTop(bringToFront);
		    	menu.setLayoutParams(params);
		    	
		    	contentsView = new DravibexContentsView(context, innerNotify, enginePath);
		       	contentsView.setFocusable(true);
		       	contentsView.setFocusableInTouchMode(true);
		       	contentsView.setZOrderOnTop(bringToFront);
		    	contentsView.setLayoutParams(params);
		    	
		    	// The views are built but not yet attached; openApp adds them to the hierarchy.
		    	fireEvent(ContentsEvent.LOADING_REQUEST);
	    	}
	    	else
	    	{
	    		fireEvent(ContentsEvent.FORCE_CLOSE_NO_ENGINE);
	    	}
    	}
    	catch(Exception ex)
    	{
			fireEvent(ContentsEvent.FORCE_CLOSE_CONTENTS_ERROR);
    		LogUtil.getInstance().logException(getClass(), ex);
    	}
    }
    
    public final void openApp(String appId, final String dataPath)
    {
    	this.appId = appId;
    	this.dataPath = dataPath;
    	
    	// Needs a contents view from a successful loadContents and a non-empty app id.
    	if(contentsView == null || this.appId == null || this.appId.equals(""))
    	{
    		fireEvent(ContentsEvent.FORCE_CLOSE_CONTENTS_ERROR);
    		return;
    	}
    	
    	// closes the contents if they have not started within the timeout
    	started = false;
    	// The Timer runs the task once on its own thread after 4000 ms; cancel then ends that
    	// thread.
    	final Timer timer = new Timer();
    	TimerTask task = new TimerTask() {
			@Override
			public void run() 
			{
				if(!started) fireEvent(ContentsEvent.FORCE_CLOSE_CONTENTS_ERROR);
				timer.cancel();
			}
		};
		
		Handler handler = new Handler(Looper.getMainLooper());
		// Attaching the views is posted to the main looper, while goToApp below runs at once on
		// the caller's thread.
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
		 		try
		    	{
		    		addView(layout);
		    		// A later-added child draws above an earlier one, so with bringToFront true
		    		// the menu sits over the contents.
		    		layout.addView(bringToFront ? contentsView : menu);
		    		layout.addView(bringToFront ? menu : contentsView);
		    	}
		    	catch(Exception ex)
		    	{
		    		fireEvent(ContentsEvent.FORCE_CLOSE_CONTENTS_ERROR);
		    		LogUtil.getInstance().logException(getClass(), ex);
		    	}
			}
		});
    	
		timer.schedule(task, 4000);
	
		contentsView.setVisibility(View.VISIBLE);
    	contentsView.goToApp(appId, null);
    }
    
    public void setDravibexLister(DravibexViewListener listener)
    {
    	dravibexListener = listener;
    }
    
    public void setNotifyListener(OnNotifyListener listener)
    {
    	notifyListener = listener;
    }
    
    /**
     * After this, openApp fails until loadContents builds the views again.
     */
    public final void clearViews()
    {
    	if(contentsView != null)
    	{
    		contentsView.release();
    		contentsView = null;
    	}
    	
    	if(menu != null) menu = null;
    	
    	if(layout != null)
    	{
	        removeView(layout);
	        layout.removeAllViews();
	        layout = null;
    	}
    	
    	removeAllViews();
    }
    
    public void setDravibexMenuState(DravibexConstans.MenuState state)
    {
    	menuState = state;
    }
    
    public void setBringToFront(boolean bringToFront)
    {
    	this.bringToFront = bringToFront;
    }
    
    /**
     * Keeps type and param for replay and uses the view's current size. For example, BANNER with
     * param "p" on a 1080x300 view sends "BANNER,p,1080,300", while ICON adds ",1,1,0.3,0.3"; any
     * other type sends "FULL,1080,300" and drops param.
     */
    final void sendScreenLayout(String type, String param)
    {
    	typeName = type;
    	typeParam = param;
    	
    	int width = getWidth();
    	int height = getHeight();
    	
    	String screenLayout =  String.format("FULL,%s,%s", String.valueOf(width), String.valueOf(height));
    	
    	if(type.equals("ICON"))
    	{
    		screenLayout =  String.format("%s,%s,%s,%s,1,1,0.3,0.3", type, param, String.valueOf(width),
    				String.valueOf(height));
    	}
    	else if(type.equals("BANNER"))
    	{
    		screenLayout =  String.format("%s,%s,%s,%s", type, param, String.valueOf(width),
    				String.valueOf(height));
    	}
    	else if(type.equals("VIRTUAL"))
    	{
    		screenLayout =  String.format("%s,%s,%s,%s", type, param, String.valueOf(width),
    				String.valueOf(height));
    	}
    	
		notifyContents("screenLayout", screenLayout);
    }
    
    private void stopRotationSensor()
    {
    	if(rotationSensor != null)
    	{
    		rotationSensor.stopSensor();
    		rotationSensor = null;
    	}
    }
    
    private void stopMic()
    {
    	if(micRecorder != null)
    	{
    		micRecorder.stopRecord();
    		micRecorder = null;
    	}
    }
    
    private void fireEvent(ContentsEvent event)
    {
    	if(dravibexListener != null) dravibexListener.onTrigger(event);
    }
    
    /**
     * Dropped without notice when no contents view exists.
     */
    public final void notifyContents(String about, String value)
    {
    	if(contentsView != null) contentsView.notify(about, value);
    }
    
	// 0: close button, 1: replay button, 2: sound button
	@Override
	public final void onError(int errorType) 
	{
		switch(errorType)
    	{
    	case 0: fireEvent(ContentsEvent.CLOSE_BUTTON); break;
    	case 1:
    		// Hides the menu, cancels any pending show and schedules a new one, so after a replay
    		// the buttons appear with the same 3200 ms delay as on first play.
    		if(menu != null && handler != null)
    		{
    			menuVisible = false;
    			menu.clearButtons();
    			if(handler.hasMessages(200)) handler.removeMessages(200);
    			handler.sendEmptyMessageDelayed(200, 3200);
    		}
    		
    		notifyContents("Replay", "");
    		notifyContents("sound", soundOff ? "off" : "on");
    		sendScreenLayout(typeName, typeParam);
    		fireEvent(ContentsEvent.REPLAY);
    		
    		break;
    		
    	case 2:
    		// Clearing vibrateMode makes the icon show plain on or off after a toggle.
    		vibrateMode = false;
			soundOff = !soundOff;
			updateSound();
		
			if(menu != null) menu.draw();
    		break;
    	}
	}
	
	/**
	 * DISABLE hides the menu and draws nothing. The close button is set for interstitial and
	 * home-section types unless the state is CLOSE_EXCEPT. Replay and sound are set only for
	 * interstitial types unless the state is CLOSE_ONLY. For any other type, drawMenu runs without
	 * this call setting any button path.
	 */
	private void layoutMenu()
	{
		if(menu != null)
    	{
			if(menuState == DravibexConstans.MenuState.DISABLE)
			{
				menuVisible = false;
				return;
			}
			
        	if(menuState != DravibexConstans.MenuState.CLOSE_EXCEPT
        			&& (contentsType == DravibexConstans.DravibexType.INTERSTITIAL
        			|| contentsType == DravibexConstans.DravibexType.INTERSTITIAL_OLD
        			|| contentsType == DravibexConstans.DravibexType.HOME_SECTION))
        	{
        		menu.setClosePath("adlib/dravibex_btn_close.png");
        	}
        	if(menuState != DravibexConstans.MenuState.CLOSE_ONLY
        			&& (contentsType == DravibexConstans.DravibexType.INTERSTITIAL 
        			|| contentsType == DravibexConstans.DravibexType.INTERSTITIAL_OLD))
        	{
        		menu.setReplayPath("adlib/dravibex_btn_replay.png");
        			
        		updateSound();
        	}
        	
        	menu.drawMenu(layoutRatio);
    	}
	}
	
	/**
	 * Silent gives sound off, vibrate gives off with the vibrate icon, normal gives on; any other
	 * ringer value leaves both flags as they were. Active music playback then forces sound off in
	 * every case.
	 */
	private void syncSoundState()
	{
    	int ringerMode = ((AudioManager)context.getSystemService(Context.AUDIO_SERVICE)).getRingerMode();
    	
    	if(ringerMode == AudioManager.RINGER_MODE_SILENT)
    	{
			vibrateMode = false;
			soundOff = true;
    	}
    	else if(ringerMode == AudioManager.RINGER_MODE_VIBRATE)
    	{
			soundOff = true;
			vibrateMode = true;
    	}
    	else if(ringerMode == AudioManager.RINGER_MODE_NORMAL)
    	{
			vibrateMode = false;
			soundOff = false;
    	}
    	
    	AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
    	
	    if(am.isMusicActive()) soundOff = true;
	}
	
	private void startRotationSensor(String type)
	{
		// The previous sensor is stopped first, so only one listener is registered at a time.
		stopRotationSensor();
		
		rotationSensor = new OrientationListener(context, type, sensorCallback);
		rotationSensor.startSensor();
	}

	private void startMic()
	{
		// Any running recorder is stopped first, so a repeated "mic on" leaves a single recorder.
		stopMic();
		
		micRecorder = new NoiseRecorder(context, sensorCallback);
		micRecorder.startRecord();
	}

}
