/*
 * Holds an author record: a user id, a collaboration room id and an action time, none of which is
 * checked for null. newAuthorInfoOfNow builds one from the collaboration manager and the shared
 * voice recorder, and returns null when neither supplies a reason to record authorship. The time
 * can be set or read either as a Date or as Unix seconds through TimeUtils. clone and equals both
 * work on the same three fields, so a clone compares equal to its source.
 */
package com.zenvitec.nt;

import com.zenvitec.cm.TimeUtils;
import com.zenvitec.media.voice.audio.VcRecorder;
import com.zenvitec.ns.NsCollaboManager;

import java.util.Date;

/**
 * 作者情報クラス<br>
 * オーディオ録音と書込み動作による注釈者と作成時刻情報を保持する.
 * 
 */
public class NtAuthorInfo implements Cloneable {
	
	/** 書込み時刻 */
	private Date mActionTime;
	
	/** コラボルーム.id */
	private String mRoomId;
	
	/** ユーザID */
	private String mUserId;
	
	/**
	 * 作成時刻の設定
	 * 
	 * @param actiontime 作成時刻
	 */
	public void setActionTime(Date actiontime) {
		this.mActionTime = actiontime;
	}

	/**
	 * 作成時刻の設定
	 * 
	 * @param actionTimeInUnixTimestamp 作成時刻(UNIX時刻:秒)
	 */
	public void setActionTime(double actionTimeInUnixTimestamp) {
		this.mActionTime = TimeUtils.unixtime2datetime(actionTimeInUnixTimestamp);
	}
	
	/**
	 * 作成時刻を取得
	 * 
	 * @return 作成時刻
	 */
	public Date getActionTime() {
		return mActionTime;
	}
	
	/**
	 * 作成時刻を取得
	 * 
	 * @return 作成時刻(UNIX時刻:秒)
	 */
	public double getActionTimeInUnixTimestamp() {
		return TimeUtils.date2unixtime(mActionTime);
	}
	
	/**
	 * RoomId を取得
	 * 
	 * @return RoomId
	 */
	public String getRoomId() {
		return mRoomId;
	}

	/**
	 * RoomId を設定
	 * 
	 * @param roomId RoomId
	 */
	public void setRoomId(String roomId) {
		this.mRoomId = roomId;
	}

	/**
	 * UserId を取得
	 * 
	 * @return UserId
	 */
	public String getUserId() {
		return mUserId;
	}

	/**
	 * UserId を設定
	 * 
	 * @param userId UserId
	 */
	public void setUserId(String userId) {
		this.mUserId = userId;
	}
	
	/**
	 * 現在の作者情報を持つインスタンスを提供する.
	 * 
	 * @return 現在の作者情報<br>
	 *         コラボ通信をしていないかつ録音を行っていない場合null値
	 */
	public static NtAuthorInfo newAuthorInfoOfNow() {
		
		final NsCollaboManager collaboManager = NsCollaboManager.getInstance();
		
		final String userId = (collaboManager != null ? collaboManager.userId() : null);
		final String roomId = (collaboManager != null ? collaboManager.roomId() : null);
		final VcRecorder recorder = VcRecorder.getSharedInstance(false);
		
		// Recording counts only when the shared recorder exists and reports RECORDING as its
		// status.
		final boolean isRecording = (recorder != null && recorder.getRecordingStatus() == VcRecorder.VC_RECORDING_STATUS.RECORDING);
		
		NtAuthorInfo result = null;
		
		// An instance is made if recording is active, or if both ids are known; for example,
		// recording with no collaboration manager gives an instance with null ids, while a room id
		// without a user id and no recording gives null.
		if(isRecording || (userId != null && roomId != null)) {
			result = new NtAuthorInfo();
			result.mUserId = userId;
			result.mRoomId = roomId;
			// The time is taken when the instance is built, so it marks the moment this method
			// ran.
			result.mActionTime = new Date();
		}
		
		return result;
	}

	/**
	 * クローンを生成する.
	 * 
	 * @return クローン
	 */
	@Override
	public Object clone() {
		NtAuthorInfo ai;
		
	    try {
			ai = (NtAuthorInfo)super.clone();
	    } catch (CloneNotSupportedException e) {
	    	// The class implements Cloneable, so Object.clone does not throw here and this branch
	    	// is not reached.
	    	return null;
	    }
	    
	    // These assignments repeat the shallow copy that super.clone already made; the Date object
	    // is shared, so changing it through one instance also changes the other.
	    ai.mUserId = this.mUserId;
	    ai.mRoomId = this.mRoomId;
	    ai.mActionTime = this.mActionTime;
	    
	    return ai;
	}

	/**
	 * NtAuthorInfoのequals判定。
	 * プロパティの値を比較する。Cloneでもequalsは成立するよ。
	 */
	@Override
	public boolean equals(Object obj) {
	    if (this == obj) {
	    	return true;
	    }
	    
	    if (obj == null) {
	    	return false;
	    }

	    if (!(obj instanceof NtAuthorInfo)) {
	    	return false;
	    }

	    NtAuthorInfo other = (NtAuthorInfo) obj;
	 
	    // Each field is compared with null-aware equality: two nulls match, but a null and a
	    // non-null value do not.
	    if ( (this.mUserId != null) ? !this.mUserId.equals(other.mUserId) : other.mUserId != null) {
	    	return false;
	    }
	    
	    if ( (this.mRoomId != null) ? !this.mRoomId.equals(other.mRoomId) : other.mRoomId != null) {
	    	return false;
	    }
	    
	    if ( (this.mActionTime != null) ? !this.mActionTime.equals(other.mActionTime) : other.mActionTime != null) {
	    	return false;
	    }
	    
	    return true;
	}
}
