/*
 * Loads thumbnail bitmaps over the given HttpClient into image views, accepting cached responses
 * up to an hour stale and decoding them unscaled.
 */
package au.jalverix.winesa.wine365.util;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import au.jalverix.winesa.wine365.R;

import com.lorlano.bitmap.BitmapDecoder;
import com.lorlano.httpclient.client.HttpClient;
import com.lorlano.list.ImageLoader;
import com.lorlano.view.Views;

import java.util.concurrent.TimeUnit;

public class ThumbnailLoader extends ImageLoader {

    public ThumbnailLoader(HttpClient httpClient) {
        super(new BitmapDecoder.Builder().setHttpClient(httpClient).setLoggingEnabled(true).setMaxStale(3600, TimeUnit.SECONDS).setScaled(false).build());
    }

    @Override
    protected void onAssign(Uri uri, Bitmap bitmap, View view) {
        // Every view this loader handles must be an ImageView.
        final ImageView imageView = (ImageView) view;
        imageView.setImageBitmap(bitmap);
        Views.display(imageView);
    }

    @Override
    protected void onResetView(View view) {
        // After the base reset, passes the view's parent and the placeholder id to Views.display,
        // so the parent must hold a view with that id.
        super.onResetView(view);
        Views.display((View) view.getParent(), R.id.placeholder);
    }

}
