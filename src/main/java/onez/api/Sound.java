/*
 * Holds one shared SoundPool for short sound effects. init must run before load or play, because
 * both use the static instance that init creates.
 */
package onez.api;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

/**
 * 音效播放
 *
 */
public class Sound {
	public static int NEW_MSG = 1;
	public static int NEWS = 2;
	public static int NOTICE = 3;
	public static int QUAN = 4;

	private static Sound sound;
	private Context context;
    private SoundPool pool;

    public Sound(Context context) {
    	this.context = context;
    }

    public static void init(Context context){
    	if(sound==null){
    		sound = new Sound(context);
    		// Allows up to 10 streams at once, played on the system audio stream.
    		sound.pool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5); 
    	}
    }
    
    public static void load(int no,int raw_id){
    	// The no argument is ignored here, so play must be given the sound ID that the pool
    	// assigns to this sample.
    	sound.pool.load(sound.context, raw_id, 3);
    }
    
    public static void play(int no){
    	// Plays at full volume on both channels, with priority 1, no loop and normal rate.
    	sound.pool.play(no, 1, 1, 1, 0, 1);
    }
}
