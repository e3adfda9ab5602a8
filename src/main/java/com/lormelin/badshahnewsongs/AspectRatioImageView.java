/*
 * Sizes an ImageView so its drawable keeps its aspect ratio, optionally bounded by a fraction of
 * an ancestor view's size. The constructor reads two scaling flags, an ancestor id and two ratios
 * from the AspectRatioImageView styleable once. onMeasure then computes content bounds from the
 * parent's specs and may shrink them using the ancestor. It finally hands exact specs derived from
 * the drawable's intrinsic size to ImageView's own measuring.
 */
package com.lormelin.badshahnewsongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	/**
	 * Bit value 1 of the integer attribute at index 0; when set alone, the height is derived from
	 * the available width.
	 */
	private final boolean widthDriven;
	/**
	 * Bit value 2 of the same attribute, so the value 3 sets both flags and the image is fitted
	 * inside both bounds.
	 */
	private final boolean heightDriven;
	/**
	 * -1 means no ancestor is consulted; both ratios default to 1, and with both at 1 the ancestor
	 * is ignored as well.
	 */
	private final int referenceViewId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {

		this(context, attrs, 0);

	}

	public AspectRatioImageView(Context context, AttributeSet attrs,
			int defStyle) {

		super(context, attrs, defStyle);

		TypedArray attributes = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);

		this.widthDriven = (attributes.getInt(
				0,
				0) & 1) == 1 ? true : false;

		this.heightDriven = (attributes.getInt(
				0,
				0) & 2) == 2 ? true : false;

		this.referenceViewId = attributes.getResourceId(
				2,
				-1);

		this.widthRatio = attributes.getFloat(
				3,
				1.f);

		this.heightRatio = attributes.getFloat(
				1,
				1.f);

		attributes.recycle();

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int horizontalPadding = getPaddingLeft() + getPaddingRight();
		int verticalPadding = getPaddingTop() + getPaddingBottom();
		// Content bounds, meaning spec size minus padding; the ancestor block below may only lower
		// them.
		double maxWidth =
				MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
		double maxHeight =
				MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

		// Al menys amplada o alçada és relativa a una altra View?
		if (this.referenceViewId != -1
				&& !(widthRatio == 1 && heightRatio == 1)) {

			// Trobar primera View pare amb identificador this.referenceViewId
			View reference = (View) getParent();
			// Climbs the parent chain and stops at the first view whose id matches; a parent that
			// is not a View ends the climb with the bounds unchanged.
			while (reference != null) {

				if (reference.getId() == this.referenceViewId) {

					// A positive layout width is an explicit pixel size; otherwise the last
					// measured width is used. Example: width 400, widthRatio 0.5 and padding 20
					// give 400*0.5-20 = 180.
					ViewGroup.LayoutParams params = reference.getLayoutParams();
					if (params != null) {

						// Obté amplada lògica de la View
						int width = params.width > 0 ?
								params.width :
								reference.getMeasuredWidth();

						// Obté i redueix de mida a causa del radi ratio
						double newMaxWidth = width * widthRatio - horizontalPadding;

						double newMaxHeight;
						if (params.height > 0) {

							// Obté i redueix d'alçada la mida a causa de l'alçada radi ratio
							newMaxHeight = params.height * heightRatio - verticalPadding;

						} else {

							newMaxHeight = reference.getMeasuredHeight() * heightRatio - verticalPadding;

						}

						// Si les noves mides són positives i més petites,
						// substitueixen la mida màxima
						if (newMaxWidth > 0 && maxWidth > newMaxWidth) {

							// A non-positive candidate, such as a ratio too small to cover the
							// padding, is ignored.
							maxWidth = newMaxWidth;

						}

						if (newMaxHeight > 0 && maxHeight > newMaxHeight) {

							maxHeight = newMaxHeight;

						}

					}

					// The search ends at the first match even when it has no layout params.
					break;

				} else {

					reference = reference.getParent() instanceof View ? (View) reference.getParent() : null;

				}

			}

		}

		Drawable drawable = getDrawable();
		if (drawable == null) {

			// La vista no s'haurà de mesurar individualment
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);;

		} else if (widthDriven && heightDriven) {

			double width = drawable.getIntrinsicWidth(),
					height = drawable.getIntrinsicHeight();

			// Comprovar que les mides de la imatge és mesurable
			if (width <= 0 || height <= 0) {

				// Drawables without an intrinsic size report -1, so no ratio can be taken from
				// them.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);

			} else {

				// The smaller scale keeps both sides inside the bounds and can also enlarge the
				// image. Example: a 200x100 drawable with 300x300 bounds gives min(1.5, 3) = 1.5,
				// so 300x150 plus padding, with +0.5 rounding to the nearest pixel.
				double factor = Math.min(Math.abs(maxWidth / width),
						Math.abs(maxHeight / height));

				super.onMeasure(
						MeasureSpec.makeMeasureSpec(
								(int) (width * factor
										+ 0.5) +
								horizontalPadding,
								MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(
								(int) (height * factor
										+ 0.5) +
								verticalPadding,
								MeasureSpec.EXACTLY));

			}

		} else if (widthDriven) {

			double width = drawable.getIntrinsicWidth(),
					height = drawable.getIntrinsicHeight();

			if (width <= 0) {

				super.onMeasure(widthMeasureSpec, heightMeasureSpec);;

			} else {

				// The width spec is passed on unchanged and only the height is forced. Example:
				// maxWidth 400 and a 200x100 drawable give 400*100/200 = 200 plus vertical
				// padding.
				super.onMeasure(widthMeasureSpec,
						MeasureSpec.makeMeasureSpec(
								(int) (maxWidth * height
										/ width +
									0.5) +
								verticalPadding,
								MeasureSpec.EXACTLY));

			}

		} else if (heightDriven) {

			double width = drawable.getIntrinsicWidth(),
					height = drawable.getIntrinsicHeight();

			if (height <= 0) {

				super.onMeasure(widthMeasureSpec, heightMeasureSpec);

			} else {

				// This mirrors the width-driven case: maxHeight 300 and a 200x100 drawable give a
				// width of 600 plus horizontal padding.
				super.onMeasure(
						MeasureSpec.makeMeasureSpec(
								(int) (maxHeight * width
										/ height +
									0.5) +
								horizontalPadding,
								MeasureSpec.EXACTLY),
						heightMeasureSpec);

			}

		} else {

			// La vista no s'haurà de mesurar individualment
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		}

	}

}
