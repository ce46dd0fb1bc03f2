package com.quatenor.wnl.cc;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

/**
 * ViewPager2 page transformer for a page-turn effect: every visible page is held in place
 * against the pager's scroll and hinged on its left edge; a page moving off to the left
 * rotates about Y with a deepening shadow, while a page coming in from the right lies flat
 * under a lighter shadow.
 *
 * <p>Hardware layers are used only while a page is rotating.
 */
public final class AlmanacPageTurn implements ViewPager2.PageTransformer {

    @Override
    public void transformPage(View page, float position) {
        float density = page.getResources().getDisplayMetrics().density;
        // Scaling by density keeps the perspective of the 78° turn the same across screen
        // densities.
        page.setCameraDistance(12000f * density);

        // Pages one or more positions away are reset and hidden (alpha 0), so a recycled view
        // keeps no rotation, offset or shade.
        if (position <= -1f || position >= 1f) {
            idle(page, 0f);
            return;
        }
        int width = page.getWidth();
        // Before layout the width is 0 and no offset can be computed; the page is left as it is.
        if (width == 0) {
            return;
        }

        float open = -position;
        // With the pager offset cancelled, every visible page sits in the same place, so the
        // turning page covers the incoming one.
        page.setTranslationX(width * open);             // cancel the pager's horizontal offset
        page.setPivotX(0f);                             // hinge along the page's spine
        page.setPivotY(page.getHeight() * 0.5f);

        if (position < 0f) {
            // Current page turning away to the left.
            page.setAlpha(1f);
            // Rotation grows linearly with the drag. Example: position -0.5 gives 39°, and -1
            // gives 78°.
            page.setRotationY(open * 78f);
            // Raising the turning page keeps it drawn above the flat incoming page.
            page.setTranslationZ(12f * density);
            // Checking first avoids calling setLayerType again on every frame.
            if (page.getLayerType() != View.LAYER_TYPE_HARDWARE) {
                page.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }
            // Shade alpha grows from 0 to 90. Example: position -0.5 gives 45.
            pageShade(page, (int) (open * 90), 0);          // deepening turn shadow
        } else if (position > 0f) {
            // Incoming page lies flat, shaded by its distance from the centre.
            page.setAlpha(1f);
            page.setRotationY(0f);
            page.setTranslationZ(0f);
            if (page.getLayerType() != View.LAYER_TYPE_NONE) {
                page.setLayerType(View.LAYER_TYPE_NONE, null);
            }
            // Shade fades as the page nears the centre. Example: position 0.5 gives alpha 40, and
            // 0 gives none.
            pageShade(page, (int) (position * 80), 0);
        } else {
            // Exactly centred: fully visible, flat and unshaded.
            idle(page, 1f);
        }
    }

    private static void idle(View page, float alpha) {
        page.setAlpha(alpha);
        page.setRotationY(0f);
        page.setTranslationX(0f);
        page.setTranslationZ(0f);
        if (page.getLayerType() != View.LAYER_TYPE_NONE) {
            page.setLayerType(View.LAYER_TYPE_NONE, null);
        }
        pageShade(page, 0, 0);
    }

    /**
     * Sets a left-to-right black gradient foreground with the given edge alphas, reusing the
     * page's GradientDrawable when it already has one.
     */
    private static void pageShade(View page, int insideAlpha, int outsideAlpha) {
        // Reusing an existing GradientDrawable avoids allocating one per frame. Any other
        // foreground on the page is replaced.
        Drawable foreground = page.getForeground();
        GradientDrawable shade;
        if (foreground instanceof GradientDrawable) {
            shade = (GradientDrawable) foreground;
        } else {
            shade = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                    new int[]{0, 0, 0});
            page.setForeground(shade);
        }
        int inside = insideAlpha <= 0 ? 0 : Color.argb(insideAlpha, 0, 0, 0);
        int outside = outsideAlpha <= 0 ? 0 : Color.argb(outsideAlpha, 0, 0, 0);
        // Three stops: shade at the left (spine) edge, clear in the middle, then the outside alpha
        // at the right edge.
        shade.setColors(new int[]{inside, 0, outside});
    }
}
