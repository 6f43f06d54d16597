/*
 * Renders a text string onto a bitmap through a chainable builder. DrawingConfig holds one
 * immutable DrawingValues and swaps in a modified copy on every setter, so setters can be called
 * in any order before draw. draw passes the current values to a block, by default defaultPosition,
 * which centres the text, and returns the bitmap that was drawn on. setBackground stores a mutable
 * copy, so the caller's bitmap is never drawn on.
 */
package com.milenia.farmsimple.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint

class DrawingConfig {
    data class TextValues(
        val text: String,
        val padding: Int = 0,
        val alignment: Layout.Alignment = Layout.Alignment.ALIGN_CENTER
    )

    data class DrawingValues(
        val paint: Paint,
        val text: TextValues,
        val isMultiline: Boolean,
        val bitmap: Bitmap
    ) {
        companion object {
            /**
             * A getter, so every access builds a new Paint and a fresh blank 50x50 bitmap.
             */
            val default: DrawingValues
                get() = DrawingValues(
                    Paint(Paint.ANTI_ALIAS_FLAG),
                    TextValues(""),
                    false,
                    Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888)
                )
        }

        /**
         * Draws in place into values.bitmap, which therefore must be mutable; stored as a lambda
         * so DrawingConfig.draw can use it as its default block.
         */
        val defaultPosition: (DrawingValues) -> Unit = { values ->
            // Create canvas and set default text values.
            val canvas = Canvas(values.bitmap)

            val textAreaWidth = canvas.width - values.text.padding
            val textPaint = TextPaint(values.paint)
            val layout = StaticLayout(
                values.text.text, textPaint, textAreaWidth, values.text.alignment,
                1f, 0f, false
            )

            // Position text in the center of the canvas.
            val textBounds = Rect()
            if (values.isMultiline) {
                // Calculate the dimensions of the text for multi-line strings.
                textBounds.top = 0
                textBounds.left = 0
                // Multi-line bounds span the whole wrapped width, so centring places the text area
                // and the layout alignment positions lines inside it.
                textBounds.right = textAreaWidth
                textBounds.bottom = layout.height

            } else {
                // Calculate the dimensions of the text for single-line strings.
                values.paint.getTextBounds(values.text.text, 0, values.text.text.length, textBounds)
            }

            val xPosition = (values.bitmap.width - textBounds.width()) / 2f
            val yPosition = (values.bitmap.height - textBounds.height()) / 2f

            if (!values.isMultiline) {
                // Draw text for single-line strings.
                canvas.drawText(values.text.text, xPosition, yPosition - textBounds.top, values.paint)
            } else {
                // Draw text for multi-line strings.
                canvas.save()
                // Moves the origin to the area's top-left, because the layout draws from (0,0).
                canvas.translate(xPosition, yPosition)
                layout.draw(canvas)
                canvas.restore()
            }
        }

        /**
         * The block's result is ignored, so it must draw into this bitmap to have any effect.
         */
        fun draw(adjustmentBody: (DrawingValues) -> Unit): Bitmap {
            adjustmentBody(this)

            return bitmap
        }
    }

    private var values = DrawingValues.default

    fun setPaint(paint: Paint): DrawingConfig {
        values = values.copy(paint = paint)
        return this
    }

    /**
     * Omitting isMultiline keeps the previous setting; JvmOverloads gives Java callers that
     * shorter overload.
     */
    @JvmOverloads
    fun setText(text: TextValues, isMultiline: Boolean = values.isMultiline): DrawingConfig {
        values = values.copy(
            text = text,
            isMultiline = isMultiline
        )
        return this
    }

    fun setBackground(bitmap: Bitmap): DrawingConfig {
        // A mutable copy lets a Canvas draw on it even when the source bitmap is immutable.
        values = values.copy(bitmap = bitmap.copy(bitmap.config, true))
        return this
    }

    /**
     * The default block is taken from the values current when draw is called.
     */
    fun draw(adjustmentBody: (DrawingValues) -> Unit = values.defaultPosition): Bitmap {
        return values.draw(adjustmentBody)
    }
}
