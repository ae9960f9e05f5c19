/*
 * Speaks alert text through Android's TextToSpeech as an AbstractVibrator output. Each setter
 * stores one source object, switches sourceType, copies a pitch from it and marks the text
 * pending. startOutput creates the engine once, and TtsInitListener calls onStart after the
 * language is set. playOnce then speaks the text for sourceType. Reading that text clears pending,
 * and hasPlaysLeft returns pending, so each setter gives one utterance.
 */
package com.fc2.web.kyomoniex;

import android.speech.tts.TextToSpeech;

import com.fc2.web.kyomoniex.quake.CancelQuakeAlert;
import com.fc2.web.kyomoniex.quake.EewInfo;
import com.fc2.web.kyomoniex.quake.HoleDetector;
import com.fc2.web.kyomoniex.quake.QuakeAlert;
import com.fc2.web.kyomoniex.quake.QuakeReport;

import java.util.HashMap;

class TextToSpeechPlayer extends AbstractVibrator{
	@Override
	protected void startOutput() {
		// The engine is created once and kept. The stream parameter sends speech to streamType's
		// audio stream.
		if(tts==null){
			tts=new TextToSpeech(AppState.alarmSoundService, initListener);
			speakParams=new HashMap<String, String>();
			speakParams.put(TextToSpeech.Engine.KEY_PARAM_STREAM,
					String.valueOf(streamType));
		}
	}
	@Override
	protected void playOnce() {
		speaking=true;
		// This needs tts from startOutput. QUEUE_ADD places the text after any utterance still
		// playing instead of cutting it off.
		String prompt=currentText();
		if(prompt!=null){
			tts.setPitch(pitch);
			tts.speak(prompt, TextToSpeech.QUEUE_ADD, speakParams);
		}
	}
	@Override
	protected void stopOutput() {
		speaking=false;
		if(tts!=null){
			if(tts.stop()==TextToSpeech.SUCCESS){
			}
		}
		// skipPlay clears pending after the stop.
		skipPlay();
	}
	void shutdown() {
		if(tts!=null)tts.shutdown();
	}
	
	TextToSpeech tts=null;
	private String currentText(){
		// pending is cleared before the switch, so even a null text counts as played. An unknown
		// sourceType yields null, and then nothing is spoken.
		pending=false;
		switch(sourceType){
		case SOURCE_QUAKE_ALERT:
			return quakeAlert.getFullText();
		case SOURCE_CANCEL_ALERT:
			return cancelAlert.getFullText();
		case SOURCE_EEW_INFO:
			return eewInfo.getFullText();
		case SOURCE_QUAKE_REPORT:
			return quakeReport.getAreaSummary();
		case SOURCE_TEST_ALERT:
			return holeDetector.toDetailString();
		case SOURCE_MESSAGE_TEXT:
			return customText;
		default:return null;
		}
	}
	static final int SOURCE_QUAKE_ALERT=0,
			SOURCE_CANCEL_ALERT=1,
			SOURCE_EEW_INFO=2,
			SOURCE_QUAKE_REPORT=3,
			SOURCE_TEST_ALERT=4,
			SOURCE_MESSAGE_TEXT=5;
	private boolean pending=false;
	private QuakeAlert quakeAlert=null;
	private EewInfo eewInfo=null;
	private CancelQuakeAlert cancelAlert=null;
	private HoleDetector holeDetector = null;
	private QuakeReport quakeReport = null;
	private String customText=null;
	private float pitch=1.0f;
	private HashMap<String, String> speakParams=null;
	@Override
	void setPlayCount(int count){}
	@Override
	boolean hasPlaysLeft(){
		// True only between a setter or requestStart and the next playOnce, skipPlay or
		// stopOutput.
		return pending;
	}
	@Override
	boolean isRepeating(){
		return false;
	}
	void setPitch(float pitch) {
		this.pitch=pitch;
	}
	void setEewInfo(EewInfo eewInfo) {
		this.eewInfo = eewInfo;
		pitch=eewInfo.getScale();
		sourceType=SOURCE_EEW_INFO;
		pending=true;
	}
	void setQuakeReport(QuakeReport quakeReport) {
		this.quakeReport = quakeReport;
		pitch=quakeReport.getScale();
		sourceType=SOURCE_QUAKE_REPORT;
		pending=true;
	}
	TextToSpeechPlayer(int streamType) {
		super(streamType,
				3);
	}
	protected void stopIfSpeaking(){
		if(tts!=null&&tts.isSpeaking()){
			if(tts.stop()==TextToSpeech.SUCCESS){
			}
		}
	}
	private boolean speaking=false;
	@Override
	void skipPlay(){
		this.pending=false;
	}
	boolean warnIfTtsMissing=false;
	int sourceType=0;
	/**
	 * Marks text pending without changing the source, so the current source can be spoken again.
	 */
	void requestStart() {
		pending=true;
		onStart();
	}
	void setHoleDetector(HoleDetector holeDetector) {
		this.holeDetector=holeDetector;
		this.pitch=holeDetector.getRatio();
		sourceType=SOURCE_TEST_ALERT;
		pending=true;
	}
	void setCancelAlert(CancelQuakeAlert cancelAlert) {
		this.cancelAlert=cancelAlert;
		pitch=cancelAlert.getScale();
		sourceType=SOURCE_CANCEL_ALERT;
		pending=true;
	}
	void setQuakeAlert(QuakeAlert quakeAlert) {
		this.quakeAlert = quakeAlert;
		pitch=quakeAlert.getScale();
		sourceType=SOURCE_QUAKE_ALERT;
		pending=true;
	}
	boolean isSpeaking(){
		if(tts!=null)return tts.isSpeaking();
		return false;
	}
	/**
	 * Unlike the other setters, this one keeps the current pitch.
	 */
	void setCustomText(String customText) {
		this.customText=customText;
		sourceType=SOURCE_MESSAGE_TEXT;
		pending=true;
	}
	/**
	 * Created with the player, so TtsInitListener can reach this player's tts.
	 */
	final TextToSpeech.OnInitListener initListener=new TtsInitListener(this);
}
