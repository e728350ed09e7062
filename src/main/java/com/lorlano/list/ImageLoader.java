/*
 * Loads bitmaps for image URIs in the background and puts them into ImageViews, building on the
 * generic list loader. onLoad decodes through a BitmapDecoder and onAssign sets the bitmap.
 * onResetView clears the drawable, so a reused view shows nothing while its new image loads.
 */
package com.lorlano.list;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.google.common.base.Preconditions;
import com.lorlano.bitmap.BitmapDecoder;

import java.io.IOException;

public class ImageLoader extends ListLoader<Uri, Bitmap> {
    private final BitmapDecoder mBitmapDecoder;

    /**
     * Without a decoder, subclasses must override onDecodeBitmap, because the default
     * implementation decodes through this field.
     */
    public ImageLoader() {
        mBitmapDecoder = null;
    }

    public ImageLoader(BitmapDecoder bitmapDecoder) {
        mBitmapDecoder = Preconditions.checkNotNull(bitmapDecoder);
    }

    public void load(Uri url, ImageView imageView) {
        super.load(url, imageView);
    }

    @Override
    protected Bitmap onLoad(Uri key) throws Exception {
        return onDecodeBitmap(key);
    }

    @Override
    protected void onAssign(Uri uri, Bitmap bitmap, View view) {
        // The cast needs every view passed in to be an ImageView, which load(Uri, ImageView)
        // ensures for calls made through it.
        final ImageView imageView = (ImageView) view;
        imageView.setImageBitmap(bitmap);
    }

    @Override
    protected void onResetView(View view) {
        final ImageView imageView = (ImageView) view;
        onResetImageView(imageView);
    }

    protected Bitmap onDecodeBitmap(Uri url) throws IOException {
        return mBitmapDecoder.decode(url);
    }

    protected void onResetImageView(ImageView imageView) {
        imageView.setImageDrawable(null);
    }
}
