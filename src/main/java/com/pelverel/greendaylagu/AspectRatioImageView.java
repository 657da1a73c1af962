/*
 * ImageView that sizes itself from its drawable's aspect ratio. The constructor reads an adjust
 * bit mask, an optional constraint ancestor id and width and height ratios from XML attributes.
 * onMeasure first caps the available content size at a fraction of that ancestor's size, then fits
 * the drawable into it, deriving the width, the height or both, and passes EXACTLY specs to
 * ImageView. With no drawable, no adjust bit or a nonpositive intrinsic size, the incoming specs
 * pass through unchanged.
 */
package com.pelverel.greendaylagu;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView 
		extends ImageView
{

	private final boolean			adjustWidth;
	private final boolean			adjustHeight;
	private final int				constraintViewId;
	private final double			widthRatio;
	private final double			heightRatio;

	@SuppressWarnings("UnusedDeclaration")
	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	@SuppressWarnings({"WeakerAccess", "UnusedDeclaration"})
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		// Defaults when an attribute is absent: adjust 0, ratios 1.0 and View.NO_ID for the
		// constraint view.
		TypedArray values = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// The adjust attribute is a bit mask: 0x01 sets adjustWidth and 0x02 sets adjustHeight, so
		// 3 sets both.
		adjustWidth = (values.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x01) == 0x01;
		adjustHeight = (values.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x02) == 0x02;
		// View.NO_ID means no constraint view, and the ancestor search is skipped.
		constraintViewId = values.getResourceId(R.styleable.AspectRatioImageView_ratioConstraintView, View.NO_ID);
		widthRatio = values.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = values.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		// The TypedArray is recycled only after every read; it must not be used after this line.
		values.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		@SuppressWarnings("UnusedDeclaration") int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		@SuppressWarnings("UnusedDeclaration") int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		@SuppressWarnings("UnusedDeclaration") int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		@SuppressWarnings("UnusedDeclaration") int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		final int horizontalPadding = getPaddingLeft() + getPaddingRight();
		final int verticalPadding = getPaddingTop() + getPaddingBottom();

		// Only the spec size is used, not its mode, and padding is removed so the limits apply to
		// content.
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

		// The ancestor search runs only when a constraint id is set and at least one ratio differs
		// from 1.0.
		if (constraintViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0))
		{
			View parent = (View) this.getParent();
			while (parent != null)
			{
				if (parent.getId() == constraintViewId)
				{
					final ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
					if (layoutParams != null)
					{
						final double mw;
						// A positive fixed layout size beats the measured size; MATCH_PARENT and
						// WRAP_CONTENT are negative, so they fall back. Example: width 400,
						// widthRatio 0.5, padding 20 gives mw 180.
						if (layoutParams.width > 0)
						{
							mw = layoutParams.width * widthRatio - horizontalPadding;
						}
						else
						{
							mw = parent.getMeasuredWidth() * widthRatio - horizontalPadding;
						}
						final double mh;
						if (layoutParams.height > 0)
						{
							mh = layoutParams.height * heightRatio - verticalPadding;
						}
						else
						{
							mh = parent.getMeasuredHeight() * heightRatio - verticalPadding;
						}
						// A limit can only shrink the available size, and it is ignored if it came
						// out zero or negative.
						if (mw > 0 && maxWidth > mw)
						{
							maxWidth = mw;
						}
						if (mh > 0 && maxHeight > mh)
						{
							maxHeight = mh;
						}
					}
					// The search stops at the nearest matching ancestor; if none matches, both
					// limits stay at the spec sizes.
					break;
				}
				else
				{
					parent = (View) parent.getParent();
				}

			}
		}

		Drawable drawable = this.getDrawable();
		if (drawable != null)
		{
			if (adjustWidth && adjustHeight)
			{
				double intrinsicWidth = drawable.getIntrinsicWidth();
				double intrinsicHeight = drawable.getIntrinsicHeight();
				if (intrinsicWidth > 0 && intrinsicHeight > 0)
				{
					// The drawable is scaled to fit inside both limits. Example: 200x100 in
					// 300x300 gives scaleX 1.5 and scaleY 3, so ratio 1.5 yields 300x150.
					double scaleX = Math.abs(maxWidth / intrinsicWidth);
					double scaleY = Math.abs(maxHeight / intrinsicHeight);
					double ratio = Math.min(scaleX, scaleY);
					intrinsicWidth *= ratio;
					intrinsicHeight *= ratio;
					// Adding 0.5 before the int cast rounds to the nearest pixel, and padding is
					// added back.
					widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) (intrinsicWidth + 0.5) + horizontalPadding, MeasureSpec.EXACTLY);
					heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (intrinsicHeight + 0.5) + verticalPadding, MeasureSpec.EXACTLY);
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (adjustWidth)
			{
				double intrinsicWidth = drawable.getIntrinsicWidth();
				if (intrinsicWidth > 0)
				{
					double intrinsicHeight = drawable.getIntrinsicHeight();
					// The width spec is kept and the height follows the ratio: 200x100 with
					// maxWidth 300 gives height 150.
					intrinsicHeight *= maxWidth;
					intrinsicHeight /= intrinsicWidth;
					heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (intrinsicHeight + 0.5) + verticalPadding, MeasureSpec.EXACTLY);
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (adjustHeight)
			{
				double intrinsicHeight = drawable.getIntrinsicHeight();
				if (intrinsicHeight > 0)
				{
					double intrinsicWidth = drawable.getIntrinsicWidth();
					// The height spec is kept and the width follows the ratio: 200x100 with
					// maxHeight 50 gives width 100.
					intrinsicWidth *= maxHeight;
					intrinsicWidth /= intrinsicHeight;
					widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) (intrinsicWidth + 0.5) + horizontalPadding, MeasureSpec.EXACTLY);
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else
			{
				// With no adjust bit set, the view measures as a plain ImageView.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

}
