/*
 * Shows the bundled gallery photos as a grid and lets the user open one, set it as wallpaper, or
 * share it. onCreate derives a square thumbnail size from the display and attaches a PhotoAdapter,
 * which loads thumbnails through ImageCache and reports taps back to onPhotoSelected, which opens
 * the detail activity. Long-press menus carry the photo position as the item id and the action as
 * the group id, and onContextItemSelected decodes both. The wallpaper action stores the position
 * in pendingPosition and runs either at once or from onRequestPermissionsResult once storage
 * permission is granted. setPictureAs copies the asset into a public Pictures folder and offers it
 * through an ATTACH_DATA chooser, while direct WallpaperManager writes raise wallpaperPending so
 * the receiver registered in onCreate can confirm them.
 */
package com.obrerix.dubapps;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore.Images.Media;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Gallery147469 extends AndromoActivity implements OnPhotoClickListener {
    /**
     * Read once when the class loads. It gates the wallpaper menu entry, setAsWallpaper and
     * setPictureAs, and is passed to copyAssetToGallery as its isWallpaper flag.
     */
    private final static boolean wallpaperEnabled = !FeatureFlags.isWallpaperDisabled();
    private final static boolean shareEnabled = true;
    /**
     * Shared by every instance of this activity, since the field is static.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * -1 means the theme has not been resolved yet, so onCreate fills it only on the first call.
     */
    int cachedState = -1;
    private int lastIndex = -1;
    /**
     * Set to true just before a direct WallpaperManager write, and set back to false after the
     * success toast or on IOException. Wallpaper changes started by other apps therefore show no
     * toast.
     */
    private boolean wallpaperPending = false;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it listens only while the activity
     * exists.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();

    protected RecyclerView recyclerView;
    PhotoAdapter adapter;
    /**
     * thumbSize and columnCount stay 0 until onCreate finds the RecyclerView and measures the
     * display.
     */
    private int thumbSize = 0;
    private int columnCount = 0;
    /**
     * 1 selects a grid with spacing. 0 or any other value selects a plain vertical list.
     */
    private int layoutType = 1;
    protected RecyclerView.LayoutManager layoutManager;

    /**
     * Set to 2 before a wallpaper permission request. The rationale dialog passes it to
     * requestPermissions, and onRequestPermissionsResult handles only code 2 for this purpose.
     */
    int permissionRequestCode;

    private Uri copyAssetToGallery(int position, boolean isWallpaper) {
        Uri fileUri = null;
        File saveFile = null;
        String photoPath = getPhotoPath(position);
        if (photoPath != "") {
            Uri assetUri = Uri.parse(photoPath);
            if (assetUri != null) {
                String name = assetUri.getLastPathSegment();
                // The extension keeps its leading dot, so "sunset.png" gives ".png".
                String extension = name.substring(name.lastIndexOf("."));
                // Wallpaper copies share the base name "wallpaper" but keep the asset's extension.
                // For example, "sunset.png" becomes "wallpaper.png", or "wallpaper1.png" if that
                // file already exists.
                if (isWallpaper) {
                    if (name != null && !"".equals(name)) {
                        extension = name.substring(name.lastIndexOf("."));
                        name = "wallpaper";
                    } else {
                        name = "wallpaper";
                        extension = ".jpg";
                    }
                } else if (name == null || "".equals(name)) {
                    name = "image";
                    extension = ".jpg";
                }
                File saveDir;
                // From FROYO on, the public Pictures directory comes from the platform API. Older
                // builds build the same path by hand under the external storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    saveDir = new File(
                            Environment.getExternalStoragePublicDirectory(
                                    Environment.DIRECTORY_PICTURES), File.separator + "How To Get Pregnant Fast");
                } else {
                    saveDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" +
                            File.separator + "How To Get Pregnant Fast");
                }
                // Creates the folder tree the first time anything is saved.
                if (!saveDir.exists()) {
                    saveDir.mkdirs();
                }
                String destinationFilename = saveDir.getAbsolutePath();
                if (destinationFilename != null) {
                    destinationFilename = uniqueFileName(destinationFilename, name, extension);
                }
                if (destinationFilename != null) {
                    fileUri = Uri.parse(destinationFilename);
                    if (fileUri != null) {
                        saveFile = new File(fileUri.getPath());
                    }
                }
                if (saveFile != null) {
                    try {
                        // openFd works only for assets stored uncompressed in the package.
                        // Otherwise it throws FileNotFoundException, which is an IOException and
                        // is caught below.
                        AssetFileDescriptor afd = getResources().getAssets().openFd(photoPath);
                        copyStream(afd, saveFile);
                        // The scan lets the new file show up in MediaStore and in gallery apps.
                        Intent mediaScannerIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri);
                        sendBroadcast(mediaScannerIntent);
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        return fileUri;
    }

    /**
     * Looks up the MediaStore image row whose DATA column equals the file's absolute path and
     * returns its content Uri. If no row matches and the file exists, it inserts a row holding
     * only the path. It returns null when the file is missing.
     */
    private static Uri findOrInsertMediaUri(Context context, File file) {
        String filePath = file.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(
                Media.EXTERNAL_CONTENT_URI,
                new String[] { Media._ID },
                Media.DATA + "=? ",
                new String[] { filePath }, null);

        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(Media._ID));
            // The cursor is closed on both the found path and the not-found path before anything
            // is returned.
            cursor.close();
            return Uri.withAppendedPath(Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
        }
        if (cursor != null)
            cursor.close();
        if (file.exists()) {
            ContentValues values = new ContentValues();
            values.put(Media.DATA, filePath);
            return context.getContentResolver().insert(
                    Media.EXTERNAL_CONTENT_URI, values);
        }
        return null;
    }

    private static String uniqueFileName(String path, String name, String extension) {
        StringBuilder uniqueName = new StringBuilder();
        uniqueName.append(name);
        uniqueName.append(extension);
        File newFile = new File(path, uniqueName.toString());
        int counter = 0;
        while (newFile.exists()) {
            uniqueName = new StringBuilder();
            uniqueName.append(name);
            uniqueName.append(++counter);
            uniqueName.append(extension);
            newFile = new File(path, uniqueName.toString());
        }
        StringBuilder uri = new StringBuilder();
        uri.append("file://");
        uri.append(path);
        uri.append(File.separator);
        uri.append(uniqueName.toString());
        return uri.toString();
    }

    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    private static void copyStream(AssetFileDescriptor assetFileDescriptor, File file) throws IOException {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            byte[] buffer = new byte[8192];
            @SuppressWarnings("ConstantConditions")
            int readBytes;
            inputStream = new BufferedInputStream(assetFileDescriptor.createInputStream());
            outputStream = new BufferedOutputStream(new FileOutputStream(file));
            // read returns -1 at end of stream. Only readBytes bytes are written each time,
            // because the last chunk can be shorter than the buffer.
            while ((readBytes = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, readBytes);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            throw ex;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                throw ex;
            }
        }
    }

    /**
     * Maps an adapter position to an asset-relative path by prefixing the gallery folder to that
     * entry of the photo_files array. For example, the entry "a.jpg" gives
     * "Gallery147469/gallery_11/a.jpg". The position must lie inside the array. The adapter reads
     * photo_index_files instead, so the two arrays must line up position by position.
     */
    private String getPhotoPath(int position) {
        @SuppressWarnings("UnnecessaryLocalVariable")
        String photoPath = "";
        String[] fileNames = getResources().getStringArray(R.array.Gallery147469_photo_files);
        if (fileNames[position] != "") {
            photoPath = "Gallery147469/gallery_11/" + fileNames[position];
        }
        return photoPath;
    }

    /**
     * Inner, non-static receiver, so it reads and clears the enclosing activity's wallpaperPending
     * flag.
     */
    final class WallpaperReceiver extends BroadcastReceiver {
        private WallpaperReceiver() {
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            // Toasts only when this activity started the wallpaper write itself.
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    /**
     * On GINGERBREAD and later, or when WallpaperFallback prefers the chooser, this hands off to
     * setPictureAs. Otherwise it streams the asset straight into WallpaperManager.
     */
    private void setAsWallpaper(int position) {
        if (!wallpaperEnabled) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperFallback.isChooserPreferred()) {
            setPictureAs(position);
            return;
        }
        String photoPath = getPhotoPath(position);
        if (photoPath != "") {
            try {
                // Set before setStream so that the ACTION_WALLPAPER_CHANGED broadcast caused by
                // the write finds it already true.
                wallpaperPending = true;
                InputStream stream = getResources().getAssets().open(photoPath);
                WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                wallpaperManager.setStream(stream);
                stream.close();
                Analytics.trackEvent("Photo", "Set as wallpaper", photoPath);
                Analytics.trackEvent("Photo", "Set as wallpaper", null);
            } catch (IOException ex) {
                wallpaperPending = false;
                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Copies the photo out of the assets, resolves its MediaStore Uri, and offers it to other apps
     * through an ATTACH_DATA chooser with read and write grants. If no activity can take the
     * chooser, it launches WallpaperFallback when that is supported. Otherwise it writes the
     * wallpaper directly, the same way setAsWallpaper does.
     */
    private void setPictureAs(int position) {
        if (!wallpaperEnabled) {
            return;
        }
        String photoPath = getPhotoPath(position);
        if (photoPath != "") {
            // wallpaperEnabled is known to be true at this point, so the copy is always named as a
            // wallpaper variant.
            Uri fileUri = copyAssetToGallery(position, wallpaperEnabled);
            // Depends on copyAssetToGallery having produced a Uri for the file.
            Uri mediaUri = findOrInsertMediaUri(this, new File(fileUri.getPath()));
            if (mediaUri != null) {
                Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                intent.setDataAndType(mediaUri, "image/*");
                // The MIME type is also sent as a "mimeType" extra, next to the intent's own type.
                intent.putExtra("mimeType", "image/*");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                @SuppressWarnings("TypeMayBeWeakened")
                Intent chooserIntent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                // NEW_TASK lets the chosen app start in its own task.
                chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Analytics.trackEvent("Photo", "Set picture as", photoPath);
                Analytics.trackEvent("Photo", "Set picture as", null);
                try {
                    startActivity(chooserIntent);
                } catch (ActivityNotFoundException e) {
                    if (WallpaperFallback.isSupported()) {
                        WallpaperFallback.launch(this);
                    } else {
                        try {
                            if (photoPath != "") {
                                try {
                                    wallpaperPending = true;
                                    InputStream stream = getResources().getAssets().open(photoPath);
                                    WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                                    wallpaperManager.setStream(stream);
                                    stream.close();
                                    Analytics.trackEvent("Photo", "Set as wallpaper", photoPath);
                                    Analytics.trackEvent("Photo", "Set as wallpaper", null);
                                } catch (IOException ex) {
                                    wallpaperPending = false;
                                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                }
                            }
                        } catch (NullPointerException ex) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Static nested adapter. It reaches the activity only through the OnPhotoClickListener it is
     * given, and it takes its item count from the photo_index_files array.
     */
    public static final class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.PhotoViewHolder> {
        /**
         * Each holder forwards taps to the listener and builds the long-press menu. Its thumbnail
         * is forced to a thumbSize square.
         */
        public final static class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
            ImageView thumbnail = null;
            private OnPhotoClickListener clickListener;

            public PhotoViewHolder(View view, int size, OnPhotoClickListener listener) {
                super(view);
                clickListener = listener;

                view.setOnClickListener(this);
                if (wallpaperEnabled || shareEnabled) {
                    // The context menu is attached only when at least one of its two actions is
                    // enabled.
                    view.setOnCreateContextMenuListener(this);
                }
                thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
                if (thumbnail != null) {
                    thumbnail.setLayoutParams(new LinearLayout.LayoutParams(size, size));
                }
            }

            @Override
            public final void onClick(View view) {
                if (clickListener != null) {
                    // getAdapterPosition can return RecyclerView.NO_POSITION while the holder is
                    // waiting for layout, and that value is passed on unchanged.
                    int position = this.getAdapterPosition();
                    clickListener.onPhotoSelected(position);
                }
            }

            @Override
            public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                // The position becomes the menu item id and the action becomes the group id:
                // Menu.FIRST for wallpaper and Menu.FIRST + 2 for share. onContextItemSelected
                // reads both back.
                int pos = this.getAdapterPosition();
                menu.setHeaderTitle(R.string.photo_context_menu_title);
                if (wallpaperEnabled) {
                    menu.add(Menu.FIRST, pos, Menu.NONE, R.string.photo_context_menu_wallpaper);
                }
                if (shareEnabled) {
                    menu.add(Menu.FIRST + 2, pos, Menu.NONE, R.string.photo_context_menu_share);
                }
            }
        }

        private final LayoutInflater inflater;
        private ImageCache imageLoader = null;
        String[] photoFiles;
        /**
         * This index list sets the item count and the thumbnail files. Full-size actions go
         * through getPhotoPath's photo_files array at the same position.
         */
        int fileListResId = R.array.Gallery147469_photo_index_files;
        private int thumbSize;
        private OnPhotoClickListener clickListener;
        Resources resources;

        public PhotoAdapter(Context context, int size, OnPhotoClickListener listener) {
            inflater = LayoutInflater.from(context);
            imageLoader = ImageCache.getInstance(context);
            resources = context.getResources();
            photoFiles = resources.getStringArray(fileListResId);
            thumbSize = size;
            clickListener = listener;
        }

        @Override
        public final void onBindViewHolder(PhotoViewHolder holder, int position) {
            if (holder != null && holder.thumbnail != null) {
                // The view is tagged with its path before the load, and ImageLoadTask receives the
                // same view and path. When the cache returns a drawable straight away, it is shown
                // at once and the tag is cleared.
                String imageFile = "Gallery147469/gallery_11/" + photoFiles[position];
                ImageLoadTask imageLoadTask = new ImageLoadTask(holder.thumbnail, imageFile);
                holder.thumbnail.setTag(imageFile);
                BitmapDrawable image = imageLoader.load(imageFile, imageLoadTask);
                if (image != null) {
                    holder.thumbnail.setImageDrawable(image);
                    holder.thumbnail.setTag(null);
                }
            }
        }

        @Override
        public final PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated with the parent's context. Every holder gets the thumbSize and listener
            // fixed when the adapter was constructed.
            return new PhotoViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry, parent, false), thumbSize, clickListener);
        }

        @Override
        public final int getItemCount() {
            return photoFiles.length;
        }
    }

    @Override
    public final void onPhotoSelected(int position) {
        Intent imageIntent = null;
        try {
            imageIntent = new Intent(this, Class.forName("com.obrerix.dubapps.Gallery147469_Content"));
        } catch (ClassNotFoundException e) {
            return;
        }
        imageIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        imageIntent.putExtra("index_position", position);
        ActivityLauncher.launch(this, imageIntent);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery147469_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo Index";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The check is made with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the adapter position stored by onCreateContextMenu.
        int position = item.getItemId();
        // onCreateContextMenu may have stored NO_POSITION as the item id. Such items are passed to
        // the superclass instead of being treated as a photo.
        if (position == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case Menu.FIRST:
                if (wallpaperEnabled) {
                    // The request code and position are saved first, because a permission grant
                    // arrives later in onRequestPermissionsResult, which reads pendingPosition.
                    permissionRequestCode = 2;
                    pendingPosition = position;
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        // When a rationale is due, a dialog explains it first. Both buttons share
                        // one listener, and only the positive button goes on to request the
                        // permission.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            String message = getString(R.string.file_save_permission_request);
                            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    if (id == DialogInterface.BUTTON_POSITIVE) {
                                        ActivityCompat.requestPermissions(Gallery147469.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
                                    }
                                }
                            };
                            new AlertDialog.Builder(this)
                                    .setMessage(message)
                                    .setPositiveButton(android.R.string.ok, listener)
                                    .setNegativeButton(android.R.string.cancel, listener)
                                    .create()
                                    .show();
                        } else {
                            // The literal 2 matches the case handled in
                            // onRequestPermissionsResult.
                            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 2);
                        }
                    } else {
                        // Permission is already granted, so the wallpaper is set right away.
                        setAsWallpaper(pendingPosition);
                    }
                }
                return true;
            // Consumed with no action. onCreateContextMenu never adds this group.
            case Menu.FIRST + 1:
                return true;
            case Menu.FIRST + 2:
                if (shareEnabled) {
                    Intent intent = null;
                    if (shareEnabled) {
                        // The type is always image/jpeg, whatever the asset's extension.
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("image/jpeg");
                        String photoPath = getPhotoPath(position);
                        if (photoPath != "") {
                            // The stream is a content Uri under the FileAssetProvider authority
                            // followed by the asset path, so the asset is shared without first
                            // being copied to storage.
                            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.obrerix.dubapps.provider.FileAssetProvider/" + photoPath));
                            intent = Intent.createChooser(intent, getString(R.string.share_using));
                        } else {
                            intent = null;
                        }
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Holds the position waiting for a wallpaper permission result. It is a plain field, written
     * by onContextItemSelected and read by onRequestPermissionsResult.
     */
    private int pendingPosition;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Paired with the unregisterReceiver call in onDestroy.
        IntentFilter wallpaperFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperReceiver, wallpaperFilter);

        if (cachedState == -1) {
            cachedState = ThemeHelper.getThemeRes(this);
        }

        setToolbarTitle(R.string.Gallery147469_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        if (recyclerView != null) {
            Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            // Starts from a third of the shorter screen side, rounds the column count up to fill
            // the width, then shrinks thumbnails to fit exactly. For example, on a 1000×1800
            // display: min(333, 600) = 333, then 1000/333 = 3, which is below 3.003, so there are
            // 4 columns and the thumbnail is 1000/4 = 250. On 1080×1920 the result stays at 3
            // columns of 360.
            thumbSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);
            columnCount = display.getWidth() / thumbSize;
            if (columnCount < (double)display.getWidth() / (double)thumbSize) {
                ++columnCount;
            }
            thumbSize = display.getWidth() / columnCount;

            // Item size does not depend on adapter content, so RecyclerView can skip re-measuring
            // when the data changes.
            recyclerView.setHasFixedSize(true);

            switch (layoutType) {
                case 1:
                    layoutManager = new GridLayoutManager(this, columnCount);
                    break;

                case 0:
                    layoutManager = new LinearLayoutManager(this);
                    break;

                default:
                    layoutManager = new LinearLayoutManager(this);
                    break;
            }
            recyclerView.setLayoutManager(layoutManager);
            adapter = new PhotoAdapter(this, thumbSize, this);

            if (layoutType == 1) {
                // Spacing is added only in grid mode, 4.0F apart.
                recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4.0F));
            }

            recyclerView.setAdapter(adapter);
        }

        LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
        // A banner is requested here, and again from onDelayedAdLoad.
        AdLoader.loadBanner(this, adContainer);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adContainer);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver that onCreate registered, so it is not leaked once the activity
        // is destroyed.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2:
                // An empty grantResults array, as when the request is cancelled, leaves the
                // wallpaper unset.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsWallpaper(pendingPosition);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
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
    protected void setContentView() {
        // Supplies the layout that holds R.id.recycler and R.id.contentAdLayout, which onCreate
        // looks up.
        setContentView(R.layout.photo_index_main);
    }
}
