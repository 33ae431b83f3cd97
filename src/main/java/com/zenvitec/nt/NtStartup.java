/*
 * Drives app start-up: the single instance built by initialize() runs one-time setup on a fresh
 * install, or an upgrade path when the stored LastVersion is below 6, then per-launch registration
 * and checks, and finally a background CancellableTask. That task blocks its worker thread on the
 * login and collaboration dialogs, asks on the UI thread whether to download samples, and installs
 * system library content step by step. After each step succeeds it saves a version number in
 * NtUserDefaults. isNeedToStartup() compares those numbers with fixed targets, so a cancelled or
 * failed step is retried by the next task, such as the one resume() starts. The static sample
 * installer unpacks an archive and imports locale-matching documents under one tag; the start
 * guide is installed through it too.
 */
package com.zenvitec.nt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cv.CvResult;
import com.zenvitec.cv.xml.CvZippedXMLConvertUtils;
import com.zenvitec.df.controller.DfUtility;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.dm.DmDocumentManagerInitializer;
import com.zenvitec.lb.LbInAppPurchaseUtils;
import com.zenvitec.lb.LbLibraryBgImageManager;
import com.zenvitec.lb.LbLibraryDocumentTemplateManager;
import com.zenvitec.lb.LbLibraryItemManager;
import com.zenvitec.lb.LbLibrarySheetTemplateManager;
import com.zenvitec.noteanytime.R;
import com.zenvitec.noteanytime.StartupActivity;
import com.zenvitec.ns.INsCollaboAction;
import com.zenvitec.ns.NsCollaboCommand;
import com.zenvitec.nt.pm.PmCentre;
import com.zenvitec.sd.SdDriveManagerInitializer;
import com.zenvitec.td.manager.TdFolderManager;
import com.zenvitec.td.manager.TdTagInfoManager;
import com.zenvitec.td.manager.bean.TdFolderInfoBean;
import com.zenvitec.td.manager.bean.TdTagInfoBean;
import com.zenvitec.tle.TextLineExtractorManager;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.cabinet.user.CabinetUserUtils;
import com.zenvitec.ui.cabinet.user.ICabinetUserAction;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;

public class NtStartup
{
    /**
     * Set once by the first initialize() call and null until then; getInstance(),
     * peekStartupGuideDocID() and popStartupGuideDocID() all rely on that call having been made.
     */
    private static NtStartup _instance = null;

    /**
     * Held weakly so the start-up activity can be collected once it is gone; getActivity() then
     * falls back to the current activity.
     */
    private static WeakReference<Activity> _activity;

    /**
     * Starts true, so the first CancellableTask always shows the login step; setupZenvitecId()
     * clears it after the dialog's callback fires or the wait is interrupted.
     */
    private static boolean s_needZenvitecIdSetup = true;
    /**
     * When true, the next CancellableTask runs setupCollaboInfo() before any library installation;
     * setupCollaboInfo() sets it back to false.
     */
    private static boolean s_needShareInfoSetup = false;
    /**
     * Only the Download button sets m_doSampleDownload. Download, Later or a cancel each set
     * m_sampleDownloadAnswered, and that flag is what the worker thread waits on.
     */
    private boolean        m_doSampleDownload = false;
    private boolean        m_sampleDownloadAnswered = false;

    /**
     * Kept so cancelSampleDownloadMessage() can cancel the dialog from outside. It is assigned on
     * the UI thread when the dialog is shown and reset to null by the worker once the wait ends.
     */
    private static AlertDialog _sampleDownloadAlertDialog = null;

    /**
     * Used as the tag name to look up or create, as the only tag given to each imported sample,
     * and as the tag list that keys their folder.
     */
    private static final String SAMPLE_DOCS_TAG = "Sample for Android";

    // ガイド用文書ID
    private String m_startupGuideDocID = null;

    /**
     * Private, so the only instance is the one initialize() creates.
     */
    private NtStartup()
    {
    }

    public static NtStartup getInstance()
    {
        return _instance;
    }

    /**
     * Prefers the activity passed to initialize() while it is still alive, otherwise whatever
     * UiCurrentActivityManager reports as current; the result can still be null.
     */
    private static Activity getActivity()
    {
        Activity activity = null;
        if (_activity != null)
        {
            activity = _activity.get();
        }

        if(activity == null)
        {
            activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
        }

        return activity;
    }

    public static void initialize(Activity activity)
    {
        // Only the first call builds the instance; later calls just rerun the medical check and
        // start no new background task.
        if(_instance != null)
        {
            PmCentre.medicalCheck();

            return;
        }

        // インスタンス作成
        _instance = new NtStartup();
        _activity = new WeakReference<Activity>(activity);

        // ユーティリティ系初期化
        DfUtility.initialize(activity);
        NtSystemSettings.initialize(activity);

        _instance.onInitialize();

        // アプリインストール後1回のみ初期化処理を行う
        NtUserDefaults userDefaults = NtUserDefaults.getInstance();

        int last_version = userDefaults.getIntValue("LastVersion", -1);
        // -1 is the default for a LastVersion that was never written, meaning the first launch
        // after install. onSetup() always returns true, so 6 is always recorded here.
        if (-1 == last_version)
        {
            if (_instance.onSetup()) // セットアップ処理
            {
                userDefaults.setValue("LastVersion", 6);
            }
        }
        else if (last_version < 6)
        {
            // Upgrade from an older stored version, e.g. 3: onUpdate(3, 6) runs the lastVersion <
            // 4 conversion. If that returns false, LastVersion stays 3 and the whole update is
            // repeated on the next launch.
            if (_instance.onUpdate(last_version, 6)) // アップデート処理
            {
                if(activity instanceof StartupActivity)
                {
                    ((StartupActivity)activity).showInfoLabelTextOnMainThread(activity.getString(R.string.Msg_First_Time_Initializing));
                }
                userDefaults.setValue("LastVersion", 6);
            }
        }

        // Runs on every first initialize(), after setup or update, so factory maps and pen
        // settings are in place before the background task starts.
        _instance.onStartup(); // 毎回実行処理
        _instance.execCancellableTask();
    }


    /**
     * Cancelling fires the dialog's OnCancelListener, which marks the question answered and wakes
     * the waiting task, so the sample step ends as if Later had been chosen.
     */
    public static void cancelSampleDownloadMessage()
    {
        if(_sampleDownloadAlertDialog != null)
        {
            _sampleDownloadAlertDialog.cancel();
        }
    }

    /**
     * onSuspendOrTerminate() has an empty body, so this does not cancel a task that is already
     * running.
     */
    public void suspend()
    {
        onSuspendOrTerminate();
    }

    /**
     * Starts a new CancellableTask on each call. Any step whose stored version already matches its
     * target is skipped, so unfinished work continues where it stopped.
     */
    public void resume()
    {
        execCancellableTask();
    }

    /**
     * True while any of the five stored content versions differs from its target: samples 1,
     * document templates 5, items 4, sheet templates 4, background images 4. A missing key reads
     * as -1 and so counts as not done.
     */
    public static boolean isNeedToStartup()
    {
        NtUserDefaults userDefaults = NtUserDefaults.getInstance();
        if (userDefaults.getIntValue("SampleDocumentsVersion", -1) != 1 ||
            userDefaults.getIntValue("LibraryDocumentTemplateVersion", -1) != 5 ||
            userDefaults.getIntValue("LibraryItemVersion", -1) != 4 ||
            userDefaults.getIntValue("LibraryTemplateVersion", -1) != 4 ||
            userDefaults.getIntValue("LibraryBgImageVersion", -1) != 4)
        {
            return true;
        }

        return false;
    }

    public static boolean isNeedDisplayStartupActivity()
    {
        // The start-up screen is needed while login is pending, collaboration setup is pending, or
        // content installation is unfinished.
        return s_needZenvitecIdSetup || s_needShareInfoSetup || isNeedToStartup();
    }

    /*
     * 初期化処理
     */
    private void onInitialize()
    {
        // Runs before onSetup() or onUpdate(), which reach the document manager through
        // installStartGuide().
        DmDocumentManagerInitializer.doInitialize();
        SdDriveManagerInitializer.doInitialize();
    }

    /*
     * セットアップ処理
     *  初回起動時のみ行う処理
     */
    private boolean onSetup()
    {
        // スタートガイドの状態をインストール&セットアップする
        installStartGuide(-1);

        // テキスト行抽出の辞書を初期化する
        TextLineExtractorManager.initTextLineExtractorDic();

        // 購入状態をセットアップする
        LbInAppPurchaseUtils.setupIsPurchasedNA1NoteSheetItem(null);

        return true;
    }

    /*
     * スタートアップ処理
     *  毎回の起動時に行う処理
     */
    private void onStartup()
    {
        NtFactoryMaps.registerUnitContainerExtenders();  // Unitコンテナエクステンダーの登録
        NtFactoryMaps.registerModelCreators();           // モデルクリエータの登録

        // トライアル状態の不整合をチェック
        NtTrialManager.getInstance().cleanTrialModeGarbage();

        // 検査を行う
        PmCentre.medicalCheck();

        // ペンシステムの設定をモデルに反映させる
        NtSystemPenSettings penSettings = (NtSystemPenSettings)NtSystemSettings.getInstance().getSettings("MMJNtSystemPenSettings");

        // ペンを設定する
        penSettings.updateModel();
    }


    /*
     * アップデート
     *  旧バージョンからのアップグレード時の処理
     */
    private boolean onUpdate(int lastVersion, int currentVersion)
    {
        // キャッシュをクリア
        NtCompatibilityUtil.clearUncompatibleCache(NtCompatibilityUtil.CompatibleType.All);

        // スタートガイドを再インストールする
        installStartGuide(lastVersion);

        // テキスト行抽出の辞書を初期化する
        TextLineExtractorManager.initTextLineExtractorDic();

        // バージョン4未満からのアップグレードではコンバート処理を行う
        if(lastVersion < 4)
        {
            // Only data last seen at a version below 4 needs conversion. A false result returns
            // before the purchase setup, so the caller does not advance LastVersion.
            if (!DmDocumentManagerInitializer.conditioningOnUpgrade())
            {
                return false;

            }
        }

        // 購入状態をセットアップする
        LbInAppPurchaseUtils.setupIsPurchasedNA1NoteSheetItem(null);

        return true;
    }

    /*
     * キャンセル可能なバックグランド処理
     *  セットアップなどが不完全な場合に処理を行うためのタスク
     *  AsyncTaskを継承してキャンセルできるようにしている
     */
    private void execCancellableTask()
    {
        // execute() runs doInBackground on a worker thread, which is where the blocking dialog
        // waits happen.
        new CancellableTask().execute();
    }

    /*
     * サスペンド&ターミネート
     *  現状処理なし
     */
    private void onSuspendOrTerminate()
    {
    }

    /*
     * プライベートなユーティリティメソッド
     */

    /**
     * ロケールが指定されたものかどうか判定
     * 引数targetLocales [in] : JSONArray テストするロケールのJSONArray 例[ "ja", "en", "fr-FR", "zh-Hans" ]
     * 引数locale  [in] : String テストするロケールを表す文字列   例 "ja" or "ja-JP"
     * 戻り値 boolean "*"またはlocaleと一致する要素があれば真
     */
    private static boolean checkTargetLocale(JSONArray targetLocales, String locale)
            throws Exception
    {
        // Matching compares whole strings only: ["ja", "en"] with "ja-JP" gives false, while ["*"]
        // matches any locale. An empty array gives false, and a non-string element throws
        // ClassCastException to the caller.
        boolean ret = false;

        int len = targetLocales.length();
        for (int i = 0; i < len; i++)
        {
            String target = (String)targetLocales.get(i);
            if (target.equals("*") || target.equals(locale))
            {
                // 条件にマッチしたので処理を終わる
                ret = true;
                break;
            }
            else
            {
                ret = false;
            }

        }

        return ret;
    }


    /*
     * CancellableTask
     *  キャンセル可能なセットアップタスク
     *  時間がかかる処理を中止/再開できるよう、キャンセル可能な非同期処理にしている
     */
    private class CancellableTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * Fixed order: login, collaboration, then samples and the four library installs, only if
         * isNeedToStartup() still reports work. Each install is skipped once its stored version
         * matches its target. Each nested isCancelled() check stops before the next step and
         * leaves the rest for a later task.
         */
        @Override
        protected Void doInBackground(Void... params)
        {
            // Blocks this worker thread until the login dialog's callback fires.
            if(s_needZenvitecIdSetup)
            {
                setupZenvitecId();
            }
            if(s_needShareInfoSetup)
            {
                setupCollaboInfo();
            }


            NtUserDefaults userDefaults = NtUserDefaults.getInstance();

            if (NtStartup.isNeedToStartup() && !isCancelled())
            {
                final Activity activity = getActivity();
                if(activity instanceof StartupActivity)
                {
                    ((StartupActivity)activity).showInfoLabelTextOnMainThread(activity.getString(R.string.Msg_First_Time_Initializing));
                }

                // サンプル文書をインストールする
                if (userDefaults.getIntValue("SampleDocumentsVersion", -1) != 1)
                {
                    // Reset before each prompt so that an answer from an earlier task cannot end
                    // this wait early.
                    m_doSampleDownload = false;
                    m_sampleDownloadAnswered = false;

                    // The task object is the monitor shared by the UI-thread callbacks and the
                    // wait below.
                    final CancellableTask task = this;
                    try
                    {
                        // The dialog is built and shown on the UI thread; this worker thread then
                        // waits for one of its callbacks.
                        CmTaskManager.getInstance().runOnUIThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                Activity activity = getActivity();

                                // With no activity the dialog cannot be shown, so the waiting
                                // task is released as if "Later" had been chosen.
                                if (activity == null)
                                {
                                    synchronized(task)
                                    {
                                        m_sampleDownloadAnswered = true;
                                        task.notify();
                                    }
                                    return;
                                }
                                Resources res = activity.getResources();
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity, R.style.UiAlertDialogTheme);
                                alertDialogBuilder.setMessage(res.getString(R.string.Sample_Note_Msg_Download_Startup));
                                alertDialogBuilder.setPositiveButton( res.getString(R.string.Download_Msg_Download),
                                                                      new android.content.DialogInterface.OnClickListener()
                                                                      {
                                                                          @Override
                                                                          public void onClick(DialogInterface dialog, int id)
                                                                          {
                                                                              // Written before the synchronized block; the worker
                                                                              // reads it only after it has seen
                                                                              // m_sampleDownloadAnswered set.
                                                                              m_doSampleDownload = true;
                                                                              synchronized(task)
                                                                              {
                                                                                  m_sampleDownloadAnswered = true;
                                                                                  task.notify();
                                                                              }
                                                                          }
                                                                      });
                                  // Later only releases the wait and leaves m_doSampleDownload
                                  // false.
                                  alertDialogBuilder.setNegativeButton( res.getString(R.string.Download_Msg_Later),
                                                                        new android.content.DialogInterface.OnClickListener()
                                                                        {
                                                                            @Override
                                                                            public void onClick(DialogInterface dialog, int id)
                                                                            {
                                                                                synchronized(task)
                                                                                {
                                                                                    m_sampleDownloadAnswered = true;
                                                                                    task.notify();
                                                                                }
                                                                            }
                                                                        });
                                _sampleDownloadAlertDialog = alertDialogBuilder.create();
                                // Covers dismissal by cancel, including
                                // cancelSampleDownloadMessage(), and treats it like Later.
                                _sampleDownloadAlertDialog.setOnCancelListener( new DialogInterface.OnCancelListener()
                                                                                {
                                                                                    @Override
                                                                                    public void onCancel(DialogInterface dialog)
                                                                                    {
                                                                                        synchronized(task)
                                                                                        {
                                                                                            m_sampleDownloadAnswered = true;
                                                                                            task.notify();
                                                                                        }
                                                                                    }
                                                                                });
                                _sampleDownloadAlertDialog.show();
                            }
                        });
                        synchronized(task)
                        {
                            // The flag covers a notify() that arrives before this point.
                            while (!m_sampleDownloadAnswered)
                            {
                                // wait() releases the task's monitor, so the UI thread's
                                // synchronized callbacks can enter and call notify().
                                task.wait();
                            }
                        }
                    }
                    catch(Exception e)
                    {
                        // On any failure, including an interrupted wait(), the task carries on as
                        // if no download had been requested.
                        CmLog.error(e, "NtStartup#installSampleDocuments checkMessage Failed.");
                    }
                    // Cleared so that cancelSampleDownloadMessage() no longer acts on a finished
                    // dialog.
                    _sampleDownloadAlertDialog = null;

                    // Uses the activity fetched before the prompt, and the download is called from
                    // this worker thread. The sample version is then written whatever the answer
                    // or error, so declining does not bring the prompt back.
                    if(m_doSampleDownload)
                    {
                        NtDownloadManagerForSample dm = new NtDownloadManagerForSample();
                        dm.setStartupActivity(activity);
                        dm.sampleNoteDownloadOnStartup();
                    }

                    // バージョンを更新する
                    userDefaults.setValue("SampleDocumentsVersion", 1);
                    CmLog.info("NtStartup#installSampleDocuments Completed.");

                }

                if (!isCancelled())
                {
                    // ライブラリ、文書テンプレートをインストールする
                    int version = userDefaults.getIntValue("LibraryDocumentTemplateVersion", -1);
                    // version -1 means never installed, so false is passed; any other stored value
                    // passes true as an upgrade. On a false result the version is left as it was,
                    // and the step is retried by the next task.
                    if (version != 5)
                    {
                        if(LbLibraryDocumentTemplateManager.getInstance().setupSystemDocumentTemplate(version == -1 ? false : true))
                        {
                            userDefaults.setValue("LibraryDocumentTemplateVersion", 5);
                            CmLog.info("LbLibraryDocumentTemplateManager#setupSystemDocumentTemplate Completed.");
                        }
                    }

                    if (!isCancelled())
                    {
                       // ライブラリ、シートアイテムをインストールする
                        version = userDefaults.getIntValue("LibraryItemVersion", -1);
                        if (version != 4)
                        {
                            // Same pattern for sheet items, e.g. a stored 2 gives
                            // setupSystemItem(true, true), and only success writes 4.
                            if(LbLibraryItemManager.getInstance().setupSystemItem(version == -1 ? false : true, true))
                            {
                                userDefaults.setValue("LibraryItemVersion", 4);
                                CmLog.info("LbLibraryItemManager#setupSystemItem Completed.");
                            }

                        }
                        if (!isCancelled())
                        {
                            // ライブラリ、シートテンプレートをインストールする
                            version = userDefaults.getIntValue("LibraryTemplateVersion", -1);
                            if (version != 4)
                            {
                                // Same pattern again: the upgrade flag comes from whether any
                                // version was stored, and 4 is written only on success.
                                if(LbLibrarySheetTemplateManager.getInstance().setupSystemSheetTemplate(version == -1 ? false : true))
                                {
                                    userDefaults.setValue("LibraryTemplateVersion", 4);
                                    CmLog.info("LbLibrarySheetTemplateManager#setupSystemSheetTemplate Completed.");
                                }
                            }

                            if (!isCancelled())
                            {
                                //ライブラリ、背景画像をインストールする
                                version = userDefaults.getIntValue("LibraryBgImageVersion", -1);
                                if (version != 4)
                                {
                                    // True when an earlier background-image version was recorded,
                                    // false on a first install.
                                    boolean bIsUpgrade = version == -1 ? false : true;

                                    if(LbLibraryBgImageManager.getInstance().setupSystemItem(bIsUpgrade))
                                    {
                                        userDefaults.setValue("LibraryBgImageVersion", 4);
                                        CmLog.info("LbLibraryBgImageManager#setupSystemItem Completed.");
                                    }
                                }

                                if (!isCancelled())
                                {
                                }
                            }
                        }
                    }
                }
            }

            return null;
        }
    }

    /**
     * Called from doInBackground, so latch.await() blocks the worker thread until the login
     * dialog's after-action runs; the callback's isCancelled value is ignored. The flag is then
     * cleared, so later tasks skip login, and a still-current StartupActivity is told on the UI
     * thread to start the main activity. The finally block records isMMJIDSetupFinished as true
     * even if showing the dialog throws.
     */
    void setupZenvitecId()
    {
        try
        {
            final CountDownLatch latch = new CountDownLatch(1);

            CabinetUserUtils.showLoginDlgWithAfterAction(new ICabinetUserAction()
            {
                @Override
                public void action(boolean isCancelled)
                {

                    latch.countDown();
                }
            }, getActivity());


            try
            {
                // An interrupt is only logged; the code below then runs as if login had finished.
                latch.await();
            }
            catch (InterruptedException e)
            {
                CmLog.error(e, "NtStartup:setupZenvitecId error.");
            }

            s_needZenvitecIdSetup = false;
            try
            {
                CmTaskManager.getInstance().runOnUIThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Activity activity = getActivity();
                        if (activity instanceof StartupActivity)
                        {
                            ((StartupActivity) activity).startMainActivity();
                        }
                    }
                });
            }
            catch (Exception e)
            {
                CmLog.error(e, "NtStartup#StartupActivity startMainActivity Failed.");
            }
        }
        finally
        {
            NtUserDefaults.getInstance().setValue("isMMJIDSetupFinished", true);
        }
    }

    /**
     * Same blocking pattern as setupZenvitecId(), for the share/collaboration information. The
     * flag is also cleared on cancel or interrupt.
     */
    void setupCollaboInfo()
    {
        CmLog.debug("NtStartup:setupCollaboInfo");

        final CountDownLatch latch = new CountDownLatch(1);

        NsCollaboCommand.checkCollaboInfoWithAfterAction(new INsCollaboAction()
        {
            @Override
            public void action(boolean isCancelled)
            {
                // Any callback releases the latch, whatever its isCancelled argument.
                latch.countDown();
            }
        }, getActivity());

        try
        {
            latch.await();
        }
        catch (InterruptedException e)
        {
            CmLog.error(e, "NtStartup:setupCollaboInfo error.");
        }

        s_needShareInfoSetup = false;
        try
        {
            // Posted to the UI thread; nothing happens if the current activity is not a
            // StartupActivity.
            CmTaskManager.getInstance().runOnUIThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Activity activity = getActivity();
                    if (activity instanceof StartupActivity)
                    {
                        ((StartupActivity) activity).startMainActivity();
                    }
                }
            });
        }
        catch (Exception e)
        {
            CmLog.error(e, "NtStartup#StartupActivity startMainActivity Failed.");
        }
    }

	// [static] サンプル文書をインストールする
	public static boolean installSampleDocumentsToDocumentManager(File downloadFile, ArrayList<String>docids)
	{
        // Unpacks the archive into a fresh temp directory and makes sure the sample tag and its
        // folder exist. It then reads index.dat and imports each sample whose targetLocale matches
        // the current locale. Any failure returns false, but documents imported before the failure
        // stay imported and stay listed in docids. Once created, the temp directory is deleted in
        // every case.
        File tempDir = null;
		try
		{
			// 文書展開
			tempDir = createTempDirectory(".sample");
			if(tempDir == null)
			{
				CmLog.error("[NtStartup] :: ERROR installSampleDocumentsToDocumentManager: tempdirectory create error!");
                return false;
			}

			CvResult.Import importResult = CvZippedXMLConvertUtils.uncompressDocumentNoCkeckAsync(downloadFile, tempDir, null);
			// Any result other than Success returns false before a tag or folder is created.
			if(CvResult.Import.Success != importResult)
			{
				CmLog.error("[NtStartup] :: ERROR installSampleDocumentsToDocumentManager: archive uncompress error!");
                return false;
			}

			//-----------------------------
			// タグを取得する
			TdTagInfoManager tagMgr = TdTagInfoManager.getInstance();
			// Created only when missing, so repeated installs reuse the same tag.
			if(!tagMgr.existsTagInfo(SAMPLE_DOCS_TAG))
			{
				TdTagInfoBean tagInfo = TdTagInfoBean.beanWithTagNameAndColor(SAMPLE_DOCS_TAG, 1L);
				tagMgr.createTagInfo(tagInfo);
			}

			ArrayList<Object> sampleTagList = new ArrayList<Object>();
			sampleTagList.add(SAMPLE_DOCS_TAG);

			//-----------------------------
			// タグのフォルダ情報を取得する
			TdFolderInfoBean folderInfo = TdFolderInfoBean.beanWithTagsList(sampleTagList);

			// フォルダ取得
			TdFolderManager folderMgr = TdFolderManager.getInstance();

            // Document Manager get
            DmDocumentManager docMgr = DmDocumentManager.getInstance();

			// フォルダ生成
			if(!folderMgr.existsFolder(folderInfo.absPath))
			{
				// The folder is keyed by the tag list and is created through the document manager
				// only when its absolute path does not exist yet.
				docMgr.createFolder(folderInfo);
			}

			//-----------------------------
			// インデックスJSONデータ読み込み
			// 現在のロケールを文字列形式で取得する
			String localeString = NtLocaleUtils.localeStringFromLocale(NtLocaleUtils.getCurrentLocale());
			// index.dat is read from the archive root as JSON with a samples array. Each entry
			// gives a targetLocale array and a stateFile path relative to the temp directory.
			File indexFile = new File(tempDir, "index.dat");
			String indexString = CmUtils.readStringFromFile(indexFile);
			JSONObject json = new JSONObject(indexString);

			// With no samples key, getJSONArray throws, so control goes to the catch below and the
			// method returns false.
			JSONArray samples = json.getJSONArray("samples");
			int len = samples.length();
			for (int i = 0; i < len; i++)
			{
				// 書類オブジェクト取得
				JSONObject sample = samples.getJSONObject(i);

				// ロケールを確認し、インストールの要否を判断する
				JSONArray targetLocale = (JSONArray) sample.get("targetLocale");
				if (null == targetLocale)
				{
					continue;
				}
				// Entries that do not match are simply not imported; e.g. an entry for ["fr-FR"]
				// is skipped when the locale string is "ja".
				if (false == checkTargetLocale(targetLocale, localeString))
				{
					continue;
				}

				// 文書を取り出す
				String stateFileStr = (String)sample.get("stateFile");
				File sampleFile = new File(tempDir, stateFileStr);
		        // Each imported document gets only the sample tag, and its returned ID is
		        // collected in index order.
		        String docid = docMgr.importDocumentBinaryToStorageWithTags(sampleFile, sampleTagList);

		        // docids may be null when the caller does not need the IDs.
		        if(docids != null)
		        {
		        	docids.add(docid);
		        }
			}
		}
		catch (Exception ex)
		{
			CmLog.error("[NtStartup] :: ERROR installSampleDocumentsToDocumentManager: " + ex.getMessage());
            return false;
		}
		finally
		{
			// 一時ディレクトリ削除
			if(tempDir != null)
			{
				// Runs after success and after failure, whenever the directory was created.
				CmUtils.deleteDirOrFile(tempDir);
			}
		}

		return true;
	}

	/**
	 * createTempFile reserves a unique name in the temporary data directory. That file is deleted
	 * and a directory is made under the same name. synchronized stops two callers of this method
	 * from interleaving between the delete and mkdir(). Returns null when any step fails.
	 */
	private synchronized static File createTempDirectory(String prefix)
	{
		File workDir = null;
		try
		{
			File tempDir = CmUtils.getTemporaryDataDirectory();
			workDir = File.createTempFile(prefix, "", tempDir);
			try
			{
				// A failed delete is ignored: the file then still exists, mkdir() below fails, and
				// null is returned.
				CmUtils.deleteDirOrFile(workDir);
			}
			catch (Exception e)
			{
				// nop
			}
			if (!workDir.mkdir())
			{
				CmLog.warn("cannot create temporary directory.");
				workDir = null;
			}
		}
		catch (Exception e)
		{
			CmLog.warn("failed to create temporary directory. : " + e.toString());
			workDir = null;
		}

		return workDir;
	}

    /*
     * スタートガイドインストール処理
     */
    private void installStartGuide(int lastVersion)
    {
        // Runs for a fresh install (-1) and for any upgrade from below 6. The guide is imported
        // through the sample installer, so the same locale filter applies to it.
        if (lastVersion < 6)
        {
            CmLog.debug("NtStartup:installStartupGuide");
            final Activity activity = getActivity();
            if(activity instanceof StartupActivity)
            {
                ((StartupActivity)activity).showInfoLabelTextOnMainThread(activity.getString(R.string.Msg_First_Time_Initializing));
            }

            File archiveFile = null;

            try
            {
                // ファイルをテンポラリにコピーする
                archiveFile = com.zenvitec.cm.CmUtils.safeCreateFile(com.zenvitec.cm.CmUtils.getTemporaryDataDirectory(), "startguide.dat", CmUtils.CreationOption.REMOVE_EXISTING);
                // REMOVE_EXISTING replaces any startguide.dat left in the temporary directory;
                // null means the file could not be prepared.
                if (archiveFile == null)
                {
                    CmLog.error("cannot prepare start guide file.");
                    return;
                }

                // The early returns skip the import and the hover-position removal, but the
                // finally block still deletes the file.
                if (!CmUtils.copyFileFromAsset("init/guide/startguide.dat", archiveFile))
                {
                    CmLog.error("cannot copy start guide file.");
                    return;
                }

                // 文書をインストールする
                ArrayList<String> resultDocIDs = new ArrayList<String>(2);
                // Only the first imported ID is kept as the guide document. If nothing matched the
                // locale, m_startupGuideDocID keeps its previous value.
                if (installSampleDocumentsToDocumentManager(archiveFile, resultDocIDs) && resultDocIDs.size() > 0)
                {
                    m_startupGuideDocID = resultDocIDs.get(0);
                }

                // ホバー表示位置の情報を削除する
                NtUserDefaults defaults = NtUserDefaults.getInstance();
                defaults.removeValue("HoverSelectorPositionLeft");
                defaults.removeValue("HoverSelectorPositionTop");
            }
            catch (Throwable e)
            {
                // Catches Throwable, so a failure here never stops onSetup() or onUpdate() from
                // continuing.
                CmLog.error("error on preparing start-guide.", e);
            }
            finally
            {
                if (archiveFile != null)
                {
                    archiveFile.delete();
                }
            }
        }
    }

    /*
     * ガイド用文書ID参照
     */
    public static String peekStartupGuideDocID()
    {
        // Reads without clearing; null if no guide was installed in this process or it has already
        // been popped.
        return _instance.m_startupGuideDocID;
    }

    /*
     * ガイド用文書ID取得
     *  IDを一度だけ読み出す（以降は消去される）
     */
    public static String popStartupGuideDocID()
    {
        // Hands the ID out once; a second call gets null, so only the first caller receives the
        // guide.
        String ret = _instance.m_startupGuideDocID;
        _instance.m_startupGuideDocID = null;
        return ret;
    }

}
