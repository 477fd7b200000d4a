/*
 * Shows one gallery photo full size. The position extra picks a file name from the gallery's photo
 * array, and that name is joined to the asset folder. The image comes from ImageCache at once when
 * it is cached, or else from an ImageLoadTask that fills the view later.
 */
package com.obrerix.dubapps;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.ImageView;

/**
 * Shows one photo of the gallery full size: the one at the "index_position" extra.
 */
public class Gallery147469_Content extends AndromoActivity {

    private static ParentChecker parentChecker = new ParentChecker();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery147469_activity_title);
        // A missing extra gives 0, the first photo; the position must lie within the photo array.
        int position = getIntent().getIntExtra("index_position", 0);
        String photo = "Gallery147469/gallery_11/"
                + getResources().getStringArray(R.array.Gallery147469_photo_files)[position];
        ImageView view = (ImageView) findViewById(R.id.photo);
        // The tag must hold the path before loading, because ImageLoadTask only sets its image
        // while the tag still equals its path.
        view.setTag(photo);
        BitmapDrawable image = ImageCache.getInstance(this).load(photo, new ImageLoadTask(view, photo));
        // Null means a cache miss: the task that load() started will show the image when decoding
        // ends.
        if (image != null)
            view.setImageDrawable(image);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_content_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery147469_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
}
