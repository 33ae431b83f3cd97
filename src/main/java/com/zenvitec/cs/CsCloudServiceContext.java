/*
 * Process-wide singleton holding the client identity values sent with cloud requests (device name,
 * product name and version, locale, time zone) and choosing the REST host. These values are read
 * once, when the instance is built during class initialization. getRestHost returns the server URL
 * from dcServerURL() because isCheckMaint returns true.
 */
package com.zenvitec.cs;

import android.os.Build;

import com.zenvitec.noteanytime.ModelInfo;
import com.zenvitec.nt.NtLocaleUtils;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.NtUserDefaultsConstants;

import java.util.TimeZone;

public class CsCloudServiceContext{
    /**
     * Created eagerly at class initialization, so the locale, time zone and product version are
     * captured once and do not follow later system changes.
     */
    private static CsCloudServiceContext _instance = new CsCloudServiceContext();
    public static CsCloudServiceContext getInstance(){
        return _instance;
    }
    public static String dcServerURL(){
        // The developer override is looked up in user defaults on every call, so a changed setting
        // affects the next request; without it the fixed default URL is used.
        return NtUserDefaults.getInstance().getStringValue(NtUserDefaultsConstants.Keys.DEV_DC_SERVER, "https://dc.example/");
    }

    private String m_restHost;
    private String m_restBasePath = "mmjeditor2/2.0";
    private String m_deviceName;
    private String m_productName = "Android-Draw-G-P";
    private String m_productVersion = ModelInfo.getProductVersion();
    private String m_locale = NtLocaleUtils.localeStringFromLocale(NtLocaleUtils.getCurrentLocale());
    /**
     * getDisplayName() gives the long name of the default zone in the default locale, not its ID.
     */
    private String m_timeZone = TimeZone.getDefault().getDisplayName();

    private CsCloudServiceContext(){
        // For example, brand "Acme" and model "X1" give "Acme X1".
        String deviceName = Build.BRAND+" "+Build.MODEL;
        m_deviceName = deviceName;
    }
    
    public String getRestBasePath(){
        return m_restBasePath;
    }
    public void setRestBasePath(String restBasePath){
        m_restBasePath = restBasePath;
    }

    public String getDeviceName(){
        return m_deviceName;
    }
    public String getProductName(){
        return m_productName;
    }
    public String getProductVersion(){
        return m_productVersion;
    }
    public String getLocale(){
        return m_locale;
    }
    public String getTimeZone(){
        return m_timeZone;
    }
    
    public boolean isCheckMaint(){
        return true;
    }
    public String getRootServer(){
        assert false;
        return "";
    }
    
    /**
     * isCheckMaint returns true, so every call currently yields dcServerURL(); callers append the
     * context root directly, so the host is expected to end with '/' as the default does.
     */
    public String getRestHost(){
        if(   CsCloudServiceContext.getInstance().isCheckMaint())
            return dcServerURL();
        else
            return m_restHost;
    }
    public void setRestHost(String restHost){
        assert false;
        m_restHost = restHost;
    }
}
