/*
 * Loads five sound clips into a SoundPool and plays them by the public constants, scaled to the
 * current music-stream volume. The constructor loads every clip up front and records each
 * constant's pool ID in a SparseIntArray; play looks that ID up and plays the clip once. release
 * frees the pool, and a later play rebuilds it.
 */
package com.renlanex.rasenshuriken;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseIntArray;

public class SoundManager 
{
    private SoundPool soundPool;
    private SparseIntArray soundPoolMap;
    private Context context;
    public final static int PREP = 1;
    public final static int READY = 2;
    public final static int OVERCHARGE_READY = 3;
    public final static int RASENSHURIKEN = 4;
    public final static int KAGEBUNSHIN = 5;
    
	public SoundManager (Context context)
	{
		this.context = context;
		
        initSounds();
	}
	
    private void initSounds() 
    { 
        // At most 5 streams play at once on the music stream. Loading is asynchronous, so a play
        // right after construction may find a clip not yet ready.
        soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 100); 
        soundPoolMap = new SparseIntArray(); 
        // Each load returns the pool's sound ID, stored under the matching constant; a constant
        // with no entry would look up ID 0.
        soundPoolMap.put(PREP, soundPool.load(this.context, R.raw.rasengan_prep, 2));
        soundPoolMap.put(READY, soundPool.load(this.context, R.raw.ready, 2));
        soundPoolMap.put(OVERCHARGE_READY, soundPool.load(this.context, R.raw.rasenshuriken_continuous, 1));
        soundPoolMap.put(RASENSHURIKEN, soundPool.load(this.context, R.raw.rasenshuriken_explosion, 1));
        soundPoolMap.put(KAGEBUNSHIN, soundPool.load(this.context, R.raw.kagebunshin, 1));
    } 
    
    private void playSound(int sound) 
    { 
    	if (soundPool == null)
    	{
    		initSounds();
    	}
		AudioManager mgr = (AudioManager)this.context.getSystemService(Context.AUDIO_SERVICE);
		float streamVolumeCurrent = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
		float streamVolumeMax = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Example: music volume 6 of 15 gives 0.4 for both channels.
		float volume = streamVolumeCurrent / streamVolumeMax;
        // Priority 1 and loop 0 play the clip once with no repeat, and a rate of 1 plays it at
        // normal speed.
        soundPool.play(soundPoolMap.get(sound), volume, volume, 1, 0, 1f); 
    } 
    
    public void play(int sound)
    {
    	playSound(sound);
    }
    
    /**
     * Nulling the pool lets playSound detect the release and reload every clip.
     */
    public void release()
    {
		if (soundPool != null)
		{
			soundPool.release();
			soundPool = null;
		}
    }

}
