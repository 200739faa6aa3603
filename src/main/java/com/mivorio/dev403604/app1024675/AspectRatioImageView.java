/*
 * Sizes the image view to keep the drawable's aspect ratio, optionally capping the space it may
 * use by the size of a chosen ancestor view. The constructor reads the styled attributes once into
 * final fields, and onMeasure uses them on every pass. First it shrinks the available content box
 * to the reference ancestor's size times the configured ratios. Then it derives one or both
 * dimensions from the drawable's intrinsic size and hands exact specs to ImageView. When there is
 * no drawable, no usable intrinsic size or no adjust flag, ImageView measures normally.
 */
package com.mivorio.dev403604.app1024675;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An ImageView that adjusts its dimensions to preserve the image aspect ratio. The available
 * width and height may additionally be limited by the size of a reference view among its
 * ancestors, scaled by the configured ratios.
 */
public class AspectRatioImageView extends ImageView {

    /**
     * Set from bit 0x01 of the attribute at index 0; in onMeasure, when it is set without the
     * height flag, the width spec is kept and the height is derived from it.
     */
    private final boolean adjustWidth;

    /**
     * Set from bit 0x02 of the same attribute; when set alone, the height spec is kept and the
     * width is derived from it.
     */
    private final boolean adjustHeight;

    /**
     * Id of the ancestor to take reference dimensions from; -1 means there is none.
     */
    private final int referenceViewId;

    /**
     * Factor applied to the reference width before padding is subtracted; defaults to 1.0.
     */
    private final double widthRatio;

    private final double heightRatio;

    public AspectRatioImageView(final Context context,
                                final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(final Context context,
                                final AttributeSet attrs,
                                final int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        final TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.AspectRatioImageView,
                defStyleAttr,
                0);
        // Both bits can be set at once, so an attribute value of 3 turns on both flags and
        // onMeasure fits the whole image into the box.
        adjustWidth = ((a.getInt(0, 0) & 0x01) == 1);
        adjustHeight = ((a.getInt(0, 0) & 0x02) == 2);
        // The -1 default matches the "no reference view" check in onMeasure.
        referenceViewId = a.getResourceId(2, -1);
        widthRatio = a.getFloat(3, 1.0f);
        heightRatio = a.getFloat(1, 1.0f);
        // All values are copied into fields first, because the TypedArray must not be read after
        // recycle().
        a.recycle();
    }

    @Override
    protected void
    onMeasure(final int widthMeasureSpec,
              final int heightMeasureSpec) {
        final int widthMode, heightMode, widthSize, heightSize;
        widthMode = MeasureSpec.getMode(widthMeasureSpec);
        heightMode = MeasureSpec.getMode(heightMeasureSpec);
        widthSize = MeasureSpec.getSize(widthMeasureSpec);
        heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Padding is kept out of the content box and added back when the exact specs are built.
        final int paddingWidth = getPaddingLeft() + getPaddingRight();
        final int paddingHeight = getPaddingTop() + getPaddingBottom();
        // Starting content size from the parent's specs; in UNSPECIFIED mode this size is only a
        // hint and may be 0.
        double newWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double newHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

        // see if there's a view that we are to get reference dimensions from
        if (referenceViewId != -1) {
            // With both ratios at 1.0 the reference view is not looked up at all, so it limits
            // nothing.
            if (widthRatio != 1.0 || heightRatio != 1.0) {
                View parent = (View)getParent();
                // Walks up the parent chain and stops at the first ancestor with the matching id;
                // if none matches, the sizes stay unchanged.
                while (parent != null) {
                    if (parent.getId() == referenceViewId) {
                        final ViewGroup.LayoutParams params = parent.getLayoutParams();
                        if (params != null) {
                            // an exact dimension is used directly,
                            // otherwise the measured size of the reference view
                            final double referenceWidth = (
                                    params.width > 0 ? params.width : parent.getMeasuredWidth());
                            final double referenceHeight = (
                                    params.height > 0 ? params.height : parent.getMeasuredHeight());
                            // Example: a reference 1000 px wide, a width ratio of 0.5 and 20 px of
                            // padding give 1000 * 0.5 - 20 = 480.
                            final double referenceNewWidth =
                                    referenceWidth * widthRatio - paddingWidth;
                            final double referenceNewHeight =
                                    referenceHeight * heightRatio - paddingHeight;

                            // The reference can only shrink the available size, never enlarge it;
                            // a non-positive reference result is ignored.
                            if (referenceNewWidth > 0 && newWidth > referenceNewWidth) {
                                newWidth = referenceNewWidth;
                            }
                            if (referenceNewHeight > 0 && newHeight > referenceNewHeight) {
                                newHeight = referenceNewHeight;
                            }
                        }
                        break;
                    } else {
                        parent = (View)parent.getParent();
                    }
                }
            }
        }

        final Drawable drawable = getDrawable();
        if (drawable != null) {
            if (adjustWidth && adjustHeight) {
                double origWidth = drawable.getIntrinsicWidth();
                double origHeight = drawable.getIntrinsicHeight();

                // Drawables without an intrinsic size report -1, so such drawables fall back to
                // plain ImageView measuring.
                if (origWidth > 0 && origHeight > 0) {
                    // An unspecified dimension places no limit on the scale.
                    final double scaleWidth = (widthMode == MeasureSpec.UNSPECIFIED
                            ? Double.POSITIVE_INFINITY : Math.abs(newWidth / origWidth));
                    final double scaleHeight = (heightMode == MeasureSpec.UNSPECIFIED
                            ? Double.POSITIVE_INFINITY : Math.abs(newHeight / origHeight));
                    // The smaller scale keeps the whole image inside the box. A 200x100 image in
                    // 300x300 gets scale min(1.5, 3) = 1.5, giving 300x150. With no limit on
                    // either dimension the image keeps its intrinsic size.
                    final double minScale = Math.min(scaleWidth, scaleHeight);
                    final double scale = (Double.isInfinite(minScale) ? 1.0 : minScale);
                    // Adding 0.5 before truncation rounds to the nearest pixel, so 150.4 becomes
                    // 150 and 150.6 becomes 151.
                    int new_width = (int)((origWidth * scale) + 0.5);
                    int new_height = (int)((origHeight * scale) + 0.5);
                    // EXACTLY forces ImageView to take these sizes, padding included, instead of
                    // its own.
                    super.onMeasure(MeasureSpec.makeMeasureSpec(new_width + paddingWidth,
                                                                MeasureSpec.EXACTLY),
                                    MeasureSpec.makeMeasureSpec(new_height + paddingHeight,
                                                                MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustWidth) {
                final double origWidth = drawable.getIntrinsicWidth();
                if (origWidth > 0) {
                    final double origHeight = drawable.getIntrinsicHeight();

                    // Example: 300 px of available width and a 200x100 image give a height of 300
                    // * 100 / 200 = 150.
                    final double heightScale = (newWidth * origHeight / origWidth);
                    final int new_height = (int)(heightScale + 0.5);
                    super.onMeasure(widthMeasureSpec,
                                    MeasureSpec.makeMeasureSpec(new_height + paddingHeight,
                                                                MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustHeight) {
                final double origHeight = drawable.getIntrinsicHeight();
                if (origHeight > 0) {
                    final double origWidth = drawable.getIntrinsicWidth();

                    // Example: 200 px of available height and a 200x100 image give a width of 200
                    // * 200 / 100 = 400.
                    final double widthScale = (newHeight * origWidth / origHeight);
                    final int new_width = (int)(widthScale + 0.5);
                    super.onMeasure(MeasureSpec.makeMeasureSpec(new_width + paddingWidth,
                                                                MeasureSpec.EXACTLY),
                                    heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // With neither flag set, the view measures like a plain ImageView, and the
                // reference limit has no effect.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
