/*
 * Tests the custom widgets under Robolectric. AspectRatioImageView is built from attributes with a
 * 200 by 100 drawable and measured under AT_MOST limits. This checks that it scales to fit while
 * keeping the 2:1 ratio, also with an unspecified height and with a width cap from a reference
 * ancestor. Each scrim layout is drawn into a bitmap with native graphics to check that the scrim
 * colours only the inset bands. A last test reads Glide's decode format to confirm the
 * configuration took effect.
 */
package com.mivorio.dev403604.app1024675;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /**
     * create() alone gives a usable context for building views. JUnit makes a new test instance
     * per test, so each test gets its own activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).create().get();

    private AspectRatioImageView imageView(String adjust, String widthRatio) {
        // adjust takes flag strings such as width|height, and the reference view is the ancestor
        // with the android content id.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjustDimensions, adjust)
                .addAttribute(R.attr.referenceView, "@android:id/content")
                .addAttribute(R.attr.widthRatio, widthRatio)
                .build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        GradientDrawable drawable = new GradientDrawable();
        // This intrinsic 200 by 100 size sets the 2:1 ratio that every measurement below checks.
        drawable.setSize(200, 100);
        view.setImageDrawable(drawable);
        return view;
    }

    private static int[] measure(View view, int width, int height) {
        // AT_MOST lets the view choose any size up to each limit.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    @Test
    public void aspectRatioImageViewKeepsTheDrawableRatio() {
        // Within 300 by 300, a width of 300 gives a height of 150. Adjusting only the width also
        // gives 150. Adjusting only the height within 500 by 150 gives 150 times 2, which is 300
        // wide.
        assertEquals(300, measure(imageView("width|height", "1.0"), 300, 300)[0]);
        assertEquals(150, measure(imageView("width|height", "1.0"), 300, 300)[1]);
        assertEquals(150, measure(imageView("width", "1.0"), 300, 300)[1]);
        assertEquals(300, measure(imageView("height", "1.0"), 500, 150)[0]);

        // in a scroll container the height is unspecified, so the width alone limits the scale
        AspectRatioImageView scrolled = imageView("width|height", "1.0");
        scrolled.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(150, scrolled.getMeasuredHeight());

        // a reference ancestor 400 wide with a width ratio of 0.5 leaves 200 of the 300
        AspectRatioImageView limited = imageView("width|height", "0.5");
        FrameLayout reference = new FrameLayout(activity);
        reference.setId(android.R.id.content);
        reference.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        FrameLayout inner = new FrameLayout(activity);
        reference.addView(inner);
        inner.addView(limited);
        // The reference sits two levels up, so the view must look past its direct parent to find
        // it.
        int[] size = measure(limited, 300, 300);
        assertEquals(200, size[0]);
        assertEquals(100, size[1]);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void scrimInsetsLayoutsDrawTheScrimOverTheInsets() {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.scrim, "#ffff0000").build();
        ViewGroup[] layouts = {new ScrimInsetsFrameLayout(activity, attrs),
                new ScrimInsetsLinearLayout(activity, attrs), new ScrimInsetsRelativeLayout(activity, attrs)};
        for (ViewGroup layout : layouts) {
            WindowInsets insets = new WindowInsets.Builder().setSystemWindowInsets(Insets.of(10, 20, 30, 40)).build();
            // A returned top inset of 0 shows that the layout consumed the insets instead of
            // passing them on.
            assertEquals(0, layout.dispatchApplyWindowInsets(insets).getSystemWindowInsetTop());
            layout.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY));
            layout.layout(0, 0, 200, 200);
            Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
            layout.draw(new Canvas(bitmap));
            // The probes are (100,10) in the 20 px top band, (100,180) in the bottom band from
            // 160, (5,100) in the 10 px left band and (185,100) in the right band from 170. The
            // centre and (12,100), just past the left band, must stay uncoloured.
            assertEquals(Color.RED, bitmap.getPixel(100, 10));
            assertEquals(Color.RED, bitmap.getPixel(100, 180));
            assertEquals(Color.RED, bitmap.getPixel(5, 100));
            assertEquals(Color.RED, bitmap.getPixel(185, 100));
            assertNotEquals(Color.RED, bitmap.getPixel(100, 100));
            assertNotEquals(Color.RED, bitmap.getPixel(12, 100));
        }
    }

    @Test
    public void glideAppliesTheConfiguration() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // decodeFormat is private, so reflection reads it from the singleton that Glide.get builds
        // on first use.
        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(glide));
    }
}
