/*
 * Decides whether each NtFeature is enabled and memoizes every answer in a map until conditions
 * change. The single instance is created when the class loads. The first getInstance call builds
 * the cache and reads the license flags from the system user settings. isAvailable answers from
 * the cache and computes through checkAvailable on a miss. notifyConditionChanged empties the
 * cache, rereads the flags and then fires the changed event, so listeners can query again. Most
 * features are fixed on, a few are fixed off, and the rest depend on the gold or trial license
 * flag.
 */
package com.zenvitec.nt;

import com.zenvitec.cm.CmEventListener;
import com.zenvitec.cm.ICmEventHandler;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;

import java.util.HashMap;

public class NtFeatureManager {
    public static final boolean sIsDebugGCourse = false;
    /**
     * Created eagerly, so getInstance never sees null and can use this object as its lock.
     */
    private static NtFeatureManager sInstance = new NtFeatureManager();
    /**
     * Stays null until the first init, and that null check is what makes the flag reading run only
     * once. The map is also the lock shared by isAvailable and notifyConditionChanged, so a lookup
     * never interleaves with a reset.
     */
    private HashMap<NtFeature, Boolean> mCache;

    /**
     * These flags are read only by checkAvailable and refreshed only by init and
     * notifyConditionChanged, so cached answers always match the flag values they were computed
     * from.
     */
    private boolean mIsNotableSA = false;
    private boolean mGoldLicense = false;
    private boolean mAnyTrialLicense = false;
    /**
     * Fixed in the constructor as note kind on, share kind off, target NA on, and NAL, SA and SAF
     * off, and never changed afterwards.
     */
    public final boolean isKindOfNote;
    public final boolean isKindOfShare;
    public final boolean isTargetNA;
    public final boolean isTargetNAL;
    public final boolean isTargetSA;
    public final boolean isTargetSAF;

    /**
     * Holds the listeners that notifyConditionChanged notifies after the cache and flags have been
     * rebuilt.
     */
    private CmEventListener<NtFeatureManager> mFeatureChangedEvent =
            new CmEventListener<NtFeatureManager>();

    private NtFeatureManager(){
        // KindOfNote/KindOfShare
        isKindOfNote = true;
        isKindOfShare = false;

        // TargetNA
        isTargetNA = true;

        // TargetNAL
        isTargetNAL = false;

        // TargetSA
        isTargetSA = false;

        // TargetSAF
        isTargetSAF = false;
    }

    /**
     * Later calls find the cache already built and return this unchanged, so the license flags are
     * not reread here; only notifyConditionChanged refreshes them.
     */
    private NtFeatureManager init(){
        if (mCache == null) {
            mCache = new HashMap<NtFeature, Boolean>();
            this.initGoldLicenseFlag();
            this.initAnyTrialLicenseFlag();
            this.initNotableSaFlag();
        }
        return this;
    }

    public static NtFeatureManager getInstance() {
        // Locking on the instance serializes the first init, so two threads cannot each build a
        // cache and read the flags.
        synchronized (sInstance) {
            return sInstance.init();
        }
    }

    public boolean isAvailable(NtFeature feature) {
        synchronized (mCache) {
            boolean isAvailable;
            // A null here means the feature has not been computed yet; a cached Boolean.FALSE is a
            // real answer and is returned without recomputation.
            Boolean lastAvailable = mCache.get(feature);
            if (lastAvailable == null) {
                // For example, if the first isAvailable(Gold) call runs while the gold flag is
                // false, false is stored and returned on every later call until
                // notifyConditionChanged clears the map.
                isAvailable = this.checkAvailable(feature);
                mCache.put(feature, isAvailable);

            } else {
                isAvailable = lastAvailable;
            }

            return isAvailable;
        }
    }

    public void notifyConditionChanged() {
        synchronized (mCache) {
            // The map is cleared before the flags are reread, and both happen under the same lock
            // as isAvailable, so no answer computed from the old flags can survive.
            mCache.clear();
            this.initGoldLicenseFlag();
            this.initAnyTrialLicenseFlag();
            this.initNotableSaFlag();
        }

        // change event fire
        if (mFeatureChangedEvent != null) {
            // The event fires after the lock is released, so handlers see the rebuilt flags and an
            // empty cache that refills on demand.
            mFeatureChangedEvent.fire(this);
        }
    }

    private void initGoldLicenseFlag() {
        // The flag is reset first, so a null user info or an invalid license leaves it false.
        mGoldLicense = false;
        // 有効なライセンスならフラグを更新
        CsDCUserInfoSettings userInfoSettings =
                CsDCUserInfoSettings.getInstanceFromSystemSettings();

        CsDCUserInfo userInfo = userInfoSettings.getUserInfo();
        if (userInfo != null) {
            // The license id string is passed as it stands to the user info check.
            if (userInfo.isLicenseValid(".goldservice.base1")) {
                mGoldLicense = true;
            }
        }
    }

    private void initAnyTrialLicenseFlag() {
        mAnyTrialLicense = false;
        // 有効なライセンスならフラグを更新
        CsDCUserInfoSettings userInfoSettings =
                CsDCUserInfoSettings.getInstanceFromSystemSettings();

        CsDCUserInfo userInfo = userInfoSettings.getUserInfo();
        if (userInfo !=null) {
            if (userInfo.isLicenseValid(".anytimeservice.trial")) {
                mAnyTrialLicense = true;
            }
        }
    }

    private void initNotableSaFlag() {
        // Always false, so isNotableSA always returns false.
        mIsNotableSA = false;
    }

    private boolean checkAvailable(NtFeature feature) {
        // Any feature that has no case below keeps this default of false. ShareBarGuidance is also
        // set to false explicitly.
        boolean result = false;

        switch (feature) {
            case PositionMap:
                result = true;
                break;

            case OneTapScroller:
                result = true;
                break;

            case SelectCoverInsertFront:
                result = true;
                break;

            case NewPageToLast:
                result = true;
                break;

            case TextReedit:
                result = true;
                break;

            case TextReconvert:
                result = true;
                break;

            case TextParagraphList:
                result = true;
                break;

            case ConvertTextToFont:
                result = true;
                break;

            case ConvertTextToStroke:
                result = true;
                break;

            case CabinetExport:
                result = true;
                break;

            case DrawClear:
                result = true;
                break;

            case DrawOrder:
                result = true;
                break;

            case TextSpellCheck:
                result = true;
                break;

            case CombineTextUnit:
                result = true;
                break;

            case SeparateTextUnit:
                result = true;
                break;

            case PenCalligraphy:
                result = true;
                break;

            case PenCalligraphyOption:
                result = true;
                break;

            case PenFountain:
                result = true;
                break;

            case PenMarker:
                result = true;
                break;

            case ColorWheel:
                result = true;
                break;

            case TextReplace:
                result = true;
                break;

            case Shape:
                result = true;
                break;

            case PenDropper:
                result = true;
                break;

            case ShareBarGuidance:
                result = false;
                break;

            case BarCutomize:
                result = true;
                break;

            case CreateSharedDrive:
                // CreateSharedDrive and AnyTrialOrGold follow the same rule: either license flag
                // is enough.
                if (mGoldLicense || mAnyTrialLicense) {
                    result = true;
                }
                break;

            case AnyTrialOrGold:
                if (mGoldLicense || mAnyTrialLicense) {
                    result = true;
                }
                break;

            case Gold:
                // Unlike the case above, a trial license alone does not enable Gold.
                result = mGoldLicense;
                break;
        }

        return result;
    }

    public boolean isNotableSA() {
        return mIsNotableSA;
    }

    public void addFeatureChangedEventListener(Object key,
                                               FeatureChangedEventHandler listener ) {
        // The key passed here is what removeFeatureChangedEventListener(key) later uses to remove
        // this handler.
        mFeatureChangedEvent.add(key, listener);
    }
    public void addFeatureChangedEventListener(FeatureChangedEventHandler listener ) {
        mFeatureChangedEvent.add(listener);
    }
    public void removeFeatureChangedEventListener(Object key ) {
        mFeatureChangedEvent.remove(key);
    }
    /**
     * Handlers receive this manager, so they can call isAvailable again after a change.
     */
    public interface FeatureChangedEventHandler extends ICmEventHandler<NtFeatureManager> {
    }
}
