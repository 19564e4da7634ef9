/*
 * Checks BaseMyApplication's startup and its configuration handling under Robolectric. A stored
 * language must become both the default locale and the resources' locale. Startup must log "Start
 * App" under the app-name tag and register a drawer image loader. A later system switch to French
 * must not displace the stored language.
 */
package com.sylerel.medical.app.application;

import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.mikepenz.materialdrawer.util.DrawerImageLoader;
import com.sylerel.medical.app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BaseMyApplicationTest {
    private BaseMyApplication app;

    @Before
    public void startWithStoredLanguage() {
        app = (BaseMyApplication) RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("lang", "de").commit();
        // Robolectric created the application before this preference existed, so onCreate runs
        // again to read the stored "de".
        app.onCreate();
    }

    @After
    public void tearDown() {
        // Resets Glide's singleton so each test gets a fresh instance.
        Glide.tearDown();
    }

    @Test
    public void startAppliesLanguageLogsAndRegistersDrawerImageLoader() {
        assertEquals("de", Locale.getDefault().getLanguage());
        assertEquals("de", app.getResources().getConfiguration().locale.getLanguage());
        String tag = app.getString(R.string.app_name);
        // AppLogger.init sets the tag to the app name, so this match shows that logging was set up
        // before the start message.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.tag.equals(tag) && log.msg.equals("Start App")));

        ImageView imageView = new ImageView(app);
        ColorDrawable placeholder = new ColorDrawable(0xFF00FF00);
        // The assertion expects the registered loader to put the given placeholder drawable itself
        // into the view straight after set.
        DrawerImageLoader.getInstance().getImageLoader().set(imageView, Uri.parse("file:///android_asset/images/aspirin.png"), placeholder);
        assertSame(placeholder, imageView.getDrawable());
    }

    @Test
    public void configurationChangeKeepsStoredLanguage() {
        Configuration config = new Configuration();
        config.locale = Locale.FRENCH;
        // What Android does on a system locale change before it tells the application
        Locale.setDefault(Locale.FRENCH);
        app.getResources().updateConfiguration(config, null);
        // The application is expected to put the stored language back on both the default locale
        // and the resources.
        app.onConfigurationChanged(config);
        assertEquals("de", Locale.getDefault().getLanguage());
        assertEquals("de", app.getResources().getConfiguration().locale.getLanguage());
    }
}
