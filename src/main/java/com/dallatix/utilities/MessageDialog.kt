/*
 * newInstance stores all texts and the theme in the arguments Bundle, which the fragment manager
 * keeps across recreation. onCreateDialog builds the AlertDialog from those arguments, and
 * setTarget supplies the button handler.
 */
package com.dallatix.utilities

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

/**
 * Two-button alert whose buttons report to an ErrorMessageDialogHandler.
 */
class MessageDialog : DialogFragment() {

    interface ErrorMessageDialogHandler {
        fun onPositiveButtonClicked()
        fun onNegativeButtonClicked()
    }

    /**
     * The handler is held only in memory. A dialog rebuilt from saved state starts with null, and
     * its buttons do nothing until setTarget is called again.
     */
    private var handler: ErrorMessageDialogHandler? = null

    fun setTarget(handler: ErrorMessageDialogHandler) {
        this.handler = handler
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // This throws when the dialog was created without arguments, that is, not through
        // newInstance.
        val args = requireArguments()
        // A theme of 0 makes the builder fall back to the context's alert dialog theme.
        return AlertDialog.Builder(requireContext(), args.getInt(THEME))
            .setTitle(args.getString(TITLE))
            .setMessage(args.getString(MESSAGE))
            .setPositiveButton(args.getString(POSITIVE)) { _, _ -> handler?.onPositiveButtonClicked() }
            .setNegativeButton(args.getString(NEGATIVE)) { _, _ -> handler?.onNegativeButtonClicked() }
            .create()
    }

    companion object {
        private const val TITLE = "title"
        private const val MESSAGE = "message"
        private const val POSITIVE = "positive"
        private const val NEGATIVE = "negative"
        private const val THEME = "theme"

        fun newInstance(title: String, message: String, positive: String, negative: String, theme: Int): MessageDialog =
            MessageDialog().apply {
                arguments = Bundle().apply {
                    putString(TITLE, title)
                    putString(MESSAGE, message)
                    putString(POSITIVE, positive)
                    putString(NEGATIVE, negative)
                    putInt(THEME, theme)
                }
            }
    }
}
