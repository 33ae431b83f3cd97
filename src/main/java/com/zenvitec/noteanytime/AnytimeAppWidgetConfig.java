/*
 * Configuration screen for the home-screen widget. The result is set to canceled at the start, so
 * leaving without Done gives the host a canceled result. The widget's shortcuts are shown in a
 * grid with delete buttons. Deleting only drops items from the in-memory list. Done compares that
 * list with a fresh reload of the stored items, removes the stored ones that are no longer
 * present, refreshes the widget and returns OK with the widget id.
 */
package com.zenvitec.noteanytime;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.ui.common.UiButtonHeader;
import com.zenvitec.ui.common.UiImageButton;

import java.util.ArrayList;
import java.util.List;

public class AnytimeAppWidgetConfig extends Activity {
    private int                        _appWidgetId;
    private List<ShortcutManager.WidgetItem> _items;
    
    public AnytimeAppWidgetConfig() {
        super();
        
        _appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.appwidget_config);
        
        // A canceled result is what the host receives if the activity ends before onDone.
        setResult(RESULT_CANCELED);
        
        _appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        // Without a widget id there is nothing to configure, so the screen closes and keeps the
        // canceled result.
        if (_appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }
        else {
            TextView txtTitle = (TextView)findViewById(R.id.dlg_title);
            txtTitle.setText("Note Anytime ウィジェットの設定");  
            
            UiButtonHeader btnLeft = (UiButtonHeader)findViewById(R.id.dlg_left_button);
            btnLeft.setTitle(R.string.Button_Cancel_J);
            btnLeft.setImageResource(R.drawable.control_button_header_blue);
            btnLeft.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onCancel();
                        }
                    });
            
            UiButtonHeader btnRight = (UiButtonHeader)findViewById(R.id.dlg_right_button);
            btnRight.setTitle(R.string.Button_Done_J);
            btnRight.setImageResource(R.drawable.control_button_header_purple);
            btnRight.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onDone();
                        }
                    });
            
            // load shortcuts
            _items = ShortcutManager.getWidgetItems(true); // force reload shortcut items
            
            GridView items = (GridView)findViewById(R.id.widget_shortcuts); 
            items.setAdapter(new ItemAdapter(this, _items));
        }
    }

    private void onCancel() {
        finish();
    }

    /**
     * Items are matched by getJsonKey. For example, stored A, B and C with kept A and C removes
     * only B. Removal passes getType and _key rather than the JSON key.
     */
    private void onDone() {
        // hand the rows deleted on this screen on to the stored items
        List<String> kept = new ArrayList<String>();
        for (ShortcutManager.WidgetItem item : _items) {
            kept.add(item.getJsonKey());
        }
        for (ShortcutManager.WidgetItem item : ShortcutManager.getWidgetItems(true)) {
            if (!kept.contains(item.getJsonKey())) {
                ShortcutManager.removeShortcutFromWidget(item.getType(), item._key);
            }
        }

        // update widget
        ShortcutManager.updateWidget();
        
        Intent result = new Intent();
        result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, _appWidgetId);
        // An OK result with the same widget id tells the host that configuration succeeded.
        setResult(RESULT_OK, result);
        finish();
    }

    private static class ItemAdapter extends ArrayAdapter<ShortcutManager.WidgetItem> {
        private static final float ICON_WIDTH       = 52;
        private static final float ICON_HEIGHT      = 52;
        
        public ItemAdapter(Context context, List<ShortcutManager.WidgetItem> items) {
            // The resource id is 0 because getView always inflates appwidget_config_item itself.
            super(context, 0, items);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            Context context = getContext();
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.appwidget_config_item, parent, false);
                {
                    // The delete listener is attached once per inflated row and reads the row's
                    // tag at click time. Recycled rows are re-tagged below, so it removes the item
                    // the row shows now.
                    final View view = convertView;
                    
                    UiImageButton btnDelete = (UiImageButton)convertView.findViewById(R.id.widget_item_delete);
                    btnDelete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ShortcutManager.WidgetItem item = (ShortcutManager.WidgetItem)view.getTag();
                            // ArrayAdapter.remove edits the list given to the constructor, which
                            // is _items, so onDone sees the deletion.
                            remove(item);
                        }
                    });
                }
            }
            
            ShortcutManager.WidgetItem item = getItem(position);
            convertView.setTag(item);
            
            TextView txtTitle = (TextView)convertView.findViewById(R.id.widget_item_title);
            txtTitle.setText(item.getTitle());
            
            ImageView icon = (ImageView)convertView.findViewById(R.id.widget_item_image);

            // request the icon at display size
            icon.setImageBitmap(item.getIcon((int)CmUtils.dipToPx(ICON_WIDTH), (int)CmUtils.dipToPx(ICON_HEIGHT)));
            
            return convertView;
        }
    }
}
