// Stand-in for LDialog (top.limuyang2.ldialog): told when a dialog closes, however it closes.
package top.limuyang2.ldialog.base

import android.content.DialogInterface

abstract class OnDialogDismissListener : DialogInterface.OnDismissListener
