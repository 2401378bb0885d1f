/*
 * Builds each widget's views when updated on API 11+. The header text comes from the saved type,
 * the list is bound to WidgetService with a per-widget intent, and rows open ActivityMain through
 * a template. The settings icon opens WidgetOptionActivity for that id, and the header opens
 * ActivityMain. Every other callback only defers to the base class.
 */
package com.dalvorio.components;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.dalvorio.books.A;
import com.dalvorio.books.T;
import com.dalvorio.moonreaderpj.ActivityMain;
import com.dalvorio.moonreaderpj.R;

@SuppressLint("NewApi")
public class WidgetProvider extends AppWidgetProvider {
	
	public void onReceive(Context context, Intent intent)
	{
		super.onReceive(context, intent);
	}
	
	@Override
	public void onAppWidgetOptionsChanged(Context context,
			AppWidgetManager appWidgetManager, int appWidgetId,
			Bundle newOptions) {
		
		A.log("onAppWidgetOptionsChanged:"+T.time());
		super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId,
				newOptions);
	}
	
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
	}
	
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}
	public void onDisabled(Context context) {
		super.onDisabled(context);
	}
	
	@SuppressLint("NewApi")
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		A.log("onUpdate:"+T.time());
		if (Build.VERSION.SDK_INT>=11) {
			final int N = appWidgetIds.length;
			SharedPreferences sp = context.getSharedPreferences("widget", 0);
			for (int i = 0; i < N; i++) {				
				String defaultText = "#0";
				String widget_type = sp.getString(""+appWidgetIds[i], defaultText);
				boolean nightTheme = sp.getBoolean(appWidgetIds[i]+"_", false);

				Intent intent = new Intent(context, WidgetService.class);
				intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
				// The intent's own URI is set as its data. Intents differing only in extras count
				// as equal, so this gives each widget id its own adapter binding.
				intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
				
				RemoteViews rv = new RemoteViews(context.getPackageName(),
						nightTheme?R.layout.appwidget_history_night: R.layout.appwidget_history);
				
				// set header
				if (widget_type.equals("#0"))
					rv.setTextViewText(R.id.textView1, context.getString(appWidgetIds.length>1?R.string.recent_list:R.string.app_name));
				else if (widget_type.equals("#1"))
					rv.setTextViewText(R.id.textView1, context.getString(R.string.shelf_favorites)+
							(appWidgetIds.length==1?"":" "+context.getString(R.string.default_favorite_name)));
				else rv.setTextViewText(R.id.textView1, widget_type);
				
				// set view adapter
				rv.setRemoteAdapter(appWidgetIds[i], R.id.listView1, intent);

				Intent intent_detail = new Intent(context, ActivityMain.class);
				intent_detail.setAction(Intent.ACTION_VIEW);
				// This template is completed by the fill-in intents from WidgetFactory rows, which
				// carry the file data and extras.
				PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent_detail, 0);
				rv.setPendingIntentTemplate(R.id.listView1, pendingIntent);

				Intent options_click = new Intent(context, WidgetOptionActivity.class);
				options_click.putExtra("id", appWidgetIds[i]);
				// The action combines the time and the widget id. PendingIntents with request code
				// 0 then stay distinct, so FLAG_UPDATE_CURRENT does not overwrite another widget's
				// "id" extra.
				options_click.setAction(System.currentTimeMillis() + "_" + appWidgetIds[i]);
				PendingIntent options_click_PI = PendingIntent.getActivity(context, 0, options_click, 
						PendingIntent.FLAG_UPDATE_CURRENT);
				rv.setOnClickPendingIntent(R.id.imageView1, options_click_PI);
			
				Intent direct_shelf_click = new Intent(context, ActivityMain.class);
				direct_shelf_click.setAction(Intent.ACTION_VIEW);
				PendingIntent direct_shelf_click_PI = PendingIntent.getActivity(context, 0, direct_shelf_click, 
						PendingIntent.FLAG_UPDATE_CURRENT);
				rv.setOnClickPendingIntent(R.id.textView1, direct_shelf_click_PI);

				// The views are pushed per id inside the loop, and the base onUpdate runs only
				// after all ids are done.
				appWidgetManager.updateAppWidget(appWidgetIds[i], rv);
			}
			super.onUpdate(context, appWidgetManager, appWidgetIds);
		}
	}

}
