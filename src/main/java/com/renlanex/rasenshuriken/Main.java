/*
 * Turns phone motion into a staged charge-and-fire sequence. Accelerometer readings that jump past
 * a noise threshold, or a button tap, call startCharge, which advances chargeCount, swaps the
 * button image and plays a sound. Reaching four marks the charge ready; reaching six starts
 * repeating vibration plus two background loops that pulse the camera flash and replay a sound
 * while isOverCharged holds. A proximity reading under 2 while overcharged fires: it plays the
 * explosion, resets everything through stopReady and blocks further firing for seven seconds.
 * Sensors, camera and sounds are acquired in onResume and given back in releaseResources on pause,
 * stop or destroy.
 */
package com.renlanex.rasenshuriken;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Acts as its own listener for both sensors and for the preview surface, so every callback works
 * on the shared fields below.
 */
public class Main extends Activity implements SensorEventListener, SurfaceHolder.Callback
{
	private SensorManager sensorManager;
	private Sensor accelerometer;
	private Thread quickFlashThread;
	private Thread loopSoundThread;

	/**
	 * Minimum per-axis change, in the accelerometer's m/s² units, that counts as a shake; smaller
	 * X or Y changes are zeroed before they are compared.
	 */
	private final float NOISE = 4.5f;
	
	/**
	 * False means the next accelerometer reading only becomes the baseline; onResume, startCharge
	 * and stopReady clear it, so a fresh baseline is taken after each of them.
	 */
	private boolean isInitialized;
	
	/**
	 * Set by stopReady and cleared in onResume or in the post-fire callback; while true,
	 * accelerometer readings and firing are ignored.
	 */
	private boolean isPaused = false;
	
	private float mLastX, mLastY, mLastZ;
	
	private Vibrator vibrator;
	private boolean hasVibrator = false;
    private ImageButton mainImageButton;
	/**
	 * Charge step that turns on isOverCharged and starts the vibration, flash and sound loops.
	 */
	private final int OVERCHARGE_READY = 6;
	/**
	 * Charge step at which the ready sound plays and isCharged is set; steps 5 and 6 then run in
	 * the overcharge branch of startCharge.
	 */
	private final int CHARGE_READY = 4;
	private int chargeCount = 0;
	private boolean isCharged = false;
	/**
	 * Volatile because the flash and sound threads poll it as their loop condition; stopReady
	 * clears it so they exit before being joined.
	 */
	private volatile boolean isOverCharged = false;
	/**
	 * Wall-clock time in ms before which startFiring does nothing; it is set seven seconds ahead
	 * on each shot.
	 */
	private long earliestTimeToFire = 0;
	private Camera mCamera;
	private SurfaceHolder surfaceHolder;
	private Sensor proximity;
	/**
	 * Records that the frame animation was started, so stopReady knows to schedule its stop.
	 */
	private boolean resetAnimation = false;
	private SoundManager soundManager;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// The hardware volume keys then adjust the music stream, which is the stream SoundManager
		// plays on and scales its volume by.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		// accelerometer and proximity stay null on devices that lack those sensors.
		getAccelerometer();
		// Any reflection failure in getVibrator leaves vibration off instead of aborting startup.
		try
		{
			getVibrator();
		}
		catch (Exception e)
		{
			hasVibrator = false;
		}
		getProximity();
		
		chargeCount = 0;
		setupButtons();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
		sensorManager.registerListener(this, proximity, SensorManager.SENSOR_DELAY_NORMAL);
		// A new SoundManager is made on each resume because releaseResources frees the previous
		// one's pool.
		soundManager = new SoundManager(this.getApplicationContext());

		// Forces the first reading after resuming to become the baseline, not a delta against
		// values from before the pause.
		isInitialized = false;
		
		initCamera();
		setButtonImage();
		// Undoes the isPaused that stopReady set during releaseResources.
		isPaused = false;
	}
	
	public void onDestroy()
	{
		super.onDestroy();
		releaseResources();
	}
	
	protected void onPause()
	{
		super.onPause();
		releaseResources();
	}

	protected void onStop()
	{
		super.onStop();
		releaseResources();
	}
	/**
	 * Runs on pause, stop and destroy, so it can execute several times; the camera is nulled and
	 * SoundManager.release checks its pool, so repeat calls skip those steps.
	 */
	private void releaseResources()
	{
		sensorManager.unregisterListener(this);
		// stopReady ends the overcharge loops and waits for them before the camera they use is
		// released.
		stopReady();
		if (mCamera != null) 
		{
			mCamera.stopPreview();
			mCamera.setPreviewCallback(null);
			mCamera.release();
			mCamera = null;
		}
		soundManager.release();
	}
	private void initCamera()
	{
		// Any failure, such as the camera being unavailable, is swallowed and can leave mCamera
		// null, in which case flashOn and flashOff do nothing.
		try 
		{
			if (mCamera == null)
			{
				mCamera = Camera.open();
			}
			// The preview is bound to a surface view in the layout; surfaceCreated repeats the
			// binding once that surface exists.
			SurfaceView dummySurfaceView = (SurfaceView) this.findViewById(R.id.dummySurfaceView);
			surfaceHolder = dummySurfaceView.getHolder();
			surfaceHolder.addCallback(this);
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			mCamera.setPreviewDisplay(surfaceHolder);
		} 
		catch (Exception ex) 
		{
		}		
	}
	
	private void getAccelerometer()
	{
		if (sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null)
		{
			accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		}
	}
	
	private void getProximity()
	{
		if (sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY) != null)
		{
			proximity = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		}
	}
	
	/**
	 * Calls hasVibrator by reflection; a missing method or failed call throws back to onCreate,
	 * which leaves hasVibrator false. The local result reaches the field only when true.
	 */
	private void getVibrator() throws Exception 
	{
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		Method hasVibratorMethod = vibrator.getClass().getMethod("hasVibrator");
		boolean hasVibrator = (Boolean) hasVibratorMethod.invoke(vibrator);
		if (hasVibrator)
		{
			this.hasVibrator = true;
		}

	}
	
	private void setupButtons()
	{
        mainImageButton = (ImageButton) this.findViewById(R.id.mainImageButton);
        mainImageButton.setOnClickListener(new View.OnClickListener() 
        {
			public void onClick(View view) 
			{
				//go in to charging mode
				startCharge();
			}
		});
    }
	
	/**
	 * Maps chargeCount to the button's look: 0 and any unlisted value show charge0 on dark grey, 1
	 * and 2 show their own frames, 3 to 5 share charge3, and 6 switches to a black background with
	 * the frame animation.
	 */
	private void setButtonImage()
	{
		switch(chargeCount)
		{
			default:
				mainImageButton.setBackgroundColor(Color.DKGRAY);
				mainImageButton.setImageResource(R.drawable.charge0);
				break;
			case 1:	
				mainImageButton.setImageResource(R.drawable.charge1);	
				break;
			case 2:
				mainImageButton.setImageResource(R.drawable.charge2);	
				break;
			case 3:
				mainImageButton.setImageResource(R.drawable.charge3);
				break;
			case CHARGE_READY:
				mainImageButton.setImageResource(R.drawable.charge3);
				break;
			case 5:
				mainImageButton.setImageResource(R.drawable.charge3);
				break;
			case OVERCHARGE_READY:
				mainImageButton.setBackgroundColor(Color.BLACK);
				mainImageButton.setImageResource(R.anim.animation);
				// The drawable is fetched inside the delayed task, so it is cast to
				// AnimationDrawable 100 ms after setImageResource installs it.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() 
				{
					public void run() 
					{
						AnimationDrawable frameAnimation = 
				                (AnimationDrawable) mainImageButton.getDrawable();
				    frameAnimation.start();
					}
				}, 100);
				resetAnimation = true;
				break;			
		}
	
	}
	
	public void onAccuracyChanged(Sensor sensor, int accuracy) 
	{

	}

	/**
	 * Proximity readings can only fire, and only while overcharged; accelerometer readings can
	 * only charge, and only while not paused.
	 */
	public void onSensorChanged(SensorEvent event) 
	{
		int sensorTypeTrigger = event.sensor.getType();
		if (sensorTypeTrigger == Sensor.TYPE_PROXIMITY)
		{
			if (isOverCharged)
			{
				// The first value is the measured distance; anything under 2 counts as something
				// held close to the sensor.
				if (event.values[0] < 2f)
				{
					//Fire
					startFiring();
				}
			}
		}
		else if (sensorTypeTrigger == Sensor.TYPE_ACCELEROMETER && !isPaused)
		{
			float x = event.values[0];
			float y = event.values[1];
			float z = event.values[2];
			
			if (!isInitialized)
			{
				mLastX = x;
                mLastY = y;
                mLastZ = z;
                isInitialized = true;
			}
			else
			{
				// Example: with a baseline of x=0, y=9.8, a reading of x=6, y=9.0 gives deltaX 6
				// and deltaY 0.8, which is zeroed; 6 > 0, so a charge step follows. If both deltas
				// are under 4.5, or they are equal, no step happens. Z is tracked but not
				// compared.
				float deltaX = Math.abs(mLastX - x);
		        float deltaY = Math.abs(mLastY - y);
		        float deltaZ = Math.abs(mLastZ - z);
		        if (deltaX < NOISE)
		        {
		        	deltaX = 0f;
		        }
		        if (deltaY < NOISE)
		        {
		        	deltaY = 0f;
		        }
		        // The baseline moves to every reading, so deltas measure the change between
		        // consecutive samples, not the change from rest.
		        mLastX = x;
		        mLastY = y;
		        mLastZ = z;
		        if (deltaX > deltaY)
		        {
		        	startCharge();
		        }
		        else if (deltaY > deltaX)
		        {
		        	startCharge();
		        }
			}
		}
	}

	/**
	 * Steps 1 to 4 run in the first branch: step 1 plays KAGEBUNSHIN, steps 2 to 4 play PREP, and
	 * step 4 also plays READY and sets isCharged. Steps 5 and 6 run in the second branch: 5 plays
	 * PREP, and 6 sets isOverCharged and calls startReady. Once overcharged, further calls only
	 * clear isInitialized.
	 */
	private void startCharge()
	{
        // Clearing the baseline means the reading after a step only re-seeds it, so two shake
        // steps cannot come from back-to-back samples.
        isInitialized = false;
		if (!isCharged)
		{
			chargeCount++;
			setButtonImage();
			if (chargeCount == 1)
			{
				this.playSound(SoundManager.KAGEBUNSHIN);
			}
			else
			{
				this.playSound(SoundManager.PREP);
			}
			if (chargeCount == CHARGE_READY)
			{
				this.playSound(SoundManager.READY);
				isCharged = true;
			}
		}
		else if (!isOverCharged)
		{
			chargeCount++;
			setButtonImage();
			if (chargeCount >= OVERCHARGE_READY)
			{
				isOverCharged = true;
				startReady();
			}
			else
			{
				this.playSound(SoundManager.PREP);
			}
		}
	}
	
	/**
	 * Acts only at exactly step 6. The vibration pattern means 0 ms wait, 200 ms on, 200 ms off,
	 * repeating from index 0 until stopReady cancels it.
	 */
	private void startReady()
	{
		if (chargeCount == OVERCHARGE_READY)
		{
			if (hasVibrator)
			{
				long[] pattern = {0, 200, 200};
				vibrator.vibrate(pattern, 0);
			}
			
			// A thread is created only when none exists or the last one has finished; both loops
			// exit at their next check after isOverCharged goes false.
			if (quickFlashThread == null || quickFlashThread.getState() == Thread.State.TERMINATED)
			{
				quickFlashThread = new Thread(new Runnable()
				{
					public void run()
					{
						// Each pass turns the torch on and straight off, then sleeps 500 ms, so
						// the flash pulses at most about twice a second.
						while(isOverCharged)
						{
							flashOn();
							flashOff();
							try 
							{
								Thread.sleep(500);
								Thread.yield();
							} 
							catch (Exception e) 
							{}
						}
					}
				});
			}
			quickFlashThread.start();
			
			if (loopSoundThread == null || loopSoundThread.getState() == Thread.State.TERMINATED)
			{
				loopSoundThread = new Thread(new Runnable()
				{
					public void run()
					{
						while(isOverCharged)
						{
							// SoundManager plays each clip once, so the repeat every 1.9 s comes
							// from this loop.
							playSound(SoundManager.OVERCHARGE_READY);
							try
							{
								Thread.sleep(1900);
								Thread.yield();
							}
							catch (Exception e)
							{}
						}
					}
				});
			}
			loopSoundThread.start();
		}	
		
	}

	/**
	 * Resets the charge to zero and pauses shake input. isOverCharged is cleared first so both
	 * loops can exit; the joins then make the caller wait for them, which can take up to one sleep
	 * period, about 1.9 s for the sound loop.
	 */
	private void stopReady()
	{
		isCharged = false;
		isOverCharged = false;
		chargeCount = 0;
		isInitialized = false;
		
		isPaused = true;
		
		vibrator.cancel();
		if (resetAnimation)
		{
			resetAnimation = false;
			Handler handler = new Handler();
			// The animation is stopped after 7 s, the same length as the firing cooldown. Any
			// failure, such as the drawable no longer being an animation, is ignored.
			handler.postDelayed(new Runnable() 
			{
				public void run() 
				{
					try
					{
						AnimationDrawable frameAnimation = 
			                (AnimationDrawable) mainImageButton.getDrawable();
						frameAnimation.stop();
					}
					catch (Exception e)
					{}
					
				}
			}, 7000);
		}
		if (quickFlashThread != null)
		{
			try {
				quickFlashThread.join();
			} catch (InterruptedException e) {
			}
		}
		if (loopSoundThread != null)
		{
			try {
				loopSoundThread.join();
			} catch (InterruptedException e) {
			}
		}
	
	}
	
	/**
	 * Requires the cooldown to have passed and input not to be paused. After the shot, stopReady
	 * resets the charge and sets isPaused; the 4 s callback restores the grey button, re-enables
	 * shakes and turns the flash off. With no camera that callback is not posted, so isPaused
	 * stays set until onResume.
	 */
	private void startFiring()
	{
		if (System.currentTimeMillis() > earliestTimeToFire && !isPaused)
		{
			//Time to fire
			this.playSound(SoundManager.RASENSHURIKEN);
			
			// Example: a shot at t=10000 ms blocks any new shot until after t=17000 ms.
			earliestTimeToFire = System.currentTimeMillis() + 7000;
			
			//Stop the charge and pause charging
			stopReady();
			
			//Setup a handler to clean up all the leftover stuff
			if (mCamera != null)
			{
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {		
						setButtonImage();
						isPaused = false;
						flashOff();
					}
				}, 4000);
			}
		}
	}

	/**
	 * Stops the preview that flashOn started, together with the flash mode, so the next flashOn
	 * starts from a stopped camera.
	 */
	private void flashOff()
	{
		if (mCamera != null)
		{
			Camera.Parameters p = mCamera.getParameters();
			p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			mCamera.setParameters(p);
			mCamera.stopPreview();
		}
	}

	/**
	 * Rebinds the preview surface on every call. It then picks the first supported preview size,
	 * torch over plain flash-on, and the first available of auto, fixed, infinity and macro focus,
	 * before starting the preview that lights the flash.
	 */
	private void flashOn()
	{
		if (mCamera == null)
		{
			return;
		}
		try 
		{
			SurfaceView dummySurfaceView = (SurfaceView) this.findViewById(R.id.dummySurfaceView);
			surfaceHolder = dummySurfaceView.getHolder();
			surfaceHolder.addCallback(this);
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			mCamera.setPreviewDisplay(surfaceHolder);
		} 
		catch (IOException ex) 
		{
		}
        Camera.Parameters params = mCamera.getParameters();
        List<Camera.Size> previewSizes = params.getSupportedPreviewSizes();
        if( previewSizes != null ) 
        {
            Camera.Size previewSize = previewSizes.get( 0 );
            params.setPreviewSize(previewSize.width, previewSize.height );
        }
        // Flash modes are read from a fresh parameters object; only params receives the chosen
        // mode.
        List<String> flashModes = mCamera.getParameters().getSupportedFlashModes();
        if( flashModes != null ) 
        {
            if( flashModes.contains( Camera.Parameters.FLASH_MODE_TORCH ) ) 
            {
                params.setFlashMode( Camera.Parameters.FLASH_MODE_TORCH );
            }
            else if( flashModes.contains( Camera.Parameters.FLASH_MODE_ON ) ) 
            {
                params.setFlashMode( Camera.Parameters.FLASH_MODE_ON );
            }
        }
        List<String> focusModes = params.getSupportedFocusModes();
        if( focusModes != null ) 
        {
            if( focusModes.contains( Camera.Parameters.FOCUS_MODE_AUTO ) ) 
            {
                params.setFocusMode( Camera.Parameters.FOCUS_MODE_AUTO );
            }
            else if( focusModes.contains( Camera.Parameters.FOCUS_MODE_FIXED ) ) 
            {
                params.setFocusMode( Camera.Parameters.FOCUS_MODE_FIXED );
            }
            else if( focusModes.contains( Camera.Parameters.FOCUS_MODE_INFINITY ) ) 
            {
                params.setFocusMode( Camera.Parameters.FOCUS_MODE_INFINITY );
            }
            else if( focusModes.contains( Camera.Parameters.FOCUS_MODE_MACRO ) ) 
            {
                params.setFocusMode( Camera.Parameters.FOCUS_MODE_MACRO );
            }
        }
        mCamera.setParameters(params);
		mCamera.startPreview();
	}
	
    /**
     * Every sound goes through the current SoundManager, including calls from the sound loop
     * thread.
     */
    private void playSound(int sound) 
    {
    	soundManager.play(sound);
    }

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) 
	{
	}

	/**
	 * Rebinds the camera preview once the surface exists, since setPreviewDisplay in initCamera
	 * can run before the surface is ready.
	 */
	public void surfaceCreated(SurfaceHolder holder) 
	{
		surfaceHolder = holder;
		try 
		{
			if (mCamera != null)
			{
				mCamera.setPreviewDisplay(surfaceHolder);
			}
		} 
		catch (IOException exception) {}		
	}

	/**
	 * The preview is stopped along with the surface, so it does not keep drawing to a destroyed
	 * surface.
	 */
	public void surfaceDestroyed(SurfaceHolder holder) 
	{
		if (mCamera != null)
		{
			mCamera.stopPreview();
		}
		surfaceHolder = null;
	}
}
