/*
 * Supplies the rows of a home-screen collection widget, where each row shows a shortcut item's
 * title and icon and carries a click fill-in intent. The factory fetches the item list from
 * ShortcutManager in onDataSetChanged, which the widget host calls before it asks for counts or
 * views. getViewAt then builds one RemoteViews per position. Icon pixel sizes are worked out once
 * in onCreate and are smaller when a drop-shadow background frames the icon.
 */
package com.zenvitec.noteanytime;

import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ImageUtils;

import java.util.List;

public class AnytimeAppWidgetService extends RemoteViewsService {

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new Factory();
	}
	
    private class Factory implements RemoteViewsService.RemoteViewsFactory {

        /**
         * Icon box size before pixel conversion; the shadow margin is taken off it when a shadow
         * is drawn, so 70 - 12 = 58 units for shadowed icons against 70 for plain ones.
         */
        private static final float ICON_WIDTH  = 70;
        private static final float ICON_HEIGHT = 70;
        private static final float SHADOW_MARGIN = 12;

        int _iconWidth;
        int _iconHeight;
        int _iconNoShadowWidth;
        int _iconNoShadowHeight;

        /**
         * Stays null until the first onDataSetChanged, so getCount and getViewAt depend on that
         * call coming first.
         */
        List<ShortcutManager.WidgetItem> _items;

        @Override
        public void onCreate() {

			// "any 画像にドロップシャドウをつけて表示します。"

            _iconWidth  = (int)CmUtils.dipToPx(ICON_WIDTH - SHADOW_MARGIN);
            _iconHeight = (int)CmUtils.dipToPx(ICON_HEIGHT - SHADOW_MARGIN);
            _iconNoShadowWidth = (int)CmUtils.dipToPx(ICON_WIDTH);
            _iconNoShadowHeight = (int)CmUtils.dipToPx(ICON_HEIGHT);
        }

        @Override
        public void onDataSetChanged() {
			// Reloaded on every data change, so positions handed out earlier may point at
			// different items afterwards.
			_items = ShortcutManager.getWidgetItems(false);
        }

        @Override
        public void onDestroy() {
        }

        @Override
        public int getCount() {
			return _items.size();
        }


        @Override
        public RemoteViews getViewAt(int position) {

            // An empty list yields a null view rather than an exception from get().
            if (_items.isEmpty()) {
                return null;
            }

            ShortcutManager.WidgetItem item = _items.get(position);

            int w = 0;
            int h = 0;
            int shadowResId = 0;

            // "any 画像にドロップシャドウをつけて表示します。"
            if (item.hasShadow()) {
                w = _iconWidth;
                h = _iconHeight;
                shadowResId = R.drawable.cabinet_thumbnail_dropshadow;
            }
            else {
                w = _iconNoShadowWidth;
                h = _iconNoShadowHeight;
            }

            // A null icon falls back to the bundled "any" image, always at the shadowed size.
            Bitmap bitmap = item.getIcon(w, h);
            boolean isAny = false;
            if (bitmap == null) {
                bitmap = ImageUtils.loadAssetBitmap(R.drawable.cabinet_thumbnail_any, _iconWidth, _iconHeight);
                isAny = true;
            }

			Intent fillInIntent = item.getFillInIntent();
			// The position travels in the click intent so the handler can tell which row was
			// tapped.
			fillInIntent.putExtra(ShortcutManager.EXTRA_APPWIDGET_ITEM, position);

			RemoteViews views = new RemoteViews(getPackageName(), R.layout.appwidget_item);

			views.setTextViewText(R.id.widget_item_title, item.getTitle());
			views.setImageViewBitmap(R.id.widget_item_image, bitmap);
			views.setOnClickFillInIntent(R.id.widget_item, fillInIntent);

            // The fallback image always gets the shadow background, even when the item itself has
            // no shadow.
            if (isAny) {
                shadowResId = R.drawable.cabinet_thumbnail_dropshadow;
            }

            // A resource id of 0 clears the background, which is what plain icons get.
            views.setInt(R.id.widget_item_image, "setBackgroundResource", shadowResId);

			return views;
        }

        @Override
        public RemoteViews getLoadingView() {
            return null;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public long getItemId(int position) {
            // Ids are just positions; with hasStableIds true the host treats the same position as
            // the same row across reloads.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }
	}
}
