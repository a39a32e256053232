// Stand-in for LDialog's custom dialogs (top.limuyang2.customldialog): an iOS-style message box
// with a title, a message and up to two buttons; a button runs its listener and closes the box.
// Its view is built in code.
package top.limuyang2.customldialog

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.support.v4.app.FragmentManager
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import top.limuyang2.ldialog.base.BaseLDialog
import top.limuyang2.ldialog.base.ViewHandlerListener

class IOSMsgDialog : BaseLDialog<IOSMsgDialog>() {
    private var mTitle: String? = null
    private var mMessage: String? = null
    private var mNegativeText: String? = null
    private var mNegativeListener: View.OnClickListener? = null
    private var mNegativeColor: Int = DEFAULT_BUTTON_COLOR
    private var mPositiveText: String? = null
    private var mPositiveListener: View.OnClickListener? = null
    private var mPositiveColor: Int = DEFAULT_BUTTON_COLOR

    init {
        setWidthScale(0.7f)
        setTransparentBackground(true)
    }

    fun setTitle(title: String?): IOSMsgDialog {
        mTitle = title
        return this
    }

    fun setMessage(message: String?): IOSMsgDialog {
        mMessage = message
        return this
    }

    @JvmOverloads
    fun setNegativeButton(text: String?, listener: View.OnClickListener? = null, color: Int = DEFAULT_BUTTON_COLOR): IOSMsgDialog {
        mNegativeText = text
        mNegativeListener = listener
        mNegativeColor = color
        return this
    }

    @JvmOverloads
    fun setPositiveButton(text: String?, listener: View.OnClickListener? = null, color: Int = DEFAULT_BUTTON_COLOR): IOSMsgDialog {
        mPositiveText = text
        mPositiveListener = listener
        mPositiveColor = color
        return this
    }

    /** Its texts and listeners are set in code: recreated by the system, it closes instead. */
    override val closesWhenRecreated: Boolean = true

    override fun layoutRes(): Int = 0

    override fun viewHandler(): ViewHandlerListener? = null

    override fun layoutView(): View? {
        val context = requireContext()
        val dp = context.resources.displayMetrics.density
        val root = LinearLayout(context)
        root.orientation = LinearLayout.VERTICAL
        root.background = GradientDrawable().apply {
            setColor(Color.WHITE)
            cornerRadius = 12 * dp
        }
        val pad = (16 * dp).toInt()
        if (!TextUtils.isEmpty(mTitle)) {
            root.addView(TextView(context).apply {
                text = mTitle
                setTextColor(Color.BLACK)
                textSize = 17f
                typeface = Typeface.DEFAULT_BOLD
                gravity = Gravity.CENTER
                setPadding(pad, pad, pad, 0)
            })
        }
        root.addView(TextView(context).apply {
            text = mMessage
            setTextColor(Color.DKGRAY)
            textSize = 15f
            gravity = Gravity.CENTER
            setPadding(pad, pad, pad, pad)
        })
        root.addView(View(context).apply {
            setBackgroundColor(DIVIDER_COLOR)
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.max(1, dp.toInt())))
        val buttons = LinearLayout(context)
        buttons.orientation = LinearLayout.HORIZONTAL
        val buttonHeight = (44 * dp).toInt()
        if (mNegativeText != null) {
            buttons.addView(button(mNegativeText!!, mNegativeColor, mNegativeListener),
                    LinearLayout.LayoutParams(0, buttonHeight, 1f))
        }
        if (mNegativeText != null && mPositiveText != null) {
            buttons.addView(View(context).apply { setBackgroundColor(DIVIDER_COLOR) },
                    LinearLayout.LayoutParams(Math.max(1, dp.toInt()), buttonHeight))
        }
        if (mPositiveText != null) {
            buttons.addView(button(mPositiveText!!, mPositiveColor, mPositiveListener),
                    LinearLayout.LayoutParams(0, buttonHeight, 1f))
        }
        root.addView(buttons, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        return root
    }

    private fun button(label: String, color: Int, listener: View.OnClickListener?): TextView {
        return TextView(requireContext()).apply {
            text = label
            setTextColor(color)
            textSize = 16f
            gravity = Gravity.CENTER
            isClickable = true
            setOnClickListener { v ->
                listener?.onClick(v)
                dismissAllowingStateLoss()
            }
        }
    }

    companion object {
        private val DEFAULT_BUTTON_COLOR = Color.parseColor("#007AFF")
        private val DIVIDER_COLOR = Color.parseColor("#DDDDDD")

        @JvmStatic
        fun init(fragmentManager: FragmentManager): IOSMsgDialog {
            return IOSMsgDialog().setFragmentManager(fragmentManager)
        }
    }
}
