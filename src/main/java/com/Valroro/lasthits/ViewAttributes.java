package com.Valroro.lasthits;

/**
 * The attribute arrays that the views read with obtainStyledAttributes.
 */
final class ViewAttributes {

	static final class AspectRatioStyleable {
		/**
		 * Index 0 the adjust flags (height = 1, width = 2), 1 the parent height ratio, 2 the
		 * relative view, 3 the parent width ratio: aapt sorts the ids in this order.
		 */
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
