/*
 * Builds the full-screen camera scanner screen in code with Anko and exposes its interactive views
 * as fields for the hosting activity to wire up. A single RelativeLayout stacks the camera surface
 * underneath the overlays, because children added later are drawn on top. The overlays are a
 * centred barcode frame with its hint, a top hint, a close button, a bottom row of shutter, flash
 * and last-photo thumbnail, and two mode-switch buttons that share one corner.
 */
package com.landeria.app.scan

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.support.v7.widget.CardView
import android.view.Gravity
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.velvinex.app.base.BaseActivity
import com.landeria.app.R
import com.landeria.app.utils.MZLayout
import com.landeria.app.utils.fillParent
import com.landeria.app.utils.bold
import com.landeria.app.utils.semiBold
import com.landeria.app.utils.c
import com.landeria.app.utils.gone

import group.infotech.drawable.dsl.Corners
import group.infotech.drawable.dsl.Stroke
import group.infotech.drawable.dsl.solidColor

import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.above
import org.jetbrains.anko.alignParentBottom
import org.jetbrains.anko.alignParentLeft
import org.jetbrains.anko.alignParentRight
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.centerHorizontally
import org.jetbrains.anko.centerInParent
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageButton
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.leftOf
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.surfaceView
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

/**
 * Only createView assigns the view references, so it must run before any of them is read.
 */
class ScannerUI : AnkoComponent<BaseActivity> {

    /**
     * Like every lateinit field here, reading this before createView runs throws
     * UninitializedPropertyAccessException.
     */
    lateinit var cameraView: SurfaceView
    lateinit var barcodeScanView: ImageView
    lateinit var barcodeGuideTextView: TextView
    lateinit var scanGuideTextView: TextView
    lateinit var closeButton: ImageButton
    lateinit var shutterButton: ImageButton
    /**
     * The OCR and barcode switch buttons are created hidden and placed at the same bottom-right
     * spot, so whichever one the caller shows appears there.
     */
    lateinit var switchToOCRButton: ViewGroup
    lateinit var switchToBarcodeButton: ViewGroup
    lateinit var choosePhotoView: ViewGroup
    /**
     * The caller fills this thumbnail; createView only sets its crop scaling and never loads an
     * image.
     */
    lateinit var lastPhotoView: ImageView
    lateinit var flashButton: ImageButton

    /**
     * Views that later siblings position against are created first and given generated ids, since
     * RelativeLayout rules such as above and leftOf refer to ids.
     */
    override fun createView(ui: AnkoContext<BaseActivity>): View {
        return with(ui) {
            relativeLayout {
                fillParent()
                backgroundColor = Color.BLACK

                // Added first so it fills the screen behind all later overlays.
                cameraView = surfaceView {
                    layoutParams = RelativeLayout.LayoutParams(matchParent, matchParent)
                }

                barcodeScanView = imageView {
                    // A generated id is required because barcodeGuideTextView uses
                    // above(barcodeScanView), and a rule against a view with no id cannot be
                    // resolved.
                    id = View.generateViewId()
                    imageResource = R.drawable.graphic_barcode_scan
                }.lparams(wrapContent, wrapContent) {
                    centerInParent()
                }

                barcodeGuideTextView = textView {
                    typeface = bold
                    textSize = 17.3f
                    textColor = c(R.color.white)
                    alpha = 0.7f
                    setText(R.string.tap_barcode_to_focus)
                }.lparams(wrapContent, wrapContent) {
                    // Sits 14dp above the centred barcode frame, so it moves with that frame on
                    // any screen size.
                    above(barcodeScanView)
                    centerHorizontally()
                    bottomMargin = dip(14)
                }

                // With no vertical rule it lies against the top edge, 40dp down, as the hint for
                // the ingredient scan.
                scanGuideTextView = textView {
                    typeface = bold
                    textSize = 17.3f
                    textColor = c(R.color.white)
                    alpha = 0.7f
                    setText(R.string.tap_scan_ingredients)
                }.lparams(wrapContent, wrapContent) {
                    centerHorizontally()
                    topMargin = dip(40)
                }

                // With no alignment rules it rests in the top-left corner, 31dp from the top and
                // 15dp from the left.
                closeButton = imageButton {
                    // Clearing the background drops the default button chrome, so only the icon
                    // shows.
                    background = null
                    imageResource = R.drawable.icon_white_close
                }.lparams(wrapContent, wrapContent) {
                    topMargin = dip(31)
                    leftMargin = dip(15)
                }

                shutterButton = imageButton {
                    // Needs an id because flashButton is placed with leftOf(shutterButton).
                    id = View.generateViewId()
                    background = null
                    imageResource = R.drawable.shutter
                }.lparams(wrapContent, wrapContent) {
                    alignParentBottom()
                    centerHorizontally()
                    // Its bottom margin goes through MZLayout.dp, not Anko's dip, unlike most
                    // margins here.
                    bottomMargin = MZLayout.dp(13)
                }

                switchToOCRButton = verticalLayout {
                    gone()
                    gravity = Gravity.CENTER

                    imageView {
                        imageResource = R.drawable.icon_ocr_scan
                    }.lparams(wrapContent, wrapContent)

                    textView {
                        typeface = semiBold
                        textSize = 11.5f
                        textColor = Color.WHITE
                        textAlignment = View.TEXT_ALIGNMENT_CENTER
                        setText(R.string.switch_to_ocr_scan)
                    }.lparams(wrapContent, wrapContent) {
                        topMargin = dip(2)
                    }
                }.lparams(dip(80), wrapContent) {
                    alignParentRight()
                    alignParentBottom()
                    bottomMargin = dip(26)
                    rightMargin = dip(26)
                }

                switchToBarcodeButton = verticalLayout {
                    gone()
                    gravity = Gravity.CENTER

                    imageView {
                        imageResource = R.drawable.icon_barcode_scan
                    }.lparams(wrapContent, wrapContent)

                    textView {
                        typeface = semiBold
                        textSize = 11.5f
                        textColor = Color.WHITE
                        textAlignment = View.TEXT_ALIGNMENT_CENTER
                        setText(R.string.switch_to_barcode_scan)
                    }.lparams(wrapContent, wrapContent) {
                        topMargin = dip(2)
                    }
                }.lparams(dip(80), wrapContent) {
                    alignParentRight()
                    alignParentBottom()
                    bottomMargin = dip(26)
                    rightMargin = dip(26)
                }

                choosePhotoView = relativeLayout {
                    // The CardView's 10dp radius clips the thumbnail's corners to match the
                    // frame's rounded corners.
                    ankoView({ CardView(it) }, theme = 0) {
                        radius = dip(10).toFloat()

                        lastPhotoView = imageView {
                            scaleType = ImageView.ScaleType.CENTER_CROP
                        }
                    }.lparams(dip(38), dip(38)) {
                        centerInParent()
                    }

                    // Grey rounded frame with a thin white border around the last photo
                    background = GradientDrawable().apply {
                        gradientType = GradientDrawable.LINEAR_GRADIENT
                        shape = GradientDrawable.RECTANGLE
                        solidColor = c(R.color.grey_b4)
                        val stroke = Stroke()
                        stroke.color = Color.WHITE
                        stroke.width = dip(1)
                        setStroke(stroke.width, stroke.color, stroke.dashWidth, stroke.dashGap)
                        val corners = Corners(0f)
                        setCornerRadius(0f)
                        // This call follows setCornerRadius(0f), so the frame's final corner
                        // radius is 10dp, the same as the card's.
                        setCornerRadius(dip(10).toFloat())
                        if (corners.topLeft != 0f || corners.topRight != 0f || corners.bottomLeft != 0f
                                || corners.bottomRight != 0f) {
                            setCornerRadii(floatArrayOf(corners.topLeft, corners.topLeft, corners.topRight,
                                    corners.topRight, corners.bottomRight, corners.bottomRight,
                                    corners.bottomLeft, corners.bottomLeft))
                        }
                    }
                }.lparams(dip(40), dip(40)) {
                    alignParentLeft()
                    alignParentBottom()
                    bottomMargin = dip(38)
                    leftMargin = dip(28)
                }

                flashButton = imageButton {
                    background = null
                    imageResource = R.drawable.icon_white_flash
                }.lparams(wrapContent, wrapContent) {
                    alignParentBottom()
                    leftOf(shutterButton)
                    // Sitting just to the left of the shutter, it uses a 30dp bottom margin
                    // against the shutter's 13dp, so the two bottom edges are not aligned.
                    bottomMargin = MZLayout.dp(30)
                }
            }
        }
    }
}
