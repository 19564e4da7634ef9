/*
 * Sets up app-wide state when the process starts: it keeps a static application context, loads
 * StaticData, and forces the default locale and resource configuration to the language StaticData
 * supplies. It also starts AppLogger and registers a Glide-backed image loader for the material
 * drawer. attachBaseContext runs before onCreate; it wraps the base context with Calligraphy and
 * installs MultiDex. On every configuration change the stored language is applied again, so a
 * system locale change does not replace the app's language.
 */
package com.sylerel.medical.app.application;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.mikepenz.materialdrawer.util.AbstractDrawerImageLoader;
import com.mikepenz.materialdrawer.util.DrawerImageLoader;
import com.sylerel.medical.app.data.models.StaticData;

import java.util.Locale;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;
import unnamed.AppLogger;

@SuppressLint("Registered")
public class BaseMyApplication extends MultiDexApplication {
	/**
	 * Assigned in onCreate, so getAppContext returns null before the application object is
	 * created.
	 */
	private static Context appContext;
	public static Context getAppContext()
	{
		return appContext;
	}
	
	private String language;
	private Locale locale;
	
	public void onCreate() {
		super.onCreate();

		appContext = this;
		// StaticData must be loaded first because the language read on the next line comes from
		// it.
		StaticData.load(this);
		language = StaticData.lang;
		locale = new Locale(language);
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		getBaseContext().getResources().updateConfiguration(config, null);

		AppLogger.init();
		AppLogger.log("Start App");

		DrawerImageLoader.init(new AbstractDrawerImageLoader() {
			@Override
			public void set(ImageView imageView, Uri uri, Drawable drawable) {
				Glide.with(imageView.getContext()).load(uri).placeholder(drawable).into(imageView);
			}

			@Override
			public void cancel(ImageView imageView) {
				Glide.with(imageView.getContext()).clear(imageView);
			}
		});
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(CalligraphyContextWrapper.wrap(base));
		// Installing MultiDex here, inside attachBaseContext, makes the secondary dex files
		// available before onCreate and everything it loads.
		MultiDex.install(this);
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

		// Reuses the language captured in onCreate instead of the new configuration's locale, so
		// the app language wins over the system setting.
		locale = new Locale(language);
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		getBaseContext().getResources().updateConfiguration(config, null);
    }

}
