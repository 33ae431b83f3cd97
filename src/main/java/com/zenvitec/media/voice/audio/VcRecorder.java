package com.zenvitec.media.voice.audio;

import android.media.MediaRecorder;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.media.voice.VcUtil;
import com.zenvitec.media.voice.controller.VcRecordingsDef;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtUserDefaults;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

/**
 * ボイスの録音機能を提供するクラスです。
 * <pre>
 * 本クラスの使用方法
 *
 * 	i)		録音インスタンスを生成し、 VcRecorder.IVcRecorderListener を設定する。
 * 	ii)		録音を行う前に prepareToRecord メソッドを呼ぶ。
 * 	iii)	録音開始時、record メソッドを呼ぶ。
 * 	iv)		リスナーが以下のメソッドをコールする。各種処理を行う。
 * 			iv.i)		 	録音の開始時 recorderStartedToRecord
 *			iv.ii)			オーディオセッションのインタラプション開始 recorderBeginInterruptionToRecord
 *			iv.iii)			オーディオセッションのインタラプション終了 recorderEndInterruptionToRecord
 * 			iv.iv)		 	録音の停止時 recorderStoppedToRecord
 * 	v)		インデックスマーカーが必要な場合、以下を実施する。
 * 			v.i)		 	インデックスの開始時 startIndex
 * 			v.ii)		 	インデックスの終了時 endIndex
 * 	vi)		録音完了時、 stop メソッドを呼ぶ。
 *
 * </pre>
 *
 */
public class VcRecorder implements VcAudioSession.IVcAudioSessionInterruptionListener {

	/**
	 * Lazily created by getSharedInstance; not synchronized, so it assumes callers share one
	 * thread.
	 */
	static VcRecorder _instance;

	/**
	 * 録音ステータスを表す列挙型
	 */
	public enum VC_RECORDING_STATUS {
		/** 
		 * 録音状態
		 */
		RECORDING, 
		/** 
		 * 停止状態
		 */
		STOPPED};

	/**
	 * リスナーが実装するインタフェースです。
	 */
	public interface IVcRecorderListener{
		/**
		 * 録音開始時に呼び出されます。
		 * @param recorder - 録音オブジェクト
		 */
		public void recorderStartedToRecord(VcRecorder recorder);
		/**
		 * 録音停止処理の開始時に呼び出されます。
		 * @param recorder - 録音オブジェクト
		 */
		public void recorderStoppingToRecord(VcRecorder recorder);
		/**
		 * 録音停止時に呼び出されます。
		 * @param recorder - 録音オブジェクト
		 */
		public void recorderStoppedToRecord(VcRecorder recorder);
		/**
		* 録音準備が成功したときに呼び出されます。
		* @param recorder - 録音オブジェクト
		 */
		public void recorderWasReadyToRecord(VcRecorder recorder);
		/**
		 * 録音が中断された時に呼び出されます。
		 * @param recorder - 録音オブジェクト
		 */
		public void recorderBeginInterruptionToRecord(VcRecorder recorder);
		/**
		 * 録音の中断が終了した時に呼び出されます。
		 * @param recorder - 録音オブジェクト
		 */
		public void recorderEndInterruptionToRecord(VcRecorder recorder);
	}

	//---------------------------------------------------------------
	// 録音関連の変数

	/**
	 * 録音関連リスナー
	 */
	IVcRecorderListener _listener;

	/** 録音オブジェクト */
	MediaRecorder _mic = null;

	/** 書き出し用のファイル出力ストリーム */
	FileOutputStream _output = null;
	/** 録音ファイル */
	File _outputFile = null;
	/** 録音状態 */
	VC_RECORDING_STATUS _recordingStatus = VC_RECORDING_STATUS.STOPPED;
	/** 録音時間(単位: 秒) */
	double _duration = 0.0;
	/** 録音開始時刻 */
	long _startTick;
	/** 録音開始時の日時 */
	Date _startDate;
	/** 録音ファイル名 */
	String _filename = null;
	/** 録音時チケット */
	String _ticket;
	/** 録音時のページID */
	String _pageId;

	/** 録音用 TMP ディレクトリ */
	File _tempDir = null;


	/**
	 * テンポラリーディレクトリを取得します。
	 *
	 * @return テンポラリーディレクトリ
	 */
	public File getTempDir() {
		return this._tempDir;
	}

	/**
	 * 録音ファイル名を取得します。
	 *
	 * @return ファイル名
	 */
	public String getFilename() {
		return this._filename;
	}

	/**
	 * チケットを取得します。
	 *
	 * @return チケット
	 */
	public String getTicket() {
		return this._ticket;
	}

	/**
	 * ページIDを取得します。
	 *
	 * @return ページID
	 */
	public String getPageId() {
		return this._pageId;
	}

	/**
	 * 録音開始日時を取得します。
	 *
	 * @return 録音開始日時
	 */
	public Date getStartDate() {
		return this._startDate;
	}

	/**
	 * 録音時間を取得します。
	 * @return 録音時間(単位: 秒)
	 */
	public double getDuration(){
		return _duration;
	}

	/**
	 * 録音ステータスを取得します。
	 *
	 * @return 録音ステータス
	 * @see VC_RECORDING_STATUS
	 */
	public VC_RECORDING_STATUS getRecordingStatus() {
		return this._recordingStatus;
	}

	//---------------------------------------------------------------
	//  Index 関連

	/**
	 * インデックスコレクションを取得します。
	 *
	 * @return インデックスコレクション
	 */
	public HashMap<String, Object> getIndexes() {
		return this._indexes;
	}

	/** インデックスコレクション */
	HashMap<String, Object> _indexes = new HashMap<String, Object>();
	/** 録音中のインデックス */
	HashMap<String, Object> _index;

	//---------------------------------------------------------------
	//// public assensor

	/**
	 * 録音関連・インタフェース取得
     *
     * @return 録音関連・インタフェース
	 */
	public IVcRecorderListener getListener() {
		return this._listener;
	}
	/**
	 * 録音関連・インタフェース
     *
     * @param listener - 録音関連・インタフェース
	 */
	public void setListener(IVcRecorderListener listener) {
		this._listener = listener;
	}
	//---------------------------------------------------------------
	//// public method

	/**
    * コンストラクタ
	 */
	public VcRecorder() {
		// The sampling rate field is initialised before the constructor body runs, so this
		// receives the stored user preference or the standard 11025.
		setupAudioSettings(_samplingRate);
	}

	/**
	 * 録音オブジェクトへの初期設定メソッド(ファイル設定を除く)を呼び出します。
	 */
	void initMic() {
		if (_mic != null) {
			// A reused recorder keeps its source, format, encoder and channel settings, so only
			// the sampling rate is refreshed here. In practice _mic is null after every stop
			// because disposeQueue releases it.
			_mic.setAudioSamplingRate((int) _samplingRate);
		} else {
			// MediaRecorder requires the audio source before the output format, and the format
			// before the encoder. Reordering these calls throws IllegalStateException.
			_mic = new MediaRecorder();
	        _mic.setAudioSource(MediaRecorder.AudioSource.MIC);
	        _mic.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
	        _mic.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
	        // Mono AAC in an MPEG-4 container; the rate comes from _samplingRate, for example
	        // 11025 Hz for the standard setting.
	        _mic.setAudioChannels(1);
	        _mic.setAudioSamplingRate((int) _samplingRate);
		}
	}

	/**
	 * 録音オブジェクトのインスタンスを生成して返します。
	 * @return インスタンス
	 */
	public static VcRecorder getSharedInstance() {
		return getSharedInstance(true);
	}
	/**
	 * 録音オブジェクトのインスタンスを生成して返します。
 	 * @param create trueの場合インスタンスを生成して返します。 falseの場合、すでに生成された場合にのみ生成したインスタンスを返します。
	 * @return インスタンス
	 */
	public static VcRecorder getSharedInstance(boolean create) {
		// With create false this returns null until an instance has been made.
		if (_instance == null && create) {
			_instance = new VcRecorder();
		}
		return _instance;
	}


	/**
	 * オーディオセッションの各種設定を行います。
	 *
	 * @param samplingRate - サンプリングレート
	 */
	void setupAudioSettings(double samplingRate) {
	}


	/**
	 * 録音の準備を行います。
  	 *
	 * @param filename - 録音ファイル名
	 * @param ticket - チケット
	 * @param pageId - 録音時のページID
	 * @return 準備に成功すると、trueが返されます。それ以外の場合、falseが返されます。
	 */
	public boolean prepareToRecord(String filename, String ticket, String pageId) {


		_ticket = ticket;
		_pageId = pageId;
		_filename = filename;
		_duration = 0;

		// Recording is refused when the shared audio session is not initialized, so no file or
		// recorder is created in that case.
		VcAudioSession session = VcAudioSession.getSharedInstance();
		if (session.isInitialized()) {
			session.setListener(this);
		} else {
			return false;
		}

		try {
			if (this._tempDir == null) {
				// The directory is created once and reused. If mkdirs fails, the field is reset so
				// that the next call tries again.
				this._tempDir = new File(CmUtils.getTemporaryDataDirectory(), "recording");
				if (this._tempDir.exists()==false) {
					if (this._tempDir.mkdirs() == false) {
						this._tempDir = null;
						return false;
					}
				}
			}

			File f = new File(this._tempDir, this._filename);
			// An existing file with the same name is removed first so a new recording never
			// appends to an old one.
			if (f.exists()) {
				f.delete();
			}
			_output = new FileOutputStream(f);
			_outputFile = f;

			// initMic must run before setOutputFile and prepare, which must follow it in this
			// order. Any exception is reported to the user and yields false without calling the
			// listener.
			initMic();
			_mic.setOutputFile(_output.getFD());
			_mic.prepare();

		} catch (Exception e) {
			CmLog.error(e);
			if (_output != null) {
				disposeQueue();
			}
			VcUtil.VcResultCheck.showError(CmUtils.loadString(R.string.Voice_Msg_Error_FailedToRecord));
			return false;
		}

		if (_listener != null) {
			_listener.recorderWasReadyToRecord(this);
		}

		return true;
	}

	/**
	 * 録音を開始します。
	 * @return 録音に成功すると、trueが返されます。それ以外の場合、falseが返されます。
	 */
	public boolean record() {
		// Indexes from an earlier recording are discarded here, so callers must read getIndexes
		// before recording again.
		_indexes = new HashMap<String,Object>();
		_startDate = new Date();

        try {
            // This requires a successful prepareToRecord; otherwise _mic is null and the resulting
            // exception is reported as a failure.
            _mic.start();
		} catch (Exception e) {
			CmLog.error(e);
			VcUtil.VcResultCheck.showError(CmUtils.loadString(R.string.Voice_Msg_Error_FailedToRecord));
			return false;
		}

		_recordingStatus = VC_RECORDING_STATUS.RECORDING;
		// The tick is taken after start succeeds, so getCurrentTime counts only time after a
		// successful start.
		_startTick = System.currentTimeMillis();

		if (_listener != null) {
			_listener.recorderStartedToRecord(this);
		}

		return true;
	}

	/**
	 * 現在の録音時間を返します。
     *
	 * @return 時間(秒)
	 */
	public double getCurrentTime(){
		if (_recordingStatus == VC_RECORDING_STATUS.RECORDING) {
			// Converts elapsed milliseconds to seconds, for example 2500 ms gives 2.5.
			return (System.currentTimeMillis() - _startTick) * 0.001;
		} else {
			return _duration;
		}
	}

	/**
	 * 録音を停止します。
	 *
	 * @return 停止に成功すると、trueが返されます。
	 */
	public boolean stop() {
		return stop(true);
	}
	/**
	 * リスナーへ通知せずに録音を停止します。
	 * @return 停止に成功すると、trueが返されます。
	 */
	public boolean stopForce() {
		return stop(false);
	}
	/**
	 * When notifyDelegate is false, no listener callbacks fire, but resources are still released.
	 */
	boolean stop(boolean notifyDelegate) {

		if (notifyDelegate) {
			if (_listener != null) {
				_listener.recorderStoppingToRecord(this);
			}
		}

		try {
			_mic.stop();
			// The duration is read back from the written file after stop, not computed from the
			// ticks.
			_duration = VcUtil.getDuration(_outputFile);

		} catch (RuntimeException e) {
			// 停止に失敗した場合は録音ファイルを破棄する
			if (_outputFile.exists()) {
				// MediaRecorder.stop throws when no valid data was recorded. The partial file is
				// then deleted, the filename is cleared and _duration keeps its earlier value.
				_outputFile.delete();
			}
			this._filename = null;
		}
		// This runs on both the success and failure paths so the recorder and stream are always
		// released.
		disposeQueue();

		_recordingStatus = VC_RECORDING_STATUS.STOPPED;

		// 未完了のインデックスがあれば、Durationとして終了させる
		double endTime = _duration;
		HashMap<String, Object> index;
		if (_index != null) {
			endIndex(endTime);
		}

		// Only finished indexes are stored in _indexes, and endIndex always sets an end time. An
		// index still open in _index is closed above at the duration and stored.
		for (String key : _indexes.keySet()) {

			index = (HashMap<String, Object>)_indexes.get(key);
			// -1 marks an index with no end yet; these are closed at the recording duration.
			if (CmUtils.toDouble(index.get("$endTime")) == -1) {
				index.put("$endTime", endTime);
			}
		}

		VcAudioSession session = VcAudioSession.getSharedInstance();
		session.setListener(null);

		if (notifyDelegate) {
			if (_listener != null) {
				_listener.recorderStoppedToRecord(this);
			}
		}
		return true;

	}

	/**
	 * インデックスが開始されているかどうかを返します。
	 * @return インデックス開始処理をした場合はtrue、未処理の場合はfalseを返します。
	 */
	public boolean isIndexStarted() {
		return (_index != null);
	}
	/**
	 * インデックスの開始処理を行います。
     *
	 * @param title - タイトル
	 * @param startTime - 開始時間（単位：秒）
	 * @param pageId - インデックスのページID
	 */
	public void startIndex(String title, double startTime, String pageId) {
		// Starting a new index before calling endIndex overwrites the open one, which is then
		// lost.
		_index = VcUtil.createIndex(title, startTime, -1, pageId);
	}
	/**
	 * インデックスの終了処理を行います。
     *
	 * @param endTime - 終了時間（単位：秒）
	 */
	public void endIndex(double endTime) {
		if (_index != null) {
			_index.put("$endTime", endTime);
			String id = CmUtils.toString(_index.get("$id"));

			// Indexes are keyed by their $id, so an index with a duplicate id replaces the earlier
			// one.
			_indexes.put(id, _index);
			_index = null;
		}
	}


	/**
	 * サンプリングレート
	 */
	double _samplingRate = NtUserDefaults.getInstance().getFloatValue("VcRecordingSamplingRate", (float)VcRecordingsDef.RECORD_SAMPLING_RATE_STANDARD);

	/**
	 * サンプリングレートを取得します。
     *
	 * @return 録音のサンプリングレート
	 */
	public double getSamplingRate() {
		return this._samplingRate;
	}
	/**
	 * サンプリングレートを設定します。
     *
	 * @param samplingRate - 録音のサンプリングレート
	 */
	public void setSamplingRate(double samplingRate) {
		// The new rate is applied to the recorder at the next initMic.
		_samplingRate = samplingRate;
		setupAudioSettings(samplingRate);
	}



	//---------------------------------------------------------------
	//// Interruption


	/**
	 * オーディオセッションの割り込みが開始した時に呼ばれます
	 * @param vcAudioSession - オーディオセッション
	 */
	@Override
	public void beginInterruption(VcAudioSession vcAudioSession) {
		// Interruptions are forwarded only while recording; events in the stopped state are
		// ignored.
		if (_recordingStatus != VC_RECORDING_STATUS.STOPPED) {
			CmLog.debug("MyInterruptionListenerCallback:beginInterruption");
			if (_listener != null) {
				_listener.recorderBeginInterruptionToRecord(this);
			}
		}
	}

	/**
	 * オーディオセッションの割り込みが終了した時に呼ばれます
	 * @param vcAudioSession - オーディオセッション
	 */
	@Override
	public void endInterruption(VcAudioSession vcAudioSession) {
		if (_recordingStatus != VC_RECORDING_STATUS.STOPPED) {
			CmLog.debug("MyInterruptionListenerCallback:endInterruption");
			if (_listener != null) {
				_listener.recorderEndInterruptionToRecord(this);
			}
		}
	}

	//---------------------------------------------------------------
	//---------------------------------------------------------------
	//---------------------------------------------------------------
	//---------------------------------------------------------------
	//---------------------------------------------------------------
	//// private method

	/**
	 * 録音オブジェクトや録音時に使用したファイルの書き出し先オブジェクトを解放します。
	 */
	void disposeQueue() {
		// 録音オブジェクト解放
		if (_mic != null) {
		    _mic.release();
		    _mic = null;
		}
		try {
			// This assumes _output is non-null, which holds only after a successful
			// prepareToRecord.
			_output.close();
		} catch (IOException e) {
			CmLog.error(e);
		}
		_output = null;
		_outputFile = null;
	}

	/**
	 * テンポラリーディレクトリを削除します。
	 */
	public void deleteTempDir() {
		if (_tempDir != null) {
			// Deleting the directory also removes any recording files in it; a later
			// prepareToRecord recreates the directory.
			CmUtils.deleteDirOrFile(_tempDir);
			_tempDir = null;
		}
	}
}
