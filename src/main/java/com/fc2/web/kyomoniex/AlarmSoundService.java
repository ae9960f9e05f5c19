/*
 * Plays queued earthquake alerts one entry at a time, first as a sound stage and then as a spoken
 * stage. Each onStartCommand intent is routed to an enqueue method. That method builds an
 * AlertPlayback, appends it to queue and calls startPlayback, and processQueue then moves a state
 * machine over the head of the queue by one step per call. Audio focus is requested before each
 * output starts, the stream volume is saved once and rescaled while focus is held, and it is
 * restored when focus is abandoned in normal ringer mode. A partial wake lock is held from
 * enqueueing until the S_FINALIZE countdown releases it and the service stops itself.
 */
package com.fc2.web.kyomoniex;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

import com.fc2.web.kyomoniex.quake.EewInfo;
import com.fc2.web.kyomoniex.quake.CancelQuakeAlert;
import com.fc2.web.kyomoniex.quake.HoleDetector;
import com.fc2.web.kyomoniex.quake.QuakeAlert;
import com.fc2.web.kyomoniex.quake.QuakeReport;

import java.io.Serializable;
import java.util.ArrayList;

public class AlarmSoundService extends Service implements 
        AudioManager.OnAudioFocusChangeListener {

    
    /**
     * Slope of the two lowest segments of the volume curve, set to 0.5 in the static block.
     */
    private static final double P20;
    
    /**
     * Slope of the middle segment, set to 1 in the static block.
     */
    private static final double P80;
    
    /**
     * Slope of the top segment, set to 2 in the static block.
     */
    private static final double P100;
    
    /**
     * State values for processQueue. S_INACTIVE is the only state isActive reports as idle, and it
     * decides whether a new head starts with sound, with voice, or is removed.
     */
    private static final int S_INACTIVE = 0;
    
    private static final int S_SOUND_START = 1;
    
    private static final int S_SOUND = 2;
    
    private static final int S_VOICE_START = 3;
    
    private static final int S_VOICE = 5;
    
    private static final int S_NEXT = 6;
    
    private static final int S_TIMEOUT = 9;
    
    private static final int S_SOUND2 = 10;
    
    private static final int S_SOUND3 = 11;
    
    private static final int S_FINALIZE = 12;
    
    /**
     * Intensity announced by the next enqueueExpectedIntensity call; it is static, so the 0 to 5
     * cycle carries across service instances.
     */
    private static int expectedIntensityIndex;
    
    int state;
    
    /**
     * Last focus value set by requestFocus, abandonFocus or onAudioFocusChange. Only
     * AUDIOFOCUS_GAIN counts as held in hasFocus, and AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK makes
     * applyVolume use the quiet level.
     */
    int focusState = AudioManager.AUDIOFOCUS_LOSS;
    
    private PowerManager.WakeLock wakeLock;
    
    private PowerManager powerManager;
    
    /**
     * Stream captured by saveVolume and written back by restoreVolume.
     */
    private int streamType;
    
    private int savedVolume;
    
    AudioManager audioManager;

    /**
     * AlertPlayback entries in arrival order. Index 0 is the entry processQueue is working on, and
     * it stays in the list until S_NEXT or S_TIMEOUT removes it.
     */
    ArrayList queue = new ArrayList();
    
    Handler handler;
    
    Runnable tickTask = new AlarmRunnable(this);
    
    /**
     * Set by the first startPlayback while idle and cleared only by stopPlayback, so later
     * enqueues do not post tickTask again.
     */
    boolean playing;
        
    /**
     * Retry budget for waiting on an output to start or on focus; it is set to 20 on entering
     * S_SOUND_START and S_VOICE, and each retry uses one step.
     */
    int remainingTicks;
    
    /**
     * Steps left in S_FINALIZE. It is set to 1, reaches 0 on the second step, where playback
     * stops, and reaches -1 on the third, where the service stops itself.
     */
    int shutdownCountdown;
    
    /**
     * Cleared only in onCreate and onDestroy, so saveVolume keeps the first level it captured
     * during the service's lifetime.
     */
    private boolean volumeSaved;
    
    /**
     * Last report passed to enqueueEarthquake that had a voice output; the next such report is
     * linked to it through setPrevious.
     */
    QuakeReport currentInfo;
    
    private static int doubleToFixed(double v) {
        // Converts to 16.16 fixed point, truncating toward zero; for example, 0.5 becomes 32768.
        return (int) (v * 65536);
    }
    
    private static int intToFixed(int v) {
        return v << 16;
    }
    
    private static int fixedToInt(int v) {
        // Rounds a non-negative 16.16 value to the nearest integer by adding one half before
        // shifting; for example, 2.5 (163840) becomes 3.
        return (v + 32768) >> 16;
    }
    
    // Piecewise linear volume curve in 16.16 fixed point, scaled to the stream's maximum
    private int calculateVolume(int volume, int maxVolume) {
        // The expression equals volume. The segments meet at y = 25 for x = 50 and at y = 50 for x
        // = 75, and they reach 100 at x = 100, so x is mapped onto 0 to 100 before scaling. With
        // maxVolume 15, x = 60 gives 35.0, which times 15 over 100 is 5.25 and rounds to 5; x =
        // 100 gives 15.
        int x = volume * 100 / 100;
        int y;
        if (x <= 25) {
            y = doubleToFixed(P20) * 
                    x + intToFixed(0);
        } else if (x <= 50) {
            y = doubleToFixed(P20) * 
                    x + intToFixed(0);
        } else if (x <= 75) {
            y = doubleToFixed(P80) * 
                    x + intToFixed(-25);
        } else {
            y = doubleToFixed(P100) * 
                    x + intToFixed(-100);
        }
        return fixedToInt(y * maxVolume / 100);
    }
    
    /**
     * Records the current level of the vibrator's stream once. Later calls do nothing while
     * volumeSaved is set, so restoreVolume returns to that first level.
     */
    private void saveVolume(AbstractVibrator vibrator) {
        if (!this.volumeSaved) {
            if (this.audioManager == null) {
                this.audioManager = (AudioManager) 
                    this.getSystemService(Context.AUDIO_SERVICE);
            }
            this.streamType = vibrator.streamType;
            this.savedVolume = this.audioManager.getStreamVolume(
                    this.streamType);
            this.volumeSaved = true;
        }
    }
    
    /**
     * Sets the stream to the vibrator's volume through calculateVolume, or to the level for 25
     * when focus is ducked. With maxVolume 15 the ducked level is 1.875, which rounds to 2.
     */
    private void applyVolume(AbstractVibrator vibrator) {
        if (this.audioManager == null) {
            this.audioManager = (AudioManager) 
                this.getSystemService(Context.AUDIO_SERVICE);
        }
        int maxVolume = this.audioManager.getStreamMaxVolume(
                vibrator.streamType);
        if (this.focusState != AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            this.audioManager.setStreamVolume(vibrator.streamType, 
                    calculateVolume(vibrator.getVolume(), maxVolume), 0);
        } else {
            this.audioManager.setStreamVolume(vibrator.streamType,
                    calculateVolume(25, maxVolume), 0);
        }
    }
    
    /**
     * True when an entry of type may replace a queued entry of targetType: equal types replace
     * each other, EEW info replaces any type, a cancel alert replaces a quake alert, and any type
     * replaces a test alert or a cancel alert.
     */
    private boolean canOverlap(int targetType, int type) {
        return targetType == type || type == TextToSpeechPlayer.SOURCE_EEW_INFO
            || targetType == TextToSpeechPlayer.SOURCE_TEST_ALERT
            || (targetType == TextToSpeechPlayer.SOURCE_QUAKE_ALERT
                    && type == TextToSpeechPlayer.SOURCE_CANCEL_ALERT)
            || targetType == TextToSpeechPlayer.SOURCE_CANCEL_ALERT;
    }
    
    /**
     * Asks for transient focus on the vibrator's stream. On success focusState becomes
     * AUDIOFOCUS_GAIN, and in normal ringer mode the volume is saved and then set; in other ringer
     * modes the stream level is left alone. When focus is denied it returns false and focusState
     * is unchanged.
     */
    private boolean requestFocus(AbstractVibrator vibrator) {
        if (this.audioManager == null) {
            this.audioManager = (AudioManager) 
                this.getSystemService(Context.AUDIO_SERVICE);
        }
        boolean requested = this.audioManager.requestAudioFocus(this,
                vibrator.streamType,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) 
            == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        if (requested) {
            this.focusState = AudioManager.AUDIOFOCUS_GAIN;
            if (getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                saveVolume(vibrator);
                applyVolume(vibrator);
            }
        }
        return requested;
    }
    
    /**
     * Returns true when no AudioManager has been obtained yet, since focus cannot have been
     * requested through it. The volume is restored only in normal ringer mode, which is the same
     * check requestFocus makes before changing it.
     */
    private boolean abandonFocus() {
        boolean abandoned = true;
        if (this.audioManager != null) {
            abandoned = AudioManager.AUDIOFOCUS_REQUEST_GRANTED == 
                this.audioManager.abandonAudioFocus(this);
            if (abandoned) {
                this.focusState = AudioManager.AUDIOFOCUS_LOSS;
                if (this.getRingerMode()
                        == AudioManager.RINGER_MODE_NORMAL) {
                    restoreVolume();
                }
            }
        }
        return abandoned;
    }
    
    private boolean hasFocus() {
        return this.focusState == AudioManager.AUDIOFOCUS_GAIN;
    }
    
    /**
     * Like the two queries below, this obtains the AudioManager lazily, so it works before any
     * focus request.
     */
    final int getRingerMode() {
        if (this.audioManager == null) {
            this.audioManager = (AudioManager) 
                this.getSystemService(Context.AUDIO_SERVICE);
        }
        return this.audioManager.getRingerMode();
    }
    
    final boolean isWiredHeadsetConnected() {
        if (this.audioManager == null) {
            this.audioManager = (AudioManager) 
                this.getSystemService(Context.AUDIO_SERVICE);
        }
        return this.audioManager.isWiredHeadsetOn();
    }
    
    final boolean isBluetoothA2dpConnected() {
        if (this.audioManager == null) {
            this.audioManager = (AudioManager) 
                this.getSystemService(Context.AUDIO_SERVICE);
        }
        return this.audioManager.isBluetoothA2dpOn();
    }
    
    private void restoreVolume() {
        if (this.volumeSaved) {
            if (this.audioManager == null) {
                this.audioManager = (AudioManager) 
                    this.getSystemService(Context.AUDIO_SERVICE);
            }
            this.audioManager.setStreamVolume(this.streamType, 
                    this.savedVolume, 0);
        }
    }
    
    /**
     * Moves the state machine one step for the head entry. The sound stage loops through
     * S_SOUND_START, S_SOUND, S_SOUND2 and S_SOUND3, so each ring takes four steps; the voice
     * stage runs S_VOICE_START, S_VOICE and S_NEXT. S_TIMEOUT removes the head, and S_FINALIZE
     * winds down once the queue is empty. The method is synchronized with the enqueue methods, so
     * the queue cannot change in the middle of a step.
     */
    final synchronized void processQueue() {
        AlertPlayback first = null;
        if (!this.queue.isEmpty()) {
            first = (AlertPlayback) this.queue.get(0);
        }
        switch (this.state) {
        case S_INACTIVE:
            if (first == null) {
                this.state = S_FINALIZE;
                this.shutdownCountdown = 1;
            } else if (first.soundOutput != null
                    && first.ringCount > 0) {
                // The output is reset only if focus is held or granted. The state moves on either
                // way, and S_SOUND_START tries for focus again.
                if (this.hasFocus() 
                        || this.requestFocus(first.soundOutput)) {
                    first.soundOutput.reset();
                }
                this.state = S_SOUND_START;
                this.remainingTicks = 20;
            } else if (first.voiceOutput != null) {
                if (this.hasFocus() 
                        || this.requestFocus(first.voiceOutput)) {
                    first.voiceOutput.reset();
                }
                this.state = S_VOICE_START;
            } else {
                // An entry with neither output drops focus and goes straight to S_TIMEOUT for
                // removal.
                if (this.hasFocus()) {
                    this.abandonFocus();
                }
                this.state = S_TIMEOUT;
            }
            break;
        case S_SOUND_START:
            // Waits up to 20 steps for the output to report that it has started, resetting it on
            // each step when focus is available. Once the budget runs out, focus is dropped and
            // the entry goes to S_TIMEOUT without its voice stage.
            if (this.hasFocus() && first.soundOutput.isStarted()) {
                // When neither condition holds, nothing is played this round, but S_SOUND still
                // counts the ring.
                if (first.soundOutput.hasPlaysLeft() || first.ready) {
                    // Sound plays in normal or vibrate mode. In silent mode it plays only when the
                    // setting allows it or audio goes to a wired or A2DP headset; otherwise the
                    // repeat is only counted.
                    if (this.getRingerMode() 
                            != AudioManager.RINGER_MODE_SILENT
                            || (AppConfig.soundsWhenVibratorOrSilent.isEnabled()
                                    || this.isWiredHeadsetConnected()
                                    || this.isBluetoothA2dpConnected())) {
                        first.soundOutput.play();
                    } else {
                        first.soundOutput.skipPlay();
                    }
                }
                this.state = S_SOUND;
            } else if (this.remainingTicks > 0) {
                if (this.hasFocus() 
                        || this.requestFocus(first.soundOutput)) {
                    first.soundOutput.reset();
                }
                this.remainingTicks--;
            } else {
                if (this.hasFocus()) {
                    this.abandonFocus();
                }
                this.state = S_TIMEOUT;
            }
            break;
        case S_SOUND:
            // One ring is used up, and the next two states are idle steps before the next ring or
            // the voice stage.
            first.ringCount--;
            this.state = S_SOUND2;
            break;
        case S_SOUND2:
            this.state = S_SOUND3;
            break;
        case S_SOUND3:
            if (first.ringCount > 0) {
                this.state = S_SOUND_START;
            } else {
                // After the last ring the sound output is stopped, and the same entry continues
                // with its voice stage.
                first.soundOutput.stop();
                this.state = S_VOICE_START;
            }
            break;
        case S_VOICE_START:
            // Skips entries without voice output but always keeps the last one, so the head
            // read below always exists.
            while (this.queue.size() > 1 
                    && first.voiceOutput == null) {
                this.queue.remove(0);
                first = (AlertPlayback) this.queue.get(0);
            }
            // Voice plays only in normal ringer mode unless the setting or a headset allows it, so
            // unlike the sound stage, vibrate mode counts as quiet here. Otherwise focus is
            // dropped and the entry goes to S_TIMEOUT.
            if (first.voiceOutput != null
                    && (this.getRingerMode() 
                            == AudioManager.RINGER_MODE_NORMAL
                    || (AppConfig.soundsWhenVibratorOrSilent.isEnabled()
                            || this.isWiredHeadsetConnected()
                            || this.isBluetoothA2dpConnected()))) {
                this.trimQueue();
                // trimQueue only moves the head onto an entry with voiceOutput set, so the new
                // head still has one. Its soundOutput is dropped so it never re-enters the sound
                // states.
                AlertPlayback second = (AlertPlayback) 
                    this.queue.get(0);
                second.soundOutput = null;
                // Focus is requested only when it is not already held. When focus was kept from
                // the sound stage, the output is not reset here; S_VOICE resets it while waiting
                // for it to start.
                if (!this.hasFocus()
                        && this.requestFocus(second.voiceOutput)) {
                    second.voiceOutput.reset();
                }
                this.state = S_VOICE;
                this.remainingTicks = 20;
            } else {
                this.abandonFocus();
                this.state = S_TIMEOUT;
            }
            break;
        case S_VOICE:
            // With focus, once the output has started, each step replays it while plays remain and
            // stops it when none are left. Before it starts, up to 20 steps reset it, and after
            // that it is given up.
            if (this.hasFocus()) {
                if (first.voiceOutput.isStarted()) {
                    // An output still speaking is left alone this tick, and the state stays S_VOICE.
                    if (first.voiceOutput.isSpeaking()) {
                        break;
                    }
                    if (first.voiceOutput.hasPlaysLeft()) {
                        if (this.getRingerMode() 
                                == AudioManager.RINGER_MODE_NORMAL
                                || (AppConfig.soundsWhenVibratorOrSilent.isEnabled()
                                        || this.isWiredHeadsetConnected()
                                        || this.isBluetoothA2dpConnected())) {
                            first.voiceOutput.play();
                        } else {
                            first.voiceOutput.skipPlay();
                        }
                    } else {
                        first.voiceOutput.stop();
                        this.state = S_NEXT;
                    }
                } else if (this.remainingTicks > 0) {
                    first.voiceOutput.reset();
                    this.remainingTicks--;
                } else {
                    first.voiceOutput.stop();
                    this.state = S_NEXT;
                }
            } else if (first.voiceOutput.isSpeaking()) {
                first.voiceOutput.stopIfSpeaking();
                first.voiceOutput.requestStart();
            } else if (first.voiceOutput.hasPlaysLeft()
                    && this.remainingTicks > 0) {
                if (this.requestFocus(first.voiceOutput)
                        && !first.voiceOutput.isStarted()) {
                    first.voiceOutput.reset();
                }
                this.remainingTicks--;
            } else {
                first.voiceOutput.stop();
                this.state = S_NEXT;
            }
            break;
        case S_NEXT:
            // The voice output is shut down for every entry, whether or not more entries follow.
            first.voiceOutput.shutdown();
            // With more entries waiting, focus is kept and the next entry starts at S_VOICE_START.
            // The last entry is removed by S_TIMEOUT instead.
            if (this.queue.size() >= 2) {
                this.queue.remove(0);
                this.state = S_VOICE_START;
            } else {
                this.abandonFocus();
                this.state = S_TIMEOUT;
            }
            break;
        case S_TIMEOUT:
            // Removes the finished head. A remaining entry restarts from S_INACTIVE with whatever
            // focus the previous entry left.
            this.queue.remove(0);
            if (this.queue.isEmpty()) {
                this.state = S_FINALIZE;
                this.shutdownCountdown = 1;
            } else {
                this.state = S_INACTIVE;
            }
            break;
        case S_FINALIZE:
            // A new entry arriving during the countdown sends the machine back to S_INACTIVE. The
            // decrement below still runs, but each path into S_FINALIZE sets the countdown to 1
            // again.
            if (this.queue.isEmpty()) {
                if (this.shutdownCountdown == 0) {
                    this.stopPlayback();
                } else if (this.shutdownCountdown < 0) {
                    this.stopSelf();
                }
            } else {
                this.state = S_INACTIVE;
            }
            this.shutdownCountdown--;
            break;
        }
    }
    
    private void startPlayback() {
        // The wake lock is taken on every enqueue. Only the first call while idle posts
        // tickTask after 500 ms and runs a step; later calls just leave the new entry in the
        // queue.
        this.acquireWakeLock();
        if (!this.playing) {
            this.playing = true;
            this.handler.postDelayed(tickTask, 500);
            // A failure in the first step releases the wake lock and stops the service.
            try {
                this.processQueue();
            } catch (Exception e){
            	e.printStackTrace();
                this.releaseWakeLock();
                this.stopSelf();
            }
        }
    }
    
    /**
     * Clears playing so the next enqueue posts tickTask again, and releases the wake lock;
     * stopSelf follows one step later in S_FINALIZE.
     */
    private void stopPlayback() {
        if (this.playing) {
            this.playing = false;
        }
        this.releaseWakeLock();
    }
    
    /**
     * The lock is created once and acquired only when not already held, so repeated enqueues do
     * not stack acquisitions.
     */
    private void acquireWakeLock() {
        if (this.wakeLock == null) {
            this.powerManager = (PowerManager) 
                this.getSystemService(Context.POWER_SERVICE);
            this.wakeLock = this.powerManager.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK, 
                    this.getClass().getSimpleName());
        }
        if (!this.wakeLock.isHeld()) {
            this.wakeLock.acquire();
        }
    }
    
    /**
     * Releases the lock until it is no longer held and drops the reference, so the next
     * acquireWakeLock builds a new lock.
     */
    final void releaseWakeLock() {
        if (this.wakeLock != null) {
            PowerManager.WakeLock wakeLock = this.wakeLock;
            while (wakeLock.isHeld()) {
                wakeLock.release();
            }
            this.wakeLock = null;
        }
    }
    
    /**
     * Called from onStartCommand on a null intent; it leaves wakeLock null so acquireWakeLock
     * creates a new lock.
     */
    private void resetWakeLock() {
        this.powerManager = (PowerManager)
                this.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = this.powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                this.getClass().getSimpleName());
        while (wakeLock.isHeld()) {
            wakeLock.release();
        }
        this.wakeLock = null;
    }
    
    void resetState() {
        this.state = S_INACTIVE;
    }
    
    // Drops leading entries that the following entry may replace
    private void trimQueue() {
        if (this.queue.size() >= 2) {
            AlertPlayback info = 
                (AlertPlayback) this.queue.get(0);
            // Only a head whose voice is a quake alert, EEW info or test alert can be replaced.
            // For example, with the queue [quake alert, cancel alert, EEW info], the cancel alert
            // replaces the head, and because any type may replace a cancel alert, the EEW info
            // replaces it in turn, leaving [EEW info]. A following entry without voice stops the
            // loop.
            if (info.voiceOutput != null
                    && (info.voiceOutput.sourceType
                            == TextToSpeechPlayer.SOURCE_QUAKE_ALERT
                    || info.voiceOutput.sourceType
                            == TextToSpeechPlayer.SOURCE_EEW_INFO
                    || info.voiceOutput.sourceType
                            == TextToSpeechPlayer.SOURCE_TEST_ALERT)) {
                while (this.queue.size() >= 2) {
                    AlertPlayback second = 
                        (AlertPlayback) this.queue.get(1);
                    if (second.voiceOutput != null
                            && this.canOverlap(info.voiceOutput
                            .sourceType,
                            second.voiceOutput
                            .sourceType)) {
                        this.queue.remove(0);
                        info = second;
                    } else {
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * A sound select of -2 for the clamped level means nothing is queued, but startPlayback still
     * runs. An entry with neither output is still queued, and S_INACTIVE then sends it straight to
     * S_TIMEOUT.
     */
    synchronized void enqueueAlert(EewInfo eeInfo) {
        int eqInfoIntensity = eeInfo.getClampedLevel();
        if (AppConfig.getSoundSelect(eqInfoIntensity) != -2) {
            AlertPlayback playback = 
                new AlertPlayback(this, eqInfoIntensity);
            if (playback.soundOutput != null) {
                playback.soundOutput.setPattern(eeInfo.getDelays());
            }
            if (playback.voiceOutput != null) {
                playback.voiceOutput.setEewInfo(eeInfo);
            }
            queue.add(playback);
        }
        this.startPlayback();
    }
    
    /**
     * Reports are chained: each report with a voice output gets the previous such report through
     * setPrevious before it becomes currentInfo.
     */
    synchronized void enqueueEarthquake(QuakeReport eqInfo) {
        int eqInfoIntensity = eqInfo.getIntensity();
        if (AppConfig.getSoundSelect(eqInfoIntensity) != -2) {
            AlertPlayback playback = 
                new AlertPlayback(this, eqInfoIntensity);
            // Reports are voice-only and are queued only when a voice output exists.
            playback.soundOutput = null;
            if (playback.voiceOutput != null) {
            	eqInfo.setPrevious(this.currentInfo);
            	this.currentInfo = eqInfo;
                playback.voiceOutput.setQuakeReport(eqInfo);
                queue.add(playback);
            }
        }
        this.startPlayback();
    }
    
    /**
     * Voice-only and queued only when a voice output exists, like enqueueEarthquake, but not
     * chained to earlier entries.
     */
    synchronized void enqueueCancelAlert(CancelQuakeAlert eqInfo) {
        int eqInfoIntensity = eqInfo.getClampedLevel();
        if (AppConfig.getSoundSelect(eqInfoIntensity) != -2) {
            AlertPlayback playback = 
                new AlertPlayback(this, eqInfoIntensity);
            playback.soundOutput = null;
            if (playback.voiceOutput != null) {
                playback.voiceOutput.setCancelAlert(eqInfo);
                queue.add(playback);
            }
        }
        this.startPlayback();
    }
    
    /**
     * Same flow as enqueueAlert, with the delay pattern and the spoken content taken from the
     * QuakeAlert.
     */
    synchronized void enqueueBroadcast(QuakeAlert bcInfo) {
        int bcInfoIntensity = bcInfo.getClampedLevel();
        if (AppConfig.getSoundSelect(bcInfoIntensity) != -2) {
            AlertPlayback playback = 
                new AlertPlayback(this, bcInfoIntensity);
            if (playback.soundOutput != null) {
                playback.soundOutput.setPattern(bcInfo.getDelays());
            }    
            if (playback.voiceOutput != null) {
                playback.voiceOutput.setQuakeAlert(bcInfo);
            }
            queue.add(playback);
        }
        this.startPlayback();
    }
    
    /**
     * Always uses index 0 for the sound choice, and the detector's history as the sound pattern.
     */
    synchronized void enqueueBorehole(HoleDetector borehole) {
        if (AppConfig.getSoundSelect(0) != -2) {
            AlertPlayback playback = new AlertPlayback(this, 0);
            if (playback.soundOutput != null) {
                playback.soundOutput.setPattern(borehole.getHistory());
            }
            if (playback.voiceOutput != null) {
                playback.voiceOutput.setHoleDetector(borehole);
            }
            queue.add(playback);
        }
        this.startPlayback();
    }
    
    /**
     * Queues a test entry announcing the current index and then advances it. The index moves even
     * when nothing was queued, so successive calls announce 0, 1, 2, 3, 4, 5 and then 0 again. For
     * 0 the zero string is appended; for other values a space and the number are appended.
     */
    synchronized void enqueueExpectedIntensity() {
        if (AppConfig.getSoundSelect(expectedIntensityIndex) != -2) {
            AlertPlayback playback = new AlertPlayback(this, 
                    expectedIntensityIndex);
            // Marked ready so the sound branch plays it on the first tick its output has started,
            // without waiting for hasPlaysLeft.
            playback.ready = true;
            if (playback.voiceOutput != null) {
                LocalizedText text = LocalizedText.getOrCreate(this);
                if (text != null) {
                    String msg = text.getString(
                            R.string.expected_intensity);
                    if (expectedIntensityIndex == 0) {
                        msg += text.getString(R.string.zero);
                    } else {
                        msg += " " + expectedIntensityIndex;
                    }
                    playback.voiceOutput.setCustomText(msg);
                }
                playback.voiceOutput.setPitch(1.0F);
                playback.voiceOutput.warnIfTtsMissing = true;
            }
            this.queue.add(playback);
        }
        this.startPlayback();
        expectedIntensityIndex++;
        if (expectedIntensityIndex > 5) {
            expectedIntensityIndex = 0;
        }
    }
    
    /**
     * Any state other than S_INACTIVE counts as active, including S_FINALIZE while its countdown
     * runs.
     */
    synchronized boolean isActive() {
        return this.state != S_INACTIVE;
    }
    
    @Override
    public synchronized void onAudioFocusChange(int focusChange) {
        // Only records the new value; processQueue reacts to it on its next step.
        this.focusState = focusChange;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // The Handler is created on the thread running onCreate, which is the main thread for a
        // service, so tickTask runs there.
        this.handler = new Handler();
        AppConfig.init(this);
        AppState.alarmSoundService = this;
        this.resetState();
        this.volumeSaved = false;
    }
    
    @Override
    public void onDestroy() {
        AppConfig.saveItems(this);
        this.releaseWakeLock();
        this.volumeSaved = false;
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // The byte extra selects the enqueue method, and the serializable extra is cast to the
        // matching type. An unknown type stops the service only if it is idle.
        if (intent != null) {
            byte eqInfoType = 
                intent.getByteExtra("eqInfoType", (byte) 0);
            Serializable earthquakeInfo = 
                intent.getSerializableExtra("earthquakeInfo");
            switch (eqInfoType) {
            case 1:
                this.enqueueBroadcast((QuakeAlert) earthquakeInfo);
                break;
            case 2:
                this.enqueueEarthquake((QuakeReport) earthquakeInfo);
                break;
            case 11:
                this.enqueueCancelAlert((CancelQuakeAlert) earthquakeInfo);
                break;
            case 13:
                this.enqueueBorehole((HoleDetector) earthquakeInfo);
                break;
            case 12:
                this.enqueueAlert((EewInfo) earthquakeInfo);
                break;
            case 3:
                this.enqueueExpectedIntensity();
                break;
            default:
                if (!this.isActive()) {
                    this.stopSelf();
                }
                break;
            }
            return Service.START_STICKY;
        } else {
            // A null intent is what the system delivers when it recreates a sticky service. Focus
            // and the wake lock reference are dropped, and the service stops without asking to be
            // restarted again.
            this.abandonFocus();
            this.resetWakeLock();
            this.stopSelf();
            return Service.START_NOT_STICKY;
        }
    }
    
    static {
        P20 = 0.5d;
        P80 = 1d;
        P100 = 2d;
        expectedIntensityIndex = 0;
    }
    
}
