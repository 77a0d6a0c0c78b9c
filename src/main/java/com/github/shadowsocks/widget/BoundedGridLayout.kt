/*
 * Caps a GridLayout's measured width and height at optional sizes taken from layout attributes.
 * Both caps are read once at construction, and each measure pass shrinks a spec's size to its cap,
 * keeping the mode, before the grid measures as usual.
 */
package com.github.shadowsocks.widget

import android.content.Context
import android.support.v7.widget.GridLayout
import android.util.AttributeSet

import com.github.shadowsocks.R

class BoundedGridLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
    defStyleAttr: Int = 0, defStyleRes: Int = 0) : GridLayout(context, attrs, defStyleAttr) {
    private val boundedWidth: Int
    private val boundedHeight: Int

    init {
        context.obtainStyledAttributes(attrs, R.styleable.BoundedGridLayout, defStyleAttr, defStyleRes).run {
            // A missing attribute yields 0, which onMeasure treats as no cap.
            boundedWidth = getDimensionPixelSize(R.styleable.BoundedGridLayout_boundedWidth, 0)
            boundedHeight = getDimensionPixelSize(R.styleable.BoundedGridLayout_boundedHeight, 0)
            recycle()
        }
    }

    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        // A 600px cap with AT_MOST 1080 gives AT_MOST 600, while AT_MOST 400 stays as it is.
        super.onMeasure(
            if (boundedWidth > 0 && boundedWidth < MeasureSpec.getSize(widthSpec))
                MeasureSpec.makeMeasureSpec(boundedWidth, MeasureSpec.getMode(widthSpec))
            else widthSpec,
            if (boundedHeight > 0 && boundedHeight < MeasureSpec.getSize(heightSpec))
                MeasureSpec.makeMeasureSpec(boundedHeight, MeasureSpec.getMode(heightSpec))
            else heightSpec)
    }
}
