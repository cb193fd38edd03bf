package com.dorbeno.j2me.lib.snd;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import com.dorbeno.j2me.lib.sys.Application;

//-----------------------------------------------------------------
public class SoundBank {

    public static final int cNumSFXStreams = 8;
    public static final int cDefaultVolume = 100;
    // The number of channels we'll use: 0=Left 1=Right.
    private static final int channelNum = 2;
    private static final int channelLeft = 0;
    private static final int channelRight = 1;

    private static SoundBank instance = null;

    public static boolean soundEnabled = true;    // Music and SFX enabled?

    private static int musicNumFiles = 0;
    private static int musicCurrent = -1;
    private static int musicVolume;
    private static boolean musicPaused;
    private static boolean musicLooping;

    // The music files we can choose from.
    private static int[] musicFiles;

    private static int sfxNumFiles = 0;

    // The sound fx files we can choose from.
    private static int[] sfxFiles;

    // The currently assigned stream IDs for each playing sound effect.
    private static int[] sfxStreamID;

    // The assigned sound IDs for each loaded sound effect.
    // These are returned by sfxPool.load() in sfxLoad().
    private static int[] sfxSoundID;

    // The volume(s) for each sound effect.
    // Container dim1 splits these into: 0=Left 1=Right channels.
    private static int[][] sfxVolume;

    // The rate for each sound effect.
    private static int[] sfxRate;

    private static boolean[] sfxPaused;

    // Whether a sound effect is repeating.
    private static boolean[] sfxLooping;
    // Temporary record for saving/restoring looping values.
    private static boolean[] sfxSavedLooping;
    private static int sfxSavedLoopsCallCount = 0;

    // How long to fade in and out an sfx stream (0=cut/instant).
    private static int[] sfxFadeTimeTotal;

    // How long the current fade-in/out timer is at.
    private static int[] sfxFadeTimeCurrent;

    // Whether the current fade timer is fading out or in.
    private static boolean[] sfxFadingOut;

    // The play time of a sound effect in 16.16 fixed-point seconds (0=unknown).
    private static int[] sfxPlayDuration;

    // How long each sfx has been playing for.
    private static int[] sfxPlayTimer;

    // Whether a sound effect is playing (non-looping only).
    private static boolean[] sfxPlaying;

    // Android sound bank.
    private static MediaPlayer musicPlayer = null;    // Streaming music player.
    private static SoundPool sfxPool = null;        // Sound effects pool.
    //------------------------------------------------------

    // Allow the application to specify the list of music files we can play.
    public static void musicSetFiles(int [] files) {
        // The first time this is called causes SoundBank to auto-instantiate.
        if(instance==null) {instance = new SoundBank();}

        musicFiles = files;
        musicVolume = cDefaultVolume;
        musicCurrent = -1;
        musicPaused = false;
        musicLooping = false;

        // files must not be null; its length fixes how many music indices are valid.
        musicNumFiles = musicFiles.length;
        for(int i=0; i<musicNumFiles; i++) {
            }
    }

    // Same as musicSetFiles(), but for sound effect files.
    // Dynamically scales arrays based on how many files we hand to it.
public static void sfxSetFiles(int[] files) {
    // The first time this is called causes SoundBank to auto-instantiate.
    if(instance==null) {instance = new SoundBank();}

    sfxFiles = files;
    sfxNumFiles = sfxFiles.length;

    // The maximum number of audio streams (sfx play simultaneously).
    // This is set to cNumSFXStreams.
    sfxPool = new SoundPool(cNumSFXStreams, AudioManager.STREAM_MUSIC, 0);

    // Set to the number of currently playing stream IDs for this sound.
    sfxStreamID = new int[sfxNumFiles];

    // Set to the total number of loaded sound effect IDs.
    sfxSoundID = new int[sfxNumFiles];

    // Set up sound effect L & R channel volumes.
    sfxVolume = new int[sfxNumFiles][channelNum];
    sfxRate = new int[sfxNumFiles];
    sfxPaused = new boolean[sfxNumFiles];
    sfxLooping = new boolean[sfxNumFiles];
    sfxSavedLooping = new boolean[sfxNumFiles];
    sfxFadeTimeTotal = new int[sfxNumFiles];
    sfxFadeTimeCurrent = new int[sfxNumFiles];
    sfxFadingOut = new boolean[sfxNumFiles];

    // Used for non-looping sound effects: set to how long (16.16 fixed-point
    // seconds) a sfx takes to fully play so we can continue checking until done.
    sfxPlayDuration = new int[sfxNumFiles];
    sfxPlayTimer = new int[sfxNumFiles];
    sfxPlaying = new boolean[sfxNumFiles];

    // Preload all sfx, and assign initial values.
    for(int i = 0; i<sfxNumFiles; i++) {
        // Load each individual sound effect.
        sfxLoad(i);
        sfxStreamID[i] = 0;    // Assigned on play.
        sfxVolume[i][channelLeft] = sfxVolume[i][channelRight] = 0;
        // Rates are 16.16 fixed point, the same format sfxSetRate converts.
        sfxRate[i] = 0x10000;    // 0x10000 = 65536 = 1.0 = 100%
        sfxPaused[i] = false;    // Pause state.
        sfxLooping[i] = false;    // Will match param settings on play.
        sfxSavedLooping[i] = false;
        sfxFadeTimeTotal[i] = 0;
        sfxPlayDuration[i] = 0;
        sfxPlayTimer[i] = 0;
        sfxPlaying[i] = false;
        }
    }// End sfxSetFiles()

    /**
     * Call after sfxSetFiles(), since it fills sfxPlayDuration for the current sfxFiles. Any
     * exception ends the loop, and the rest of the durations stay 0.
     */
    public static void sfxGetDurations(Application app) {
        // Query Android for the real-time duration of each sfx audio file.
        // Android reports milliseconds, so we convert them into 16.16
        // fixed-point seconds.
        try {
            MediaPlayer mp = new MediaPlayer();

            for(int i=0; i<sfxNumFiles; ++i) {
                // Request the audio file descriptor to the sfx chosen from the
                // main application class (not SoundBank class) so we have
                // access to the activity in order for this to work.
                AssetFileDescriptor afd = app.getResources().openRawResourceFd(sfxFiles[i]);

                // With no descriptor the duration stays 0, meaning unknown, so sfxPlayStereo will
                // not track that sound's play time.
                if(afd != null) {
                    // Turn on but don't play sound.
                    mp.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(),afd.getLength());
                    afd.close();
                    mp.prepare();
                    // Shifting before dividing keeps the fraction, so 1500 ms becomes
                    // (1500<<16)/1000 = 98304, which is 1.5 in 16.16. This holds only for
                    // durations under 32768 ms; at that length the shift overflows int.
                    sfxPlayDuration[i] = (mp.getDuration()<<16)/1000;
                    }
                // Reset returns the player to idle so setDataSource can be called again for the
                // next file; it also runs when no descriptor was opened.
                mp.reset();
                }// End for(i)
            mp.release();
        }
        catch(Exception ERROR) {
            }
    }// End sfxGetDurations()

    // Load the music file into memory to prepare it for streaming.
    public static boolean musicLoad(int idx) {
        try{
        if(musicPlayer != null){
            // Release the previous song if applicable.
            musicPlayer.reset();
            musicPlayer.release();
            musicPlayer = null;
            }

        // Turn on but don't play sound.
        musicPlayer = MediaPlayer.create(Application.instance, musicFiles[ idx ] );

        musicCurrent = idx;
        return(true);
        }
        catch(IllegalArgumentException ERROR) {
            }
        catch(Exception ERROR) {
            }
        // -1 marks that no music is loaded, so the next musicPlay() tries to load again.
        musicCurrent = -1;
        return(false);
    }// End musicLoad()

    // Load the sound effect file into memory to prepare it for playing.
public static boolean sfxLoad(int idx) {
    try {
        // A stored sound ID of 0 makes sfxPlayStereo skip playback for this index.
        sfxSoundID[idx] = sfxPool.load(Application.instance, sfxFiles[ idx ], 0);
        return(true);
        }
    catch(IllegalArgumentException ERROR) {
        }
    catch(Exception ERROR) {
        }
    return(false);
    }// End sfxLoad()

    public static void shutdown() {
        if(musicPlayer != null) {
            // Stop and release the streaming music player.
            musicPlayer.stop();
            musicPlayer.reset();
            musicPlayer.release();
            musicPlayer = null;
        }
        if(sfxPool != null) {
            for(int i=0; i<sfxNumFiles; i++) {
                if(sfxStreamID[i] != 0) {
                    // Streams are ended by switching off looping and muting them rather than
                    // stopping them.
                    sfxPool.setLoop(sfxStreamID[i],0);
                    sfxPool.setVolume(sfxStreamID[i],0,0);
                    }
                }
            sfxPool.release();
            sfxPool = null;
            sfxSoundID = null;
            // After this the stream and sound ID arrays are null; methods that check sfxPool first
            // return without touching them.
            sfxStreamID = null;
            }

        musicCurrent = -1;
        Application.gc();
    }// End shutdown()

    public static int musicGetCurrent() {
        return(musicCurrent);
        }
    public static int musicGetVolume() {
        return(musicVolume);
        }

    public static void musicPlay(int idx, boolean loop, int vol) {
    if(soundEnabled) {
        // Replaying the current index skips the reload and calls start() on the existing player.
        if(musicCurrent != idx) {
            // Load specified music if not already. No need to unload the
            // previous music first since musicLoad() will release it for us.
            musicLoad(idx);
            }
        if(musicPlayer == null) {return;}

        // Play the selected music.
        musicPlayer.start();
        musicPlayer.setLooping(loop);

        // Scale to a valid range.
        float fVol = (vol==100 ? 1.0f : (float)vol * 0.01f);
        musicPlayer.setVolume(fVol,fVol);

        // Store all of the music data.
        musicCurrent = idx;
        musicVolume = vol;
        musicPaused = false;
        musicLooping = loop;
        }
    }// End musicPlay()

    public static void sfxPlay(int idx, boolean loop, int vol, int fade) {
        sfxPlayStereo(idx,loop,vol,vol,fade);
        }

    // Play the specified sound effect.
public static void sfxPlayStereo(int idx, boolean loop, int volL, int volR, int fade) {
    // Volumes are clamped to 0..100 before they become 0.0..1.0 gains.
    if(volL < 0) {volL = 0;}
    else if(volL > 100) {volL = 100;}
    if(volR < 0) {volR = 0;}
    else if(volR > 100) {volR = 100;}

    if(soundEnabled && sfxPool != null) {
        // Get the sound ID assigned when the sound was loaded
        // so we can reference this unique sound effect by playing it.
        int uniqueID = sfxSoundID[idx];

        if(uniqueID != 0) {
            // Looping is switched off on the old stream before it is muted, so a replaced looping
            // stream cannot go on repeating silently.
            if(sfxLooping[idx] && sfxStreamID[idx] != 0) {
                // The old sound is set to loop, so turn off its looping.
                // Don't change the real state; we'll set that afterwards.
                sfxPool.setLoop(sfxStreamID[idx],0);
                }

            // Always mute any existing stream of this sound effect
            // so we only ever have one instance of each one playing.
            sfxPool.setVolume(sfxStreamID[idx],0,0);

            // Store the target volumes; when fading in, start silent and
            // let process() raise the volume over the fade time.
            sfxVolume[idx][channelLeft] = volL;
            sfxVolume[idx][channelRight] = volR;
            sfxFadeTimeTotal[idx] = fade;
            // sfxVolume keeps the target, but play starts at 0 and process() raises it over the
            // fade.
            if(fade > 0) {
                sfxFadeTimeCurrent[idx] = 0;
                sfxFadingOut[idx] = false;
                volR = volL = 0;
                }

            float fVolL = (float)volL * 0.01f;
            float fVolR = (float)volR * 0.01f;
            boolean doloop;
            if (loop)
                doloop = true;
            else
                doloop = false;
            // A loop count of -1 repeats without end; looping streams also get priority 1 against
            // 0 for one-shots.
            if(doloop) {
                // Note: If the specified loop count is -1, the sound will
                // be repeated indefinitely.
                sfxStreamID[idx] = sfxPool.play(uniqueID,fVolL,fVolR,1,-1,1.0f);
                }
            else {
                sfxStreamID[idx] = sfxPool.play(uniqueID,fVolL,fVolR,0,0,1.0f);

                // Keep track of how long this sound effect plays,
                // if its duration is known.
                if(sfxPlayDuration[idx] != 0) {
                    sfxPlayTimer[idx] = 0;
                    sfxPlaying[idx] = true;
                    }
                }
            }

        // These flags are set even when the sound failed to load and nothing was played.
        sfxPaused[idx] = false;    // Pause state.
        sfxLooping[idx] = loop;
        }
    }// End sfxPlayStereo()

    // Stop the playing of music and set it so it can't be resumed.
    public static void musicStop() {
        // Setting -1 forces the next musicPlay() to reload, because a stopped MediaPlayer cannot
        // start again without being prepared.
        if(musicPlayer != null){musicPlayer.stop();}
        musicCurrent = -1;
        }

    // Stop the specified sound effect.
public static void sfxStop(int idx, int fade) {
    // With a fade the stream keeps playing; process() stops it once the fade time has run out.
    if(fade > 0) {
        // Fade the sound out before stopping it.
        sfxFadeTimeTotal[idx] = fade;
        sfxFadeTimeCurrent[idx] = 0;
        sfxFadingOut[idx] = true;
        }
    else if(sfxPool != null && sfxStreamID[idx] != 0) {
        // Turn looping off and set the volume to 0 to
        // terminate a sound that's currently playing.
        sfxPool.setLoop(sfxStreamID[idx],0);
        sfxPool.setVolume(sfxStreamID[idx],0,0);
        // A stream ID of 0 means no stream, and the other methods check for it before calling the
        // pool.
        sfxStreamID[idx] = 0;
        // Cancel a non-looping sound effect.
        sfxPlaying[idx] = false;
        }
    }// End sfxStop()

    public static void sfxStopAll() {
    if(sfxPool != null) {
        for(int i = 0; i < sfxNumFiles; i++) {
            if(sfxStreamID[i] != 0) {
                // Prevent sounds from looping past this point and mute them.
                sfxPool.setLoop(sfxStreamID[i],0);
                sfxPool.setVolume(sfxStreamID[i],0,0);
                sfxStreamID[i] = 0;
                sfxPlaying[i] = false;
                }
            }
        }
    }// End sfxStopAll()

    // Pause/resume the specified sound effect.
public static void sfxPause(int idx, boolean pause) {
    if(sfxPool != null && sfxStreamID[idx] != 0) {
        if(pause) sfxPool.pause(sfxStreamID[idx]);
        else sfxPool.resume(sfxStreamID[idx]);
        sfxPaused[idx] = pause;
        }
    }// End sfxPause()

    public static boolean sfxIsPaused(int idx) {
        return(sfxPaused[idx]);
        }

public static boolean sfxIsLooping(int idx) {
    // A loop flag counts only while a stream is still assigned, so a stopped sound reads as not
    // looping.
    return(sfxLooping[idx] == true && sfxStreamID[idx] != 0);
    }

    public static boolean sfxIsFadingIn(int idx) {
        return(sfxFadeTimeTotal[idx] > 0 && sfxFadingOut[idx] == false);
        }
public static boolean sfxIsFadingOut(int idx) {
    return(sfxFadeTimeTotal[idx] > 0 && sfxFadingOut[idx] == true);
    }

    public static boolean sfxIsPlaying(int idx) {
        return(sfxPlaying[idx]);
        }

public static void musicSetVolume(int vol) {
    musicVolume = vol;
    if(musicPlayer != null) {
        float fVol = (vol==100 ? 1.0f : (float)vol * 0.01f);
        musicPlayer.setVolume(fVol,fVol);
        }
    }// End musicSetVolume()

public static void sfxSetVolume(int idx, int vol) {
    sfxSetVolumeStereo(idx, vol, vol);
    }// End sfxSetVolume()

public static void sfxSetVolumeStereo(int idx, int volL, int volR) {
    if(volL < 0) {volL = 0;}
    else if(volL > 100) {volL = 100;}
    if(volR < 0) {volR = 0;}
    else if(volR > 100) {volR = 100;}

    // With no active stream the call is ignored, and the stored target volume is left unchanged.
    if(sfxPool != null && sfxStreamID[idx] != 0) {
        sfxVolume[idx][channelLeft] = volL;
        sfxVolume[idx][channelRight] = volR;

        // If there's no fade period, apply the stereo volume now.
        // Otherwise, process() applies it while fading.
        if(sfxFadeTimeTotal[idx] == 0) {
            float fVolL = (float)volL * 0.01f;
            float fVolR = (float)volR * 0.01f;
            sfxPool.setVolume(sfxStreamID[idx],fVolL,fVolR);
            }
        }
    }

public static void sfxSetRate(int idx, int rate) {
    if(sfxPool != null && sfxStreamID[idx] != 0) {
        sfxRate[idx] = rate;
        // The rate is 16.16 fixed point: 0x10000 plays at normal speed and 0x8000 at half speed.
        sfxPool.setRate(sfxStreamID[idx],(float)rate * (1.0f/65536.0f));
        }
    }// End sfxSetRate()

public static void sfxSaveLoops() {
    }

public static void sfxRestoreLoops() {
    }

public static void sfxClearSavedLoops() {
    // Wipe out all existing loop-save states.
    for(int i=0; i<sfxNumFiles; i++) {sfxSavedLooping[i] = false;}
    sfxSavedLoopsCallCount = 0;
    }

public static void enableSound(boolean en) {
    soundEnabled = en;
    // Disabling sound also stops anything already playing, and musicPlay/sfxPlayStereo do nothing
    // until it is enabled again.
    if(soundEnabled == false) {
        musicStop();
        sfxStopAll();
        }
    }// End enableSound()

public static void process() {
    // Update play timers of non-looping sounds and apply the volume
    // of sounds during fade ins/outs.

    // The frame delta time used for all timers.
    int fpDeltaTime = Application.fp_deltatime;

    // Call once per frame; all timers advance by Application.fp_deltatime, in the same 16.16 units
    // as the durations.
    for(int i=0; i<sfxNumFiles; ++i) {
        // Non-looping sfx are the only ones we need to worry about.
        if(sfxPlaying[i]) {
            // Keep a timer going for each sound, adding the time if
            // it's started playing, and cancelling the sound if the
            // timer meets the length it takes to fully play that sfx.
            sfxPlayTimer[i] += fpDeltaTime;
            // Play time and duration are both 16.16 seconds, so a 98304 (1.5 s) sound clears
            // sfxPlaying on the first frame whose total reaches 1.5 s.
            if(sfxPlayTimer[i] >= sfxPlayDuration[i]) {
                sfxPlayTimer[i] = 0;
                sfxPlaying[i] = false;
                }
            }

        // A nonzero total marks an active fade; setting it to 0 is what ends the fade for later
        // frames.
        if(sfxFadeTimeTotal[i] > 0) {
            if(sfxFadingOut[i] == true) {
                sfxFadeTimeCurrent[i] += fpDeltaTime;
                if(sfxFadeTimeCurrent[i] >= sfxFadeTimeTotal[i]) {
                    // Cancel sound completely.
                    sfxFadeTimeTotal[i] = 0;
                    sfxStop(i,0);
                    }
                else {
                    // Scale the volume by the amount of fading remaining.
                    float fVol = 1.0f - (float)sfxFadeTimeCurrent[i] / (float)sfxFadeTimeTotal[i];
                    float fVolL = fVol, fVolR = fVol;
                    // At 100 this is skipped and fVol is used directly, which equals 100 * fVol *
                    // 0.01.
                    if(sfxVolume[i][channelLeft] < 100) {
                        fVolL = (float)sfxVolume[i][channelLeft] * fVol * 0.01f;
                        }
                    if(sfxVolume[i][channelRight] < 100) {
                        fVolR = (float)sfxVolume[i][channelRight] * fVol * 0.01f;
                        }
                    sfxPool.setVolume(sfxStreamID[i],fVolL,fVolR);
                    }
                }

            // Normal fade in.
            else {
                sfxFadeTimeCurrent[i] += fpDeltaTime;
                if(sfxFadeTimeCurrent[i] >= sfxFadeTimeTotal[i]) {
                    // Turn off fader completely.
                    sfxFadeTimeTotal[i] = 0;
                    float fVolL = 1.0f, fVolR = 1.0f;
                    if(sfxVolume[i][channelLeft] < 100) {
                        fVolL = (float)sfxVolume[i][channelLeft] * 0.01f;
                        }
                    if(sfxVolume[i][channelRight] < 100) {
                        fVolR = (float)sfxVolume[i][channelRight] * 0.01f;
                        }
                    sfxPool.setVolume(sfxStreamID[i],fVolL,fVolR);
                    }
                else {
                    // The ramp runs from 0 up to the stored target, which sfxPlayStereo set while
                    // starting the stream silent.
                    float fVol = (float)sfxFadeTimeCurrent[i] / (float)sfxFadeTimeTotal[i];
                    float fVolL = fVol, fVolR = fVol;
                    if(sfxVolume[i][channelLeft] < 100) {
                        fVolL = (float)sfxVolume[i][channelLeft] * fVol * 0.01f;
                        }
                    if(sfxVolume[i][channelRight] < 100) {
                        fVolR = (float)sfxVolume[i][channelRight] * fVol * 0.01f;
                        }
                    sfxPool.setVolume(sfxStreamID[i],fVolL,fVolR);
                    }
                }// End normal fading
            }// End if(sfxFadeTimeTotal > 0)
        }// End for(sfxNumFiles)
    }// End process()
//--------------------
}
