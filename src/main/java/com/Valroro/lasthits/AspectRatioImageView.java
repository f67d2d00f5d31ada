/*
 * An ImageView that sizes itself to keep its drawable's intrinsic aspect ratio, controlled by XML
 * attributes read once in the constructor. The constructor stores two adjust flags, an optional
 * ancestor view ID and two ratios. onMeasure first turns the incoming specs into content sizes by
 * removing padding. It may then cap those sizes at a fraction of the matching ancestor's size. It
 * derives one or both dimensions from the drawable and passes EXACTLY specs to ImageView; without
 * a drawable or a usable intrinsic size, the incoming specs pass through unchanged.
 */
package com.Valroro.lasthits;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final double parentWidthRatio;
	private final double parentHeightRatio;
	private final boolean adjustHeight;
	private final boolean adjustWidth;
	private final int relativeViewId;

	public AspectRatioImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(
			final Context context,
			final AttributeSet attrs,
			final int defStyle) {
		super(context, attrs, defStyle);

		final TypedArray attrArray = context.obtainStyledAttributes(
				attrs, R.styleable.AspectRatioImageView, defStyle, 0);

		// bit 1 of the adjust flags derives the height from the width, bit 2 the width from the height
		adjustHeight = ((attrArray.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1);
		adjustWidth = ((attrArray.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2);
		// NO_ID means no relative view. The ancestor cap applies only when this is set and at least
		// one ratio differs from 1.0.
		relativeViewId = attrArray.getResourceId(R.styleable.AspectRatioImageView_relativeView, NO_ID);
		parentWidthRatio = attrArray.getFloat(R.styleable.AspectRatioImageView_parentWidthRatio, 1.0f);
		parentHeightRatio = attrArray.getFloat(R.styleable.AspectRatioImageView_parentHeightRatio, 1.0f);

		attrArray.recycle();
	}

	@Override
	protected void onMeasure(
			final int widthMeasureSpec, final int heightMeasureSpec) {
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		final int horizontalPadding = getPaddingLeft() + getPaddingRight();
		final int verticalPadding = getPaddingTop() + getPaddingBottom();
		// These are content sizes with padding removed; padding is added back only when the final
		// specs are built.
		double desiredWidthSpec = MeasureSpec.getSize(widthMeasureSpec)
				- horizontalPadding;
		double desiredHeightSpec = MeasureSpec.getSize(heightMeasureSpec)
				- verticalPadding;

		// constrain to the relative view, if requested
		if ((relativeViewId != NO_ID)
				&& ((parentWidthRatio != 1.0) || (parentHeightRatio != 1.0))) {
			// find the ancestor carrying the relative view ID
			ViewParent parent = getParent();
			// Walks up the parent chain to the first View whose ID matches; a non-View parent ends
			// the loop, leaving the sizes uncapped.
			while (parent instanceof View) {
				final View relativeView = (View) parent;
				if (relativeView.getId() == relativeViewId) {
					final ViewGroup.LayoutParams relativeLayoutParams =
							relativeView.getLayoutParams();
					if (relativeLayoutParams != null) {
						// A positive layout width is a fixed pixel size and is used directly;
						// MATCH_PARENT and WRAP_CONTENT are negative, so the ancestor's measured
						// width is used instead. For example, width 400, ratio 0.5 and padding 20
						// give a cap of 180.
						final double desiredRelativeWidth =
							relativeLayoutParams.width > 0
							? (relativeLayoutParams.width * parentWidthRatio)
								- horizontalPadding
							: (relativeView.getMeasuredWidth()
									* parentWidthRatio)
								- horizontalPadding;
						final double desiredRelativeHeight =
							relativeLayoutParams.height > 0
							? (relativeLayoutParams.height * parentHeightRatio)
								- verticalPadding
							: (relativeView.getMeasuredHeight()
									* parentHeightRatio)
								- verticalPadding;
						// The cap can only shrink a size, never grow it, and a non-positive cap
						// (for example an ancestor not yet measured) is ignored.
						if ((desiredRelativeWidth > 0.0)
								&& (desiredWidthSpec > desiredRelativeWidth)) {
							desiredWidthSpec = desiredRelativeWidth;
						}
						if ((desiredRelativeHeight > 0.0)
								&& (desiredHeightSpec >
										desiredRelativeHeight)) {
							desiredHeightSpec = desiredRelativeHeight;
						}
					}
					break;
				}
				parent = relativeView.getParent();
			}
		}

		final Drawable d = getDrawable();
		if (d != null) {
			if (adjustHeight && adjustWidth) {
				final double iw = d.getIntrinsicWidth();
				final double ih = d.getIntrinsicHeight();
				if ((iw > 0) && (ih > 0)) {
					// The smaller scale makes the image fit both bounds. For example, content
					// 300x400 and drawable 100x200 give scales 3 and 2, so 2 is used and the
					// result is 200x400 plus padding.
					final double widthScale = Math.abs(desiredWidthSpec / iw);
					final double heightScale = Math.abs(desiredHeightSpec / ih);

					final double scale =
						(widthScale < heightScale) ? widthScale : heightScale;

					super.onMeasure(
							MeasureSpec.makeMeasureSpec(
									(int) (iw * scale + 0.5) + horizontalPadding,
									MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(
									(int) (ih * scale + 0.5) + verticalPadding,
									MeasureSpec.EXACTLY));
					return;
				}

				// Drawables reporting no intrinsic size (such as -1 for colours) fall back to the
				// unmodified specs.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);

			} else if (adjustHeight) {
				// derive the height from the width while maintaining the aspect ratio
				final double iw = d.getIntrinsicWidth();
				if (iw > 0) {
					// Adding 0.5 before the cast rounds to nearest. For example, width 300 with a
					// 200x100 drawable gives a height of 150 plus vertical padding, while the
					// width spec is kept.
					int desiredHeight = (int) (0.5 + desiredWidthSpec * d.getIntrinsicHeight() / iw);
					desiredHeight += verticalPadding;

					super.onMeasure(
							widthMeasureSpec,
							MeasureSpec.makeMeasureSpec(desiredHeight, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}

			} else if (adjustWidth) {
				// derive the width from the height while maintaining the aspect ratio
				final double ih = d.getIntrinsicHeight();
				if (ih > 0) {
					// Mirror of the height case: height 300 with a 100x200 drawable gives a width
					// of 150 plus horizontal padding.
					int desiredWidth = (int) (0.5 + desiredHeightSpec * d.getIntrinsicWidth() / ih);
					desiredWidth += horizontalPadding;

					super.onMeasure(
							MeasureSpec.makeMeasureSpec(desiredWidth, MeasureSpec.EXACTLY),
							heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}

			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}

		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
