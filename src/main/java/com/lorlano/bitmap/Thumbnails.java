package com.lorlano.bitmap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.google.common.collect.Maps;

import java.util.HashMap;

/**
 * Scales bitmaps into view-sized thumbnails and computes the rectangle a given ScaleType would
 * draw a source into.
 */
public class Thumbnails {
    
    /**
     * Creates a bitmap thumbnail based on the specified source bitmap. The target thumbnail width, height and
     * {@link ImageView.ScaleType} are retrieved from the specified {@link ImageView}.
     * 
     * @param src
     *            The source bitmap
     * @return The thumbnail
     */
    public static Bitmap createThumbnail(Bitmap src, ImageView imageView) {
        // A null view yields null. The config comes from the source and the view's scale type, as
        // described at getThumbnailBitmapConfig.
        return imageView == null ? null : Thumbnails.createThumbnail(src, imageView,
                getThumbnailBitmapConfig(src, imageView.getScaleType()));
    }
    
    /**
     * Creates a Bitmap (a thumbnail) that is either cropped or stretched to fill an ImageView, based on the specified
     * {@link Bitmap} source.
     * 
     * @param src
     *            The source bitmap
     * @param imageView
     *            The imageView to fill.
     * @param config
     *            the bitmap configuration
     * @return A cropped/stretched Bitmap, {@code src} itself if the view's dimensions aren't known, or null if
     *         {@code src == null || iv == null}.
     */
    public static Bitmap createThumbnail(Bitmap src, ImageView imageView, Bitmap.Config config) {
        Bitmap thumbnail = null;
        if (imageView != null && src != null) {
            ViewGroup.LayoutParams lp = imageView.getLayoutParams();
            // WRAP_CONTENT on either axis means the view sizes itself from its content, so the
            // source is returned unscaled.
            if (lp != null && (lp.width == ViewGroup.LayoutParams.WRAP_CONTENT || lp.height == ViewGroup.LayoutParams.WRAP_CONTENT)) {
                // We'd have to re-render if we don't know the viewport dimensions
                return src;
            }
            // View not yet drawn
            if (imageView.getWidth() == 0 || imageView.getHeight() == 0) {
                // A zero width or height means layout has not run yet, so there is no size to
                // scale to.
                return src;
            }
            // Generate thumbnail with the correct dimensions taking into account padding
            int w = imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
            // If the padding is at least the view size, w or h is zero or less and the call below
            // returns null.
            int h = imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom();
            thumbnail = Thumbnails.createThumbnail(src, w, h, imageView.getScaleType(), config);
        }
        return thumbnail;
    }
    
    /**
     * The default {@link ImageView.ScaleType} for thumbnails.
     */
    public static final ScaleType DEFAULT_THUMBNAIL_SCALE_TYPE = ScaleType.CENTER_CROP;
    
    /**
     * Only the FIT_START, FIT_CENTER and FIT_END entries are ever looked up: FIT_XY and the other
     * scale types are handled before getScaledRect falls back to this map.
     */
    private static final HashMap<ScaleType, Matrix.ScaleToFit> SCALE_TYPE_TO_SCALE_TO_FIT = Maps.newHashMap();
    static {
        SCALE_TYPE_TO_SCALE_TO_FIT.put(ScaleType.FIT_XY, Matrix.ScaleToFit.FILL);
        SCALE_TYPE_TO_SCALE_TO_FIT.put(ScaleType.FIT_START, Matrix.ScaleToFit.START);
        SCALE_TYPE_TO_SCALE_TO_FIT.put(ScaleType.FIT_CENTER, Matrix.ScaleToFit.CENTER);
        SCALE_TYPE_TO_SCALE_TO_FIT.put(ScaleType.FIT_END, Matrix.ScaleToFit.END);
    }
    
    /**
     * Creates a bitmap thumbnail based on the specified source bitmap. The resulting thumbnail uses the default
     * {@link ImageView.ScaleType} behaviour as defined in {@link Thumbnails#DEFAULT_THUMBNAIL_SCALE_TYPE}.
     * 
     * @param src
     *            The source bitmap
     * @return The thumbnail
     */
    public static Bitmap createThumbnail(Bitmap src, int desiredWidth, int desiredHeight) {
        return createThumbnail(src, desiredWidth, desiredHeight, DEFAULT_THUMBNAIL_SCALE_TYPE);
    }
    
    /**
     * Creates a bitmap thumbnail based on the specified source bitmap. The resulting thumbnail uses the specified
     * {@link ImageView.ScaleType}, with a default {@link Bitmap.Config}
     * 
     * @param src
     *            The source bitmap
     * @return The thumbnail
     */
    public static Bitmap createThumbnail(Bitmap src, int desiredWidth, int desiredHeight, ScaleType scaleType) {
        return createThumbnail(src, desiredWidth, desiredHeight, scaleType, getThumbnailBitmapConfig(src, scaleType));
    }
    
    /**
     * Creates a bitmap thumbnail based on the specified source bitmap. The resulting thumbnail uses the default
     * {@link ImageView.ScaleType} behaviour as defined in {@link Thumbnails#DEFAULT_THUMBNAIL_SCALE_TYPE}, with the
     * specified {@link Bitmap.Config}
     * 
     * @param src
     *            The source bitmap
     * @param config
     *            The bitmap config
     * @return The thumbnail
     */
    public static Bitmap createThumbnail(Bitmap src, int desiredWidth, int desiredHeight, Bitmap.Config config) {
        return createThumbnail(src, desiredWidth, desiredHeight, DEFAULT_THUMBNAIL_SCALE_TYPE, config);
    }
    
    /**
     * Creates a bitmap thumbnail based on the specified source bitmap, using specified thumbnail configuration
     * settings.
     * 
     * @param src
     *            The source bitmap
     * @param desiredWidth
     *            The desired thumbnail width
     * @param desiredHeight
     *            The desired thumbnail height
     * @param scaleType
     *            The desired scale type
     * @param config
     *            the bitmap configuration
     * @return The thumbnail
     */
    public static Bitmap createThumbnail(Bitmap src, int desiredWidth, int desiredHeight, ScaleType scaleType,
            Bitmap.Config config) {
        Bitmap thumbnail = null;
        // Zero or negative sizes return null. Otherwise src must be non-null, because its size is
        // read below.
        if (desiredWidth > 0 && desiredHeight > 0) {
            thumbnail = Bitmap.createBitmap(desiredWidth, desiredHeight, config);
            Canvas canvas = new Canvas(thumbnail);
            
            // For CENTER_CROP and CENTER the rectangle can extend past the thumbnail, and the
            // canvas clips the overflow, which produces the crop. Pixels outside the rectangle
            // keep the new bitmap's initial contents.
            RectF rect = getScaledRect(scaleType, src.getWidth(), src.getHeight(),
                    thumbnail.getWidth(), thumbnail.getHeight());
            // Filtering smooths the scaled pixels. Dithering reduces banding in 16-bit configs
            // such as ARGB_4444 and RGB_565.
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
            
            // A null source rectangle draws the whole source bitmap.
            canvas.drawBitmap(src, null, rect, paint);
        }
        return thumbnail;
    }
    
    /**
     * Simple convenience method for {@link #getScaledRect(ScaleType, int, int, int, int, RectF)} with the last parameter
     * set to null.
     */
    public static RectF getScaledRect(ScaleType scaleType, int dwidth, int dheight, int vwidth, int vheight) {
        return getScaledRect(scaleType, dwidth, dheight, vwidth, vheight, null);
    }
    
    /**
     * Computes the scaled rectangle region that will be drawn from a ScaleType.
     * 
     * @param dwidth
     *            The source width
     * @param dheight
     *            The source height
     * @param vwidth
     *            The view width
     * @param vheight
     *            The view height
     * @param rect
     *            Optional destination rect. If null, a new {@link RectF} is created and returned.
     * @return The scaled rectangle
     */
    public static RectF getScaledRect(ScaleType scaleType, int dwidth, int dheight, int vwidth, int vheight,
            RectF rect) {
        // A fresh identity matrix means a MATRIX scale type maps the rectangle unchanged.
        return getScaledRect(scaleType, new Matrix(), dwidth, dheight, vwidth, vheight, rect);
    }
    
    /**
     * @see #getScaledRect(ScaleType, Matrix, int, int, int, int, RectF)
     */
    public static RectF getScaledRect(ScaleType scaleType, Matrix matrix, int dwidth, int dheight, int vwidth, int vheight) {
        return getScaledRect(scaleType, matrix, dwidth, dheight, vwidth, vheight, null);
    }
    
    /**
     * Computes the scaled rectangle region that will be drawn from a ScaleType.
     * 
     * @param dwidth
     *            The source width
     * @param dheight
     *            The source height
     * @param vwidth
     *            The view width
     * @param vheight
     *            The view height
     * @return The scaled rectangle
     */
    public static RectF getScaledRect(ScaleType scaleType, Matrix matrix, int dwidth, int dheight, int vwidth,
            int vheight, RectF rect) {
        // A supplied rect is overwritten and returned, so callers can reuse one instance.
        if (rect == null) {
            rect = new RectF();
        }
        rect.set(0, 0, dwidth, dheight);
        
        // True when the view matches the source on both axes. A negative source dimension counts
        // as matching on that axis. When it matches, only MATRIX applies a transform.
        boolean fits = (dwidth < 0 || (vwidth == dwidth)) && (dheight < 0 || (vheight == dheight));
        
        // Sources with a non-positive dimension, and FIT_XY, always fill the whole view.
        if (dwidth <= 0 || dheight <= 0 || ScaleType.FIT_XY == scaleType) {
            // "Scale" to zero size, or to exact view size
            rect.set(0, 0, vwidth, vheight);
        } else {
            Matrix drawMatrix = new Matrix();
            if (ScaleType.MATRIX == scaleType) {
                // An identity matrix leaves drawMatrix as a fresh identity. Any other matrix is used
                // as given; mapRect only reads it.
                if (!matrix.isIdentity()) {
                    drawMatrix = matrix;
                }
            } else if (!fits) {
                if (ScaleType.CENTER == scaleType) {
                    // No scaling, only a centring offset rounded by truncation. For a 100x50
                    // source in a 60x60 view: dx = (int)(0.5 - 20) = -19 and dy = (int)(0.5 + 5) =
                    // 5, giving (-19, 5, 81, 55).
                    drawMatrix.setTranslate((int) (0.5f + (vwidth - dwidth) * 0.5f),
                            (int) (0.5f + (vheight - dheight) * 0.5f));
                } else if (ScaleType.CENTER_CROP == scaleType) {
                    float scale;
                    float dx = 0, dy = 0;
                    
                    // Compares the aspect ratios dwidth/dheight and vwidth/vheight without
                    // dividing. A relatively wider source is scaled to the view height and its
                    // sides are cropped. For a 200x100 source in a 100x100 view: scale = 1 and dx
                    // = -50, giving (-50, 0, 150, 100).
                    if (dwidth * vheight > vwidth * dheight) {
                        scale = (float) vheight / (float) dheight;
                        dx = (vwidth - dwidth * scale) * 0.5f;
                    } else {
                        scale = (float) vwidth / (float) dwidth;
                        dy = (vheight - dheight * scale) * 0.5f;
                    }
                    
                    drawMatrix.setScale(scale, scale);
                    // The offsets are rounded to whole pixels by adding 0.5 and truncating.
                    drawMatrix.postTranslate((int) (dx + 0.5f), (int) (dy + 0.5f));
                } else if (ScaleType.CENTER_INSIDE == scaleType) {
                    float scale;
                    float dx;
                    float dy;
                    
                    // Never scales up; a source that already fits keeps its size. For a 400x200
                    // source in a 100x100 view: scale = min(0.25, 0.5) = 0.25, giving 100x50, dx =
                    // 0 and dy = (int)(25 + 0.5) = 25, so the result is (0, 25, 100, 75).
                    if (dwidth <= vwidth && dheight <= vheight) {
                        scale = 1.0f;
                    } else {
                        scale = Math.min((float) vwidth / (float) dwidth, (float) vheight / (float) dheight);
                    }
                    
                    dx = (int) ((vwidth - dwidth * scale) * 0.5f + 0.5f);
                    dy = (int) ((vheight - dheight * scale) * 0.5f + 0.5f);
                    
                    drawMatrix.setScale(scale, scale);
                    drawMatrix.postTranslate(dx, dy);
                } else {
                    // Generate the required transform.
                    RectF tempSrc = new RectF(0, 0, dwidth, dheight);
                    RectF tempDst = new RectF(0, 0, vwidth, vheight);
                    // START, CENTER and END keep the aspect ratio and differ only in alignment.
                    drawMatrix.setRectToRect(tempSrc, tempDst, scaleTypeToScaleToFit(scaleType));
                }
            }
            // Transforms rect in place.
            drawMatrix.mapRect(rect);
        }
        return rect;
    }
    
    private static Matrix.ScaleToFit scaleTypeToScaleToFit(ScaleType scaleType) {
        return SCALE_TYPE_TO_SCALE_TO_FIT.get(scaleType);
    }
    
    private static final String TAG = Thumbnails.class.getSimpleName();
    
    /**
     * Calculates the suitable bitmap configuration for thumbnail generation, based on the specified source bitmap, and
     * desired {@link ImageView.ScaleType}.
     * 
     * <p>
     * The bitmap configuration to be used is based on;
     * 
     * <ul>
     * <li>{@link Bitmap#getConfig()}</li>
     * <li>{@link Bitmap#hasAlpha()}</li>
     * <li>The {@link ImageView.ScaleType} to be used</li>
     * </ul>
     * 
     * All ScaleType's are currently defaulted to {@link Bitmap.Config#ARGB_4444} (for lower memory usage) unless the
     * ScaleType is {@link ScaleType#CENTER_CROP} or {@link ScaleType#FIT_XY}, in which case the source bitmap's config
     * will be used if available. Note, {@link Bitmap#getConfig()} can be null if the bitmap config is a custom or unknown
     * config not represented by the Config enum.
     * 
     * @param src
     *            the source bitmap
     * @param scaleType
     *            {@link ImageView.ScaleType}
     * @return the bitmap config to be used for thumbnail generation
     */
    private static Bitmap.Config getThumbnailBitmapConfig(Bitmap src, ScaleType scaleType) {
        // CENTER_CROP and FIT_XY always cover the whole thumbnail, so the source config is kept.
        // The other types can leave uncovered pixels, and ARGB_4444 keeps an alpha channel for
        // them.
        Bitmap.Config bitmapConfig;
        /*
         * Create a bitmap that's the same as the source one. We compute the thumbnail with respect to the viewport
         * dimensions. Therefore, we can't be 100% sure it's the same as the source (in source they're always the same).
         * Specifically, it could fail in several edge cases (really fast rotation/re-scale etc.. and probably other
         * cases involving recycling).
         */
        if (src == null) {
            bitmapConfig = Bitmap.Config.ARGB_4444;
        } else if (scaleType == ScaleType.CENTER_CROP || scaleType == ScaleType.FIT_XY) {
            bitmapConfig = src.getConfig();
            // An unknown config falls back to a 16-bit format: ARGB_4444 when alpha is needed,
            // RGB_565 otherwise.
            if (bitmapConfig == null) {
                // we are faced with an unknown bitmap config (possibly custom).
                bitmapConfig = src.hasAlpha() ? Bitmap.Config.ARGB_4444 : Bitmap.Config.RGB_565;
            }
        } else {
            bitmapConfig = Bitmap.Config.ARGB_4444;
        }
        return bitmapConfig;
    }
}
