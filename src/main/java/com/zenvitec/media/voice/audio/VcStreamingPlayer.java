/*
 * Plays audio from a URL string: prepareToPlay hands the string to the base class's prepareStream,
 * and setSource gives it to MediaPlayer.setDataSource, logging any failure and returning false.
 */
package com.zenvitec.media.voice.audio;

import android.media.MediaPlayer;

import com.zenvitec.cm.CmLog;

/** ストリーミング再生を行うプレイヤー */
class VcStreamingPlayer extends VcAudioPlayerImpl{
	public VcStreamingPlayer(){}
	/**
	 * 再生準備を行う。
	 * @param url - ストリーミング用URL
	 * @return	true 準備が成功した時、falseの時、準備に失敗した時です。
	 */
	public boolean prepareToPlay(String url) {
		boolean succeed;
		succeed = prepareStream(url);
		return succeed;
	}

	@Override
	protected boolean setSource(MediaPlayer audio, Object source) {
		boolean result = true;
		// データソースを設定する
		String theUrl = (String)source;
		try {
			audio.setDataSource(theUrl);
		} catch (Exception e) {
			CmLog.error(e);
			// The cast of source to String sits outside the try, so a non-String source throws
			// instead of returning false.
			result = false;
		}
		return result;
	}
}
