/*
 * Robolectric tests that drive the launcher activity through button taps, fake accelerometer and
 * proximity readings, and lifecycle calls, then check its image, sounds, vibration, camera
 * settings and sensor listeners. Every test starts from launch and ends in leave. Private fields
 * of Main and SoundManager are read by reflection, so renaming mCamera, soundManager, soundPool,
 * isOverCharged or the two thread fields breaks these tests. Some tests sleep on the wall clock
 * because the flash and looping-sound threads run outside the main looper that Robolectric idles.
 */
package com.renlanex.rasenshuriken;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Looper;
import android.os.Vibrator;
import android.view.SurfaceView;
import android.widget.ImageButton;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainTest
{
	/**
	 * Shadow sensors are kept as fields so the same instances can be registered with the manager,
	 * checked for listeners and named as the source of fake events.
	 */
	private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
	private final Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
	private ActivityController<? extends Main> controller;
	private Main main;
	private ShadowSensorManager sensors;
	private ImageButton button;

	/** Starts the activity that the manifest gives the launcher, as Android does. */
	@Before
	public void launch() throws Exception
	{
		Context app = RuntimeEnvironment.getApplication();
		// The class comes from the manifest's launcher intent, so asSubclass throws
		// ClassCastException if the manifest launches anything other than Main or a subclass.
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		controller = Robolectric.buildActivity(
				Class.forName(launcher.getComponent().getClassName()).asSubclass(Main.class), launcher);
		main = controller.get();
		sensors = shadowOf((SensorManager) main.getSystemService(Context.SENSOR_SERVICE));
		// Both sensors are added before setup, which runs create, start and resume, so they are
		// already present when the activity goes through those steps.
		sensors.addSensor(accelerometer);
		sensors.addSensor(proximity);
		controller.setup();
		button = main.findViewById(R.id.mainImageButton);
	}

	@After
	public void leave()
	{
		// Pausing first lets the activity release what it holds, so nothing carries over into the
		// next test.
		controller.pause().stop().destroy();
	}

	@Test
	public void launchShowsIdleImageAndOpensSensorsCameraAndMusicVolume()
	{
		assertImage(R.drawable.charge0, Color.DKGRAY);
		assertTrue(sensors.hasListener(main, accelerometer));
		assertTrue(sensors.hasListener(main, proximity));
		SurfaceView surface = main.findViewById(R.id.dummySurfaceView);
		// The camera preview must be attached to the holder of the layout's dummy surface view.
		assertSame(surface.getHolder(), shadowOf(camera()).getPreviewDisplay());
		assertEquals(AudioManager.STREAM_MUSIC, main.getVolumeControlStream());
	}

	/** Another app holds the camera, so opening it throws, as it does on a device. */
	@Implements(Camera.class)
	public static class ShadowCameraInUse extends ShadowCamera
	{
		@Implementation
		protected static Camera open()
		{
			// Every Camera.open() call in this test fails, so the activity must cope with having
			// no camera.
			throw new RuntimeException("Fail to connect to camera service");
		}
	}

	@Test
	@Config(shadows = ShadowCameraInUse.class)
	public void cameraHeldElsewhereStillStartsAndOverchargesWithoutTheFlash() throws Exception
	{
		// A failed open leaves mCamera null, yet the idle image still appears.
		assertNull(camera());
		assertImage(R.drawable.charge0, Color.DKGRAY);
		overcharge();
		// Gives the flash thread time to run against the missing camera before its liveness is
		// checked.
		Thread.sleep(200);
		// A crash in the flash loop would end its thread, and on a device the app.
		assertTrue(((Thread) ReflectionHelpers.getField(main, "quickFlashThread")).isAlive());
	}

	@Test
	public void tapsChargeWithImagesAndSounds()
	{
		// Tap one shows charge1 and plays kagebunshin; taps two and three play rasengan_prep, two
		// in all; tap four stays on charge3 and plays ready once, and kagebunshin stays at one
		// play.
		button.performClick();
		assertImage(R.drawable.charge1, Color.DKGRAY);
		assertEquals(1, plays(R.raw.kagebunshin));
		assertEquals(0, plays(R.raw.rasengan_prep));
		button.performClick();
		assertImage(R.drawable.charge2, Color.DKGRAY);
		button.performClick();
		assertImage(R.drawable.charge3, Color.DKGRAY);
		assertEquals(2, plays(R.raw.rasengan_prep));
		assertEquals(0, plays(R.raw.ready));
		button.performClick();
		assertImage(R.drawable.charge3, Color.DKGRAY);
		assertEquals(1, plays(R.raw.ready));
		assertEquals(1, plays(R.raw.kagebunshin));
	}

	@Test
	public void shakesInXOrYChargeAndTheNextReadingIsANewBaseline()
	{
		// The first reading is only a baseline; a change of 4.4 in X does not charge, nor does 20
		// in Z, but 4.5 in Y does, so the threshold lies between 4.4 and 4.5 in X or Y.
		shake(0f, 0f, 0f);
		shake(4.4f, 0f, 0f);
		shake(4.4f, 0f, 20f);
		assertImage(R.drawable.charge0, Color.DKGRAY);
		shake(4.4f, 4.5f, 20f);
		assertImage(R.drawable.charge1, Color.DKGRAY);
		// After a charge this reading only sets a new baseline, though it differs by 4.4 and 4.5,
		// so it leaves the image unchanged.
		shake(0f, 0f, 0f);
		assertImage(R.drawable.charge1, Color.DKGRAY);
		shake(4.5f, 0f, 0f);
		assertImage(R.drawable.charge2, Color.DKGRAY);
	}

	@Test
	public void sixthChargeOverchargesWithAnimationVibrationFlashAndLoopingSound() throws Exception
	{
		Camera.Parameters parameters = camera().getParameters();
		// Only fixed focus is supported, so overcharging must fall back to it.
		shadowOf(parameters).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_FIXED);
		overcharge();
		button.performClick();
		// Runs UI work posted within 100 ms of the extra tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(Color.BLACK, ((ColorDrawable) button.getBackground()).getColor());
		assertTrue(((AnimationDrawable) button.getDrawable()).isRunning());
		// Pattern {0, 200, 200} with repeat index 0 means no delay, then 200 ms on and 200 ms off,
		// looping from the start.
		assertArrayEquals(new long[] {0, 200, 200}, vibrator().getPattern());
		assertEquals(0, vibrator().getRepeat());
		// The looping sound plays on its own thread, so real time must pass for it to repeat at
		// least twice.
		Thread.sleep(2500);
		// Reads the sounds once pausing has joined the threads that play them.
		SoundPool pool = soundPool();
		controller.pause();
		assertTrue(shadowOf(pool).getResourcePlaybacks(R.raw.rasenshuriken_continuous).size() >= 2);
		assertEquals(4, shadowOf(pool).getResourcePlaybacks(R.raw.rasengan_prep).size());
		assertEquals(Camera.Parameters.FOCUS_MODE_FIXED, parameters.getFocusMode());
		assertEquals(320, parameters.getPreviewSize().width);
	}

	@Test
	public void nearHandFiresWhenOverchargedAndIdlesFourSecondsLater()
	{
		overcharge();
		// The threads are taken before firing so their state can still be checked after the fields
		// change.
		Thread flash = ReflectionHelpers.getField(main, "quickFlashThread");
		Thread loop = ReflectionHelpers.getField(main, "loopSoundThread");
		// 1.9 is below the limit of two, so this reading fires.
		near(1.9f);
		assertEquals(1, plays(R.raw.rasenshuriken_explosion));
		assertTrue(vibrator().isCancelled());
		assertFalse(flash.isAlive());
		assertFalse(loop.isAlive());
		Camera.Parameters parameters = camera().getParameters();
		// Turning the torch on by hand shows that the reset four seconds after firing switches the
		// flash off.
		parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertImage(R.drawable.charge0, Color.DKGRAY);
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, parameters.getFlashMode());
		button.performClick();
		assertImage(R.drawable.charge1, Color.DKGRAY);
	}

	@Test
	public void proximityDoesNothingUnlessOverchargedAndNearerThanTwo()
	{
		// Five taps stop one short of overcharging, so a reading of zero does nothing; after the
		// sixth tap a reading of exactly 2 still does nothing.
		tap(5);
		near(0f);
		assertEquals(0, plays(R.raw.rasenshuriken_explosion));
		button.performClick();
		near(2f);
		assertTrue(overcharged());
	}

	@Test
	public void secondFireWaitsSevenSeconds() throws Exception
	{
		overcharge();
		near(0f);
		// The cooldown runs on the wall clock, not on the looper's fake time.
		long fired = System.currentTimeMillis();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		overcharge();
		near(0f);
		// Four seconds after the first fire, a second fire is still refused.
		assertTrue(overcharged());
		// Sleeps until one millisecond past seven seconds after the first fire, or not at all if
		// that has already passed.
		Thread.sleep(Math.max(0, fired + 7001 - System.currentTimeMillis()));
		near(0f);
		assertEquals(2, plays(R.raw.rasenshuriken_explosion));
	}

	@Test
	public void pauseReleasesEverythingAndResumeOpensItAgain()
	{
		Camera camera = camera();
		button.performClick();
		// Pausing must release the camera, drop the sound pool and unregister every listener.
		controller.pause();
		assertTrue(shadowOf(camera).isReleased());
		assertNull(soundPool());
		assertFalse(sensors.hasListener(main));
		controller.resume();
		// Resuming returns to the idle image, and the next tap counts as a first tap again on the
		// new pool.
		assertImage(R.drawable.charge0, Color.DKGRAY);
		assertTrue(sensors.hasListener(main, accelerometer));
		assertTrue(sensors.hasListener(main, proximity));
		assertFalse(shadowOf(camera()).isReleased());
		button.performClick();
		assertEquals(1, plays(R.raw.kagebunshin));
	}

	@Test
	public void flashPrefersTorchThenOnAndFocusPrefersAutoFixedInfinityMacro()
	{
		Camera.Parameters parameters = camera().getParameters();
		// Each row gives the supported flash modes, the supported focus modes and the expected
		// pair; row two has no flash modes, so the flash mode stays null.
		String[][] flash = {{"on", "torch"}, {"off", "on"}, {}, {}};
		String[][] focus = {{"macro", "fixed", "auto"}, {"macro", "infinity", "fixed"}, {"macro", "infinity"}, {"macro"}};
		String[][] chosen = {{"torch", "auto"}, {"on", "fixed"}, {null, "infinity"}, {null, "macro"}};
		for (int i = 0; i < chosen.length; i++)
		{
			shadowOf(parameters).setSupportedFlashModes(flash[i]);
			shadowOf(parameters).setSupportedFocusModes(focus[i]);
			// flashOn is private, so it is called by reflection against the changed parameters.
			ReflectionHelpers.callInstanceMethod(main, "flashOn");
			assertEquals(chosen[i][0], parameters.getFlashMode());
			assertEquals(chosen[i][1], parameters.getFocusMode());
		}
	}

	@Test
	public void soundsPlayAtTheMusicStreamsShareOfItsMaximumAndAfterRelease()
	{
		Context app = RuntimeEnvironment.getApplication();
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
		SoundManager sounds = new SoundManager(app);
		// play is called after release, so it must still produce a playback, and the pool is read
		// only afterwards.
		sounds.release();
		sounds.play(SoundManager.READY);
		SoundPool pool = ReflectionHelpers.getField(sounds, "soundPool");
		ShadowSoundPool.Playback playback = shadowOf(pool).getResourcePlaybacks(R.raw.ready).get(0);
		// The expected volume is the set level over the stream's maximum; with a maximum of 15,
		// for example, 6 gives 0.4.
		float share = 6f / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		assertEquals(share, playback.leftVolume, 0.001f);
		assertEquals(share, playback.rightVolume, 0.001f);
	}

	private void overcharge()
	{
		// Six taps is the first count that overcharges; five does not.
		tap(6);
	}

	private void tap(int times)
	{
		for (int i = 0; i < times; i++)
		{
			button.performClick();
		}
	}

	private void shake(float x, float y, float z)
	{
		// The event reaches every listener registered for the accelerometer, which includes the
		// activity.
		sensors.sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(accelerometer, new float[] {x, y, z}).build());
	}

	private void near(float distance)
	{
		sensors.sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(proximity, new float[] {distance}).build());
	}

	private void assertImage(int drawable, int background)
	{
		// Compares the resource the image was loaded from, not the drawable instance.
		assertEquals(drawable, shadowOf(button.getDrawable()).getCreatedFromResId());
		assertEquals(background, ((ColorDrawable) button.getBackground()).getColor());
	}

	private boolean overcharged()
	{
		return ReflectionHelpers.getField(main, "isOverCharged");
	}

	private Camera camera()
	{
		return ReflectionHelpers.getField(main, "mCamera");
	}

	private SoundPool soundPool()
	{
		// The pool is read on every call, so counts restart once pause and resume replace it, and
		// after a pause this returns null.
		return ReflectionHelpers.getField(ReflectionHelpers.getField(main, "soundManager"), "soundPool");
	}

	private int plays(int sound)
	{
		// Counts plays of one sound on the current pool only.
		return shadowOf(soundPool()).getResourcePlaybacks(sound).size();
	}

	private ShadowVibrator vibrator()
	{
		return shadowOf((Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE));
	}
}
