/*
 * An ImageView that sizes itself from its drawable's aspect ratio, filling the offered width,
 * height or both. The constructor reads the styled attributes once into final fields. onMeasure
 * takes the spec sizes minus padding as width and height caps and may lower them to a fraction of
 * a named ancestor's size. It then turns the drawable's intrinsic size and those caps into EXACTLY
 * specs for ImageView. With no drawable, no usable intrinsic size or no match flag, measuring is
 * left to ImageView unchanged.
 */
package com.sylarel.tickingclocksounds;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	/**
	 * Both flags come from bits of one matchDimension value: 0x1 selects width and 0x2 selects
	 * height.
	 */
	private final boolean matchWidth;
	private final boolean matchHeight;
	/**
	 * -1 means no ancestor is named, and the ancestor search is skipped.
	 */
	private final int parentId;
	/**
	 * With both ratios at their default of 1, the ancestor search is skipped even when parentId is
	 * set.
	 */
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(final Context context, final AttributeSet attrs,
			final int defStyle) {
		super(context, attrs, defStyle);
		final TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);
		// Worked example: matchDimension 3 gives 3 & 1 = 1 and 3 & 2 = 2, so both flags are true.
		matchWidth = (a.getInt(R.styleable.AspectRatioImageView_matchDimension, 0) & 0x1) == 1;
		matchHeight = ((a.getInt(R.styleable.AspectRatioImageView_matchDimension, 0) & 0x2) == 2);
		parentId = a.getResourceId(R.styleable.AspectRatioImageView_ratioParentId, -1);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
		// Every attribute is read before recycling, because the TypedArray must not be used after
		// recycle.
		a.recycle();
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec,
			final int heightMeasureSpec) {

		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		final int widthPadding = getPaddingLeft() + getPaddingRight();
		final int heightPadding = getPaddingTop() + getPaddingBottom();
		// The caps are content sizes without padding; padding is added back when the EXACTLY specs
		// are built.
		double widthCap = MeasureSpec.getSize(widthMeasureSpec) - widthPadding;
		double heightCap = MeasureSpec.getSize(heightMeasureSpec)
				- heightPadding;

		// Try to find the ratio view by Id
		// If the id is specified and is found add restrictions
		if (parentId != -1 && (widthRatio != 1f || heightRatio != 1f)) {
			// Walks up the parent chain until an id matches, stopping at the first non-View
			// parent; only the first match is used because of the break.
			View p = (View) getParent();
			while (p != null) {
				if (p.getId() == parentId) {
					final ViewGroup.LayoutParams params = p.getLayoutParams();
					if (params != null) {
						double pMaxWidth = -1;
						double pMaxHeight = -1;
						// A fixed layout size is positive; MATCH_PARENT and WRAP_CONTENT are
						// negative and fall back to the measured size. Example: width 400, ratio
						// 0.5, padding 20 gives 180.
						if (params.width > 0) {
							pMaxWidth = (params.width * widthRatio)
									- widthPadding;
						} else {
							pMaxWidth = (p.getMeasuredWidth() * widthRatio)
									- widthPadding;
						}
						if (params.height > 0) {
							pMaxHeight = (params.height * heightRatio)
									- heightPadding;
						} else {
							pMaxHeight = (p.getMeasuredHeight() * heightRatio)
									- heightPadding;
						}
						// A cap is only ever lowered, and a non-positive ancestor limit, such as
						// one from an unmeasured ancestor, leaves it unchanged.
						if (pMaxHeight > 0 && heightCap > pMaxHeight) {
							heightCap = pMaxHeight;
						}
						if (pMaxWidth > 0 && widthCap > pMaxWidth) {
							widthCap = pMaxWidth;
						}
					}
					break;
				}
				p = p.getParent() instanceof View ? (View) p.getParent() : null;
			}
		}

		final Drawable d = getDrawable();

		if (d != null) {
			if (matchWidth && matchHeight) {
				// Setting to match both width and height
				final double w = d.getIntrinsicWidth();
				final double h = d.getIntrinsicHeight();

				// check to handle a nice fit but keep the aspect ratio
				if (w > 0 && h > 0) {
					// The smaller scale fits both caps. Example: caps 300x200 and intrinsic
					// 100x100 give factors 3 and 2, so 2 is used and the content is 200x200; the +
					// 0.5 rounds.
					final double factor = Math.min(Math.abs(widthCap / w),
							Math.abs(heightCap / h));
					super.onMeasure(MeasureSpec.makeMeasureSpec(
							(int) (w * factor + 0.5) + widthPadding,
							MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(
									(int) (h * factor + 0.5) + heightPadding,
									MeasureSpec.EXACTLY));
				} else {
					// Drawables without an intrinsic size report -1, so no ratio can be derived.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (matchWidth) {
				// Setting to match only width
				final double w = d.getIntrinsicWidth();
				if (w > 0) {
					// Width keeps the incoming spec. Example: cap 300 and intrinsic 150x50 give
					// factor 2, so the height is 100 plus padding.
					final double factor = widthCap / w;
					super.onMeasure(
							widthMeasureSpec,
							MeasureSpec
									.makeMeasureSpec((int) (d
											.getIntrinsicHeight() * factor + 0.5)
											+ heightPadding,
											MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (matchHeight) {
				// Setting to match only height
				final double h = d.getIntrinsicHeight();
				if (h > 0) {
					// Mirror of the width case: height keeps its spec, and the width is scaled
					// from the height cap.
					final double factor = heightCap / h;
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (d
							.getIntrinsicWidth() * factor + 0.5)
							+ widthPadding, MeasureSpec.EXACTLY),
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
