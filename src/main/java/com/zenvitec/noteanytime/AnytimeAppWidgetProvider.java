/*
 * Widget provider for the shortcut grid. onUpdate binds each widget instance's grid to the
 * AnytimeAppWidgetService remote collection and sets a click template for that widget.
 * notifyUpdate asks every placed instance to refetch its grid data, and isWidgetExist reports
 * whether any instance is placed.
 */
package com.zenvitec.noteanytime;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class AnytimeAppWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        
        for (int id : appWidgetIds) {
            // Every widget gets the same service intent, so all instances read their rows from
            // that one service.
            Intent service = new Intent(context, AnytimeAppWidgetService.class);
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.appwidget_main);
            views.setRemoteAdapter(R.id.widget_shortcuts, service);

            setItemTemplateIntent(context, id, views);
            
            appWidgetManager.updateAppWidget(id, views);
        }
    }
    
    private void setItemTemplateIntent(Context context, int appWidgetId, RemoteViews views) {
        Intent shortcut = ShortcutManager.getTemplateIntent(context, appWidgetId);
        // Using the widget id as the request code keeps one PendingIntent per widget.
        // FLAG_UPDATE_CURRENT replaces the extras of an existing one, and each item's fill-in
        // intent is merged into this template on click.
        PendingIntent intent = PendingIntent.getActivity(context, appWidgetId, shortcut, PendingIntent.FLAG_UPDATE_CURRENT); 
        views.setPendingIntentTemplate(R.id.widget_shortcuts, intent);
    }
    
    public static void notifyUpdate(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, AnytimeAppWidgetProvider.class));
        // This makes each instance's collection data be fetched again. An empty id array changes
        // nothing.
        manager.notifyAppWidgetViewDataChanged(ids, R.id.widget_shortcuts);
    } 
    
    public static boolean isWidgetExist(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, AnytimeAppWidgetProvider.class));

        return (ids.length > 0);
    }
}
