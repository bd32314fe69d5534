/*
 * Restyles the preference row on each bind: clears padding on the row and on the summary's parent,
 * then shows the summary as small gray italic wrapping text, indented 24dp. The parent cast throws
 * unless it is a RelativeLayout.
 */
package com.teltetix.usbdisplay.view.preference

import android.content.Context
import android.graphics.Typeface
import android.text.InputType
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder

class HintPreference(private val context: Context) : Preference(context) {
    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        // Default binding runs first so the styling below overrides it.
        super.onBindViewHolder(holder)
        holder.itemView.setPadding(0, 0, 0, 0)
        val summaryView = holder.findViewById(android.R.id.summary) as TextView
        // 24dp in pixels, rounded: density 2.0 gives 48.5, truncated to 48.
        val padding = (24 * context.resources.displayMetrics.density + 0.5f).toInt()
        summaryView.parent?.also {
            (it as RelativeLayout).setPadding(0, 0, 0, 0)
        }
        summaryView.setTypeface(Typeface.DEFAULT, Typeface.ITALIC)
        summaryView.textSize = 12.0f
        summaryView.isElegantTextHeight = true
        summaryView.inputType = InputType.TYPE_TEXT_FLAG_MULTI_LINE
        summaryView.setTextColor(context.resources.getColor(android.R.color.darker_gray))
        summaryView.setPadding(padding, 0, 0, 0)
        summaryView.setSingleLine(false)
    }
}
