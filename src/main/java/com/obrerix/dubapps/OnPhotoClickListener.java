/*
 * Callback interface carrying the grid position of a tapped photo.
 */
package com.obrerix.dubapps;

/**
 * Told which photo of the gallery grid was tapped.
 */
public interface OnPhotoClickListener {
    void onPhotoSelected(int position);
}
