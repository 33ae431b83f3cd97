/*
 * Checks whether a library sheet or document template can still be read by the current model code,
 * and remembers, per template type, the entity ids already found unreadable.
 * isCompatibilityForLibraryDLG reads the optional cached "unCompatible" flag from the part's
 * attribute map. When that flag is not set, it picks a type-specific checker, restores the
 * template's state file and runs a detailed compatibility check. On failure it shows an OK-only
 * alert on the current activity and appends the id to a list kept in NtUserDefaults. Sheet and
 * Document each have their own user-defaults key, and clearUncompatibleCache also accepts All to
 * drop both lists.
 */
package com.zenvitec.nt;

import android.app.AlertDialog;
import android.content.Context;

import com.zenvitec.df.controller.ModelCompatibility;
import com.zenvitec.df.controller.ModelCompatibilityResultWrapper;
import com.zenvitec.df.controller.ModelTraverser;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.model.ModelManagerFactory;
import com.zenvitec.lb.LbLibraryDocumentTemplateManager;
import com.zenvitec.lb.LbLibrarySheetTemplateManager;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.UiCurrentActivityManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NtCompatibilityUtil
{
	/**
	 * Upper bound on ids kept in one cache list; when the list is full, the oldest entry at index
	 * 0 is dropped before the new one is appended, so the size stays at 1000.
	 */
	public static final int MAX_CACHE_SIZE = 1000;
	
	// 指定したライブラリ部品の互換性チェック
	// if (イベント属性.互換性なし) または (互換性判定データを読み込み + データ構造互換性判定) {
	//     // 互換性なし
	//     アラートダイアログ（イベント属性.アラートメッセージ）を表示 {
	//         イベント属性.互換性なし = true
	//     }
	//     falseを返す
	// }
	// trueを返す
	//
	// partDic : ライブラリ部品の属性（entityId, unCompatible）
	public static boolean isCompatibilityForLibraryDLG(Map<String,Object> partDic, CompatibleType type)
	{
		String entityId = (String)partDic.get("entityId");
		boolean unCompatibleCache = false;

		// The flag is optional; when it is missing, the part is treated as not yet known to be
		// incompatible and its state file gets checked.
		if ( partDic.containsKey("unCompatible") )
		{
			unCompatibleCache = (boolean)partDic.get("unCompatible");
		}

		// createChecker builds a checker only for Sheet and Document.
		NtCompatibleChecker checker = NtCompatibleChecker.createChecker(type);

		// Short-circuit order matters: a cached true flag skips restoring and checking the state
		// file entirely, so a known-bad part costs no file work.
		if ( unCompatibleCache || ! isCompatible(checker.stateFile(entityId)) )
		{
			// The alert needs an activity context, which comes from the current-activity manager
			// rather than from the caller.
			Context context = UiCurrentActivityManager.getInstance().getCurrentActivity();
			AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.UiAlertDialogTheme);
			builder.setTitle(checker.messageTitleID());
			builder.setMessage(checker.messageID());
			builder.setPositiveButton(R.string.Msg_OK, null);
			AlertDialog dialog = builder.create();
			dialog.show();

			// Only a freshly detected failure is written to the cache; a part whose flag was
			// already true leaves the stored list untouched.
			if ( ! unCompatibleCache )
			{
				storeUncompatibleCache(entityId, type);
			}

			return false;
		}

		return true;
	}

	/**
	 * Returns false for a null file or one whose model manager cannot be restored; otherwise it
	 * returns true for every check result except CantRead, so other results still count as
	 * compatible.
	 */
	public static boolean isCompatible(File stateFile)
	{
		boolean result = false;

		if ( stateFile != null )
		{
			IModelManager srcModelManager = ModelManagerFactory.restoreModelManager(stateFile);

			if ( srcModelManager != null )
			{
				ModelCompatibility compat = NtFactoryMaps.createModelCompatibility();
				ModelTraverser compatTraverser = NtFactoryMaps.createModelCompatibilityTraverser();
				ModelCompatibilityResultWrapper resultWrapper = compat.checkCompatibilityDetail(srcModelManager, compatTraverser);
				// The restored manager is closed right after the check and before the result is
				// inspected.
				srcModelManager.close();

				if ( resultWrapper.result != ModelCompatibility.Result.CantRead )
				{
					result = true;
				}
			}
		}

		return result;
	}

	/**
	 * Reads the stored list for the type (or starts an empty one), appends the id if it is absent,
	 * and writes the whole list back. For example, with 1000 ids stored, a new id removes the
	 * first one and the list stays at 1000.
	 */
	public static void storeUncompatibleCache(String entityId, CompatibleType type)
	{
		NtUserDefaults userDefault = NtUserDefaults.getInstance();
		String cacheKey = getCacheKey(type);
		List<Object> uncompatibles = (List<Object>)userDefault.getListValue(cacheKey);
		if ( uncompatibles == null ) { uncompatibles = new ArrayList<>(); }

		// A duplicate id causes no write, so repeated failures of one part never push older ids
		// out.
		if ( ! uncompatibles.contains(entityId) )
		{
			if ( MAX_CACHE_SIZE <= uncompatibles.size() )
			{
				uncompatibles.remove(0);
			}

			uncompatibles.add(entityId);
			userDefault.setValue(cacheKey, uncompatibles);
		}
	}

	public static void removeUncompatibleCache(String entityId, CompatibleType type)
	{
		NtUserDefaults userDefault = NtUserDefaults.getInstance();
		String cacheKey = getCacheKey(type);
		List<Object> uncompatibles = (List<Object>)userDefault.getListValue(cacheKey);
		// With no stored list, or an id that is not in it, nothing is written.
		if ( uncompatibles == null ) { return; }
		if ( uncompatibles.contains(entityId) )
		{
			// entityId is a String, so this calls remove(Object), which removes by equality and
			// not by index.
			uncompatibles.remove(entityId);
			userDefault.setValue(cacheKey, uncompatibles);
		}
	}

	/**
	 * Maps Sheet and Document to the user-defaults keys that hold their lists; other types yield
	 * null. These strings must match the checkers' getCacheKey and clearUncompatibleCache, and
	 * changing them would orphan lists that are already stored.
	 */
	private static String getCacheKey(CompatibleType type)
	{
		String result = null;

		switch ( type )
		{
			case Sheet:
				result = "LibtatySheetUnCompatible";
				break;
			case Document:
				result = "LibraryNoteUnCompatible";
				break;
			default:
				assert false;
		}

		return result;
	}

	public static void clearUncompatibleCache(CompatibleType type)
	{
		NtUserDefaults userDefault = NtUserDefaults.getInstance();

		if ( type == CompatibleType.All )
		{
			userDefault.removeValue("LibtatySheetUnCompatible");
			userDefault.removeValue("LibraryNoteUnCompatible");
		}
		else
		{
			String cacheKey = getCacheKey(type);
			userDefault.removeValue(cacheKey);
		}
	}

	public static enum CompatibleType
	{
		All,
		Document,
		Sheet,
		BgImage
	}

	/**
	 * Per-type strategy bundling where a template's state file is found, the alert's title and
	 * message resources, and the cache key.
	 */
	private static abstract class NtCompatibleChecker
	{
		public abstract File stateFile(String entityId);
		public abstract int messageTitleID();
		public abstract int messageID();
		public abstract String getCacheKey();

		public static NtCompatibleChecker createChecker(CompatibleType type)
		{
			switch ( type )
			{
				case Sheet:
					return new NtCompatibleChecker() {
						@Override
						public File stateFile(String entityId) {
							LbLibrarySheetTemplateManager mgr = LbLibrarySheetTemplateManager.getInstance();
							return mgr.getLibrarySheetTemplateFile(entityId);
						}
						@Override
						public int messageTitleID() { return R.string.Msg_Error_Load_Sheet_Title; }
						@Override
						public int messageID() { return R.string.Msg_Error_Import_Sheet; }
						@Override
						public String getCacheKey() { return "LibtatySheetUnCompatible"; }
					};
				case Document:
					return new NtCompatibleChecker() {
						@Override
						public File stateFile(String entityId) {
							LbLibraryDocumentTemplateManager mgr = LbLibraryDocumentTemplateManager.getInstance();
							return mgr.getLibraryDocumentTemplateFile(entityId);
						}
						@Override
						public int messageTitleID() { return R.string.Msg_Error_Load_Note_Title; }
						@Override
						public int messageID() { return R.string.Msg_Error_Import_Note; }
						@Override
						public String getCacheKey() { return "LibraryNoteUnCompatible"; }
					};
				default: assert false; return null;
			}
		}
	}
}
