/*
 * Runs one public static method of CsCloudService chosen by name via reflection, passing a single
 * param object and keeping the returned response. Method lookups are cached in a shared map of
 * soft references keyed by name. executeSync invokes while there is no response or the last one
 * reports NO_ERROR. Each sub-executor callback replaces the response with the sub's and clears the
 * sub, so a sub's NO_ERROR response allows a rerun.
 */
package com.zenvitec.cs.dc;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cs.dc.params.CsParamBaseAbstract;
import com.zenvitec.cs.dc.response.CsResponseBaseAbstract;

import java.lang.ref.SoftReference;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public class CsCloudServiceExecutor implements ICsExecutor{
    protected Method executeMethod;
    protected CsParamBaseAbstract params;
    protected CsResponseBaseAbstract response;
    /**
     * Keyed by name alone, so a name maps to one cached Method whatever param class later callers
     * pass.
     */
    private static Map<String, SoftReference<Method>> methodCache = Collections.synchronizedMap(new WeakHashMap<String, SoftReference<Method>>());
    /**
     * Returns null, after logging, when CsCloudService has no public method of that name whose
     * parameter type is exactly the param's runtime class.
     */
    public static synchronized Method getCloudServiceMethod(String methodName, CsParamBaseAbstract param) {
        Method m=null;
        SoftReference<Method> ref = methodCache.get(methodName);
        if (ref != null) {
            m = ref.get();
            if (m != null) {
                return m;
            }
        }
        try {
            m = CsCloudService.class.getMethod(methodName, param.getClass());
            methodCache.put(methodName, new SoftReference<Method>(m));
        } catch (NoSuchMethodException ex) {
            CmLog.error(ex);
        }
        return m;
    }

    public CsCloudServiceExecutor(String methodName, CsParamBaseAbstract param){
        this.executeMethod = getCloudServiceMethod(methodName, param);
        this.params = param;
    }

    @Override
    public void executeSync() throws Exception {
        // run only for the first time or after a successful sub executor
        if(this.response!=null){
            if (this.response.errorCode == CsCloudServiceErrorCode.CANCEL_FROM_USER) {
                return;
            }
            // Any error code stops the call; a null response (first run) lets it proceed.
            if (this.response.errorCode != CsCloudServiceErrorCode.NO_ERROR) {
                return;
            }
        }

        // invoke(null, ...) needs a static method; an exception thrown inside it propagates
        // wrapped in InvocationTargetException.
        this.response = (CsResponseBaseAbstract)this.executeMethod.invoke(null, params);
    }


    @Override
    public void clear(){
        this.params = null;
        this.response = null;
        this.executeMethod = null;
    }

    @Override
    public CsResponseBaseAbstract getResponseState() {
        return this.response;
    }

    @Override
    public void onFailedSubExecutor(ICsExecutor sub) {
        // The sub's response is kept here before the sub is cleared, so it survives sub.clear().
        this.response = sub.getResponseState();
        sub.clear();
    }

    @Override
    public void onSuccessSubExecutor(ICsExecutor sub){
        this.response = sub.getResponseState();
        sub.clear();
    }

    @Override
    public void onCancelSubExecutor(ICsExecutor sub){
        this.response = sub.getResponseState();
        sub.clear();
    }
}
