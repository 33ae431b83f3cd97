/*
 * Links one NtDocument to the collaboration session. Outgoing directions are serialized into a
 * small in-memory model and posted on the send invoker. Incoming ones from
 * collaboDirectionReceived are restored on the receive invoker, queued only for attached booths,
 * and passed in batches to the handler registered under their target ID. Booth attach and detach
 * bookkeeping decides which received data is kept. The class also shares the presenter's viewing
 * position, by sending it when this user presents or following it on a timer otherwise, and reacts
 * to collabo mode, connection and user-mode changes. The receive invoker stays paused while
 * dispatching is paused or a handler is still working on a batch.
 */
package com.zenvitec.ns.direction;

import android.graphics.RectF;

import com.zenvitec.cm.CmBackgroundTaskManager;
import com.zenvitec.cm.CmEventListener;
import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmJson;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ICmEventHandler;
import com.zenvitec.cm.RectUtils;
import com.zenvitec.cm.ResetableEvent;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.model.ModelManagerFactory;
import com.zenvitec.df.model.ModelManagerImportContext;
import com.zenvitec.df.model.ModelManagerSaveContext;
import com.zenvitec.ns.INsCollaboHandler;
import com.zenvitec.ns.NsCollaboCommand;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.ns.NsCollaboSettings;
import com.zenvitec.ns.NsCollaboSettingsSendingDataHandle;
import com.zenvitec.ns.NsCollaboUserInfo;
import com.zenvitec.ns.task.NsCollaboBgTaskForReceiveAllData;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtCommandManager;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtLayerController;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtPageController;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Acts in three roles: the NsCollaboManager singleton's handler (set in the constructor), the
 * delegate of its own receive invoker (begin/end/disposed callbacks), and the observer passed to
 * each handler with every batch.
 */
public class NsDirectionManager implements INsCollaboHandler, INsInvokerDelegate, INsDirectionObserver {
    // ====================================================================================
    // - Class Definitions
    // ====================================================================================
    class ModelDef {
        /**
         * Model type of the serialized root; extractDirectionData rejects any root whose type
         * differs from this.
         */
        public static final String MMJNS_MODELTYPE_DIRECTION                                   = "direction";

        /**
         * Written into every outgoing root and compared for exact equality on receive, so peers
         * with a different value reject each other's data with AP0064.
         */
        public static final int MMJNS_MODELPROPVALUE_DIRECTION_VERSION_LATEST                   = 1;

        /**
         * Root property holding the payload, either an imported model or a plain object.
         */
        public static final String MMJNS_MODELPROP_DIRECTION_DATA                               = "data";
        /**
         * Root property holding the handler ID that the receiver uses to route the direction.
         */
        public static final String MMJNS_MODELPROP_DIRECTION_TARGET                             = "target";
    }

    // ====================================================================================
    // - Constants
    // ====================================================================================
    public static final long MMJNS_DIRECTION_MANAGER_RECEIVE_OPERATION_TIMEOUT = 1000;

    /**
     * Minimum gap in ms between viewing-position sends while the view is still changing. Example:
     * sent at t=1000, a change at 1200 is skipped (200 <= 250), one at 1260 is sent.
     */
    public static final int MMJNS_DIRECTION_MANAGER_PRESENTER_SEND_INTERVAL = 250;
    /**
     * Period of the follow-presenter timer, and also the gap userPropertyChanged requires since
     * the last follow before it follows at once.
     */
    public static final int MMJNS_DIRECTION_MANAGER_FOLLOW_PRESENTER_INTERVAL = 250;

    // ====================================================================================
    // - Variables
    // ====================================================================================
    NtDocument m_document = null;
    /**
     * All outgoing network calls are queued here in call order, which is why a detach queued after
     * a send runs after it. Set to null by dispose.
     */
    NsSendInvoker m_sendInvoker;
    /**
     * Runs incoming work off the caller's thread. Its end-of-operation callback drives
     * dispatching, and updateReceiveInvokerPausing stops it while a handler is busy. Set to null
     * by dispose.
     */
    NsRecvInvoker m_receiveInvoker;

    // direction handler
    final Object m_directionHandlerLock = new Object();
    /**
     * Handlers keyed by getDirectionHandlerID, guarded by m_directionHandlerLock. Set to null by
     * dispose, after which registration calls do nothing and any queued batch finds no handler.
     */
    HashMap<String, INsDirectionHandler> m_directionHandlers;
    /**
     * Nesting counter: every pauseDispatching needs a matching resumeDispatching before the
     * receive invoker runs again.
     */
    int m_pauseDispaching;
    /**
     * True from the moment a batch is handed to a handler until its completion callback, which
     * keeps the receive invoker paused so no other batch starts meanwhile.
     */
    boolean m_waitingForHandler;
    /**
     * Pending batch, guarded by m_directionHandlerLock; null means nothing is queued, and
     * dispatchDirections returns at once in that case.
     */
    ArrayList<NsReceivedDirection> m_receivedDirections;
    /**
     * Target handler of the last received direction; when a new one differs, the queue is flushed
     * before the new one is pushed, so a batch never mixes handlers.
     */
    String m_lastHandlerID;
    /**
     * Booth of the last received direction; a change flushes the queue like a handler change does,
     * so every direction in a batch shares the first one's booth.
     */
    String m_lastBoothID;

    /**
     * Filled only for non-disposable sends that got a packet number. collaboPostDirectionResult
     * uses it to delete the persisted copy once the post succeeds. Cleared on every ONLINE and
     * OFFLINE change.
     */
    final HashMap<String, Object> m_sendingDataTable =
            new HashMap<String, Object>(); // packetNo => data handle

    // booth
    HashMap<String, String> m_attachBoothRequestingDic; // boothID => attach request packetNo
    /**
     * Booths whose attach was acknowledged. Directions for any other booth are dropped on push and
     * again on dispatch. The set object is also the monitor for m_attachBoothRequestingDic.
     */
    HashSet<String> m_attachedBoothSet; // boothID

    // viewing information
    String m_myViewingPage;
    /**
     * Last rect this presenter sent; together with m_myViewingPage and m_myViewingScale it
     * suppresses sending an identical position twice. A null page means nothing has been sent in
     * the current presenter period.
     */
    RectF m_myViewingRect;
    float m_myViewingScale;
    /**
     * Wall-clock time of the last send, used only for the stillChanging throttle.
     */
    long m_lastMyViewingSentDate; // UTC mills
    /**
     * Guards the presenter fields below, which the receive invoker writes and the timer thread
     * reads.
     */
    final Object m_presentersViewingInfoLock = new Object();
    /**
     * Presenter's page from the "viewingPosition" property; null means there is nothing to follow,
     * and followPresenter then returns without acting.
     */
    String m_presentersViewingPage;
    RectF m_presentersViewingRect;
    float m_presentersViewingScale;
    /**
     * Set when a presenter position has not yet been applied locally; followPresenter clears it
     * and puts it back on failure.
     */
    boolean m_presentersViewingPositionChanged;
    /**
     * Exists only while following the presenter; its being non-null also serves as the "following"
     * test in followPresenterNextTime and userPropertyChanged.
     */
    Timer m_followPresenterTimer;
    /**
     * Time of the last successful follow; userPropertyChanged follows immediately only when more
     * than one interval has passed since it.
     */
    long m_lastFollowPresenterDate; // UTC mills

    // bgTaskForReceiveAllData
    Object m_bgTaskForReceiveAllDataLock = new Object();
    /**
     * Weak, so the task can be collected while this manager still holds it; every reader must
     * handle get() returning null.
     */
    WeakReference<NsCollaboBgTaskForReceiveAllData> m_bgTaskForReceiveAllData;

    /**
     * Created just before the receive invoker is disposed and counted down by onInvokerDisposed,
     * so dispose can wait for that teardown.
     */
    CountDownLatch mDisposalAwaiter = null;

    /**
     * Makes preDetachBooth plus queuing the detach, and the accepting check plus queuing a receive
     * task in collaboDirectionReceived, mutually exclusive so they cannot interleave.
     */
    private final Object mDetachBoothLock = new Object();

    /**
     * Fired on the receive invoker for every user property change, including "viewingPosition"
     * after it has been applied.
     */
    private CmEventListener<NsUserPropertyChangedEvent> mUserPropertyChangedListener = new CmEventListener<NsUserPropertyChangedEvent>();

    /**
     * Scratch rect that getViewportRect fills on every viewingPositonChanged call; it is compared
     * with the last sent rect and copied into it after a send.
     */
    private RectF mViewingRect = new RectF();

    public NsRecvInvoker receiveInvoker() {
        return m_receiveInvoker;
    }

    // ====================================================================================
    // - Init/Release
    // ====================================================================================
    public NsDirectionManager(NtDocument document){
        // Every field gets its start value before updateReceiveInvokerPausing runs; with a zero
        // counter and no handler waiting, that call leaves the receive invoker unpaused.
        m_document = document;

        // direction handler
        m_directionHandlers = new HashMap<String, INsDirectionHandler>();

        // sending invoker
        m_sendInvoker = new NsSendInvoker();

        // receive invoker
        m_receiveInvoker = new NsRecvInvoker(MMJNS_DIRECTION_MANAGER_RECEIVE_OPERATION_TIMEOUT);
        // From here on the invoker reports begin, end and disposal of its operations back to this
        // object.
        m_receiveInvoker.setDelegate(this);

        m_pauseDispaching = 0;
        m_waitingForHandler = false;

        m_receivedDirections = null;
        m_lastHandlerID = null;
        m_lastBoothID = null;

        // booth
        m_attachBoothRequestingDic = new HashMap<String, String>();
        m_attachedBoothSet = new HashSet<String>();

        // viewing position
        m_myViewingPage = null;
        m_myViewingRect = new RectF();
        m_myViewingScale = 0.0f;
        m_lastMyViewingSentDate = 0;
        m_presentersViewingPage = null;
        m_presentersViewingRect = new RectF();
        m_presentersViewingScale = 0.0f;
        m_presentersViewingPositionChanged = false;
        m_followPresenterTimer = null;
        m_lastFollowPresenterDate = 0;

        // bgTaskForReceiveAllData
        m_bgTaskForReceiveAllData = null;

        // update member variables
        this.updateReceiveInvokerPausing();

        // collabo
        NsCollaboManager.initialize();
        // Replaces whatever handler the singleton held; dispose clears it only if it still points
        // to this instance.
        NsCollaboManager.getInstance().setHandler(this);
    }

    /**
     * Tears down in a fixed order. The timer is cancelled, handlers are dropped, the collabo
     * handler is unhooked, any dispatchDirections waiting on mDirectionAwaiter is released, the
     * send invoker is disposed, and finally the receive invoker, whose teardown is awaited for at
     * most 5 s.
     */
    public void dispose() {
        // followPresenter timer
        if (null != m_followPresenterTimer) {
            m_followPresenterTimer.cancel();
            m_followPresenterTimer = null;
        }

        // direction handler
        synchronized (m_directionHandlerLock) {
            // Once null, queued directions can no longer reach a handler and are discarded by
            // internalDispatchDirections.
            m_directionHandlers = null;
        }

        // dispose collaboration
        NsCollaboManager collaboManager = NsCollaboManager.getInstance();

        // A manager for another document registered later keeps its hookup, because only a handler
        // that is still this instance is cleared.
        if (collaboManager.getHandler() == this) {
            collaboManager.setHandler(null);
        }

        // direction round
        mDirectionAwaiter.set();

        // dispose invokers
        if (null != m_sendInvoker) {
            m_sendInvoker.dispose();
            m_sendInvoker = null;
        }

        if (null != m_receiveInvoker) {
            // The latch must exist before dispose() is called, because onInvokerDisposed may fire
            // during that call and would otherwise find null.
            mDisposalAwaiter = new CountDownLatch(1);

            m_receiveInvoker.dispose();
            m_receiveInvoker = null;

            try {
                // Bounded wait: if the invoker never reports disposal, dispose returns after 5000
                // ms anyway; an interrupt is logged, not rethrown.
                mDisposalAwaiter.await(5000, TimeUnit.MILLISECONDS);
            }
            catch (InterruptedException ex) {
                CmLog.error(ex, "NsDirectionManager.dispose");
            }
        }
    }

    /**
     * Returns null when no task was ever set, when null was set, or when the task has been
     * collected.
     */
    public NsCollaboBgTaskForReceiveAllData bgTaskForReceiveAllData() {
        synchronized (m_bgTaskForReceiveAllDataLock) {
            return ((null != m_bgTaskForReceiveAllData) ? m_bgTaskForReceiveAllData.get() : null);
        }
    }

    /**
     * A null argument is wrapped too, which makes bgTaskForReceiveAllData return null just as if
     * the field were unset.
     */
    public void setBgTaskForReceiveAllData(NsCollaboBgTaskForReceiveAllData bgTaskForReceiveAllData) {
        synchronized (m_bgTaskForReceiveAllDataLock) {
            m_bgTaskForReceiveAllData = new WeakReference<NsCollaboBgTaskForReceiveAllData>(bgTaskForReceiveAllData);
        }
    }

    // ====================================================================================
    // - Public Methods
    // ====================================================================================

    // booth -------------------------------------------------------------------------------

    public void currentPageChangingFrom(NtPageController prevCurrentPage) {
        // 常に急速detach
        this.detachBoothViolently(prevCurrentPage.getPageId(), null);
    }

    /**
     * Pairs with currentPageChangingFrom: the previous page's detach is queued on the send invoker
     * first, so this page's attach queued after it runs later.
     */
    public void currentPageChangedTo(NtPageController currentPage) {
        this.attachBooth(currentPage.getPageId());
    }

    /**
     * The settings lookup runs inside the send invoker as well, so the sequence number is read
     * when the attach actually goes out, not when it was requested.
     */
    public void attachBooth(final String pageID) {
        m_sendInvoker.invoke(new Runnable() {
            public void run() {
                // 最後に受信した boothSequenceNo を取得
                NsCollaboSettings collaboSettings = (NsCollaboSettings) m_document.getDocumentSettingsForType("MMJNsShareSettings");
                // The last sequence number received for this booth is sent with the attach
                // request; for a booth never received from, it is whatever the settings return.
                long pageBoothSeqNo = collaboSettings.lastReceivedSequenceNoForBooth(pageID);

                // 新しい boothID に対して attachBooth()
                attachBooth(pageID, pageBoothSeqNo);
            }
        });
    }

    // called on background
    private void attachBooth(String boothId, long lastSequence) {
        // m_attachedBoothSet is the monitor that guards both m_attachedBoothSet and
        // m_attachBoothRequestingDic. It is held from before the request is sent, so the
        // acknowledgment (collaboBoothAttached) can't be checked before the request is recorded.
        synchronized (m_attachedBoothSet) {
            // If no packet number comes back, nothing is recorded, so no acknowledgment can
            // promote the booth and it stays unattached.
            String packetNo = NsCollaboManager.getInstance().attachBooth(boothId, lastSequence);
            CmLog.debug("[DirectionManager] attach booth requested: %s, %s", boothId, packetNo);

            if (null != packetNo) {
                m_attachBoothRequestingDic.put(boothId, packetNo);
            }
        }
    }

    /**
     * In both paths the booth stops accepting directions here, before the detach itself goes out.
     */
    public void detachBooth(boolean violently, String boothID, Runnable onCompleted) {
        // detach中でも送信は受け付ける。内部でsendInvokerに突っ込むため、detachが必ずあとに完了する。

        if (violently) {
            this.detachBoothViolently(boothID, onCompleted);
        }
        else {
            this.detachBoothGracefully(boothID, onCompleted);
        }
    }

    /**
     * Waits for the receive invoker to drain the work already queued before it detaches.
     * onCompleted must not be null. When the invoked task runs, detachBoothViolently calls
     * onCompleted once, after the detach.
     */
    public void detachBoothGracefully(final String boothID, final Runnable onCompleted) {
        // Removing the booth before queuing means pushReceivedDirection and
        // internalDispatchDirections already drop its directions while earlier receive tasks
        // drain.
        synchronized (m_attachedBoothSet) {
            m_attachBoothRequestingDic.remove(boothID);
            m_attachedBoothSet.remove(boothID);
        }

        boolean invoked = false;
        try {
            // invoke returns false when the invoker is already disposed; a throw also leaves
            // invoked false, and in both cases the finally block runs onCompleted here.
            invoked = m_receiveInvoker.invoke(new Runnable() {
                // called on background (m_receiveInvoker)
                public void run() {
                    // Runs on the receive invoker only after every receive task queued before it
                    // has finished, which is what makes this detach graceful.
                    detachBoothViolently(boothID, onCompleted);
                }
            });
        } catch (Throwable ex) {
            CmLog.error(ex, "detachBooth");
        } finally {
            if (invoked) {
                // completion is called by the invoked operation.
            } else {
                // invokerが既にdisposeされていた
                onCompleted.run();
            }
        }
    }

    /**
     * Detaches without waiting for pending receive work. preDetachBooth is called on the caller's
     * thread, while the detach itself is queued behind pending sends. onCompleted may be null;
     * otherwise it runs once, either after the detach on the send invoker or right here when
     * queuing failed.
     */
    public void detachBoothViolently(final String boothID, final Runnable onCompleted) {
        synchronized (m_attachedBoothSet) {
            m_attachBoothRequestingDic.remove(boothID);
            m_attachedBoothSet.remove(boothID);
        }

        boolean invoked = false;
        try {
            // Held across preDetachBooth and the queuing, so collaboDirectionReceived cannot check
            // and queue for this booth in between.
            synchronized (mDetachBoothLock) {
                NsCollaboManager.getInstance().preDetachBooth(boothID);

                invoked = m_sendInvoker.invoke(new Runnable() {
                    public void run() {
                        NsCollaboManager.getInstance().detachBooth(boothID);

                        if (onCompleted != null) {
                            onCompleted.run();
                        }
                    }
                });
            }
        }
        catch (Exception ex) {
            CmLog.error(ex, "detachBoothNow");
        }
        finally {
            // Exactly one of the two paths runs a non-null onCompleted: the queued task when
            // invoked is true, this block otherwise.
            if (invoked || onCompleted == null) {
                // ok. completion will be called.
            }
            else {
                onCompleted.run();
            }
        }
    }

    // viewing position --------------------------------------------------------------------

    // 共有している viewing position を (createJsonValue()で) send する
    public void viewingPositonChanged(NtPageController currentPage, boolean stillChanging) throws JSONException, UnsupportedEncodingException {
        // Only a presenter in COLLABO mode publishes a position; every other user returns here
        // without effect.
        NsCollaboManager collaboManager = NsCollaboManager.getInstance();
        boolean inCollabo = (collaboManager.collaboMode() == NsCollaboManager.CollaboMode.COLLABO);
        boolean isPresenter = collaboManager.isPresenter();

        // check collabo and user mode
        if (!inCollabo || !isPresenter) {
            return;
        }

        // config send value
        final String pageID = currentPage.getPageId();
        // Fills the shared scratch rect so it can be compared with the last sent rect without
        // allocating.
        currentPage.getViewportRect(mViewingRect);

        final float viewingScale = currentPage.getZoom();

        // check the last sent viewing information
        if (null != m_myViewingPage) {
            // Skips identical positions: same page, rect and scale as the last send means there is
            // nothing new to share.
            if ((m_myViewingPage.equals(pageID))
                    && mViewingRect.equals(m_myViewingRect)
                    && (m_myViewingScale == viewingScale))
            {
                return;
            }
        }

        // Throttling applies only while stillChanging; a final position (stillChanging false) is
        // always sent, even 10 ms after the previous one.
        long justNow = System.currentTimeMillis();
        if (stillChanging) {
            if ((justNow - m_lastMyViewingSentDate) <= MMJNS_DIRECTION_MANAGER_PRESENTER_SEND_INTERVAL) {
                return;
            }
        }

        // send viewing information
        ArrayList<Object> value = new ArrayList<Object>(6) {
            {
                // Element order is page, left, top, width, height, scale; userPropertyChanged
                // reads this same order on the receiving side, so both must change together.
                add(pageID);
                add(mViewingRect.left);
                add(mViewingRect.top);
                add(mViewingRect.width());
                add(mViewingRect.height());
                add(viewingScale);
            }
        };

        // Serialized to JSON text and then URL-encoded as UTF-8; the receiver reverses this with
        // safeURLDecode and JSONArray.
        final Object jvalue = CmJson.createJsonValue(value);
        final String valueStr = URLEncoder.encode(jvalue.toString(), "UTF-8");

        // Queued, so the property change goes out in order with other sends.
        m_sendInvoker.invoke(new Runnable() {
            // called on background (m_sendInvoker)
            public void run() {
                NsCollaboManager.getInstance().changeProperty("viewingPosition", valueStr);
            }
        });

        // Recorded as sent when queued, not when delivered, so the duplicate check and the
        // throttle both refer to what was queued.
        m_myViewingPage = pageID;
        m_myViewingRect.set(mViewingRect);
        m_myViewingScale = viewingScale;
        m_lastMyViewingSentDate = justNow;
    }

    // 共有している自分の viewing position を send する (viewingPositonChanged()で例外無視したもの)
    public boolean safeViewingPositonChanged(NtPageController currentPage, boolean stillChanging) {
        // Returns true whenever no exception occurred, including when viewingPositonChanged
        // returned early because of mode, a duplicate or throttling.
        boolean sent = false;

        try {
            this.viewingPositonChanged(currentPage, stillChanging);
            sent = true;
        }
        catch (JSONException ex) {
            // ignore
            CmLog.error(ex, "NsDirectionManager.safeViewingPositonChanged");
        }
        catch (UnsupportedEncodingException ex) {
            // ignore
            CmLog.error(ex, "NsDirectionManager.safeViewingPositonChanged");
        }

        return sent;
    }

    // 次のタイマーが来た時に followPresenter が行われるように設定する
    public void followPresenterNextTime() {
        // Has an effect only while following; the flag makes the next timer tick apply the stored
        // presenter position even if no new one arrived.
        if (null != m_followPresenterTimer) {
            synchronized (m_presentersViewingInfoLock) {
                m_presentersViewingPositionChanged = true;
            }
        }
    }

    // change user property ----------------------------------------------------------------
    public void changeUserProperty(final String key, final String value) {
        // Queued on the send invoker so property changes keep their order relative to directions
        // and attach/detach requests.
        m_sendInvoker.invoke(new Runnable() {
            // called on background (m_sendInvoker)
            public void run() {
                NsCollaboManager.getInstance().changeProperty(key, value);
            }
        });
    }

    // direction ---------------------------------------------------------------------------
    public boolean directableLayer(NtLayerController layerController)
    {
        // Every layer type except "system:private" is directable, including a null type, because
        // equals is called on the literal.
        String layerType = layerController.getLayerType();

        return (      !"system:private".equals(layerType));
    }

    public String getDeviceId()
    {
        return NsCollaboManager.getInstance().getDeviceId();
    }

    public void sendDirection(Object direction, String handlerID, boolean disposable, boolean sendBack) {
        // Uses the main sheet's current page ID as the booth.
        NtPageController pageController = m_document.getMainSheet().getCurrentPage();
        final String boothID = pageController.getPageId();

        this.sendDirection(direction, handlerID, disposable, sendBack, boothID);
    }

    public void sendDirection(Object direction, String handlerID, boolean disposable, boolean sendBack, NtPageController pageController) {
        final String boothID = pageController.getPageId();

        this.sendDirection(direction, handlerID, disposable, sendBack, boothID);
    }

    public void sendDirection(Object direction, String handlerID, boolean disposable, boolean sendBack, String boothID) {
        // A null ripOffSize is sent as "0" when the post is made.
        this.sendDirection(direction, handlerID, disposable, sendBack, null, boothID);
    }

    public void sendDirection(Object direction, String handlerID, boolean disposable, boolean sendBack, String ripOffSize, final String boothID) {
        // Serialized immediately on the caller's thread, so the queued task works with bytes only.
        final byte[] data = this.makeDirectionData(direction, handlerID);
        final boolean _disposable = disposable;
        final boolean _sendBack = sendBack;
        final String _ripOffSize = ripOffSize;

        final NsCollaboSettingsSendingDataHandle handle;
        // A non-disposable direction is persisted in the document settings before sending. It
        // stays there until a successful post result removes it, and the ONLINE branch of
        // connectStatusChanged resends whatever is still stored.
        if (!disposable) {
            NsCollaboSettings collaboSettings = (NsCollaboSettings) m_document.getDocumentSettingsForType("MMJNsShareSettings");
            handle = collaboSettings.addSendingData(data, boothID, sendBack, _ripOffSize);
        }
        else {
            handle = null;
        }

        // 実際の送信は送信Invokerで行う
        m_sendInvoker.invoke(new Runnable() {
            public void run() {
                // A null packet number leaves the handle untracked; its persisted data then stays
                // in the settings and is sent again on the next ONLINE change.
                String packetNo = NsCollaboManager.getInstance().postDirection(data, boothID, _disposable, _sendBack, ((null != _ripOffSize) ? _ripOffSize : "0"));
                if (null != packetNo) {
                    synchronized (m_sendingDataTable) {
                        if (null != handle) {
                            m_sendingDataTable.put(packetNo, handle); // record sending-data handle to remove after sending
                        }
                    }
                }
            }
        });
    }

    /**
     * Builds a root of type "direction" at the current version, stores the payload and the target
     * handler ID, saves it, and returns the bytes. A model payload is imported into the temporary
     * manager without "?editstatus" properties, and any other object is stored as is. Returns null
     * when no manager can be created; the manager is closed on every path.
     */
    private byte[] makeDirectionData(Object direction, String handlerID) {
        byte[] result = null;

        IModelManager outModelManager = ModelManagerFactory.newOnMemoryModelManager();
        if (outModelManager == null) {
            return null;
        }

        try {
            // root directionModel 生成
            IModel outRoot = outModelManager.newModel(ModelDef.MMJNS_MODELTYPE_DIRECTION);
            outRoot.setVersion(ModelDef.MMJNS_MODELPROPVALUE_DIRECTION_VERSION_LATEST);
            outModelManager.replaceRootModel(outRoot);

            // directionModel 設定
            if ((direction != null) && (direction instanceof IModel)) {
                IModel directionModel = (IModel) direction;

                // The import runs from the payload's own manager into the temporary one, so the
                // bytes contain a copy and not a reference into the document.
                ModelManagerImportContext importContext = new ModelManagerImportContext(directionModel.getModelManager(), outModelManager);
                // import の対象から "?editstatus" プロパティーを無視する
                importContext.setIgnorePropNames(new ArrayList<String>(1) {
                    {
                        this.add("?editstatus");
                    }
                });
                IModel outDirectionModel = outModelManager.importModel(directionModel, true, importContext);

                outRoot.setProperty(ModelDef.MMJNS_MODELPROP_DIRECTION_DATA, outDirectionModel);
            } else {
                outRoot.setPropertyWithObject(ModelDef.MMJNS_MODELPROP_DIRECTION_DATA, direction);
            }

            // handler ID 設定
            outRoot.setProperty(ModelDef.MMJNS_MODELPROP_DIRECTION_TARGET, handlerID);

            // シリアライズ
            ModelManagerSaveContext saveContext = new ModelManagerSaveContext();
            saveContext.setCramped(true);

            // The model state is saved first, so the byte array read next reflects the root just
            // built.
            outModelManager.ensureSavedToStateData(saveContext);

            result = outModelManager.getOnMemoryModelAsByteArray();
        } finally {
            if (outModelManager != null) {
                outModelManager.close();
                outModelManager = null;
            }
        }

        return result;
    }

    /**
     * Registering a second handler with the same ID replaces the first; after dispose this does
     * nothing.
     */
    public void registerHandler(INsDirectionHandler handler) {
        synchronized (m_directionHandlerLock) {
            if (null != m_directionHandlers) {
                String handlerID = handler.getDirectionHandlerID();
                m_directionHandlers.put(handlerID, handler);
            }
        }
    }

    /**
     * Removes by ID, so it also removes a different handler that was registered under the same ID.
     */
    public void unregisterHandler(INsDirectionHandler handler) {
        synchronized (m_directionHandlerLock) {
            if (null != m_directionHandlers) {
                String handlerID = handler.getDirectionHandlerID();
                m_directionHandlers.remove(handlerID);
            }
        }
    }

    /**
     * Example: pause, pause, resume leaves the counter at 1 and the receive invoker still paused.
     */
    public void pauseDispatching() {
        m_pauseDispaching++;
        this.updateReceiveInvokerPausing();
    }

    /**
     * Extra resumes cannot push the counter below zero, so they never cancel a later pause.
     */
    public void resumeDispatching() {
        if (0 < m_pauseDispaching) {
            m_pauseDispaching--;
        }
        this.updateReceiveInvokerPausing();
    }

    /**
     * Uses the receive invoker directly, so it must be called before dispose.
     */
    public void setLogMode(boolean sw) {
        m_receiveInvoker.setLogMode(sw);
    }

    // ====================================================================================
    // - Private Methods
    // ====================================================================================
    private NsReceivedDirection extractDirectionData(byte[] data, NsDirectionReceiveInfo receiveInfo) {
        // Reverses makeDirectionData. It throws CmException AP0061 to AP0064 for data that is not
        // a model, has no root, has the wrong root type or has a different version. A model
        // payload is imported into the document's own model manager so handlers receive
        // document-owned models. The temporary manager is closed even when a check throws.
        NsReceivedDirection result = null;

        IModelManager inModelManager = ModelManagerFactory.restoreOnMemoryModelManager(data, true);
        if(inModelManager == null) {
            throw new CmException("AP0061", "unsupported direction data (isn't a model?).");
        }

        try {
            IModel inRoot = inModelManager.getRootModel();
            if(inRoot == null) {
                throw new CmException("AP0062", "direction data root model is not found.");
            }
            if(!ModelDef.MMJNS_MODELTYPE_DIRECTION.equals(inRoot.getModelType())) {
                throw new CmException("AP0063", "type of direction data root model is not supported.");
            }
            if(ModelDef.MMJNS_MODELPROPVALUE_DIRECTION_VERSION_LATEST != inRoot.getVersion()) {
                throw new CmException("AP0064", "direction data version is not supported.");
            }

            Object directionData = inRoot.getPropertyAsObject(ModelDef.MMJNS_MODELPROP_DIRECTION_DATA);
            if (directionData instanceof IModel) {
                IModel directionModel = (IModel)directionData;

                IModelManager outModelManager = m_document.getModelManager();

                ModelManagerImportContext importContext = new ModelManagerImportContext(directionModel.getModelManager(), outModelManager);
                // The imported copy replaces the payload, so the handler never sees the temporary
                // manager, which is closed right after.
                directionData = outModelManager.importModel(directionModel, true, importContext);
            }

            String targetHandlerID = inRoot.getPropertyAsString(ModelDef.MMJNS_MODELPROP_DIRECTION_TARGET);

            // create NsReceivedDirection
            result = new NsReceivedDirection(directionData, receiveInfo, targetHandlerID);
        } finally {
            inModelManager.close();
            inModelManager = null;
        }

        return result;
    }

    /**
     * A direction is kept only if its booth is currently attached; directions arriving before the
     * attach acknowledgment or after a detach are dropped and never dispatched.
     */
    private void pushReceivedDirection(NsReceivedDirection receivedDirection) {
        boolean canPush = false;

        // 受信した時のブースがいまアタッチされているか調べる
        synchronized (m_attachedBoothSet) {
            canPush = m_attachedBoothSet.contains(receivedDirection.receiveInfo().boothId);
        }

        if (canPush) {
            synchronized (m_directionHandlerLock) {
                if (null == m_receivedDirections) {
                    m_receivedDirections = new ArrayList<NsReceivedDirection>();
                }
                m_receivedDirections.add(receivedDirection);
            }
        }
        else {
            // discard directions.
            CmLog.debug("[DirectionManager] pushReceivedDirection: directions dropped.");
        }
    }

    /**
     * Takes the whole queue at once and routes it by the first element's handler ID. The batch is
     * dropped if no handler exists, if its booth is no longer attached, or if the collabo manager
     * stops accepting that booth. Otherwise the receive invoker is paused and the handler gets the
     * batch together with a completion callback.
     */
    private void internalDispatchDirections() {
        // collect information
        INsDirectionHandler handler = null;
        String targetHandlerID = null;
        ArrayList<NsReceivedDirection> directions = null;

        synchronized (m_directionHandlerLock) {
            if (null == m_receivedDirections) {
                return;
            }

            if (m_receivedDirections.size() > 0) {
                targetHandlerID = m_receivedDirections.get(0).targetHandlerID();
                handler = (null != m_directionHandlers) ? m_directionHandlers.get(targetHandlerID) : null;

                directions = m_receivedDirections;
            }

            // Cleared even when no handler is found, so unmatched directions are discarded and not
            // retried.
            m_receivedDirections = null;
        }

        if (null == handler) {
            return;
        }

        // Checking only the first element is enough, because queue flushing on booth change keeps
        // each batch to one booth.
        NsReceivedDirection d = directions.get(0);

        // ブースが終了したあとも、このメソッドは遅れて呼ばれるので、ブースの受け入れ状態を確認する
        boolean canDispatch = false;
        synchronized (m_attachedBoothSet) {
            canDispatch = m_attachedBoothSet.contains(d.receiveInfo().boothId);
        }
        boolean acceptingBooth = NsCollaboManager.getInstance().isAcceptingBooth(d.receiveInfo().boothId);
        if (!canDispatch || !acceptingBooth) {
            CmLog.debug("[DirectionManager] discard unattached booth directions (count=%d, target=%s)", directions.size(), targetHandlerID);
            // A warning is logged only when the collabo manager still accepts the booth but this
            // manager no longer treats it as attached.
            if (!canDispatch && acceptingBooth) {
            	CmLog.warn("[DirectionManager] different status between CollaboManager and DirectionManager.");
            }
            return;
        }

        // begin dispatching
        m_waitingForHandler = true; // busy
        this.updateReceiveInvokerPausing(); // pause
        final ArrayList<NsReceivedDirection> pendingDirections = directions;

        // ハンドラの処理完了時に呼ばれる callback
        handler.handleDirections(directions,
                                 this,
                                 new Runnable() {
                                     public void run() {
                                         dispatchedDirectionCompleted(pendingDirections);
                                     }
                                 });
    }


    /**
     * Saves the sequence number and booth of the batch's last direction as the last received.
     * Example: a batch with sequence numbers 41, 42, 43 on booth P stores 43 for P, which the next
     * attach for P then sends. The batch is never empty here. Without settings nothing is saved,
     * but the invoker is still resumed.
     */
    private void dispatchedDirectionCompleted(ArrayList<NsReceivedDirection> receivedDirections) {
        // 最後に受信した boothSequenceNo をローカルに記録
        NsCollaboSettings collaboSettings = (NsCollaboSettings) m_document.getDocumentSettingsForType("MMJNsShareSettings");
        if (null != collaboSettings) {
            NsReceivedDirection lastReceivedDirection = receivedDirections.get(receivedDirections.size() - 1);
            long sequenceNo = lastReceivedDirection.receiveInfo().sequenceNo;
            String boothID = lastReceivedDirection.receiveInfo().boothId;
            collaboSettings.setLastReceivedSequenceNo(sequenceNo, boothID);

            CmTaskManager.getInstance().touch();

            m_document.setSaveOnEnd(true);
        }

        m_waitingForHandler = false;
        this.updateReceiveInvokerPausing();
    }

    /**
     * The invoker is paused when the counter is positive or a handler is busy, and pause is called
     * only when that state actually changes. Does nothing after dispose.
     */
    private void updateReceiveInvokerPausing() {
        boolean pausing = ((m_pauseDispaching > 0) || m_waitingForHandler);

        if (null != m_receiveInvoker) {
            if (m_receiveInvoker.isPausing() != pausing) {
                m_receiveInvoker.pause(pausing);
            }
        }
    }

    // ====================================================================================
    // - Collabo delegation
    // ====================================================================================

    public void collaboModeChanged(NsCollaboManager.CollaboMode collaboMode) {
    	// コラボモードに入ったとき、presenter の viewing position に follow する
        if (NsCollaboManager.CollaboMode.COLLABO == collaboMode) {
            // On entering COLLABO a non-presenter, non-audience user starts following an existing
            // presenter. A presenter publishes its own position, a user without cowriter rights is
            // forced into view mode, drawing switches to the edit layer, and the private-layer
            // property is turned off.
            NtNoteController mainSheet = m_document.getMainSheet();
            if (null != mainSheet) {
            	NsCollaboManager collaboManager = NsCollaboManager.getInstance();
                int userMode = collaboManager.collaboUserMode();

                // Presenter との接続状態の場合、 followPresenter をやる
                if (collaboManager.existPresenter()) {
                    // user mode bits: 0x4 presenter, 0x8 cowriter, 0x10 audience
                    // Presenter でなく、閲覧のみでもない場合
                    if (((userMode & 4) == 0) &&
                        ((userMode & 0x10) == 0))
                    {
                        // Flagged so the first timer tick applies the stored presenter position
                        // even if no new one arrives.
                        synchronized (m_presentersViewingInfoLock) {
                            m_presentersViewingPositionChanged = true;
                        }

                        // generate the timer
                        if (null == m_followPresenterTimer) {
                            // Created only when absent, so repeated mode changes never stack
                            // timers; ticks start one interval after scheduling.
                            m_followPresenterTimer = new Timer();
                            m_followPresenterTimer.scheduleAtFixedRate(new TimerTask() {
                                                                           public void run() {
                                                                               onFollowPresenterTimer();
                                                                           }
                                                                       },
                                                                       MMJNS_DIRECTION_MANAGER_FOLLOW_PRESENTER_INTERVAL,
                                                                       MMJNS_DIRECTION_MANAGER_FOLLOW_PRESENTER_INTERVAL);
                        }
                    }
                }

                // プレゼンターモードの場合、共有中の自分の viewing position を更新する
                if ((userMode & 4) != 0) {
                    // stillChanging is false, so the throttle does not block this first send.
                    this.safeViewingPositonChanged(mainSheet.getCurrentPage(), false);
                }

                // コラボライター権限がない場合:Viewモードへ移行
                if (((userMode & 8) == 0) && (mainSheet.getEditMode() != NtDocument.EditMode.VIEWMODE)) {
                    // Only switches when not already in view mode, to avoid a redundant mode
                    // change.
                    mainSheet.changeToViewMode();
                }

                // コラボモードに入った時は必ずEditLayer処理
                mainSheet.changeTargetLayer( NtNoteController.TargetLayerType.EDIT );

                // プライベートレイヤ属性を解除する
                collaboManager.changeProperty( "privateLayer", "false" );

                // Commands are re-evaluated after the mode and layer changes so their enabled
                // state matches the new mode.
                this.updateViewLocationRelatedCommandStatus();
                this.updateNoteModeRelatedCommandStatus();
            }
        }
        // プライベートモードに入ったとき、presenter の viewing position 追従をやめる
        else if (NsCollaboManager.CollaboMode.PRIVATE == collaboMode) {
            // Leaving collaboration stops following; the stored presenter position is kept.
            if (null != m_followPresenterTimer) {
                m_followPresenterTimer.cancel();
                m_followPresenterTimer = null;
            }

            NtNoteController mainSheet = m_document.getMainSheet();
            if (null != mainSheet) {
                // プライベートの場合、Drawingはプライベートレイヤにする
                mainSheet.changeTargetLayer(NtNoteController.TargetLayerType.PRIVATE);

                // プライベートモードに入ったのでプライベート属性にする
                NsCollaboManager.getInstance().changeProperty( "privateLayer", "true" );

                // レーザーモードの場合はViewモードに変更
                if ( mainSheet.getEditMode() == NtDocument.EditMode.LASERMODE )
                {
                    // Laser mode is switched to view mode on entering PRIVATE; other edit modes
                    // are left unchanged.
                    mainSheet.changeToViewMode();
                }

                this.updateViewLocationRelatedCommandStatus();
                this.updateNoteModeRelatedCommandStatus();
            }
        }
    }

    /**
     * Every status change first empties both booth tables, so attachments and pending requests
     * from before the change cannot accept directions. On ONLINE the booths are re-attached; on
     * OFFLINE they stay empty.
     */
    public void connectStatusChanged(NsCollaboManager.ConnectStatus connectStatus)
    {
        // ブース情報非同期チェックのために、一度必ずクリアすること
        synchronized (m_attachedBoothSet) {
            m_attachBoothRequestingDic.clear();
            m_attachedBoothSet.clear();
        }

        // The ONLINE setup runs on the receive invoker, queued behind any receive work already
        // pending.
        if (NsCollaboManager.ConnectStatus.ONLINE == connectStatus) {
            // 接続中
            m_receiveInvoker.invoke(new Runnable() {
                // called on background (m_receiveInvoker)
                public void run() {
                    NsCollaboManager collaboManager = NsCollaboManager.getInstance();
                    final NsCollaboSettings collaboSettings = (NsCollaboSettings) m_document.getDocumentSettingsForType("MMJNsShareSettings");

                    // clear sending-data table
                    synchronized (m_sendingDataTable) {
                        // Packet numbers from earlier connections are dropped; the data they
                        // referred to is still persisted and is resent below.
                        m_sendingDataTable.clear();
                    }

                    // ======================================
                    // *** Azami
                    // ======================================
                    // 初めてプロトコルバージョン3に対応した接続をした時だけ、現在のノートを再オープン
                    if (!NtDocument.isAzami() && collaboManager.isSupportedProtocolVersion(3)) {
                        NtDocument.setAsAzami(); // Azami 環境として設定

                        // 再オープンする場合はブースの初期化をしない
                        CmTaskManager.getInstance().ensureRunOnBackground(
                                new Runnable() {
                                    public void run() {
                                        NsCollaboCommand.reopenCurrentNote();
                                    }
                                },
                                null,
                                null);
                    }

                    // ======================================
                    // *** Not Azami
                    // ======================================
                    else {
                        // 未送信の direction data を送信
                        NsCollaboSettingsSendingDataHandle handle = collaboSettings.nextSendingData(null);
                        if (null != handle) {
                            m_sendInvoker.invoke(new Runnable() {
                                // called on background (m_sendInvoker)
                                public void run() {
                                    NsCollaboSettingsSendingDataHandle handle = collaboSettings.nextSendingData(null);

                                    while (null != handle) {
                                        String ripOffSize = handle.getRipOffSize();
                                        // Resent as non-disposable with the booth, send-back flag
                                        // and rip-off size stored with the data, and tracked by
                                        // packet number like a fresh send.
                                        String packetNo = NsCollaboManager.getInstance().postDirection(handle.getData(), handle.getBoothID(), false, handle.isSendBack(), ((null != ripOffSize) ? ripOffSize : "0"));
                                        if (null != packetNo) {
                                            synchronized (m_sendingDataTable) {
                                                m_sendingDataTable.put(packetNo, handle); // record sending-data handle to remove after sending
                                            }
                                        }

                                        // iterate
                                        handle = collaboSettings.nextSendingData(handle);
                                    }
                                }
                            });
                        }

                        // ROOMブースに lastSequenceNo 付きで listen 開始リクエスト
                        m_sendInvoker.invoke(new Runnable() {
                            public void run() {
                                long roomBoothSeqNo = collaboSettings.lastReceivedSequenceNoForBooth("ROOM");
                                attachBooth("ROOM", roomBoothSeqNo);
                            }
                        });
                        // CHATブースに lastSequenceNo 付きで listen 開始リクエスト
                        m_sendInvoker.invoke(new Runnable() {
                            public void run() {
                                long chatBoothSeqNo = collaboSettings.lastReceivedSequenceNoForBooth("CHAT");
                                attachBooth("CHAT", chatBoothSeqNo);
                            }
                        });
                        // RECORDINGブースに lastSequenceNo 付きで listen 開始リクエスト
                        m_sendInvoker.invoke(new Runnable() {
                            public void run() {
                                long recordingBoothSeqNo = collaboSettings.lastReceivedSequenceNoForBooth("RECORDING");
                                attachBooth("RECORDING", recordingBoothSeqNo);
                            }
                        });

                        // ページブースに lastSequenceNo 付きで listen 開始リクエスト
                        final String currentPageId;
                        {
                            final NtPageController pageController = m_document.getMainSheet().getCurrentPage();

                            // When the current page is purged, no page booth is attached and
                            // currentPageId stays null.
                            if (!pageController.isPurged())
                            {
                                currentPageId = pageController.getPageId();

                                // Skipped when the page is already attached or an attach for it is
                                // pending, for example one queued by currentPageChangedTo.
                                boolean doAttach = false;
                                synchronized (m_attachedBoothSet) {
                                    if (  !m_attachedBoothSet.contains(currentPageId)
                                       && !m_attachBoothRequestingDic.containsKey(currentPageId))
                                    {
                                        doAttach = true;
                                    }
                                }

                                if (doAttach) {
                                    m_sendInvoker.invoke(new Runnable() {
                                        public void run() {
                                            // The page ID is read again from the same controller
                                            // when the task runs.
                                            long pageBoothSeqNo = collaboSettings.lastReceivedSequenceNoForBooth(pageController.getPageId());
                                            attachBooth(pageController.getPageId(), pageBoothSeqNo);
                                        }
                                    });
                                }
                            }
                            else
                            {
                                currentPageId = null;
                            }
                        }


                        // 現ページ以外の notifyBooth を更新する
                        final Map<String, Long> notifyBoothIdDic = new HashMap<String, Long>();
                        // Every page except the current one is registered for update notices with
                        // its last sequence number; with a null currentPageId every page is
                        // included.
                        for (final String pageId : m_document.getMainSheet().pageIds()) {
                            if (!pageId.equals(currentPageId)) {
                                notifyBoothIdDic.put(pageId, collaboSettings.lastReceivedSequenceNoForBooth(pageId));
                            }
                        }

                        if (notifyBoothIdDic.size() > 0) {
                            m_sendInvoker.invoke(new Runnable() {
                                public void run() {
                                    NsCollaboManager.getInstance().addNotifyBoothUpdated(notifyBoothIdDic);
                                }
                            });
                        }

                        // Editレイヤーの編集をロック解除する
                        m_document.getMainSheet().setEditLayerEditable(true);

                        // 初回の状態を詳細ウインドウに反映させるために呼び出し
                        updateViewLocationRelatedCommandStatus();
                        // Refreshes command states after the edit layer becomes editable.
                        updateNoteModeRelatedCommandStatus();

                        // Applies the current user mode through the same path used by
                        // userModeChanged, which starts following or publishing as needed.
                        int userMode = collaboManager.collaboUserMode();
                        boolean existPresenter = collaboManager.existPresenter();

                        // 自分の viewing position を更新する
                        onUserModeChanged(userMode, existPresenter);
                    }
                }
            });
        }
        // オフライン
        else if (NsCollaboManager.ConnectStatus.OFFLINE == connectStatus) {
            // ブース情報クリア
            synchronized (m_attachedBoothSet) {
                m_attachBoothRequestingDic.clear();
                m_attachedBoothSet.clear();
            }

            // 送信データハンドルクリア
            synchronized (m_sendingDataTable) {
                // Only the packet mapping is lost; persisted unsent data stays in the settings for
                // the next ONLINE change.
                m_sendingDataTable.clear();
            }

            // Locking the edit layer and refreshing commands is queued behind pending receive
            // work.
            m_receiveInvoker.invoke(new Runnable() {
                // called on background (m_receiveInvoker)
                public void run() {
                    // Editレイヤーの編集をロック設定する
                    NtNoteController mainSheet = m_document.getMainSheet();
                    if (null != mainSheet) {
                        mainSheet.setEditLayerEditable(false);
                    }
                    updateViewLocationRelatedCommandStatus();
                    updateNoteModeRelatedCommandStatus();
                }
            });

            // 復元中の場合は強制終了
            synchronized (m_bgTaskForReceiveAllDataLock) {
                // A running receive-all task is told about the disconnect; a collected task is
                // skipped.
                if (null != m_bgTaskForReceiveAllData) {
                    NsCollaboBgTaskForReceiveAllData task = this.bgTaskForReceiveAllData();
                    if (null != task) {
                        task.connectionDisconnected();
                    }
                }
            }
        }
    }

    /**
     * Presenter transitions are detected by whether a position was already sent. If presenter bit
     * 4 is set and nothing has been sent yet, the position is published; if the bit is clear but a
     * position was sent, it is forgotten, so becoming presenter again publishes anew.
     */
    private void onUserModeChanged(int userMode, boolean existPresenter) {
        // プレゼンターモードがoffからonに切り替わった時
        if (
            ((userMode & 4) != 0) &&
            (m_myViewingPage == null)
           )
        {
            NtNoteController mainSheet = m_document.getMainSheet();
            NtPageController currentPage = mainSheet.getCurrentPage();
            this.safeViewingPositonChanged(currentPage, false);
        }
        // プレゼンターモードがOnからOffに切り替わった時
        else if (
                 ((userMode & 4) == 0) &&
                 (m_myViewingPage != null)
                )
        {
            // 自分の viewing を消去する
            m_myViewingPage = null;
            // A new rect replaces the old one, so the next comparison cannot match the old
            // position.
            m_myViewingRect = new RectF();
            m_myViewingScale = 0;
        }

        // コラボライター権限がOff & プライベートモードでない場合にのみViewモードへ移行
        NsCollaboManager.CollaboMode collaboMode = NsCollaboManager.getInstance().collaboMode();
        // Users without cowriter bit 8 go to view mode, except in PRIVATE mode, where private
        // editing stays allowed.
        if ((collaboMode != NsCollaboManager.CollaboMode.PRIVATE) &&
            (((userMode & 8) == 0))) 
        {
            NtNoteController mainSheet = m_document.getMainSheet();
            if (null != mainSheet) {
                if (mainSheet.getEditMode() != NtDocument.EditMode.VIEWMODE)
                {
                    mainSheet.changeToViewMode();
                }
            }
        }

        this.updateViewLocationRelatedCommandStatus();
        this.updateNoteModeRelatedCommandStatus();

        // presenter の viewing position に follow する
        if ( existPresenter &&
             ((userMode & 4) == 0) &&
             ((userMode & 0x10) == 0)
           )
        {
            // A follower in PRIVATE mode gets neither branch here, so both the timer and the
            // stored presenter data are left unchanged; collaboModeChanged stops that timer when
            // PRIVATE is entered.
            if (collaboMode != NsCollaboManager.CollaboMode.PRIVATE) 
            {
                synchronized (m_presentersViewingInfoLock) {
                    m_presentersViewingPositionChanged = true;
                }

                // generate the timer
                if (null == m_followPresenterTimer) {
                    m_followPresenterTimer = new Timer();
                    m_followPresenterTimer.scheduleAtFixedRate(new TimerTask() {
                                                                   public void run() {
                                                                       onFollowPresenterTimer();
                                                                   }
                                                               },
                                                               MMJNS_DIRECTION_MANAGER_FOLLOW_PRESENTER_INTERVAL,
                                                               MMJNS_DIRECTION_MANAGER_FOLLOW_PRESENTER_INTERVAL);
                }
            }
        }
        else
        {
            // プレゼンターの viewing position information を消去する
            if ( !existPresenter ||
                 ((userMode & 4) != 0) )
            {
                // Stored presenter data is cleared only when there is no presenter or this user is
                // the presenter; an audience user keeps it while the timer stops.
                synchronized (m_presentersViewingInfoLock) {
                    m_presentersViewingPage = null;
                    m_presentersViewingRect = new RectF();
                    m_presentersViewingScale = 0.0f;
                    m_presentersViewingPositionChanged = false;
                }
            }

            // kill the timer
            if (null != m_followPresenterTimer) {
                // Stops following in every case of this branch, the audience case included.
                m_followPresenterTimer.cancel();
                m_followPresenterTimer = null;
            }
        }
    }

    // ------------------------------------------------------------------------------------
    // delegation from collabo on background
    // ------------------------------------------------------------------------------------
    public void userModeChanged(final int userMode, final boolean existPresenter) {
        // Queued on the receive invoker so mode changes run in order with received directions and
        // the ONLINE setup.
        m_receiveInvoker.invoke(new Runnable() {
            // called on background (m_receiveInvoker)
            public void run() {
                onUserModeChanged(userMode, existPresenter);
            }
        });
    }

    public void userPropertyChanged(final NsCollaboUserInfo userInfo,
                                    final String key,
                                    final String val)
    {
        // Processes the change on the receive invoker. A viewing position is applied only when the
        // sender is the presenter, and listeners are notified for every key after that processing.
        m_receiveInvoker.invoke(new Runnable() {
            // called on background (m_receiveInvoker)
            public void run() {
                if (key.equals("viewingPosition")) {
                    // presenter の viewing position のみ受け付ける
                    if ((userInfo.userMode & 4) != 0) {
                        String decodedValue = CmUtils.safeURLDecode(val);
                        List value =  null;

                        try {
                        	JSONArray jary = new JSONArray(decodedValue);
                        	Object obj = CmJson.jsonValueToObject(jary);
                        	if (obj instanceof List) {
                        		value = (List)obj;
                        	}
                        }
                        catch (Throwable e) {
                            CmLog.error(e, "NsDirectionManager.userPropertyChanged");
                            value = null;
                        }
                        // Values that cannot be parsed or hold fewer than six elements are logged
                        // and skipped, so the previous presenter position stays in effect.
                        if ((value == null) || (value.size() < 6)) {
                            CmLog.warn("invalid viewing position %s", val);
                        } else {
                            synchronized (m_presentersViewingInfoLock) {
                                m_presentersViewingPage = CmUtils.toString(value.get(0));
                                // Rebuilds the rect from left, top, width and height, the order
                                // viewingPositonChanged sends. Example: [p, 10, 20, 300, 400, 1.5]
                                // gives left 10, top 20, right 310, bottom 420 at scale 1.5.
                                m_presentersViewingRect = RectUtils.RectBySize(CmUtils.toFloat(value.get(1)).floatValue(),
                                                                               CmUtils.toFloat(value.get(2)).floatValue(),
                                                                               CmUtils.toFloat(value.get(3)).floatValue(),
                                                                               CmUtils.toFloat(value.get(4)).floatValue());
                                m_presentersViewingScale = CmUtils.toFloat(value.get(5)).floatValue();
                                m_presentersViewingPositionChanged = true;
                            }
                        } 

                        // Queued behind the current task; it follows immediately only while
                        // following and when more than 250 ms have passed since the last follow.
                        // Example: a follow at 10,000 and this check at 10,100 leave the update to
                        // the next timer tick.
                        m_receiveInvoker.invoke(new Runnable() {
                            public void run() {
                                if (
                                     (null != m_followPresenterTimer) &&
                                     ((System.currentTimeMillis() - m_lastFollowPresenterDate) > MMJNS_DIRECTION_MANAGER_FOLLOW_PRESENTER_INTERVAL)
                                   )
                                {
                                   followPresenter();
                                }
                            }
                        });
                    }
                }

                // Fired for every key, after any viewing-position handling above.
                if (null != mUserPropertyChangedListener) {
                    mUserPropertyChangedListener.fire(new NsUserPropertyChangedEvent(userInfo, key, val));
                }
            }
        });
    }


    /**
     * Only a successful result frees persisted data. A failure leaves both the table entry and the
     * stored data in place. Disposable sends were never tracked, so their results change nothing.
     */
    public void collaboPostDirectionResult(boolean result, String boothId, String packetNo) {
        if (result) {
            NsCollaboSettingsSendingDataHandle sendingDataHandle = null;

            synchronized (m_sendingDataTable) {
                if (m_sendingDataTable.containsKey(packetNo)) {
                    sendingDataHandle = CmUtils.as(m_sendingDataTable.get(packetNo), NsCollaboSettingsSendingDataHandle.class);
                    m_sendingDataTable.remove(packetNo);
                }
            }

            if (null != sendingDataHandle) {
                NsCollaboSettings collaboSettings = (NsCollaboSettings) m_document.getDocumentSettingsForType("MMJNsShareSettings");
                collaboSettings.removeSendingData(sendingDataHandle);
            }
        }
    }

    /**
     * Reset by dispatchDirections before it schedules work and set after
     * internalDispatchDirections finishes; dispose also sets it so a waiting caller is not left
     * blocked.
     */
    ResetableEvent mDirectionAwaiter = new ResetableEvent(false, true); 
    /**
     * Flushes the queue on a background task and blocks the caller until that hand-off is
     * complete, without waiting for the handler to finish. Returns at once when nothing is queued.
     * The reset happens under the lock, before scheduling.
     */
    private void dispatchDirections() {
        synchronized (m_directionHandlerLock) {
            if (m_receivedDirections == null) {
                return;
            }

            mDirectionAwaiter.reset();
        }

        CmTaskManager.getInstance().ensureRunOnBackground(mDispatchDirections, null, null);

        try {
            mDirectionAwaiter.waitOne();
        } catch (InterruptedException ex) {
            CmLog.error(ex, "NsDirectionManager.dispatchDirections interrupted.");
        }
    }

    /**
     * A single shared runnable; it always sets the event after internalDispatchDirections returns
     * normally.
     */
    Runnable mDispatchDirections = new Runnable() {
        public void run() {
            internalDispatchDirections();

            // 待機中の dispatchDirections() を解放する
            mDirectionAwaiter.set();
        }
    };

    /**
     * Drops data at once for booths the collabo manager no longer accepts. The accepting check and
     * the queuing happen under mDetachBoothLock. The queued task checks again because a detach may
     * run before it does, then flushes the queue if the handler or booth changed, and pushes the
     * new direction.
     */
    public void collaboDirectionReceived(final byte[] data, final NsDirectionReceiveInfo receiveInfo) {
        synchronized (mDetachBoothLock) {
            boolean acceptingBooth = NsCollaboManager.getInstance().isAcceptingBooth(receiveInfo.boothId);
            if (!acceptingBooth) {
                // ブース離脱後の受信
                return;
            }

            try {
                m_receiveInvoker.invoke(new Runnable() {
                    // called on background (m_receiveInvoker)
                    public void run() {
                        // booth ID
                        String boothID = receiveInfo.boothId;

                        // ブース離脱後の受信ではないことを確認する
                        if (NsCollaboManager.getInstance().isAcceptingBooth(boothID)) {
                            // data
                            NsReceivedDirection receivedDirection = extractDirectionData(data, receiveInfo);

                            // dispatchingのタイミングを決める
                            boolean doDispatch = false;
                            // Example: directions for H1, H1, H2 with no flush in between: when H2
                            // arrives, [H1, H1] is dispatched and only then is H2 queued.
                            String handlerID = receivedDirection.targetHandlerID();
                            // direction
                            if ((null != m_lastHandlerID) && (!m_lastHandlerID.equals(handlerID))) {
                                doDispatch = true;
                            }
                            // booth
                            else if ((null != m_lastBoothID) && (!m_lastBoothID.equals(boothID))) {
                                doDispatch = true;
                            }

                            // Updated even for directions that pushReceivedDirection may drop
                            // afterwards.
                            m_lastHandlerID = handlerID;
                            m_lastBoothID = boothID;

                            if (doDispatch) {
                                // Flushing before pushing keeps the new direction out of the batch
                                // of the previous handler or booth.
                                dispatchDirections();
                            }

                            // push to queue
                            pushReceivedDirection(receivedDirection);
                        }
                    }
                });
            }
            catch (Exception ex) {
                // Errors while queuing are logged; the direction is lost.
                CmLog.error(ex, "couldn't receive direction!");
            }
        }
    }

    /**
     * On LOGMODE_END or LOGMODE_NONE, and while a receive-all task exists, the queue is flushed on
     * the receive invoker and the task is then told this booth's log data is done. In every end
     * case the booth is also marked read, in a second task queued after the first.
     */
    public void logModeChanged(final String boothId, CollaboLogModeStatus logModeStatus)
    {
        synchronized (m_bgTaskForReceiveAllDataLock) {
            NsCollaboBgTaskForReceiveAllData task = this.bgTaskForReceiveAllData();
            if (null != task) {
                if ((CollaboLogModeStatus.LOGMODE_END == logModeStatus) ||
                    (CollaboLogModeStatus.LOGMODE_NONE == logModeStatus))
                {
                    // Dispatching happens before logDataDoneAtBoothId is called, so the task
                    // learns of completion only after the received directions were handed to a
                    // handler.
                    m_receiveInvoker.invoke(new Runnable() {
                        // called on background (m_receiveInvoker)
                        public void run() {
                            // send all received directions
                            try {
                                dispatchDirections();
                            }
                            catch (Throwable ex) {
                                CmLog.error(ex, "NsDirectionManager.logModeChanged: error in dispatchDirections.");
                            }

                            // The task is fetched again because it may have been collected since
                            // it was queued.
                            synchronized (m_bgTaskForReceiveAllDataLock) {
                                NsCollaboBgTaskForReceiveAllData task = bgTaskForReceiveAllData();
                                if (null != task) {
                                    task.logDataDoneAtBoothId(boothId);
                                }
                            }
                        }
                    });
                }
            }
        }

        if ((CollaboLogModeStatus.LOGMODE_END == logModeStatus) ||
            (CollaboLogModeStatus.LOGMODE_NONE == logModeStatus))
        {
            // ブースの更新アイコン状態を未読→既読へ更新する
            m_receiveInvoker.invoke(new Runnable() {
                // called on background (m_receiveInvoker)
                public void run() {
                    NsCollaboSettings collaboSettings = (NsCollaboSettings) m_document.getDocumentSettingsForType("MMJNsShareSettings");
                    // The document is saved and the icon refreshed only when the booth was
                    // actually marked as updated before.
                    if (collaboSettings.removeUpdatedBoothId(boothId)) {
                        CmTaskManager.getInstance().touch();

                        m_document.setSaveOnEnd(true);

                        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                            public void run() {
                                NsCollaboCommand.updatePageInfoIcon(boothId);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Only booths that are pages of the main sheet are marked unread; any other booth ID is
     * ignored. Marking saves the document and refreshes the page icon on the UI thread.
     */
    public void boothUpdated(final String boothId) {
        m_receiveInvoker.invoke(new Runnable() {
            // called on background (m_receiveInvoker)
            public void run() {
                List<String> pageIdArray = m_document.getMainSheet().pageIds();
                if (pageIdArray.contains(boothId)) {
                    NsCollaboSettings collaboSettings = (NsCollaboSettings) m_document.getDocumentSettingsForType("MMJNsShareSettings");
                    collaboSettings.addUpdatedBoothId(boothId);

                    CmTaskManager.getInstance().touch();

                    m_document.setSaveOnEnd(true);

                    CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                        public void run() {
                            NsCollaboCommand.updatePageInfoIcon(boothId);
                        }
                    });
                }
            }
        });
    }

    /**
     * Promotes the booth only if the acknowledgment matches the pending request's packet number.
     * Example: attach P gets packet 7, detach removes it, re-attach gets 9; an acknowledgment for
     * 7 is then ignored and only 9 marks P attached.
     */
    public void collaboBoothAttached(final String boothId, final String packetNo) {
        m_receiveInvoker.invoke(new Runnable() {
            // called on background (m_receiveInvoker)
            public void run() {
                boolean isAttached = false;
                synchronized (m_attachedBoothSet) {
                    String requestPacketNo = m_attachBoothRequestingDic.get(boothId);
                    if ((null != requestPacketNo) && (requestPacketNo.equals(packetNo))) {
                        m_attachedBoothSet.add(boothId);

                        m_attachBoothRequestingDic.remove(boothId);
                        isAttached = true;
                    }
                }

                // ブース離脱後の接続完了など
                CmLog.debug(isAttached ? "[DirectionManager] attached to booth %s"
                                       : "[DirectionManager] attached booth is not requested anymore: %s", boothId);
            }
        });
    }


    // ====================================================================================
    // - Operation's callbacks
    // ====================================================================================
    public void invokerWillBeginOperation(NsInvoker invoker) {
        // Runs before every receive operation.
        CmTaskManager.getInstance().touch();
    }

    /**
     * Runs after every receive operation, so queued directions are flushed as soon as the receive
     * work is done; errors are logged and swallowed.
     */
    public void invokerDidEndOperation(NsInvoker invoker) {
        try {
            dispatchDirections();
        }
        catch (Exception ex) {
            CmLog.error(ex, "couldn't dispatch direction 2!");
        }
    }

    /**
     * Releases dispose's bounded wait; if the invoker is disposed with no latch created, nothing
     * happens.
     */
    public void onInvokerDisposed() {
        if (null != mDisposalAwaiter) {
            mDisposalAwaiter.countDown();
        }
    }

    /**
     * Marks the document to be saved when it is closed.
     */
    public void documentModified() {
        m_document.setSaveOnEnd(true);
    }

    /**
     * Only the current page's change refreshes the detail window; every other page just gets its
     * thumbnail marked stale.
     */
    public void pageContentsChanged(NtPageController pageController) {
        if (null != pageController) {
            pageController.setNeedsUpdateThumbnail();
            if (pageController.isCurrentPage())
            {
                NtEditorWindowController.getInstance().refreshDetailWindow();
            }
        }
    }

    // ====================================================================================
    // - Event
    // ====================================================================================
    public void addUserPropertyChangedEventListener(ICmEventHandler<NsUserPropertyChangedEvent> listener) {
        mUserPropertyChangedListener.add(listener);
    }

    public void removeUserPropertyChangedEventListener(ICmEventHandler<NsUserPropertyChangedEvent> listener) {
        mUserPropertyChangedListener.remove(listener);
    }

    // ====================================================================================
    // - Enable/Disable of Command etc.
    // ====================================================================================

    /**
     * 表示位置関連のコマンドのGrayout状態を更新する
     */
    private void updateViewLocationRelatedCommandStatus()
    {
        // Each listed command is re-evaluated with Grayout.AUTO; nothing happens when the document
        // has no command manager.
        NtCommandManager commandManager = m_document.getCommandManager();
        if (null != commandManager) {
        	commandManager.enableCommand(NtCommand.CMD_PAGE_BACKW, NtCommandManager.Grayout.AUTO);
        	commandManager.enableCommand(NtCommand.CMD_PAGE_FORW, NtCommandManager.Grayout.AUTO);
        	commandManager.enableCommand(NtCommand.CMD_PAGE_JUMP, NtCommandManager.Grayout.AUTO);
        	commandManager.enableCommand(NtCommand.CMD_NEW_PAGE, NtCommandManager.Grayout.AUTO);
        	commandManager.enableCommand(NtCommand.CMD_JUMP_BACKW, NtCommandManager.Grayout.AUTO);
        	commandManager.enableCommand(NtCommand.CMD_JUMP_FORW, NtCommandManager.Grayout.AUTO);
        	commandManager.enableCommand(NtCommand.CMD_JUMP_JUMP, NtCommandManager.Grayout.AUTO);
        	commandManager.enableCommand(NtCommand.CMD_SET_NOTEMODE, NtCommandManager.Grayout.AUTO);
        	commandManager.enableCommand(NtCommand.CMD_CHANGE_VIEW_LOCATION, NtCommandManager.Grayout.AUTO);
            commandManager.enableCommand(NtCommand.CMD_JUMP_LIST_MODE, NtCommandManager.Grayout.AUTO);
            commandManager.enableCommand(NtCommand.CMD_SHOW_SEARCH_TEXT_BAR, NtCommandManager.Grayout.AUTO);
        }
    }

    /**
     * NoteMode関連のコマンドのGrayout状態を更新する
     * (Grayoutされるコマンドの) Update 対象：以下の各コマンド
     *     CMD_SET_NOTEMODE
     *     CMD_CAN_NOTEMODE_VIEW,    // ノートモードを閲覧モードに変更可能な時は有効
     *     CMD_CAN_NOTEMODE_LASER,   // ノートモードをレーザーモードに変更可能な時は有効
     *     CMD_CAN_NOTEMODE_PEN,     // ノートモードを描画モードに変更可能な時は有効
     *     CMD_CAN_NOTEMODE_ERASER,  // ノートモードを消しゴムモードに変更可能な時は有効
     *     CMD_CAN_NOTEMODE_SELECT,  // ノートモードを選択モードに変更可能な時は有効
     *     CMD_CAN_NOTEMODE_TEXT,    // ノートモードをテキストモードに変更可能な時は有効
     *     CMD_DETAIL_WINDOW(詳細ボタン) - 詳細ウィンドウ表示/非表示
     *     CMD_VC_START_RECORDING
     *     CMD_VC_ADD_INDEX
     *     CMD_VC_ADD_INDEX_AND_TAG
     *     CMD_VC_ADD_INDEX_AND_TAG_TO_PAGE
     */
    private void updateNoteModeRelatedCommandStatus()
    {
    	// Same pattern as for the view-location commands, for the note-mode, detail-window and
    	// recording commands.
    	NtCommandManager commandManager = m_document.getCommandManager();
    	if (null != commandManager) {
    		commandManager.enableCommand(NtCommand.CMD_SET_NOTEMODE, NtCommandManager.Grayout.AUTO );
    		commandManager.enableCommand(NtCommand.CMD_CAN_NOTEMODE_VIEW, NtCommandManager.Grayout.AUTO );
    		commandManager.enableCommand(NtCommand.CMD_CAN_NOTEMODE_LASER, NtCommandManager.Grayout.AUTO );
    		commandManager.enableCommand(NtCommand.CMD_CAN_NOTEMODE_PEN, NtCommandManager.Grayout.AUTO );
    		commandManager.enableCommand(NtCommand.CMD_CAN_NOTEMODE_ERASER, NtCommandManager.Grayout.AUTO );
    		commandManager.enableCommand(NtCommand.CMD_CAN_NOTEMODE_SELECT, NtCommandManager.Grayout.AUTO );
    		commandManager.enableCommand(NtCommand.CMD_CAN_NOTEMODE_TEXT, NtCommandManager.Grayout.AUTO );
            commandManager.enableCommand(NtCommand.CMD_DETAIL_WINDOW, NtCommandManager.Grayout.AUTO );
            commandManager.enableCommand(NtCommand.CMD_VC_START_RECORDING, NtCommandManager.Grayout.AUTO );
            commandManager.enableCommand(NtCommand.CMD_VC_ADD_INDEX, NtCommandManager.Grayout.AUTO );
            commandManager.enableCommand(NtCommand.CMD_VC_ADD_INDEX_AND_TAG, NtCommandManager.Grayout.AUTO );
            commandManager.enableCommand(NtCommand.CMD_VC_ADD_INDEX_AND_TAG_TO_PAGE, NtCommandManager.Grayout.AUTO );
    	}
    }

    // ----------------------------------------------------------------------------
    // Private Method
    // ----------------------------------------------------------------------------
    private void onFollowPresenterTimer() {
        // Runs on the Timer's own thread every interval while following.
        followPresenter();
    }

    /**
     * Does nothing while a receive-all task is alive, or when no presenter page is known.
     * Otherwise it consumes the change flag and asks the main sheet to show the presenter's page,
     * rect and scale on a background task. A failed or rejected attempt sets the flag again so the
     * next tick retries.
     */
    private void followPresenter() {
        // bgTaskForReceiveAllDataが作動中の場合、スキップ
        synchronized (m_bgTaskForReceiveAllDataLock) {
            NsCollaboBgTaskForReceiveAllData task = this.bgTaskForReceiveAllData();
            if (null != task) {
                return;
            }
        }

        synchronized (m_presentersViewingInfoLock) {
            if (
                m_presentersViewingPositionChanged &&
                (null != m_presentersViewingPage)
               )
            {
                // Cleared before the work starts, so an update arriving during the follow sets it
                // again and is applied on a later tick.
                m_presentersViewingPositionChanged = false;
            } else {
                return;
            }
        }

        try {
            CmTaskManager.getInstance().runOnBackground(new Runnable() {
                public void run() {
                    NtNoteController noteController = m_document.getMainSheet();
                    if ( noteController != null ) {
                        if ( noteController.followPresenterWithPage(
                                m_presentersViewingPage,
                                m_presentersViewingRect,
                                m_presentersViewingScale) )
                        {
                            // Only a successful follow updates the time that userPropertyChanged
                            // compares against.
                            m_lastFollowPresenterDate = System.currentTimeMillis();
                        } else {
                            synchronized (m_presentersViewingInfoLock) {
                                // followPresenterWithPage returned false, so the flag is set again
                                // and the next tick retries the same position.
                                m_presentersViewingPositionChanged = true;
                            }
                        }
                    }
                }
            }, null, null);
        }
        catch (CmBackgroundTaskManager.CmTaskBusyException ex) {
            // 処理中の場合は次のタイマーで再試行する
            synchronized (m_presentersViewingInfoLock) {
                // A busy task manager rejected the work, so the flag is set again and the next
                // tick retries.
                m_presentersViewingPositionChanged = true;
            }
        }
        catch (Throwable ex) {
            // Other errors are only logged and the flag stays cleared, so this position is retried
            // only after a new update or followPresenterNextTime.
            CmLog.error(ex, "cannot follow presenter.");
        }
    }
}
