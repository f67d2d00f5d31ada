/*
 * Checks how AspectRatioImageView sizes itself for each value of its adjust attribute. Each test
 * builds the view from an attribute set and gives it a drawable of known intrinsic size. It then
 * measures the view with exact specs and reads back the measured width or height. The last test
 * nests the view two layouts below a FrameLayout that the relativeView attribute names, so that
 * the width cap from parentWidthRatio comes from that ancestor's layout width.
 */
package com.Valroro.lasthits;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AspectRatioImageViewTest extends AndroidTest {
	private final android.app.Activity activity = Robolectric.buildActivity(android.app.Activity.class).get();

	/**
	 * A ShapeDrawable with set intrinsic sizes gives the view a known ratio; 200 by 100 is 2:1.
	 */
	private static Drawable drawable(int width, int height) {
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(width);
		drawable.setIntrinsicHeight(height);
		return drawable;
	}

	/**
	 * The adjust string is passed as the raw attribute value, so flags combine as in XML, for
	 * example "height|width".
	 */
	private AspectRatioImageView view(String adjust, Drawable drawable) {
		AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.adjust, adjust).build());
		view.setImageDrawable(drawable);
		return view;
	}

	/** Measures the view with an exact width and height and returns {width, height}. */
	private static int[] measure(AspectRatioImageView view, int width, int height) {
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		return new int[] { view.getMeasuredWidth(), view.getMeasuredHeight() };
	}

	@Test
	public void adjustHeightKeepsTheDrawablesRatio() {
		AspectRatioImageView view = view("height", drawable(200, 100));
		view.setPadding(10, 5, 10, 5);
		// width 320 less 20 padding gives 300 wide, so 150 high, plus 10 padding
		assertEquals(160, measure(view, 320, 1000)[1]);
	}

	@Test
	public void eachAdjustModeMeasures() {
		// With adjust width, a 2:1 drawable and a height of 200, the test expects a width of 400,
		// even though the width spec is exactly 1000.
		assertEquals(400, measure(view("width", drawable(200, 100)), 1000, 200)[0]);
		// With both flags in a 300 by 300 box, the width stays 300 and the height shrinks to 150
		// to keep 2:1.
		int[] both = measure(view("height|width", drawable(200, 100)), 300, 300);
		assertEquals(300, both[0]);
		assertEquals(150, both[1]);
		// A ColorDrawable has no intrinsic size, so in either mode the test expects the exact
		// height of 90 to stand.
		assertEquals(90, measure(view("height", new ColorDrawable()), 300, 90)[1]);
		assertEquals(90, measure(view("width", new ColorDrawable()), 300, 90)[1]);
	}

	@Test
	public void ancestorWidthRatioCapsTheWidth() {
		FrameLayout outer = new FrameLayout(activity);
		outer.setId(R.id.tracks);
		outer.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
		FrameLayout inner = new FrameLayout(activity);
		outer.addView(inner);
		AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.adjust, "height")
				.addAttribute(R.attr.relativeView, "@id/tracks")
				.addAttribute(R.attr.parentWidthRatio, "0.5")
				.build());
		view.setImageDrawable(drawable(200, 100));
		inner.addView(view);
		// the width is capped at 400 * 0.5 = 200, so the height is 100
		assertEquals(100, measure(view, 300, 1000)[1]);
	}
}
