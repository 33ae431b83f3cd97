/*
 * Application entry point that starts the shared runtime in a fixed order in onCreate: logging,
 * utilities, the uncaught-exception hook, user defaults, and the task manager with its waiting
 * screen. It then starts the byte buffer, registers the serializable class table and sets the
 * model module's product name and version. It exposes itself through a static instance and acts as
 * the low-memory manager, sending both the system low-memory callback and onApplicationLowMemory
 * to registered listeners. Uncaught exceptions go first to fatal-error listeners and then to the
 * handler that was installed before.
 */
package com.zenvitec.noteanytime;

import android.app.Application;
import android.content.Context;

import com.zenvitec.cm.CmByteBuffer;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ErrorInfo;
import com.zenvitec.cm.ICmAppLowMemory;
import com.zenvitec.cm.ICmApplication;
import com.zenvitec.cm.ICmUIProvider;
import com.zenvitec.df.model.ModelModuleInfo;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.UiDialogProvider;
import com.zenvitec.ui.dialog.UiProgressRing;

import java.util.LinkedList;

public class NoteAnytimeApplication extends Application implements ICmAppLowMemory, ICmApplication {

	private static NoteAnytimeApplication sInstance = null;
	public NoteAnytimeApplication() {
		super();
		// The framework creates the application once per process, before any activity, so
		// getInstance returns null only before that point.
		NoteAnytimeApplication.sInstance = this;
	}
	public static NoteAnytimeApplication getInstance() { return NoteAnytimeApplication.sInstance; }

    public ICmAppLowMemory getLowMemoryManager() { return this; }
    public ICmUIProvider getUIProvider() { return UiDialogProvider.getInstance(); }
    public boolean isDebug() { return false; }

    /**
     * A null context falls back to the current activity and then to the application context, so
     * the flag can still be read from outside any activity.
     */
    public boolean isTabletSize(Context context) {
    	if (context == null) {
    		context = UiCurrentActivityManager.getInstance().getCurrentActivity();
    		if (context == null) context = getApplicationContext();
    	}
    	return context.getResources().getBoolean(R.bool.isTabletSize);
    }

    @Override
    public void onCreate () {

        CmLog.initialize(isDebug(), "Android-Draw-G-P", getResources().getString(R.string.app_name), FILELOG_CTRL_FILENAME);

        // 最初だけ固め打ちでNtUserDefaults初期化
		NtUserDefaults.initialize(this);

        CmUtils.initialize(this, getApplicationContext());
        // The hook is installed before the later initializers, so an uncaught exception during
        // their set-up already reaches FatalErrorEvent.
        FatalErrorEvent.initialize();
        NtUserDefaults.initialize(this);
        CmTaskManager.initialize(new UiProgressRing.UiWaitingScreen(), this);
        CmByteBuffer.initialize(this);
        
        SerializableClasses.initialize();

        // DF共通モデルモジュールの設定
        ModelModuleInfo mminfo = ModelModuleInfo.getDefaultModelModuleInfo();
        mminfo.setProductName(ModelInfo.BuildOptions.BUILD_PRODUCT_NAME);
        mminfo.setProductVersion(ModelInfo.getProductVersion());

        super.onCreate();
    }

    @Override
    public void onTerminate () {
        // Shuts down the byte buffer and the task manager, the reverse of the order in which
        // onCreate started them.
        CmByteBuffer.terminate();
        CmTaskManager.terminate();
        super.onTerminate();
    }

    @Override
    public void onLowMemory () {
        super.onLowMemory();
        
        CmLog.info("NoteAnytimeApp:onLowMemory");
        onLowMemoryEvent.invoke();
    };
    
    // 以下、ICmAppLowMemory実装
    
    private static LowMemoryEvent onLowMemoryEvent = LowMemoryEvent.getInstance();

    /**
     * Holds the one shared listener list behind the ICmAppLowMemory methods. Every add, remove and
     * delivery locks the list, so a change from another thread waits until a delivery ends.
     */
    private static class LowMemoryEvent {
        private static LowMemoryEvent _instance = null;
        public static LowMemoryEvent getInstance() {
            if (_instance == null) _instance = new LowMemoryEvent();
            return _instance;
        }
        private final LinkedList<ILowMemoryListener> _listeners = new LinkedList<ILowMemoryListener>();
        public void add(ILowMemoryListener listener) { synchronized(_listeners) { _listeners.add(listener); } }
        public void remove(ILowMemoryListener listener) { synchronized(_listeners) { _listeners.remove(listener); } }
        public void invoke() {
            synchronized(_listeners) {
                // The try wraps the whole loop, so a throw from one listener is logged and the
                // listeners after it are not called for this event.
                try {
                    for(ILowMemoryListener handler : _listeners) { handler.didReceiveMemoryWarning(); }
                }
                catch (Throwable te) { CmLog.error(te); }
            }
        }
    }
    
    @Override public void onApplicationLowMemory() {
    	CmLog.info("NoteAnytimeApp:applicationLowMemory");
    	onLowMemoryEvent.invoke();
    }
	@Override public void addLowMemoryEventListener(ILowMemoryListener listener) { onLowMemoryEvent.add(listener); }
	@Override public void removeLowMemoryEventListener(ILowMemoryListener listener) { onLowMemoryEvent.remove(listener); }


    // Unhandled exception
    public interface IFatalErrorListener {
    	/** unhandled exceptionを受け取った場合の処理 */
        boolean onFatalError(Thread thread, Throwable exception);
    }
    public static class FatalErrorEvent implements Thread.UncaughtExceptionHandler {
        private static FatalErrorEvent _instance = null;
        static FatalErrorEvent getInstance() { return _instance; }
        static private Thread.UncaughtExceptionHandler _orgHandler = null;
        /**
         * Takes effect only once: the first call saves the previous default handler and installs
         * this one, and later calls do nothing.
         */
        static void initialize() {
            if (_instance == null) {
                _instance = new FatalErrorEvent();
                _orgHandler = Thread.getDefaultUncaughtExceptionHandler();
                Thread.setDefaultUncaughtExceptionHandler(_instance);
            }
        }

        private FatalErrorEvent() {}

        private final LinkedList<IFatalErrorListener> _listeners = new LinkedList<IFatalErrorListener>();

        @Override
        public void uncaughtException(Thread thread, Throwable exception) {
            // Listeners are asked in the order they were registered. The first one to return true
            // handles the exception, and then nothing is written and the saved handler is not
            // called.
            synchronized (_listeners) {
                for(IFatalErrorListener handler : _listeners) {
                    if (handler.onFatalError(thread, exception)) return;
                }
            }
            ErrorInfo.writeError(exception, "uncaughtException");
            // Passing the exception on to the handler saved at initialize keeps whatever handling
            // was in place before.
            if (_orgHandler != null) _orgHandler.uncaughtException(thread, exception);
        }
        public void add(IFatalErrorListener listener)    { synchronized (_listeners) { _listeners.add(listener); } }
        public void remove(IFatalErrorListener listener) { synchronized (_listeners) { _listeners.remove(listener); } }
    }

    private static final String FILELOG_CTRL_FILENAME = "NoteAnytimeDbgCtrl.txt";
}
