package com.landeria.app.views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.widget.ImageView
import android.widget.RelativeLayout

import io.reactivex.subjects.BehaviorSubject

/**
 * A photo box that shows the placeholder until a picture is set. haveContent starts with false,
 * so a combineLatest over it emits before any picture is chosen.
 */
class ImageUploadPreviewBox(context: Context, placeholder: Drawable?) : RelativeLayout(context) {

    val haveContent: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(false)

    private var image: Bitmap? = null
    val content: Bitmap?
        get() = image

    private val imageView = ImageView(context).apply {
        adjustViewBounds = true
        setImageDrawable(placeholder)
    }

    init {
        addView(imageView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    fun setContent(bitmap: Bitmap) {
        image = bitmap
        imageView.setImageBitmap(bitmap)
        haveContent.onNext(true)
    }
}
