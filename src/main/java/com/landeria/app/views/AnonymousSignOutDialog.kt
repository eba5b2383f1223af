/*
 * A title-less, non-cancelable dialog whose layout is built in code with Anko. It stacks a
 * graphic, a description, a yes button, a note, and a no-thanks button. DialogType chooses the
 * description text and its side margins, and KEEP_POINTS adds a second note at the bottom. Button
 * clicks are emitted on two PublishSubjects, and the dialog itself does not act on them. Callers
 * subscribe to decide what each answer does.
 */
package com.landeria.app.views

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.Window
import android.widget.LinearLayout
import com.landeria.app.R
import com.landeria.app.utils.c
import com.landeria.app.utils.click
import com.landeria.app.utils.d
import com.landeria.app.utils.regular
import com.landeria.app.utils.semiBold
import com.landeria.app.utils.s
import com.landeria.app.utils.actionButton
import io.reactivex.subjects.PublishSubject
import org.jetbrains.anko.UI
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalMargin
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

class AnonymousSignOutDialog(context: Context, val dialogType: DialogType = DialogType.CREATE_ACCOUNT) : Dialog(context) {

    /**
     * A PublishSubject only reaches observers subscribed at the time of the click, so a click made
     * before subscribing is lost. It emits the clicked view.
     */
    val yesButtonOnClick: PublishSubject<View> = PublishSubject.create()
    val noButtonOnClick: PublishSubject<View> = PublishSubject.create()

    enum class DialogType {
        CREATE_ACCOUNT,
        KEEP_POINTS
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Window features must be requested before setContentView, otherwise the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(init())
        // Back presses and outside touches cannot close the dialog, so the user leaves it only
        // through the two buttons handled by subscribers.
        this.setCancelable(false)
        // A transparent decor lets the shape drawable set on the root layout define the visible
        // outline.
        window.decorView.setBackgroundResource(android.R.color.transparent)
    }

    /**
     * context.UI builds the tree inside an AnkoContext, and .view returns the root vertical layout
     * used as the content view.
     */
    private fun init() = context.UI {
        verticalLayout {
            layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent)
            background = d(R.drawable._shape_anonymous_sign_out_dialog)
            setPadding(dip(24), dip(37), dip(24), dip(29))
            imageView(R.drawable.graphic_anonymous_popup).lparams {
                gravity = Gravity.CENTER_HORIZONTAL
            }
            // CREATE_ACCOUNT shows one description string, and any other type shows the
            // alternative.
            val descriptionRes = if (dialogType == DialogType.CREATE_ACCOUNT) R.string.description_we_noticed_that else R.string.description_would_you_like_to
            textView {
                typeface = regular
                textSize = 13.4f
                textColor = c(R.color.black_26)
                gravity = Gravity.CENTER
                letterSpacing = 0.04f
                setText(descriptionRes)
            }.lparams(wrapContent, wrapContent) {
                topMargin = dip(18)
                // The horizontal margin narrows the description only in the CREATE_ACCOUNT layout.
                if (dialogType == DialogType.CREATE_ACCOUNT) {
                    horizontalMargin = dip(25)
                }
            }
            actionButton(R.string.dialog_yes).apply {
                click {
                    yesButtonOnClick.onNext(it)
                }
            }.lparams(matchParent) {
                topMargin = dip(19)
            }
            textView {
                typeface = regular
                textSize = 11.5f
                textColor = c(R.color.grey_b4)
                gravity = Gravity.CENTER
                letterSpacing = 0.04f
                setText(R.string.description_migrate_to_your_new_account)
            }.lparams(wrapContent, wrapContent) {
                topMargin = dip(9.8f)
            }
            // A theme of 0 builds the button with the dialog's context without wrapping it in
            // another theme.
            ankoView({ OSButton(it, OSButton.ButtonType.normal) }, theme = 0) {
                text = s(R.string.nothanks)
                click {
                    noButtonOnClick.onNext(it)
                }
                titleView.apply {
                    typeface = semiBold
                    textSize = 16.0f
                }
            }.lparams(matchParent) {
                topMargin = dip(19.2f)
            }
            // Only KEEP_POINTS appends this final note below the no-thanks button.
            if (dialogType == DialogType.KEEP_POINTS) {
                textView {
                    typeface = regular
                    textSize = 11.5f
                    textColor = c(R.color.grey_b4)
                    gravity = Gravity.CENTER
                    letterSpacing = 0.04f
                    setText(R.string.description_start_as_new_account)
                }.lparams(wrapContent, wrapContent) {
                    topMargin = dip(9.8f)
                }
            }

        }
    }.view
}
