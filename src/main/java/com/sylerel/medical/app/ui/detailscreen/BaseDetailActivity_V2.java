/*
 * Detail screen with a collapsing toolbar. onCreate applies the theme and asks DetailViewModel to
 * load a Detail from the intent extras; the Detail is bound when the LiveData delivers it. A
 * DetailFragment built from the same extras fills the content container. bindDetail loads the
 * header image with Glide, tints the header, title and scrim from a Palette swatch, and makes the
 * image open GalleryActivity; the image is hidden when there is no URL. The activity is registered
 * on the EventBus only between onResume and onPause. During that time, ChangeTitleEvent updates
 * the toolbar title and ClickUrlEvent opens DetailActivity with the clicked URL.
 */
package com.sylerel.medical.app.ui.detailscreen;

import android.annotation.SuppressLint;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.transition.Fade;
import android.transition.Slide;
import android.transition.TransitionInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.sylerel.medical.app.R;
import com.sylerel.medical.app.data.models.Detail;
import com.sylerel.medical.app.data.models.StaticData;
import com.sylerel.medical.app.ui.galleryscreen.GalleryActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;
import unnamed.ChangeTitleEvent;
import unnamed.ClickUrlEvent;
import unnamed.CrashReporter;
import unnamed.DetailFragment;

@SuppressLint("Registered")
public class BaseDetailActivity_V2 extends AppCompatActivity {

    private Toolbar toolbar;
    private TextView titleView;
    private CollapsingToolbarLayout collapsingToolbar;
    private ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before super.onCreate so the theme is in place when the window and views are
        // created.
        StaticData.changeToTheme(this, false);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.detailscreen_activity_v2);

        toolbar = findViewById(R.id.toolbar);
        titleView = findViewById(R.id.toolbar_title);
        collapsingToolbar = findViewById(R.id.collapsing_toolbar);
        imageView = findViewById(R.id.imageCollapsingTollbar);

        // The ViewModel outlives configuration changes, and loadDetail ignores repeat calls, so
        // recreation reuses the same LiveData; the lifecycle-bound observer calls bindDetail on
        // the main thread once the background load posts.
        DetailViewModel detailViewModel = ViewModelProviders.of(this).get(DetailViewModel.class);
        detailViewModel.loadDetail(getIntent().getExtras());
        detailViewModel.getDetail().observe(this, this::bindDetail);

        setSupportActionBar(toolbar);

        // The fragment is replaced on every onCreate, including recreation;
        // commitAllowingStateLoss avoids the exception a commit would throw after state is saved.
        DetailFragment fragment = DetailFragment.newInstance(getIntent().getExtras());
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.item_detail_container, fragment)
                .commitAllowingStateLoss();

        // Show the Up Button in the action bar. 
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        setupTransitions();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    private void setupTransitions() {
        // Window transitions exist only on API 21 and higher, so older devices open and close the
        // screen without them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Fade fade = (Fade) TransitionInflater.from(this).inflateTransition(R.transition.activity_fade);
            getWindow().setEnterTransition(fade);
            Slide slide = (Slide) TransitionInflater.from(this).inflateTransition(R.transition.activity_slide);
            getWindow().setReturnTransition(slide);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Subscribers are only active while resumed; because the handlers are sticky, the last
        // posted event of each type is delivered as soon as registration happens.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause() {
        // Unregistered before super.onPause, matching the registration in onResume.
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Finishing after the transition lets the return slide set in setupTransitions play.
            supportFinishAfterTransition();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void bindDetail(Detail detail) {
        // A Detail carrying an error binds nothing, so the header stays as the layout defines it.
        if (detail.error.isEmpty()) {
            final String imageUrl = detail.getImageUrl(getBaseContext());
            if (!TextUtils.isEmpty(imageUrl)) {
                Glide.with(this).asBitmap().load(imageUrl).centerCrop().dontAnimate().placeholder(R.drawable.appbar_image).listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onResourceReady(Bitmap bitmap, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        try {
                            // Palette generation is asynchronous; the lambda runs later, outside
                            // the outer try, so it needs its own exception handling.
                            Palette.from(bitmap).generate(palette -> {
                                try {
                                    Palette.Swatch swatch = palette.getVibrantSwatch();
                                    // The vibrant swatch is preferred, then the first swatch
                                    // available; with no swatches at all, the colours stay
                                    // unchanged.
                                    if (swatch == null && palette.getSwatches().size() > 0) { // if swatch is null, take first
                                        swatch = palette.getSwatches().get(0);
                                    }
                                    if (swatch != null) {
                                        imageView.setBackgroundColor(swatch.getRgb());
                                        titleView.setTextColor(swatch.getTitleTextColor());
                                        collapsingToolbar.setContentScrimColor(swatch.getRgb());
                                    }
                                } catch (Exception ex1) {
                                    CrashReporter.logException(ex1);
                                }
                            });
                        } catch (Exception ex) {
                            CrashReporter.logException(ex);
                        }
                        // Returning false lets Glide go on and set the bitmap into imageView
                        // itself.
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        // Returning false leaves failure handling to Glide's normal path for the
                        // target.
                        return false;
                    }
                }).into(imageView);

                // Only added when there is an image URL; the gallery receives detail.id under
                // "item_id".
                imageView.setOnClickListener(v -> {
                    Context context = v.getContext();
                    Intent intent = new Intent(context, GalleryActivity.class);
                    intent.putExtra("item_id", detail.id);
                    context.startActivity(intent);
                });
            }
            else
                imageView.setVisibility(View.GONE);
        }
    }

    // Reacts on change title event and changes title
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onChangeToolbarTitle(ChangeTitleEvent event) {
        // Precedence: a favorites event shows the Favorites string, otherwise a non-empty event
        // title, otherwise the app name.
        String title = getResources().getString(R.string.app_name); // default title

        // If it is Favorites
        if (event.isFavorites()) {
            title = getResources().getString(R.string.Favorites);
        }
        else if (!TextUtils.isEmpty(event.getTitle())) {
            title = event.getTitle();
        }
        // Passed through Html.fromHtml so any markup in the title is rendered rather than shown as
        // text.
        titleView.setText(Html.fromHtml(title));
    }

    // Opens the clicked url in DetailActivity
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onClickUrl(ClickUrlEvent event) {
        // DetailActivity receives the clicked link under the "url" extra.
        Intent intent = new Intent(this, DetailActivity.class);
        intent.putExtra("url", event.getUrl());
        startActivity(intent);
    }
}
