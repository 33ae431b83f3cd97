/*
 * Loader that runs the executors pushed onto a CsCloudServiceStateMachine in the loader's
 * background call and returns the final response. Each constructor pushes a first executor: either
 * a given one or a CsCloudServiceExecutor built from a method name and param. pushNextExecute adds
 * more. executeAsync uses the AutoLoginBehavior mode and the stored user type to decide whether
 * user interaction is allowed and whether recovery is skipped, then runs the state machine under
 * its lock.
 */
package com.zenvitec.cs.dc;

import android.content.Context;

import com.zenvitec.cs.dc.params.CsParamBaseAbstract;
import com.zenvitec.cs.dc.response.CsResponseBaseAbstract;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;

public class CsCloudServiceExecutorAsyncTaskLoader extends CsCloudServiceExecutorAsyncTaskLoaderBase{
    public static enum AutoLoginBehavior{
        MODE_UNKNOWN,
        MODE_DO_NOT_USER_INTERACTION_IF_WARING,
        MODE_DO_USER_INTERACTION_IF_WARING,
        MODE_DO_USER_INTERACTION_IF_WARING_WHEN_REGISTERD, 
        MODE_DO_USER_INTERACTION_IF_WARING_WHEN_REGISTERD_AND_ROTATE_CLOSE, 
        
    };
    private AutoLoginBehavior userInteractionMode = AutoLoginBehavior.MODE_UNKNOWN;
    CsCloudServiceStateMachine stateMachine = new CsCloudServiceStateMachine();
    /**
     * Package-private; the base gets a null method name and param because the executor comes
     * ready-made.
     */
    CsCloudServiceExecutorAsyncTaskLoader(Context context, ICsExecutor executor, AutoLoginBehavior userInteractionMode, ICsCloudServiceExecutorCallBack callback){
        super(context, null, null, callback);
        this.userInteractionMode = userInteractionMode;
        this.stateMachine.pushExecutor(executor);
    }
    public CsCloudServiceExecutorAsyncTaskLoader(Context context, String methodName, CsParamBaseAbstract param, AutoLoginBehavior userInteractionMode, ICsCloudServiceExecutorCallBack callback){
        super(context, methodName, param, callback);
        CsCloudServiceExecutor executor = new CsCloudServiceExecutor(methodName, param);
        this.userInteractionMode = userInteractionMode;
        this.stateMachine.pushExecutor(executor);
    }
    void pushNextExecute(String methodName, CsParamBaseAbstract param){
        CsCloudServiceExecutor executor = new CsCloudServiceExecutor(methodName, param);
        this.stateMachine.pushExecutor(executor);
    }
    @Override
    protected CsResponseBaseAbstract executeAsync() {
        // Held for the whole run, so another thread locking the same state machine waits until the
        // run finishes.
        synchronized(this.stateMachine){
            boolean doUserInteraction = true;
            boolean notRecovery = false;
            CsDCUserInfo userInfo = CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo();
            // Interaction is disabled for userType 1 in either WHEN_REGISTERD mode, or for
            // MODE_DO_NOT_USER_INTERACTION_IF_WARING. Every other case keeps it, including
            // MODE_UNKNOWN; e.g. userType 4 with a WHEN_REGISTERD mode still allows interaction.
            if ( userInfo.userType== 1
                    &&    (this.userInteractionMode == AutoLoginBehavior.MODE_DO_USER_INTERACTION_IF_WARING_WHEN_REGISTERD 
                    || this.userInteractionMode == AutoLoginBehavior.MODE_DO_USER_INTERACTION_IF_WARING_WHEN_REGISTERD_AND_ROTATE_CLOSE)){
                doUserInteraction = false;
            }else if(this.userInteractionMode == AutoLoginBehavior.MODE_DO_NOT_USER_INTERACTION_IF_WARING){
                doUserInteraction = false;
            }
            // This mode skips recovery regardless of the user type.
            if(this.userInteractionMode == AutoLoginBehavior.MODE_DO_USER_INTERACTION_IF_WARING_WHEN_REGISTERD_AND_ROTATE_CLOSE){
                notRecovery=true;
            }
            return this.stateMachine.executeWithState(doUserInteraction, notRecovery);
        }
    }

}
