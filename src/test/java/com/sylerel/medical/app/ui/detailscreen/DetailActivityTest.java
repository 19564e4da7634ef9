/*
 * Drives the detail and gallery screens under Robolectric with native graphics, so decoded images
 * have real pixels. Before each test the packed database is unzipped directly through
 * DatabaseHelper. start launches an activity and pumps the main looper long enough for the
 * background loads to finish. tearDown ends every started activity and clears sticky events and
 * Glide. The tests cover text, title, header image and colours, the gallery, missing items and
 * images, title events, link taps, the dark theme and up.
 */
package com.sylerel.medical.app.ui.detailscreen;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.support.design.widget.CollapsingToolbarLayout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.sylerel.medical.app.R;
import com.sylerel.medical.app.data.models.StaticData;
import com.sylerel.medical.app.ui.galleryscreen.GalleryActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;

import unnamed.ChangeTitleEvent;
import unnamed.DatabaseHelper;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DetailActivityTest {
    /**
     * The colour the tests expect at the top-left pixel of item 1's image.
     */
    private static final int RED = 0xFFE53935;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void unpackDatabase() throws Exception {
        // The listener ignores progress; only the resulting database file matters here.
        DatabaseHelper.getInstance(app).copyDatabase(progress -> { });
    }

    @After
    public void tearDown() {
        // Each started activity is taken through pause, stop and destroy so it is ended before the
        // next test; sticky events are then removed so a ChangeTitleEvent from this test cannot
        // reach a later screen.
        for (ActivityController<?> controller : controllers)
            controller.pause().stop().destroy();
        EventBus.getDefault().removeAllStickyEvents();
        Glide.tearDown();
    }

    // Starts the screen and lets the background loads (detail, Glide, Palette) reach the main thread
    private <T extends Activity> T start(Class<T> type, Intent intent) throws InterruptedException {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        // Forty rounds of idling with 25 ms sleeps give background threads about one second to
        // post results, which each idle then runs.
        for (int i = 0; i < 40; i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(25);
        }
        return controller.get();
    }

    private DetailActivity open(int id) throws InterruptedException {
        return start(DetailActivity.class, new Intent(app, DetailActivity.class).putExtra("item_id", id));
    }

    private static TextView text(DetailActivity activity) {
        // DetailFragment's root view is its TextView, so the fragment's view is the text itself.
        return (TextView) activity.getSupportFragmentManager().findFragmentById(R.id.item_detail_container).getView();
    }

    private static String title(DetailActivity activity) {
        return ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString();
    }

    @Test
    public void itemShowsTextTitleImageAndItsColours() throws Exception {
        DetailActivity activity = open(1);
        assertTrue(text(activity).getText().toString().startsWith("Acetylsalicylic acid"));
        assertEquals("Aspirin", title(activity));
        ImageView image = activity.findViewById(R.id.imageCollapsingTollbar);
        assertEquals(RED, ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0));
        int colour = ((ColorDrawable) image.getBackground()).getColor();
        // The background is only checked to be near the image colour: with 0xFFE53935 the red
        // channel 0xE5 differs by 0 and blue 0x35 is below 0x40, so that exact colour passes.
        assertTrue(Math.abs((colour >> 16 & 0xFF) - 0xE5) < 8 && (colour & 0xFF) < 0x40);
        // The scrim is transparent while the toolbar is expanded: its colour is compared without alpha
        CollapsingToolbarLayout toolbar = activity.findViewById(R.id.collapsing_toolbar);
        assertEquals(colour & 0xFFFFFF, ((ColorDrawable) toolbar.getContentScrim()).getColor() & 0xFFFFFF);
    }

    @Test
    public void tappingHeaderImageOpensGalleryWithThatItem() throws Exception {
        DetailActivity activity = open(1);
        // The tap must start an activity whose intent carries the same item_id, which the gallery
        // then shows.
        activity.findViewById(R.id.imageCollapsingTollbar).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(1, intent.getIntExtra("item_id", 0));
        GalleryActivity gallery = start(GalleryActivity.class, intent);
        ImageView image = (ImageView) ((ViewGroup) gallery.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(RED, ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0));
    }

    @Test
    public void itemWithoutImageHidesItAndUnknownItemShowsError() throws Exception {
        // Item 3 has no image, so its header is hidden; item 99 has no row, so its text is the
        // not-found error while the header stays visible with no background.
        assertEquals(View.GONE, open(3).findViewById(R.id.imageCollapsingTollbar).getVisibility());

        DetailActivity unknown = open(99);
        assertEquals(app.getString(R.string.err_item_not_found), text(unknown).getText().toString());
        ImageView image = unknown.findViewById(R.id.imageCollapsingTollbar);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertNull(image.getBackground());
    }

    @Test
    public void titleEventForFavoritesOrWithoutTitle() throws Exception {
        DetailActivity activity = open(3);
        // Asserted straight after post with no looper idle, so the activity must update its title
        // during post; the favorites flag wins over the given title, and an empty title falls back
        // to the app name.
        EventBus.getDefault().post(new ChangeTitleEvent("Paracetamol", true));
        assertEquals(app.getString(R.string.Favorites), title(activity));
        EventBus.getDefault().post(new ChangeTitleEvent("", false));
        assertEquals(app.getString(R.string.app_name), title(activity));
    }

    @Test
    public void tappingLinkOpensLinkedItem() throws Exception {
        DetailActivity activity = open(1);
        Spanned spanned = (Spanned) text(activity).getText();
        // The first clickable span is a link that DetailFragment rewired. Its click posts a
        // ClickUrlEvent, and the activity must open DetailActivity with url "item/2", whose last
        // segment gives id 2.
        spanned.getSpans(0, spanned.length(), ClickableSpan.class)[0].onClick(text(activity));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("item/2", intent.getStringExtra("url"));
        assertEquals("Ibuprofen", title(start(DetailActivity.class, intent)));
    }

    @Test
    public void darkThemeFromSettingsAndUpFinishes() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("dark_theme", true).commit();
        // The setting reaches the screen only through the static fields that load fills, so load
        // runs after the commit and before the activity starts.
        StaticData.load(app);
        DetailActivity activity = open(3);
        // The default of true makes this fail both when the theme is light and when it lacks the
        // attribute.
        assertFalse(activity.obtainStyledAttributes(new int[]{R.attr.isLightTheme}).getBoolean(0, true));
        // Selecting the home item is expected to finish the activity.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }
}
