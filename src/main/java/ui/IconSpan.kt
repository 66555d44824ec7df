package ui

import android.content.Context
import android.text.style.ImageSpan

/**
 * An icon drawn in a text in place of one character: the drawable resource, aligned as
 * ImageSpan's verticalAlignment says (2 = centred).
 */
class IconSpan(context: Context, drawableRes: Int, verticalAlignment: Int) :
    ImageSpan(context, drawableRes, verticalAlignment)
