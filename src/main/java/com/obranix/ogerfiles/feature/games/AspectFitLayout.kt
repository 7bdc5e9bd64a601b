/*
 * Fits one child inside whatever size the parent offers. onMeasure sizes the child to the stored
 * width-to-height ratio, while the layout itself keeps the full size. onLayout then places the
 * child in the middle, leaving the spare space empty. setAspect stores the ratio and requests a
 * new layout pass so both methods use it.
 */
package com.obranix.ogerfiles.feature.games

import android.content.Context
import android.widget.FrameLayout

/** Centers its single child at the content's aspect ratio without cropping it. */
class AspectFitLayout(context: Context) : FrameLayout(context) {
    /**
     * A zero or negative value in either field means there is no ratio, and the child then fills
     * the whole layout.
     */
    private var aspectWidth = 0.0
    private var aspectHeight = 0.0

    fun setAspect(width: Double, height: Double) {
        aspectWidth = width
        aspectHeight = height
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        val child = getChildAt(0)
        if (child == null || aspectWidth <= 0.0 || aspectHeight <= 0.0 || width == 0 || height == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            return
        }

        val aspect = aspectWidth / aspectHeight
        val childWidth: Int
        val childHeight: Int
        // If the space is wider than the ratio, the child takes the full height and a narrower
        // width. For example, 1000x500 at 4:3 gives 666x500, since 2.0 > 1.333.
        if (width.toDouble() / height.toDouble() > aspect) {
            childHeight = height
            childWidth = (height * aspect).toInt().coerceAtLeast(1)
        } else {
            childWidth = width
            // If the space is taller than or equal to the ratio, the child takes the full width:
            // 400x600 at 4:3 gives 400x300. coerceAtLeast stops a tiny result from becoming zero.
            childHeight = (width / aspect).toInt().coerceAtLeast(1)
        }
        child.measure(
            MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY),
        )
        setMeasuredDimension(width, height)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        if (childCount == 0) return
        val child = getChildAt(0)
        if (aspectWidth <= 0.0 || aspectHeight <= 0.0) {
            child.layout(0, 0, width, height)
            return
        }
        val childWidth = child.measuredWidth
        val childHeight = child.measuredHeight
        // The spare space is halved on each axis, so the 1000x500 example gives x = (1000 - 666) /
        // 2 = 167 and y = 0.
        val x = ((width - childWidth) / 2).coerceAtLeast(0)
        val y = ((height - childHeight) / 2).coerceAtLeast(0)
        child.layout(x, y, x + childWidth, y + childHeight)
    }
}
