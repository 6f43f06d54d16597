package com.milenia.farmsimple.utils

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import java.io.File
import java.io.FileOutputStream

/**
 * Builds A4 pages of 595 x 842 points, with pageYOffset as a cursor that moves down as content is
 * added. page stays null until the first startNewPage, and every drawing method dereferences it
 * with !!, so a page must be started before anything is drawn or measured.
 */
class PdfHelper {
    public var pdf: PdfDocument = PdfDocument()
    public var page: PdfDocument.Page? = null
    private var pageNumber = 0
    private var yMargin: Float = 60f
    var pageHeader: String = ""
    private var fontSize    = 14f
    private var pageYOffset = 60f
    var subscriberName: String? = null

    companion object {
        const val X_MARGIN: Float = 30f
        const val A4_PAGE_WIDTH: Int = 595
        const val A4_PAGE_HEIGHT: Int = 842
    }

    fun startNewPage() {
        val pageInfo = PdfDocument.PageInfo
                .Builder(A4_PAGE_WIDTH, A4_PAGE_HEIGHT, pageNumber)
                .create()

        page = pdf.startPage(pageInfo)

        if (page != null) {
            if (pageHeader.isNotEmpty()) {
                pageYOffset = 20f
                setFontSize(12)
                addStandardTextCentred(pageHeader)
                addLineSpacing(10)
                addLineSeparator()
            }
        }

        // PageInfo numbers pages from 0, but the footer prints them from 1.
        pageNumber++

        pageYOffset = 797f
        addLineSeparator()
        addLineSpacing(10)
        // This is drawn at whatever font size is current: 12 if a header was drawn, otherwise the
        // previous size.
        addStandardTextCentred("FarmSimple for Android | v7.4.5")
        pageYOffset = 809.5f
        setFontSize(10)
        addStandardTextRight("Page: ${pageNumber}")

        // The bottom limit is 842 - 60 = 782, which keeps body content above the footer separator
        // at 797.
        yMargin = 60f
        // The body always restarts at 60 whether or not a header was drawn. fontSize is left at
        // 10, so callers must set it again before adding text.
        pageYOffset = 60f
    }

    fun finishPage() {
        pdf.finishPage(page)
    }

    fun writeToFile(file: File) {
        FileOutputStream(file).use { fileOutputStream ->
            pdf.writeTo(fileOutputStream)
        }
    }

    fun setFontSize(size: Int) {
        this.fontSize = size.toFloat()
    }

    // Adds a bold header followed by a block of wrapped text.
    // If both do not fit on the current page, a new page is started first.
    fun addStandardTextWithHeader(
        header: String,
        string: String,
        spacing: Int = 3,
        style: Int = Typeface.NORMAL,
        colour: Int = Color.BLACK,
    ) {
        // Check if the required heights can be accommodated on the current page. ELSE create a new page and add it there!
        val headerHeight = getTextHeight(header, 20, Typeface.BOLD)
        val stringHeight = getTextHeight(string, 14, Typeface.NORMAL)
        val totalTextHeight = 5 + headerHeight + stringHeight + spacing // 5 is the size of the linespace immediately following the header

        // The fit test measures at sizes 20 and 14, but the text is drawn at 14 and 12, and
        // spacing is added twice, so it leans toward starting a new page.
        if (pageYOffset + totalTextHeight + spacing > A4_PAGE_HEIGHT-yMargin) {
            // Cannot accommodate those heights so we need to create a new page and draw into that
            finishPage()
            startNewPage()
        }

        addHeaderText(header)

        // This is needed because addHeaderText left fontSize at 14.
        setFontSize(12)
        addStandardText(spacing, string, style, colour)
    }

    private fun addHeaderText(string: String) {
        setFontSize(14)
        addStandardText(5, string, Typeface.BOLD)
    }

    private fun addStandardTextCentred(
        string: String,
        typefaceStyle: Int = Typeface.NORMAL,
        textColour: Int = Color.BLACK,
    ) {
        val textPaint = TextPaint()
        textPaint.color = textColour
        textPaint.textSize = fontSize
        if (typefaceStyle != Typeface.NORMAL) textPaint.typeface = Typeface.create(Typeface.DEFAULT, typefaceStyle)
        page!!.canvas.save()
        val staticLayout = StaticLayout.Builder
                .obtain(string, 0, string.length, textPaint, (page!!.canvas.getWidth() - (2 * X_MARGIN)).toInt())
                .setAlignment(Layout.Alignment.ALIGN_CENTER)
                .setLineSpacing(0f, 1f)
                .setIncludePad(false)
                .build()
        page!!.canvas.translate(X_MARGIN, pageYOffset) // <-- NB: MUST USE CLASS PROPERTY pageYOffset !!!!
        staticLayout.draw(page!!.canvas)
        page!!.canvas.restore()
        // The cursor advances by the laid-out height of all wrapped lines.
        pageYOffset += staticLayout.getHeight().toFloat()
    }

    private fun addStandardTextRight(
        string: String,
        typefaceStyle: Int = Typeface.NORMAL,
        textColour: Int = Color.BLACK,
    ) {
        val textPaint = TextPaint()
        textPaint.color = textColour
        textPaint.textSize = fontSize
        if (typefaceStyle != Typeface.NORMAL) textPaint.typeface = Typeface.create(Typeface.DEFAULT, typefaceStyle)
        page!!.canvas.save()
        val staticLayout = StaticLayout.Builder
                .obtain(string, 0, string.length, textPaint, (page!!.canvas.getWidth() - (2 * X_MARGIN)).toInt())
                .setAlignment(Layout.Alignment.ALIGN_OPPOSITE)
                .setLineSpacing(0f, 1f)
                .setIncludePad(false)
                .build()
        page!!.canvas.translate(X_MARGIN, pageYOffset) // <-- NB: MUST USE CLASS PROPERTY pageYOffset !!!!
        staticLayout.draw(page!!.canvas)
        page!!.canvas.restore()
        pageYOffset += staticLayout.getHeight().toFloat()
    }

    fun addStandardText(
        spacing: Int = 3,
        string: String,
        style: Int = Typeface.NORMAL,
        colour: Int = Color.BLACK,
    ) {
        val textPaint = TextPaint()
        textPaint.color = colour
        textPaint.textSize = fontSize
        if (style != Typeface.NORMAL) textPaint.typeface = Typeface.create(Typeface.DEFAULT, style)
        page!!.canvas.save()
        val staticLayout = StaticLayout.Builder
                .obtain(string, 0, string.length, textPaint, (page!!.canvas.getWidth() - (2 * X_MARGIN)).toInt())
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setLineSpacing(0f, 1f)
                .setIncludePad(false)
                .build()
        page!!.canvas.translate(X_MARGIN, pageYOffset) // <-- NB: MUST USE CLASS PROP pageYOffset !!!
        staticLayout.draw(page!!.canvas)
        page!!.canvas.restore()
        pageYOffset += (staticLayout.getHeight() + spacing).toFloat()
    }

    fun addLineSpacing(spacing: Int) {
        pageYOffset += spacing.toFloat()
    }

    private fun addLineSeparator(colour: Int = Color.BLACK) {
        val paint = Paint()
        paint.setStrokeWidth(2f)
        paint.setColor(colour)
        // 595 is A4_PAGE_WIDTH, so the line runs from 30 to 565.
        page!!.canvas.drawLine(X_MARGIN, pageYOffset, (595 - X_MARGIN), pageYOffset, paint)
        pageYOffset += 2f // Line is 2px wide, so advance Y position by this amount to leave a little space after the line is drawn!
    }

    private fun getTextHeight(text: String, textSize: Int, typefaceStyle: Int): Int {
        val textPaint = TextPaint()
        textPaint.textSize = textSize.toFloat()
        if (typefaceStyle != Typeface.NORMAL) textPaint.typeface = Typeface.create(Typeface.DEFAULT, typefaceStyle)

        // This needs a started page, because the width comes from its canvas: 595 - 60 = 535.
        val builder = StaticLayout.Builder.obtain(text, 0, text.length, textPaint, (page!!.canvas.width - (X_MARGIN * 2)).toInt())
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setLineSpacing(0f, 1f)
            .setIncludePad(false) // Checking height should only check the text height!

        val staticLayout = builder.build()
        return staticLayout.height
    }

    // Note this method draws the complete table (including the heading line if specified) each time it is called.
    // If it does not fit on the current page, a new page is started first.
    fun drawTable(
        heading: String,
        rowCount: Int,
        columnCount: Int,
        rowHeight: Float,
        columnWidths: ArrayList<Float>,
        tableLineWidth: Float,
        fontWeight: Int,
        columnAlignment: Paint.Align,
        columnColour: Int,
        firstRowIsHeader: Boolean,
        dataArray: ArrayList<ArrayList<String>>)
    {
        // Single values are expanded into per-column lists of columnCount entries.
        val weightArray: ArrayList<Int> =  Array<Int>(columnCount) { fontWeight }.toCollection(ArrayList())
        val alignmentArray: ArrayList<Paint.Align> =  Array(columnCount) { columnAlignment }.toCollection(ArrayList())
        drawTable(heading, rowCount, columnCount, rowHeight, columnWidths, tableLineWidth, weightArray, alignmentArray, Array(columnCount) { columnColour }.toCollection(ArrayList()), firstRowIsHeader, dataArray)
    }

    fun drawTable(
        heading: String,
        rowCount: Int,
        columnCount: Int,
        rowHeight: Float,
        columnWidths: ArrayList<Float>,
        tableLineWidth: Float,
        fontWeights: ArrayList<Int>,
        columnAlignments: ArrayList<Paint.Align>,
        columnColours: ArrayList<Int>,
        firstRowIsHeader: Boolean,
        dataArray: ArrayList<ArrayList<String>>)
    {
        // Determine table size and check if we can fit it on the current page, else create a new page ready to perform the draw operation
        var pageWidth = 0f
        for (c in 0 until columnCount) {
            pageWidth = pageWidth + columnWidths[c]
        }

        // The fit test allows 14 for the heading, but addHeaderText actually advances by the
        // laid-out height plus 5.
        val headerLineHeight = if (heading.isEmpty()) 0f else 14f // Heading line is 14px high
        val pageHeight = rowCount * rowHeight

        // We need to check if the table can fit on the page. ELSE it will be drawn on a new page.
        if (pageYOffset + pageHeight + headerLineHeight > A4_PAGE_HEIGHT-yMargin) {
            // Cannot accommodate those heights so we need to create a new page and draw into that
            finishPage()
            startNewPage()
        }

        // Draw new heading line if provided
        if (heading.isNotEmpty()) addHeaderText(heading)

        // There will be two paints, one for drawing lines ... the other for writing text!
        val paint = Paint()
        paint.setColor(Color.BLACK)
        if (tableLineWidth > 0) {
            // rowCount rows need rowCount + 1 horizontal lines. Any positive tableLineWidth draws
            // the grid; the stroke width stays at the Paint default.
            for (r in 0..rowCount) {
                val pageY = pageYOffset + (r * rowHeight)
                page!!.canvas.drawLine(X_MARGIN, pageY, pageWidth + X_MARGIN, pageY, paint) // Y value needs to shift
            }
            for (c in 0..columnCount) {
                var columnXOffset = 0f // Sum up the columnWidths of all columns up to the current one and add that to X_MARGIN!
                if (c > 0) {
                    // This will not run for column 0, so columnXOffset will remain zero!
                    for (col in 0 until c) {
                        columnXOffset += columnWidths[col]
                    }
                }
                // The x of line c is the sum of the widths before it. For widths [100, 50], the
                // lines fall at 30, 130 and 180.
                val pageX = X_MARGIN + columnXOffset
                page!!.canvas.drawLine(pageX, pageYOffset, pageX, pageYOffset + pageHeight, paint) // X value needs to shift
            }
        }

        val textPaint = TextPaint()
        textPaint.setColor(Color.BLACK)
        textPaint.setTextSize(10f) // Set Initial defaults. Then override these later whenever we're writing data_row > 0
        textPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        textPaint.textAlign = Paint.Align.LEFT

        for (row in 0..rowCount-1) {
            var columnXOffset = 0f

            for (column in 0 until columnCount) {
                val pageX = X_MARGIN + columnXOffset
                val pageY = pageYOffset + (row * rowHeight)
                // dataArray must hold rowCount rows of at least columnCount entries. fontWeights,
                // columnAlignments and columnColours need columnCount entries.
                var text = dataArray[row][column]

                // Set Typeface and text colour based on current column (and we can use the same code for drawing the header row
                // (if flagged) and the the data rows also. We don't need to worry about alignment for column headers because they
                // default to LEFT in any case!
                if ((row == 0) && (firstRowIsHeader == true)) {
                    // Don't update textPaint ... we just want it at the defaults at this point!
                }
                else {
                    // Update text paint based on column parameters which may differ from heading and defaults
                    textPaint.typeface = Typeface.create(Typeface.DEFAULT, fontWeights[column])
                    textPaint.textAlign = columnAlignments[column]
                    textPaint.color = columnColours[column]
                }

                // This guard is needed because reduce throws on an empty FloatArray.
                if (text.isNotEmpty()) {
                    var widthArray: FloatArray = FloatArray(text.length)
                    textPaint.getTextWidths(text, widthArray)
                    var containerWidth = widthArray.reduce { acc, fl -> acc + fl }

                    // Text wider than the column minus 5 but not wider than the column itself is
                    // drawn without shortening.
                    if (containerWidth > columnWidths[column]) {
                        // We need to reduce the width until it fits, then add ellipses!

                        // Leave 5px of space inside the column
                        while (containerWidth > columnWidths[column]-5) {
                            // Each pass drops four characters and adds three, so the text shrinks
                            // by one character per pass. Text shorter than four characters would
                            // make substring throw.
                            text = text.substring(0, text.length - 4) + "..."
                            widthArray = FloatArray(text.length) // reassign for new width
                            textPaint.getTextWidths(text, widthArray)
                            containerWidth = widthArray.reduce { acc, fl -> acc + fl }
                        }
                    }
                }

                val textXPosition = when (textPaint.textAlign) {
                    Paint.Align.CENTER -> (columnWidths[column] / 2) + pageX // xOffset
                    Paint.Align.LEFT -> 5f + pageX
                    // The text is right-aligned 5 in from the column's right edge.
                    Paint.Align.RIGHT -> columnWidths[column] - 5 + pageX

                    else -> 5f + pageX // Same as Paint.Align.LEFT
                }

                // This centres the baseline vertically. With rowHeight 20 and size 10, the
                // baseline sits 15 below the row top.
                val textYPosition = textPaint.textSize + ((rowHeight - textPaint.textSize) / 2) + pageY

                page!!.canvas.drawText(text, textXPosition, textYPosition, textPaint)

                columnXOffset += columnWidths[column]
            } // for column
        } // for row

        pageYOffset += pageHeight
    }

    fun addImageWithHeader(header: String, bitmap: Bitmap, spacing: Int =  20) {
        // Check if the required dimensions can be accommodated on the current page. ELSE create a new page and add it there!
        val imageHeights = 150f // width = 200f and height = 150f so res is still 4:3!
        // The image is fitted within 200 wide by 150 high.
        val scaledBitmap = scaleImage(bitmap, imageHeights, 200f) // 4:3 for the image
        val headerHeight = getTextHeight(header, 20, Typeface.BOLD)
        val totalTextHeight = 5 + headerHeight + scaledBitmap.getHeight() + spacing // 5 is the size of the linespace immediately following the header

        if (pageYOffset + totalTextHeight > A4_PAGE_HEIGHT-yMargin) {
            // Cannot accommodate those heights so we need to create a new page and draw into that
            finishPage()
            startNewPage()
        }

        addHeaderText(header)

        val paint = TextPaint()
        page!!.canvas.drawBitmap(scaledBitmap, X_MARGIN, pageYOffset, paint)
        pageYOffset += (scaledBitmap.getHeight() + spacing).toFloat()
    }

    fun addImage(bitmap: Bitmap, alignment: Layout.Alignment? = Layout.Alignment.ALIGN_NORMAL) {
        // The fit box is 722 high by 535 wide. pageYOffset is not advanced and no page-fit test is
        // made, so later content starts at the image's top.
        val scaledBitmap = scaleImage(bitmap, A4_PAGE_HEIGHT-(yMargin*2), A4_PAGE_WIDTH-(X_MARGIN*2))
        val paint = TextPaint()

        if (alignment == Layout.Alignment.ALIGN_CENTER) {
            // Integer division; for a 535-wide image, x = 30.
            val xPosition = ((A4_PAGE_WIDTH - scaledBitmap.getWidth()) / 2).toFloat()
            page!!.canvas.drawBitmap(scaledBitmap, xPosition, pageYOffset, paint)
        }
        else { // Drop to left margin in all other cases!
            page!!.canvas.drawBitmap(scaledBitmap, X_MARGIN, pageYOffset, paint)
        }
    }

    // Scales the bitmap down to fit within reqWidth x reqHeight, keeping its aspect ratio
    private fun scaleImage(bitmap: Bitmap, reqHeight: Float, reqWidth: Float): Bitmap {
        var imageHeight = bitmap.height
        var imageWidth = bitmap.width
        val widthHeightRatio = reqWidth / reqHeight
        val imageRatio = imageWidth.toFloat() / imageHeight

        // Images are only shrunk, never enlarged. For example, 1000x500 into 200x150 becomes
        // 200x100, and 300x600 becomes 75x150. Equal ratios take reqHeight exactly.
        if (imageHeight > reqHeight || imageWidth > reqWidth) {
            if (imageRatio < widthHeightRatio) {
                val otherRatio = reqHeight / imageHeight
                imageWidth = (imageWidth.toFloat() * otherRatio).toInt()
                imageHeight = reqHeight.toInt()
            }
            else {
                val otherRatio = reqWidth / imageWidth
                imageHeight = if (imageRatio > widthHeightRatio) (imageHeight.toFloat() * otherRatio).toInt() else reqHeight.toInt()
                imageWidth = reqWidth.toInt()
            }
        }

        return Bitmap.createScaledBitmap(bitmap, imageWidth, imageHeight, false)
    }
}
