/*
 * Measures an image view so its drawable keeps its intrinsic aspect ratio while fitting the
 * available width, height or both. Attributes read once in the constructor fix which dimension is
 * constrained and, optionally, an ancestor whose size times a ratio caps the space. onMeasure
 * works out the room left inside padding, narrows it by that ancestor when one applies, derives
 * the other dimension from the drawable and passes exact specs to ImageView's own measuring. With
 * no drawable, no fit flag or a drawable without a usable size, it measures like a plain
 * ImageView.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * <p>Custom {@code ImageView} that can be set to not exceed either width, height,
 * or both to whatever the image's original aspect ratio may be. The first
 * attribute is a flag value: 1 for width, 2 for height, and 3 for both.</p>
 */
public class AspectRatioImageView extends ImageView {

    private final boolean fitWidth;
    private final boolean fitHeight;
    private final int aspectParentId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, AppStyles.Styleable.AspectRatioImageView, defStyle, 0);
        // Both flags test bits of the same attribute with default 0, so when the attribute is
        // absent neither dimension is fitted.
        fitWidth = (a.getInt(0, 0) & 1) == 1;
        fitHeight = (a.getInt(0, 0) & 2) == 2;
        // -1 means no ancestor was named, which turns off the ancestor cap in onMeasure; both
        // ratios default to 1.
        aspectParentId = a.getResourceId(2, -1);
        widthRatio = a.getFloat(3, 1f);
        heightRatio = a.getFloat(1, 1f);
        // recycle hands the TypedArray back to the framework, so it must not be read after this.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        final int widthExtra = getPaddingLeft() + getPaddingRight();
        final int heightExtra = getPaddingTop() + getPaddingBottom();

        // Available room is the spec size minus padding, whatever the spec mode is.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - widthExtra;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - heightExtra;

        // see if there is a aspect ratio parent reference to apply
        if (aspectParentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // The cap is looked up only when a ratio differs from 1, so with both ratios at 1 a
            // named ancestor is ignored; the walk climbs from the direct parent and stops at the
            // first ancestor with the matching id.
            View aspectParent = (View)getParent();
            while (aspectParent != null) {
                if (aspectParent.getId() == aspectParentId) {
                    ViewGroup.LayoutParams lp = aspectParent.getLayoutParams();
                    if (lp != null) {
                        // A fixed layout width wins over the measured one, while MATCH_PARENT and
                        // WRAP_CONTENT are negative and fall back to the last measured width; e.g.
                        // width 400, ratio 0.5 and padding 20 give a limit of 180.
                        double widthLimit = lp.width > 0 ? lp.width : aspectParent.getMeasuredWidth();
                        widthLimit *= widthRatio;
                        widthLimit -= widthExtra;

                        double heightLimit = lp.height > 0 ? lp.height : aspectParent.getMeasuredHeight();
                        heightLimit *= heightRatio;
                        heightLimit -= heightExtra;

                        // The limit can only shrink the room, and a limit of zero or below, as
                        // from an ancestor not yet measured, is ignored.
                        if (widthLimit > 0 && maxWidth > widthLimit) {
                            maxWidth = widthLimit;
                        }

                        if (heightLimit > 0 && maxHeight > heightLimit) {
                            maxHeight = heightLimit;
                        }
                    }
                    break;
                }
                aspectParent = (View)aspectParent.getParent();
            }
        }

        Drawable d = getDrawable();
        if (d != null) {
            if (fitWidth && fitHeight) {
                double imageWidth = (double)d.getIntrinsicWidth();
                double imageHeight = (double)d.getIntrinsicHeight();
                // A drawable reporting no intrinsic size (-1) or a zero size gives no ratio, so
                // the incoming specs are used unchanged.
                if (imageWidth > 0 && imageHeight > 0) {
                    // Option 1: set to width, scale height
                    final double widthFactor = Math.abs(maxWidth / imageWidth);
                    // Option 2: set to height, scale width
                    final double heightFactor = Math.abs(maxHeight / imageHeight);

                    // Scale to the smaller factor to make 100% sure the end result
                    // does not exceed width and height
                    final double factor = Math.min(widthFactor, heightFactor);
                    // E.g. maxWidth 300, maxHeight 200 and a 600x300 image give factors 0.5 and
                    // 0.667; the smaller one wins, so the image becomes 300x150 and fits both
                    // ways.
                    imageWidth *= factor;
                    imageHeight *= factor;

                    // Adding 0.5 before the int cast rounds to the nearest pixel; padding is then
                    // added back, since both sizes were computed inside it.
                    int width = (int)(imageWidth + 0.5) + widthExtra;
                    int height = (int)(imageHeight + 0.5) + heightExtra;
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                    return;
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            } else if (fitWidth) {
                double width = (double)d.getIntrinsicWidth();
                if (width > 0) {
                    // The width spec passes through unchanged and only the height is forced; e.g.
                    // maxWidth 300 and a 100x50 drawable give 150 plus vertical padding, set
                    // EXACTLY.
                    int height = (int)(0.5 + maxWidth * d.getIntrinsicHeight() / width) + heightExtra;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
                            height, MeasureSpec.EXACTLY));
                    return;
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            } else if (fitHeight) {
                double height = d.getIntrinsicHeight();
                if (height > 0) {
                    // Mirrors the width case: width follows from maxHeight and the drawable's
                    // ratio, while the height spec is kept as given.
                    int width = (int)(0.5 + maxHeight * d.getIntrinsicWidth() / height) + widthExtra;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(
                            width, MeasureSpec.EXACTLY), heightMeasureSpec);
                    return;
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else {
                // A drawable with no fit flag set measures like a plain ImageView.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}
