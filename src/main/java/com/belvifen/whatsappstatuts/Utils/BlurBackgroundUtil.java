/*
 * Loads an image through Glide into a view as a softened, darkened backdrop. The method guards
 * against a null view or context, forces center-crop scaling, and then picks one of two paths by
 * platform version. Only the newer path sets a render effect on the view. The dark filter is set
 * right away, before either asynchronous load finishes.
 */
package com.belvifen.whatsappstatuts.Utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

/**
 * Applies a blurred background to an ImageView.
 *
 * API 31+  → GPU RenderEffect blur
 * API < 31 → Glide downsample trick: load a 60×60 bitmap and let the view scale it up
 */
public final class BlurBackgroundUtil {

    /**
     * Private so the class is never instantiated; apply is its only entry point.
     */
    private BlurBackgroundUtil() {
        // utility class
    }

    public static void apply(Context context, ImageView blurTarget, Object model) {
        // Returns without starting any load when either argument is null; a null model is passed
        // to Glide unchecked.
        if (blurTarget == null || context == null) return;

        // Matters most on the older path, where the 60×60 bitmap is scaled up to fill the view and
        // that scaling is what softens it.
        blurTarget.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // VERSION_CODES.S is API 31, the first level that has RenderEffect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // API 31+ — GPU blur
            blurTarget.setRenderEffect(
                    RenderEffect.createBlurEffect(60f, 60f, Shader.TileMode.CLAMP)
            );
            // The effect blurs whatever the view draws, so the image is loaded at full size; the
            // radius is 60 px on both axes, and CLAMP repeats edge pixels instead of fading the
            // edges to transparent.
            Glide.with(context)
                    .load(model)
                    .transform(new CenterCrop())
                    .into(blurTarget);
        } else {
            // API < 31 — downsample trick
            Glide.with(context)
                    .asBitmap()
                    .load(model)
                    .override(60, 60)
                    .centerCrop()
                    .into(new CustomTarget<Bitmap>() {
                        // Shows the downsampled bitmap directly and leaves the upscaling to the
                        // view.
                        @Override
                        public void onResourceReady(Bitmap resource,
                                                    Transition<? super Bitmap> transition) {
                            blurTarget.setImageBitmap(resource);
                        }

                        @Override
                        public void onLoadCleared(Drawable placeholder) {
                            // Glide may recycle the bitmap once the request is cleared, so the
                            // view must drop it; a null placeholder leaves the view empty.
                            blurTarget.setImageDrawable(placeholder);
                        }
                    });
        }

        // Dark overlay over the blur
        blurTarget.setColorFilter(Color.argb(90, 0, 0, 0));
    }
}
