/*
 * Arranges children either in wrapping rows (flow mode) or, when itemsPerRow is positive, in a
 * grid of equal-width columns; every layout property setter calls requestLayout. onMeasure and
 * onLayout branch on the same itemsPerRow test and repeat the same row-break rules, so children
 * are placed at the rows and sizes measuring assumed, and any change to wrapping in one pass must
 * be mirrored in the other. The layout-params overrides make every child carry MarginLayoutParams,
 * which both passes cast to. reloadLayout forces a measure at a known width for callers that need
 * the resulting size outside a normal layout pass.
 */
package com.welvonix.app.components

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

/**
 * Container whose children may set margins; its own padding surrounds all rows.
 */
class FlexWrapView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ViewGroup(context, attrs, defStyleAttr) {

    /**
     * Horizontal gap between neighbouring items in a row, in pixels.
     */
    var itemSpacingPx: Int = 0
        set(value) {
            field = value; requestLayout()
        }

    /**
     * Vertical gap between rows, in pixels.
     */
    var lineSpacingPx: Int = 0
        set(value) {
            field = value; requestLayout()
        }

    /** When > 0, uses equal-width columns and one height per row. */
    var itemsPerRow: Int = 0
        set(value) {
            field = value; requestLayout()
        }

    /** Height in pixels used for every visible item when set. */
    var fixedItemHeightPx: Int? = null
        set(value) {
            field = value; requestLayout()
        }

    /**
     * When true, INVISIBLE children drop out and leave no gap; when false, only GONE children are
     * skipped, so INVISIBLE ones keep their slot.
     */
    var ignoreHiddenViews: Boolean = true
        set(value) {
            field = value; requestLayout()
        }

    fun addItem(view: View) = addView(view)

    fun removeAllItems() = removeAllViews()

    /**
     * Measures this view at its current (or parent's) width so children relayout.
     * Call after changing [itemsPerRow], [fixedItemHeightPx], [itemSpacingPx], or [lineSpacingPx].
     *
     * @return measured (width, height) in pixels for the parent to apply, or (0, 0) if skipped.
     */
    fun reloadLayout(): Pair<Int, Int> {
        // Falls back from the last measured width to the laid-out width to the parent's width,
        // giving 0 for a view that was never measured or laid out and has no View parent.
        val w = when {
            measuredWidth > 0 -> measuredWidth
            width > 0 -> width
            // The parent's full width is taken, without subtracting the parent's padding.
            parent is View -> (parent as View).width
            else -> 0
        }
        if (w <= 0) return 0 to 0
        // An EXACTLY width with an UNSPECIFIED height lets resolveSize in onMeasure return the
        // full content height; only measuring happens here, so the caller must apply the returned
        // size.
        measure(
            MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        )
        return measuredWidth to measuredHeight
    }

    override fun generateLayoutParams(attrs: AttributeSet): LayoutParams =
        MarginLayoutParams(context, attrs)

    override fun generateDefaultLayoutParams(): LayoutParams =
        MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)

    override fun generateLayoutParams(p: LayoutParams): LayoutParams =
        MarginLayoutParams(p)

    /**
     * Returning false makes addView convert the params through generateLayoutParams(p), so the
     * MarginLayoutParams casts in measuring and layout hold.
     */
    override fun checkLayoutParams(p: LayoutParams): Boolean =
        p is MarginLayoutParams

    /** Children included in the layout, filtered according to [ignoreHiddenViews]. */
    private fun visibleChildren(): List<View> {
        val n = childCount
        if (n == 0) return emptyList()
        return buildList(n) {
            for (i in 0 until n) {
                val c = getChildAt(i)
                val skip = if (ignoreHiddenViews) c.visibility != View.VISIBLE
                else c.visibility == View.GONE
                if (!skip) add(c)
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The offered size is used in every mode, so the view fills the available width even when
        // wrap_content; an UNSPECIFIED spec of size 0 leaves zero inner width.
        val maxW = MeasureSpec.getSize(widthMeasureSpec).coerceAtLeast(0)
        val innerW = (maxW - paddingLeft - paddingRight).coerceAtLeast(0)

        val contentH = if (itemsPerRow > 0) {
            measureFixedColumns(innerW)
        } else {
            measureFlow(innerW)
        }

        val totalH = contentH + paddingTop + paddingBottom
        // Content height is used as-is when unconstrained, capped under AT_MOST and replaced under
        // EXACTLY.
        setMeasuredDimension(maxW, resolveSize(totalH, heightMeasureSpec))
    }

    private fun measureFixedColumns(innerW: Int): Int {
        val children = visibleChildren()
        if (children.isEmpty()) return 0

        val cols = itemsPerRow.coerceAtLeast(1)
        val gapsH = itemSpacingPx * (cols - 1).coerceAtLeast(0)
        // Example: innerW 300, 3 columns, spacing 12 gives gaps 24 and cellW 276 / 3 = 92; integer
        // division leaves up to cols - 1 pixels unused at the right edge.
        val cellW = ((innerW - gapsH) / cols).coerceAtLeast(0)

        var totalH = 0
        var maxRowH = 0

        children.forEachIndexed { i, child ->
            val lp = child.layoutParams as MarginLayoutParams
            val col = i % cols
            // Every multiple of cols starts a new row, so the finished row's height and the line
            // gap are added first.
            if (col == 0 && i > 0) {
                totalH += maxRowH + lineSpacingPx
                maxRowH = 0
            }

            // Margins are taken out of the cell, so each child is given exactly the cell width
            // minus its horizontal margins.
            val innerChildW = (cellW - lp.leftMargin - lp.rightMargin).coerceAtLeast(0)
            // fixedItemHeightPx is an outer height that includes vertical margins.
            val innerChildH = fixedItemHeightPx?.let { item ->
                (item - lp.topMargin - lp.bottomMargin).coerceAtLeast(0)
            }

            child.measure(
                MeasureSpec.makeMeasureSpec(innerChildW, MeasureSpec.EXACTLY),
                if (innerChildH != null) {
                    MeasureSpec.makeMeasureSpec(innerChildH, MeasureSpec.EXACTLY)
                } else {
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                }
            )

            val childOuterH = fixedItemHeightPx
                ?: (child.measuredHeight + lp.topMargin + lp.bottomMargin)
            maxRowH = maxOf(maxRowH, childOuterH)
        }

        // The last row never reaches the break above, so its height is added here.
        totalH += maxRowH
        return totalH
    }

    private fun measureFlow(innerW: Int): Int {
        val children = visibleChildren()
        if (children.isEmpty()) return 0

        // x is kept in padded coordinates, like layoutFlow, and includes the trailing spacing
        // after the previous item.
        var x = paddingLeft
        var totalH = 0
        var rowH = 0

        children.forEach { child ->
            val lp = child.layoutParams as MarginLayoutParams
            // This first pass finds the child's natural width, capped at the whole inner width
            // minus margins.
            child.measure(
                MeasureSpec.makeMeasureSpec(
                    (innerW - lp.leftMargin - lp.rightMargin).coerceAtLeast(0),
                    MeasureSpec.AT_MOST
                ),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
            )

            val childW = minOf(
                child.measuredWidth,
                (innerW - lp.leftMargin - lp.rightMargin).coerceAtLeast(0)
            )
            val childOuterW = childW + lp.leftMargin + lp.rightMargin

            // Wrapping only happens once the row holds an item, so an oversized item never leaves
            // an empty row; example: innerW 200, spacing 10, items 90 wide put two per row (0 then
            // 100, reaching 200), and the third wraps because 200 + 90 > 200.
            if (x > paddingLeft && (x + childOuterW) > paddingLeft + innerW) {
                totalH += rowH + lineSpacingPx
                rowH = 0
                x = paddingLeft
            }

            // clamp if exceeds row width
            val availWidth = paddingLeft + innerW - x
            val clampedW = minOf(childW, (availWidth - lp.leftMargin - lp.rightMargin).coerceAtLeast(0))
            // Remeasuring with an EXACTLY width fixes measuredWidth, which layoutFlow reads to
            // repeat these break decisions.
            child.measure(
                MeasureSpec.makeMeasureSpec(clampedW, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
            )

            val childOuterW2 = clampedW + lp.leftMargin + lp.rightMargin
            // In flow mode fixedItemHeightPx sets only the row height; the child itself keeps its
            // natural measured height.
            val childOuterH = fixedItemHeightPx
                ?: (child.measuredHeight + lp.topMargin + lp.bottomMargin)

            rowH = maxOf(rowH, childOuterH)
            x += childOuterW2 + itemSpacingPx
        }

        totalH += rowH
        return totalH
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Same inner width as onMeasure, so rows break at the same points the measured height was
        // computed from.
        val innerW = (measuredWidth - paddingLeft - paddingRight).coerceAtLeast(0)
        if (itemsPerRow > 0) {
            layoutFixedColumns(innerW)
        } else {
            layoutFlow(innerW)
        }
    }

    private fun layoutFixedColumns(innerW: Int) {
        val children = visibleChildren()
        if (children.isEmpty()) return

        val cols = itemsPerRow.coerceAtLeast(1)
        val gapsH = itemSpacingPx * (cols - 1).coerceAtLeast(0)
        val cellW = ((innerW - gapsH) / cols).coerceAtLeast(0)

        var y = paddingTop
        var rowH = 0

        children.forEachIndexed { i, child ->
            val lp = child.layoutParams as MarginLayoutParams
            val col = i % cols

            if (col == 0 && i > 0) {
                y += rowH + lineSpacingPx
                rowH = 0
            }

            // Example: paddingLeft 8, cellW 92, spacing 12 puts column 2 at 8 + 2 × 104 = 216.
            val cellLeft = paddingLeft + col * (cellW + itemSpacingPx)

            val vl = cellLeft + lp.leftMargin
            val vt = y + lp.topMargin
            // Children sit top-left in their cell at their measured size, which the measuring pass
            // made equal to the cell minus margins.
            child.layout(vl, vt, vl + child.measuredWidth, vt + child.measuredHeight)

            val childOuterH = fixedItemHeightPx
                ?: (child.measuredHeight + lp.topMargin + lp.bottomMargin)
            rowH = maxOf(rowH, childOuterH)
        }
    }

    private fun layoutFlow(innerW: Int) {
        val children = visibleChildren()
        if (children.isEmpty()) return

        var x = paddingLeft
        var y = paddingTop
        var rowH = 0

        children.forEach { child ->
            val lp = child.layoutParams as MarginLayoutParams
            val childOuterW = child.measuredWidth + lp.leftMargin + lp.rightMargin
            val childOuterH = fixedItemHeightPx
                ?: (child.measuredHeight + lp.topMargin + lp.bottomMargin)

            // This test must stay identical to the one in measureFlow, or rows split differently
            // from the height that was measured.
            if (x > paddingLeft && (x + childOuterW) > paddingLeft + innerW) {
                x = paddingLeft
                y += rowH + lineSpacingPx
                rowH = 0
            }

            val vl = x + lp.leftMargin
            val vt = y + lp.topMargin
            child.layout(vl, vt, vl + child.measuredWidth, vt + child.measuredHeight)

            rowH = maxOf(rowH, childOuterH)
            x += child.measuredWidth + lp.leftMargin + lp.rightMargin + itemSpacingPx
        }
    }
}
