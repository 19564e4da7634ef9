/*
 * Shows one item's image full screen. This activity's own DetailViewModel loads the detail from
 * the intent extras, and each detail its LiveData delivers has its asset URL from getImageUrl
 * loaded by Glide into the single ImageView.
 */
package com.sylerel.medical.app.ui.galleryscreen;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.sylerel.medical.app.ui.detailscreen.DetailViewModel;

/**
 * Shows the image of the item whose id comes as extra item_id.
 */
public class GalleryActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView imageView = new ImageView(this);
        setContentView(imageView);

        // Scoped to this activity, so the model outlives the activity's configuration changes.
        DetailViewModel detailViewModel = ViewModelProviders.of(this).get(DetailViewModel.class);
        detailViewModel.loadDetail(getIntent().getExtras());
        detailViewModel.getDetail().observe(this, detail -> Glide.with(this).load(detail.getImageUrl(this)).into(imageView));
    }
}
