/*
 * Keeps the note app's home-screen shortcuts and its app-widget item list. Home shortcuts are sent
 * once to the launcher as an INSTALL_SHORTCUT broadcast and are not tracked afterwards. Widget
 * items live in a JSON object stored as widget.dat in the private data directory: under "items",
 * keyed "Type:key", each entry carries an order number, and under "config" there are per-widget
 * settings keyed by widget id. Each method that changes widget items takes the cached settings
 * object, edits it, writes the whole object back to the file and asks the widget provider to
 * refresh; supressUpdateWidget can hold that refresh back and fire it once later. getWidgetItems
 * and getWidgetConfig reread the file instead of using the cache.
 */
package com.zenvitec.noteanytime;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.SparseArray;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ImageUtils;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.dm.impl.contents.DmDocumentThumbnailsCacheManager;
import com.zenvitec.dm.impl.contents.DmLibraryDocumentTemplateThumbnailsCacheManager;
import com.zenvitec.dm.impl.metadata.entity.DmDocumentMetaData;
import com.zenvitec.td.manager.TdFolderManager;
import com.zenvitec.ui.cabinet.CabinetTreeItem;
import com.zenvitec.ui.cabinet.FolderTreeViewFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ShortcutManager
{
	////////////////////////////////////////////////////////////////
	// Public static consts
	
	public static final String EXTRA_APPWIDGET_ID   = ShortcutManager.class.getName() + "/appWidgetId";
	/**
	 * Like EXTRA_APPWIDGET_ID, this name is prefixed with the class name, which keeps it apart
	 * from the plain "LaunchCommand" and "docId" style extras used elsewhere in this class.
	 */
	public static final String EXTRA_APPWIDGET_ITEM = ShortcutManager.class.getName() + "/appWidgetItem";

	////////////////////////////////////////////////////////////////
	// Private consts
	
	private static final String SETTINGS_FILE = "widget.dat";
	/**
	 * File name passed, together with a template entity id, to the template thumbnail cache in
	 * WidgetCreateShortcut.getIcon.
	 */
	private static final String THUMBNAIL_FILE_NAME = "thumbnail";

	/**
	 * Joins an item type and its key into the JSON key, e.g. "Folder" and "/a/b" give
	 * "Folder:/a/b". Parsers split at the first ':' only, so keys may contain ':' but types may
	 * not.
	 */
	private static final char KEY_DELIM = ':';
	
	/**
	 * Top-level names in the settings object: "config" holds one object per widget id and "items"
	 * holds one object per shortcut. The remaining names are fields inside an item or config
	 * object.
	 */
	private static final String KEY_CONFIG   = "config";
	private static final String KEY_ITEMS    = "items";
	private static final String KEY_TITLE    = "title";
	private static final String KEY_NAME     = "name";
	private static final String KEY_ORDER    = "order";
	private static final String KEY_LASTUSED = "lastUsed";

	/**
	 * Type prefixes of item keys. loadItemInEntry rebuilds only New, Open and Folder items; Launch
	 * and Config belong to items built in code.
	 */
	public static final String TYPE_CONFIG = "Config";
	public static final String TYPE_LAUNCH = "Launch";
	public static final String TYPE_OPEN   = "Open";
	public static final String TYPE_NEW    = "New";
	public static final String TYPE_FOLDER = "Folder";

	////////////////////////////////////////////////////////////////
	// Static fields
	
	private static Object      _lockWidgetSettings = new Object();
	/**
	 * While true, updateWidget only records in _updateWidgetNeeded that a refresh was requested;
	 * supressUpdateWidget(false) then sends one refresh.
	 */
	private static boolean     _supressUpdateWidget = false;
	private static boolean     _updateWidgetNeeded = false;
	/**
	 * Parsed settings shared by the changing methods. It is null until the first
	 * loadSettings(true); after that the same object is reused, and through it the file is only
	 * written, never reread.
	 */
	private static JSONObject  _widgetSettings;
	
	static {
		_widgetSettings = null;
	}

	
	////////////////////////////////////////////////////////////////////////
	// Public functions
	
	public static void createOpenShortcutOnHome(final String docId, final String title, Bitmap icon)
	{
		// Opens document docId through StartupActivity. The "EditNote2" command and docId extra
		// are the same pair WidgetOpenShortcut.getFillInIntent puts on its widget intent.
		Intent   shortcutIntent = new Intent(Intent.ACTION_VIEW);
		shortcutIntent.setClass(CmUtils.getApplicationContext(), StartupActivity.class);
		shortcutIntent.putExtra("LaunchCommand", "EditNote2");
		shortcutIntent.putExtra("docId", docId);
		createShortcutOnHome(shortcutIntent, title, icon);
	}
	
	/**
	 * Home shortcut that starts a new note from template entity entityId via the "NewNote"
	 * command, using the same extras WidgetCreateShortcut uses in the widget.
	 */
	public static void createNewShortcutOnHome(final String entityId, final String title, Bitmap icon)
	{
		Intent   shortcutIntent = new Intent(Intent.ACTION_VIEW);
		shortcutIntent.setClass(CmUtils.getApplicationContext(), StartupActivity.class);
		shortcutIntent.putExtra("LaunchCommand", "NewNote");
		shortcutIntent.putExtra("entityId", entityId);
		createShortcutOnHome(shortcutIntent, title, icon);
	}

	/**
	 * Home shortcut for a folder. Unlike the other two, it picks its own icon from the folder path
	 * with getFolderIcon, so the special folders get their own drawables.
	 */
	public static void createFolderShortcutOnHome(final CabinetTreeItem folder, final String title)
	{
		Intent   shortcutIntent = new Intent(Intent.ACTION_VIEW);
		shortcutIntent.setClass(CmUtils.getApplicationContext(), StartupActivity.class);
		shortcutIntent.putExtra("LaunchCommand", "Folder");
		shortcutIntent.putExtra("folderPath", folder.getUniquePath());
		
		int id = getFolderIcon(folder.getUniquePath());
		Bitmap icon = ImageUtils.loadAssetBitmap(id);
		
		createShortcutOnHome(shortcutIntent, title, icon);
	}
	
	/**
	 * Adds CATEGORY_LAUNCHER to the target intent, wraps it with the name and icon in the
	 * launcher's INSTALL_SHORTCUT broadcast and sends it from the application context. No result
	 * comes back, so nothing here records that the shortcut exists.
	 */
	private static void createShortcutOnHome(Intent shortcutIntent, String title, Bitmap icon)
	{
		shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		
		// Ask the launcher to install the shortcut

		Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);

		CmUtils.getApplicationContext().sendBroadcast(intent);
	}
	
	/**
	 * Maps a folder path to a drawable id by comparing it in turn with the unique paths of four
	 * special folders from FolderTreeViewFragment. Any other path, including null, gets the
	 * generic folder drawable.
	 */
	private static int getFolderIcon(String folderPath)
	{
		int id;
		id = FolderTreeViewFragment.ALL_NOTE_FOLDER_INFO.getUniquePath().equals(folderPath) ? R.drawable.cabinet_tree_thumb_all :
			 FolderTreeViewFragment.CABINET_ROOT_FOLDER_INFO.getUniquePath().equals(folderPath) ? R.drawable.cabinet_tree_thumb_root :
			 FolderTreeViewFragment.RECYCYLE_BIN_FOLDER_INFO.getUniquePath().equals(folderPath) ? R.drawable.cabinet_tree_trash_empty :
			 FolderTreeViewFragment.TEMPLATE_FOLDER_INFO.getUniquePath().equals(folderPath) ? R.drawable.cabinet_tree_thumb_template :
			 R.drawable.cabinet_tree_thumb_folder;
		
		return id;
	}
	
	/**
	 * Answers from the cached settings whether an item object is stored under type + ':' + key. A
	 * missing "items" object or a non-object value counts as absent.
	 */
	public static boolean isInWidget(final String type, final String key)
	{
		JSONObject settings = loadSettings(true);
		return isInWidget(type, key, settings);
	}
	
	private static boolean isInWidget(final String type, final String key, final JSONObject settings)
	{
		boolean result = false;
		
		JSONObject itemsEntry = settings.optJSONObject(KEY_ITEMS);
		
		if(itemsEntry != null)
		{
			JSONObject  entry = itemsEntry.optJSONObject(type + KEY_DELIM + key);
			
			if(entry != null)
				result = true;
		}
		
		return result;
	}
	
	/**
	 * Removes any existing Open entry for docId first, which also renumbers the rest to 1..n, so
	 * saveItem then gives the new entry order n+1 and a re-added document moves to the end of the
	 * widget. On a JSON error the method returns before saving, leaving the file unchanged.
	 */
	public static void createOpenShortcutInWidget(final String docId, final String title)
	{
		JSONObject settings = loadSettings(true);
		
		// データ登録
		removeWidgetItem(settings, TYPE_OPEN + KEY_DELIM + docId);
		
		try
		{
			WidgetItem item = WidgetOpenShortcut.create(docId, title);
			WidgetItem.saveItem(settings, item);
		}
		catch(JSONException e)
		{
			/*DO NOTHING*/
			return ;
		}

		saveSettings(settings);
		updateWidget();
	}
	
	/**
	 * Only rewrites the title of an Open entry that already exists, and its order is untouched.
	 * When docId is not in the widget, nothing is saved or refreshed.
	 */
	public static void updateOpenShortcutInWidget(final String docId, final String title)
	{
		JSONObject settings = loadSettings(true);
		String jsonKey = TYPE_OPEN + KEY_DELIM + docId;
		
		JSONObject entry = WidgetItem.getItemEntry(settings, jsonKey);
		
		if(entry != null)
		{
			try
			{
				entry.put(KEY_TITLE, title);
			}
			catch(JSONException e)
			{
				/*DO NOTHING*/
				return ;
			}
			
			saveSettings(settings);
			updateWidget();
		}
	}
	
	/**
	 * Same remove-then-append sequence as createOpenShortcutInWidget, for a New item keyed by
	 * template entity id.
	 */
	public static void createNewShortcutInWidget(final String entityId, final String title)
	{
		JSONObject settings = loadSettings(true);
		
		// データ登録
		removeWidgetItem(settings, TYPE_NEW + KEY_DELIM + entityId);
		
		try
		{
			WidgetItem item = WidgetCreateShortcut.create(entityId, title);
			WidgetItem.saveItem(settings, item);
		}
		catch(JSONException e)
		{
			/*DO NOTHING*/
			return ;
		}

		saveSettings(settings);
		updateWidget();
	}

	/**
	 * Same remove-then-append sequence for a Folder item keyed by folder path; the title is stored
	 * as the item's name.
	 */
	public static void createFolderShortcutInWidget(final String folderPath, final String title)
	{
		JSONObject settings = loadSettings(true);
		
		// データ登録
		removeWidgetItem(settings, TYPE_FOLDER + KEY_DELIM + folderPath);
		
		try
		{
			WidgetItem item = WidgetFolderShortcut.create(folderPath, title);
			WidgetItem.saveItem(settings, item);
		}
		catch(JSONException e)
		{
			/*DO NOTHING*/
			return ;
		}

		saveSettings(settings);
		updateWidget();
	}

	/**
	 * Re-keys the Folder entry for exactly absPathOld to absPathNew and sets its stored name,
	 * keeping its order number. Without a matching entry, nothing is saved or refreshed.
	 */
	public static void updateFolderShortcutInWidget(final String absPathOld, final String absPathNew, final String folderName)
	{
		JSONObject settings = loadSettings(true);
		
		// 登録されているアイテムのうち変更が必要なものを抽出
		JSONObject itemsEntry = settings.optJSONObject(KEY_ITEMS);
		
		if(itemsEntry != null)
		{
			String jsonKeyOld = TYPE_FOLDER + KEY_DELIM + absPathOld;
			JSONObject  entry = itemsEntry.optJSONObject(jsonKeyOld);
			
			if(entry != null)
			{
				// The old key is dropped before the new one is put, so when both paths are equal
				// the entry simply stays under the same key.
				itemsEntry.remove(jsonKeyOld);
				
				try
				{
					String jsonKeyNew = TYPE_FOLDER + KEY_DELIM + absPathNew;
					entry.put(KEY_NAME, folderName);
					itemsEntry.put(jsonKeyNew, entry);
				}
				catch(JSONException e)
				{
					/*DO NOTHING*/
					return ;
				}
				
				saveSettings(settings);
				updateWidget();
			}
		}
	}

	/**
	 * One pending key change collected by notifyFolderMove.
	 */
	private static class KeyReplaceInfo
	{
		public KeyReplaceInfo(String keyOld, String keyNew, JSONObject entry)
		{
			this.keyOld = keyOld;
			this.keyNew = keyNew;
			this.entry  = entry;
		}
		public String keyOld;
		public String keyNew;
		public JSONObject entry;
	}
	 
	/**
	 * Passes straight through to updateFolderShortcutInWidget, which re-keys only the entry for
	 * absPathOld.
	 */
	public static void notifyFolderRename(final String absPathOld, final String absPathNew, final String folderName)
	{
		updateFolderShortcutInWidget(absPathOld, absPathNew, folderName);
	}
	
	/**
	 * Re-keys every Folder entry at or below absPathFrom so it sits under absPathTo, keeping each
	 * entry object and its order. Changes are gathered in a list first and applied after the key
	 * scan, because removing and putting keys while iterating itemsEntry.keys() would disturb that
	 * iterator.
	 */
	public static void notifyFolderMove(final String absPathFrom, final String absPathTo)
	{
		JSONObject settings = loadSettings(true);
		
		// 登録されているアイテムのうち変更が必要なものをリストアップ
		JSONObject itemsEntry = settings.optJSONObject(KEY_ITEMS);
		
		if(itemsEntry != null && itemsEntry.length() != 0)
		{
			List<KeyReplaceInfo> replace = new ArrayList<KeyReplaceInfo>();
			
			Iterator<?> itr = itemsEntry.keys();
		
			while(itr.hasNext())
			{
				String jsonKey = (String)itr.next();
				JSONObject  entry = itemsEntry.optJSONObject(jsonKey);
				
				if(entry != null)
				{
					int sep = jsonKey.indexOf(KEY_DELIM);
					
					if(sep >= 0)
					{
						String type = jsonKey.substring(0, sep);
						String key  = jsonKey.substring(sep + 1);
						
						if(TYPE_FOLDER.equals(type))
						{
							// Prefix test plus a boundary check. With absPathFrom "/a" and
							// absPathTo "/x", key "/a" becomes "/x" and "/a/b" becomes "/x/b",
							// while "/ab" fails because its next character is not '/'. A from-path
							// that already ends in '/' needs no boundary check.
							if(key.startsWith(absPathFrom) && (key.length() == absPathFrom.length() || absPathFrom.endsWith("/") || key.charAt(absPathFrom.length()) == '/'))
							{
								// Only the leading absPathFrom is swapped, and only for the folder
								// itself or paths below it (moving "/a" does not match "/ab").
								key = absPathTo + key.substring(absPathFrom.length());
								
								String jsonKeyNew = TYPE_FOLDER + KEY_DELIM + key;
								
								replace.add(new KeyReplaceInfo(jsonKey, jsonKeyNew, entry));
								
							}
						}
					}
				}
			}
			
			// Nothing is saved or refreshed when no Folder entry matched.
			if(!replace.isEmpty())
			{
				for(KeyReplaceInfo info : replace)
				{
					try
					{
						itemsEntry.remove(info.keyOld);
						itemsEntry.put(info.keyNew, info.entry);
					}
					catch(JSONException e)
					{
						/*DO NOTHING*/
					}
				}
				
				saveSettings(settings);
				updateWidget();
			}
		}
	}

	/**
	 * Persists and refreshes only when an entry was actually removed.
	 */
	public static void removeShortcutFromWidget(final String type, final String key)
	{
		JSONObject settings = loadSettings(true);
		
		if(removeWidgetItem(settings, type + KEY_DELIM + key))
		{
			saveSettings(settings);
			updateWidget();
		}
	}

	/**
	 * Deletes the item object under the full JSON key and renumbers the rest. It returns false,
	 * changing nothing, when "items" or the entry is missing.
	 */
	private static boolean removeWidgetItem(final JSONObject settings, final String key)
	{
		boolean result = false;
		JSONObject itemsEntry = settings.optJSONObject(KEY_ITEMS);

		if(itemsEntry != null)
		{
			// データを削除
			JSONObject  entry = itemsEntry.optJSONObject(key);
			
			if(entry != null)
			{
				itemsEntry.remove(key);
				// order番号を再配分
				renumOrder(itemsEntry);
				result = true;
			}
		}
		
		return result;
	}
	
	/**
	 * Sorts the remaining item objects by their stored order and rewrites them as 1, 2, 3 and so
	 * on. For example, orders 1, 3, 4 left after deleting order 2 become 1, 2, 3. Entries without
	 * an order sort as 0, that is first.
	 */
	private static void renumOrder(JSONObject itemsEntry)
	{
		// order番号を再配分
		List<JSONObject> work = new ArrayList<JSONObject>();
		Iterator<?> itrWork = itemsEntry.keys();
		while(itrWork.hasNext())
		{
			String jsonKey = (String)itrWork.next();
			JSONObject e = itemsEntry.optJSONObject(jsonKey);
			if(e != null)
				work.add(e);
		}
		Collections.sort(work, new CompareWidgetItemEntries());
		
		int order = 1;
		
		for(JSONObject e: work)
		{
			try
			{
				e.put(KEY_ORDER, order++);
			}
			catch(JSONException ee)
			{
				/*DO NOTHING*/
			}
		}
	}
	
	/**
	 * Per-widget settings, stored under "config" with the widget id as key. Only the last used
	 * item is kept, with -1 meaning none recorded.
	 */
	public static class WidgetConfig
	{
		int _lastUsedItem;
		
		private WidgetConfig()
		{
			_lastUsedItem = -1;
		}
		
		private void load(JSONObject entry)
		{
			// A missing or non-numeric lastUsed value falls back to -1.
			_lastUsedItem = entry.optInt(KEY_LASTUSED, -1);
		}
		private void save(JSONObject entry) throws JSONException
		{
			entry.put(KEY_LASTUSED, _lastUsedItem);
		}
		
		public int getLastUsedItem()
		{
			return _lastUsedItem;
		}
		public void setLastUsedItem(int item)
		{
			_lastUsedItem = item;
		}
	}
	
	/**
	 * Base of every widget entry. _key is the type-specific id (document, template entity or
	 * folder path), getType supplies the prefix, and subclasses store their own fields through
	 * save and load. An _order of 0 means no position has been assigned yet.
	 */
	public static abstract class WidgetItem
	{
		protected int _order;
		protected String _key;
		
		protected WidgetItem(String key)
		{
			_order = 0;
			_key = key;
		}

		public String getJsonKey()
		{
			return getType() + KEY_DELIM + _key;
		}
		
		/**
		 * Subclasses whose icon is an app drawable rather than a thumbnail override this to return
		 * false.
		 */
		public boolean hasShadow()
		{
			return true;
		}
		
		protected abstract String getType();
		public abstract String getTitle();
		public abstract Bitmap getIcon(int maxWidth, int maxHeight);
		public abstract Intent getFillInIntent();
		
		protected abstract void save(JSONObject entry) throws JSONException;
		protected abstract void load(JSONObject entry) throws JSONException;
		
		/**
		 * Writes item into settings, creating "items" if absent and reusing an existing object for
		 * the same key. Only a newly created entry with order 0 gets a position, namely the item
		 * count after insertion: with three entries present, the new fourth one gets order 4. The
		 * order is then written and the subclass adds its own fields.
		 */
		public static void saveItem(JSONObject settings, WidgetItem item) throws JSONException
		{
			JSONObject itemsEntry = settings.optJSONObject(KEY_ITEMS);
			if(itemsEntry == null)
			{
				itemsEntry = new JSONObject();
				settings.put(KEY_ITEMS, itemsEntry);
			}
			
			String jsonKey = item.getJsonKey();
			JSONObject entry = itemsEntry.optJSONObject(jsonKey);
			
			if(entry == null)
			{
				entry = new JSONObject();
				itemsEntry.put(jsonKey, entry);
				
				if(item._order == 0)
				{
					// まだorder値なし、今までで最後の値　＋１
					item._order = itemsEntry.length();
				}
			}
			
			entry.put(KEY_ORDER, item._order);
			
			item.save(entry);
		}
		
		/**
		 * Returns null when the key is absent or the stored object cannot be turned into an item.
		 */
		public static WidgetItem loadItem(JSONObject settings, String jsonKey)
		{
			JSONObject entry = getItemEntry(settings, jsonKey);
			return entry == null ? null : loadItemInEntry(jsonKey, entry);
		}
		
		/**
		 * Looks up the raw item object for a full JSON key, or null when "items" or that entry is
		 * missing. Callers that edit the returned object change the cached settings in place, as
		 * updateOpenShortcutInWidget does.
		 */
		public static JSONObject getItemEntry(JSONObject settings, String jsonKey)
		{
			JSONObject result = null;
			
			JSONObject itemsEntry = settings.optJSONObject(KEY_ITEMS);
			
			if(itemsEntry == null)
				result = null;
			else
			{
				JSONObject  entry = itemsEntry.optJSONObject(jsonKey);
				
				result = (entry == null) ? null : entry;
			}
			
			return result;
		}
		
		/**
		 * Splits the key at its first ':' to pick the subclass. A key without ':' or with a type
		 * other than New, Open or Folder yields null. A missing title or name, or a missing or
		 * non-numeric order, throws inside the try and also yields null, so such entries drop out
		 * of getWidgetItems.
		 */
		public static WidgetItem loadItemInEntry(String jsonKey, JSONObject entry)
		{
			WidgetItem result = null;
			
			int sep = jsonKey.indexOf(KEY_DELIM);
			
			if(sep >= 0)
			{
				String type = jsonKey.substring(0, sep);
				String key  = jsonKey.substring(sep + 1);
				
				WidgetItem item;
				
				if(TYPE_NEW.equals(type))
					item = new WidgetCreateShortcut(key);
				else if(TYPE_OPEN.equals(type))
					item = new WidgetOpenShortcut(key);
				else if(TYPE_FOLDER.equals(type))
					item = new WidgetFolderShortcut(key);
				else
					return result;
				
				try
				{
					item.load(entry);
					item._order = entry.getInt(KEY_ORDER);
					result = item;
				}
				catch(JSONException e)
				{
					/*DO NOTHIONG */
				}
			}
			
			return result;
		}
		
	}
	
	/**
	 * Widget item that starts a new note from a template; _key is the template entity id and
	 * _title is the shown text.
	 */
	public static class WidgetCreateShortcut extends WidgetItem
	{
		String _title;
		
		private WidgetCreateShortcut(final String entityId)
		{
			super(entityId);
		}
		public static WidgetCreateShortcut create(final String entityId, final String title)
		{
			WidgetCreateShortcut item = new WidgetCreateShortcut(entityId);
			item._key   = entityId;
			item._title = title;
			return item;
		}

		
		@Override
		protected String getType()
		{
			return TYPE_NEW;
		}

		@Override
		public String getTitle()
		{
			return _title;
		}

		/**
		 * The icon path comes from the template thumbnail cache for this entity and is passed to
		 * ImageUtils.createBitmapFromFile2 with the given bounds.
		 */
		@Override
		public Bitmap getIcon(int maxWidth, int maxHeight)
		{
			String path = DmLibraryDocumentTemplateThumbnailsCacheManager.getInstance().getCacheFilePath(_key, THUMBNAIL_FILE_NAME);
			return ImageUtils.createBitmapFromFile2(path, maxWidth, maxHeight);
		}

		/**
		 * Carries only extras and no target class. The command and entity id match what
		 * createNewShortcutOnHome puts on its home-screen intent.
		 */
		@Override
		public Intent getFillInIntent()
		{
			Intent shortcut = new Intent();
			shortcut.putExtra("LaunchCommand", "NewNote");
			shortcut.putExtra("entityId", _key);
			return shortcut;
		}

		@Override
		protected void save(JSONObject entry) throws JSONException
		{
			entry.put(KEY_TITLE, _title);
		}

		@Override
		protected void load(JSONObject entry) throws JSONException
		{
			_title = entry.getString(KEY_TITLE);
		}
	}

	/**
	 * Widget item that opens document _key and shows _title. checkAllShortcutsInWidget drops it
	 * once the document is gone or in the trash, and otherwise refreshes the title.
	 */
	public static class WidgetOpenShortcut extends WidgetItem
	{
		String _title;
		
		private WidgetOpenShortcut(final String docId)
		{
			super(docId);
		}
		public static WidgetOpenShortcut create(final String docId, final String title)
		{
			WidgetOpenShortcut item = new WidgetOpenShortcut(docId);
			item._title = title;
			return item;
		}
		
		@Override
		protected String getType()
		{
			return TYPE_OPEN;
		}

		@Override
		public String getTitle()
		{
			return _title;
		}

		/**
		 * The thumbnail path comes from the document thumbnail cache, looked up by document id.
		 */
		@Override
		public Bitmap getIcon(int maxWidth, int maxHeight)
		{
			String path = DmDocumentThumbnailsCacheManager.getInstance().getIconThumbnailPath(_key);
			return ImageUtils.createBitmapFromFile2(path, maxWidth, maxHeight);
		}

		/**
		 * Same "EditNote2" command and docId extra as createOpenShortcutOnHome, without a target
		 * class.
		 */
		@Override
		public Intent getFillInIntent()
		{
			Intent shortcut = new Intent();
			shortcut.putExtra("LaunchCommand", "EditNote2");
			shortcut.putExtra("docId", _key);
			return shortcut;
		}

		@Override
		protected void save(JSONObject entry) throws JSONException
		{
			entry.put(KEY_TITLE, _title);
		}

		@Override
		protected void load(JSONObject entry) throws JSONException
		{
			_title = entry.getString(KEY_TITLE);
		}
	}

	/**
	 * Widget item for folder path _key with display name _name. Its key follows folder renames and
	 * moves through the notify methods.
	 */
	public static class WidgetFolderShortcut extends WidgetItem
	{
		String _name;
		
		private WidgetFolderShortcut(final String folderPath)
		{
			super(folderPath);
		}
		public static WidgetFolderShortcut create(final String folderPath, final String name)
		{
			WidgetFolderShortcut item = new WidgetFolderShortcut(folderPath);
			item._key  = folderPath;
			item._name = name;
			return item;
		}
		
		@Override
		protected String getType()
		{
			return TYPE_FOLDER;
		}

		@Override
		public String getTitle()
		{
			return _name;
		}

		/**
		 * Uses the same special-folder drawable choice as the home-screen folder shortcut.
		 */
		@Override
		public Bitmap getIcon(int maxWidth, int maxHeight)
		{
			int id = getFolderIcon(_key);
			return ImageUtils.loadAssetBitmap(id, maxWidth, maxHeight);
		}

		@Override
		public Intent getFillInIntent()
		{
			Intent shortcut = new Intent();
			shortcut.putExtra("LaunchCommand", "Folder");
			shortcut.putExtra("folderPath", _key);
			return shortcut;
		}

		@Override
		public boolean hasShadow()
		{
			return false;
		}
		
		@Override
		protected void save(JSONObject entry) throws JSONException
		{
			entry.put(KEY_NAME, _name);
		}

		@Override
		protected void load(JSONObject entry) throws JSONException
		{
			_name = entry.getString(KEY_NAME);
		}
	}

	/**
	 * Item that starts the app, with an empty key. This class never stores it in the settings
	 * file; only getWidgetItems adds it, so save and load do nothing.
	 */
	public static class WidgetLaunchShortcut extends WidgetItem
	{
		public WidgetLaunchShortcut()
		{
			super("");
		}

		@Override
		protected String getType()
		{
			return TYPE_LAUNCH;
		}

		@Override
		public String getTitle()
		{
			return CmUtils.loadString(R.string.app_name);
		}

		@Override
		public Bitmap getIcon(int maxWidth, int maxHeight)
		{
			return ImageUtils.loadAssetBitmap(R.drawable.ic_launcher, maxWidth, maxHeight);
		}

		/**
		 * Empty fill-in intent: no command extra is added.
		 */
		@Override
		public Intent getFillInIntent()
		{
			return new Intent();
		}

		@Override
		public boolean hasShadow()
		{
			return false;
		}

		@Override
		protected void save(JSONObject entry) throws JSONException
		{
			// do nothing
		}

		@Override
		protected void load(JSONObject entry) throws JSONException
		{
			// do nothing
		}
	}

	/**
	 * Item whose fill-in intent sends the "WidgetConfig" command. It shows an icon with an empty
	 * title and, like the launch item, stores nothing.
	 */
	public static class WidgetLaunchConfig extends WidgetItem
	{
		public WidgetLaunchConfig()
		{
			super("");
		}

		@Override
		protected String getType()
		{
			return TYPE_CONFIG;
		}

		@Override
		public String getTitle()
		{
			return "";
		}

		@Override
		public Bitmap getIcon(int maxWidth, int maxHeight)
		{
			return ImageUtils.loadAssetBitmap(R.drawable.menuicon_system_n, maxWidth, maxHeight);
		}

		@Override
		public Intent getFillInIntent()
		{
			// NEW_TASK with TASK_ON_HOME starts the activity in its own task placed above the home
			// screen, so leaving it returns to home.
			Intent intent = new Intent();
			intent.putExtra("LaunchCommand", "WidgetConfig");
			intent.setFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME | Intent.FLAG_ACTIVITY_NEW_TASK);
			return intent;
		}

		@Override
		public boolean hasShadow()
		{
			return false;
		}

		@Override
		protected void save(JSONObject entry) throws JSONException
		{
			// do nothing
		}

		@Override
		protected void load(JSONObject entry) throws JSONException
		{
			// do nothing
		}
	}

	/**
	 * Rereads the settings file, rebuilds each loadable item and sorts them by stored order.
	 * Unless forConfig is set, it then inserts the launch item at index 0, so the launch item
	 * always comes first, even in an empty list.
	 */
	public static List<WidgetItem> getWidgetItems(boolean forConfig)
	{
		List<WidgetItem> result = new ArrayList<WidgetItem>();
		
		JSONObject settings = loadSettings();
		JSONObject itemsEntry = settings.optJSONObject(KEY_ITEMS);
		if(itemsEntry != null)
		{
			Iterator<?> itr = itemsEntry.keys();
			
			while(itr.hasNext())
			{
				String jsonKey = (String)itr.next();
				JSONObject  entry = itemsEntry.optJSONObject(jsonKey);
				if(entry != null)
				{
					WidgetItem item = WidgetItem.loadItemInEntry(jsonKey, entry);
					if(item != null)
						result.add(item);
				}
			}
			
			// アイテムをorderの値順に整列
			Collections.sort(result, new CompareWidgetItems());
		}
		
		if(!forConfig)
		{
			int pos = (0 >= result.size()) ? result.size() : 0;
			result.add(pos, new WidgetLaunchShortcut());
		}
		
		return result;
	}

	/**
	 * Sorts ascending by _order. Collections.sort is stable, so equal orders keep the key
	 * iteration order.
	 */
	private static class CompareWidgetItems implements Comparator<WidgetItem>
	{
		@Override
		public int compare(WidgetItem lhs, WidgetItem rhs)
		{
			return lhs._order == rhs._order ? 0 : lhs._order < rhs._order ? -1 : 1;
		}
		
	}
	
	/**
	 * Same ordering on raw item objects, with a missing order read as 0.
	 */
	private static class CompareWidgetItemEntries implements Comparator<JSONObject>
	{
		@Override
		public int compare(JSONObject lhs, JSONObject rhs)
		{
			int lo = lhs.optInt(KEY_ORDER);
			int ro = rhs.optInt(KEY_ORDER);
			return lo == ro ? 0 : lo < ro ? -1 : 1;
		}
		
	}
	
	/**
	 * Rereads the file and returns one WidgetConfig per entry under "config" whose key parses as a
	 * widget id. Keys that CmUtils.safeParseInt rejects, and non-object values, are skipped.
	 */
	public static SparseArray<WidgetConfig> getWidgetConfig()
	{
		SparseArray<WidgetConfig> result = new SparseArray<WidgetConfig>();

		JSONObject settings = loadSettings();
		
		JSONObject configs = settings.optJSONObject(KEY_CONFIG);
		if(configs != null)
		{
			Iterator<?> itr = configs.keys();
			while(itr.hasNext())
			{
				String key = (String)itr.next();
				JSONObject entry = configs.optJSONObject(key);
				Integer  id  = CmUtils.safeParseInt(key);
				
				if(id != null && entry != null)
				{
					WidgetConfig config = new WidgetConfig();
					config.load(entry);
					result.put(id, config);
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Creates the "config" object and the entry for this widget id as needed, then overwrites its
	 * fields from config. Unlike the item methods, it saves without calling updateWidget.
	 */
	public static void writeWidgetConfig(int id, WidgetConfig config)
	{
		JSONObject settings = loadSettings(true);
		
		try
		{
			JSONObject configs = settings.optJSONObject(KEY_CONFIG);
			if(configs == null)
			{
				configs = new JSONObject();
				settings.put(KEY_CONFIG, configs);
			}
			
			String key = Integer.toString(id);
			
			JSONObject entry = configs.optJSONObject(key);
			
			if(entry == null)
			{
				entry = new JSONObject();
				configs.put(key, entry);
			}
			
			config.save(entry);
		}
		catch(JSONException e)
		{
			/*DO NOTHING*/
			return;
		}

		saveSettings(settings);
	}

	/**
	 * With isCached false this always reads the file; with true it returns the shared object,
	 * loading it only the first time.
	 */
	private static JSONObject loadSettings(boolean isCached)
	{
		return !isCached ? loadSettings() :  (_widgetSettings != null) ? _widgetSettings : (_widgetSettings = loadSettings());
	}
	
	/**
	 * A missing settings file, or content that is not valid JSON, gives a new empty object, so
	 * callers never get null here. The lock keeps this read from overlapping with saveSettings.
	 */
	private static JSONObject loadSettings()
	{
		synchronized (_lockWidgetSettings)
		{
			File settingsFile = getSettingsFile();
			
			if(settingsFile.exists())
			{
				try
				{
					return (new JSONObject(CmUtils.readStringFromFile(settingsFile)));
				}
				catch(JSONException e)
				{
					// DO NOTHING
				}
			}
			
			return new JSONObject();
		}
	}
	
	/**
	 * Replaces the file with the full serialized settings, under the same lock as the read.
	 */
	private static void saveSettings(final JSONObject settings)
	{
		synchronized (_lockWidgetSettings)
		{
			File settingsFile = getSettingsFile();
			CmUtils.writeStringToFile(settingsFile, settings.toString(), false);
		}
	}
	
	private static File getSettingsFile()
	{
		File privateDir = CmUtils.getPrivateDataDirectory();
		return new File(privateDir, SETTINGS_FILE);
	}
	
	/**
	 * Either refreshes right away through AnytimeAppWidgetProvider or, while suppressed, just
	 * notes that a refresh is owed.
	 */
	public static void updateWidget()
	{
		if (_supressUpdateWidget)
		{
			_updateWidgetNeeded = true;
		}
		else
		{
			AnytimeAppWidgetProvider.notifyUpdate(CmUtils.getApplicationContext());
		}
	}

	/**
	 * Turning suppression off sends at most one refresh, however many updates arrived meanwhile:
	 * supressUpdateWidget(true), three saves, then supressUpdateWidget(false) gives a single
	 * notifyUpdate.
	 */
	public static void supressUpdateWidget(boolean supress)
	{
		_supressUpdateWidget = supress;
		
		if (!_supressUpdateWidget && _updateWidgetNeeded)
		{
			_updateWidgetNeeded = false;
			updateWidget();
		}
	}

	public static boolean isWidgetExist()
	{
		return AnytimeAppWidgetProvider.isWidgetExist(CmUtils.getApplicationContext());
	}

	/**
	 * Base intent for the widget: StartupActivity with the widget id under EXTRA_APPWIDGET_ID.
	 */
	public static Intent getTemplateIntent(Context context, int appWidgetId)
	{
		Intent   intent = new Intent(Intent.ACTION_VIEW);
		intent.setClass(context, com.zenvitec.noteanytime.StartupActivity.class);
		intent.putExtra(EXTRA_APPWIDGET_ID, appWidgetId);
		return intent;
	}

	public static void checkIntentForWidget(Intent intent)
	{
		// Intents without the extra yield INVALID_APPWIDGET_ID and skip the branch.
		int appWidgetId = intent.getIntExtra(EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		
		if(appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
		{
			intent.getIntExtra(EXTRA_APPWIDGET_ITEM, -1);
		}
	}

	/**
	 * Checks the cached item list against current data. Open entries whose document lookup throws,
	 * returns null or finds the document in the trash are removed, and the rest get their current
	 * title. Folder entries whose folder no longer exists are removed, while New entries are left
	 * alone. Orders are renumbered only after removals, but the settings are saved and the widget
	 * refreshed whenever any items exist, since titles may have changed.
	 */
	public static void checkAllShortcutsInWidget()
	{
		JSONObject settings = loadSettings(true);
		
		JSONObject itemsEntry = settings.optJSONObject(KEY_ITEMS);
		
		if(itemsEntry != null && itemsEntry.length() != 0)
		{
			DmDocumentManager dm = DmDocumentManager.getInstance();
			TdFolderManager   fm = TdFolderManager.getInstance();

			// 削除されているドキュメント・フォルダのキーをリストアップ
			List<String> removeList = new ArrayList<String>();
			
			Iterator<?> itr = itemsEntry.keys();
		
			while(itr.hasNext())
			{
				String jsonKey = (String)itr.next();
				JSONObject  entry = itemsEntry.optJSONObject(jsonKey);
				
				if(entry != null)
				{
					int sep = jsonKey.indexOf(KEY_DELIM);
					
					if(sep >= 0)
					{
						String type = jsonKey.substring(0, sep);
						String key  = jsonKey.substring(sep + 1);
						
						if(TYPE_OPEN.equals(type))
						{
							// Openショートカット
							DmDocumentMetaData info = null;
							// A CmException from the lookup is treated like a missing document.
							try
							{
								info = dm.getDocumentInfo(key);
							}
							catch(CmException e)
							{
								// NOT FOUND IN DM
							}

							if(info == null || dm.isInTrashDocument(key))
							{
								removeList.add(jsonKey);
							}
							else
							{
								try
								{
									entry.put(KEY_TITLE, info.getTitle());
								}
								catch(JSONException e)
								{
									/*DO NOTHING*/
								}
							}
						}
						else if(TYPE_FOLDER.equals(type))
						{
							if(!fm.existsFolder(key))
							{
								removeList.add(jsonKey);
							}
						}
					}
				}
			}
			
			// Removal waits until the scan ends because the key iterator is still in use during
			// it.
			if(removeList.size() > 0)
			{
				// 見つからなかったデータは削除
				for(String jsonKey : removeList)
				{
					itemsEntry.remove(jsonKey);
				}
				
				// 削除を反映されたorderを再配分
				renumOrder(itemsEntry);
			}
			
			saveSettings(settings);
			updateWidget();
		}
	}
}
