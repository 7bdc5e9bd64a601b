/*
 * Answers a suspended yes/no prompt with true: clicking the dialog button resumes the held
 * continuation, so the waiting coroutine continues.
 */
package com.obranix.ogerfiles.feature.games

import android.content.DialogInterface
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class AskConflictYesListener(private val cont: Continuation<Boolean>) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) = cont.resume(true)
}
