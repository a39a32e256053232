// Stand-in for LDialog (top.limuyang2.ldialog): a DialogFragment configured by chained setters
// (layout, width as a share of the screen, gravity, animation, background, outside-touch
// cancelling, dismiss listener, an EditText to focus with the keyboard). Subclasses give the
// content (layoutRes or layoutView) and a ViewHandlerListener that binds it.
package top.limuyang2.ldialog.base

import android.content.Context
import android.content.DialogInterface
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentManager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager

@Suppress("UNCHECKED_CAST")
abstract class BaseLDialog<T : BaseLDialog<T>> : DialogFragment() {
    private var mFragmentManager: FragmentManager? = null
    protected var mLayoutRes: Int = 0
    private var mWidthScale: Float = 0f
    private var mKeepWidthScale: Boolean = false
    private var mGravity: Int = Gravity.CENTER
    private var mAnimStyle: Int = 0
    private var mCancelableOutside: Boolean = true
    private var mBackgroundDrawableRes: Int = 0
    private var mTransparentBackground: Boolean = false
    private var mDismissListener: OnDialogDismissListener? = null
    private var mNeedKeyboardViewId: Int = 0

    init {
        setStyle(DialogFragment.STYLE_NO_TITLE, 0)
    }

    private var mOrphan = false

    /** true for dialogs whose content depends on listeners set in code, which a recreation loses. */
    protected open val closesWhenRecreated: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mOrphan = savedInstanceState != null && closesWhenRecreated
        // After a recreation the setters' values come back from the saved state.
        savedInstanceState?.getBundle(STATE_KEY)?.let {
            mLayoutRes = it.getInt("layoutRes")
            mWidthScale = it.getFloat("widthScale")
            mKeepWidthScale = it.getBoolean("keepWidthScale")
            mGravity = it.getInt("gravity")
            mAnimStyle = it.getInt("animStyle")
            mCancelableOutside = it.getBoolean("cancelableOutside")
            mBackgroundDrawableRes = it.getInt("backgroundDrawableRes")
            mTransparentBackground = it.getBoolean("transparentBackground")
            mNeedKeyboardViewId = it.getInt("needKeyboardViewId")
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBundle(STATE_KEY, Bundle().apply {
            putInt("layoutRes", mLayoutRes)
            putFloat("widthScale", mWidthScale)
            putBoolean("keepWidthScale", mKeepWidthScale)
            putInt("gravity", mGravity)
            putInt("animStyle", mAnimStyle)
            putBoolean("cancelableOutside", mCancelableOutside)
            putInt("backgroundDrawableRes", mBackgroundDrawableRes)
            putBoolean("transparentBackground", mTransparentBackground)
            putInt("needKeyboardViewId", mNeedKeyboardViewId)
        })
    }

    protected abstract fun layoutRes(): Int

    protected abstract fun layoutView(): View?

    protected abstract fun viewHandler(): ViewHandlerListener?

    /** Runs after the view handler, with the fragment's view in place. */
    protected open fun initView(view: View) {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return layoutView() ?: inflater.inflate(layoutRes(), container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewHandler()?.convertView(ViewHolder(view), this)
        initView(view)
    }

    override fun onStart() {
        super.onStart()
        if (mOrphan) {
            dismissAllowingStateLoss()
            return
        }
        val dialog = dialog ?: return
        val window = dialog.window ?: return
        dialog.setCanceledOnTouchOutside(mCancelableOutside)
        when {
            mBackgroundDrawableRes != 0 -> window.setBackgroundDrawableResource(mBackgroundDrawableRes)
            mTransparentBackground -> window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        val params = window.attributes
        if (mWidthScale > 0f) {
            window.decorView.setPadding(0, 0, 0, 0)
            val metrics = resources.displayMetrics
            var base = metrics.widthPixels
            if (!mKeepWidthScale && resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // In landscape the share is taken of the short side unless asked to keep it.
                base = Math.min(metrics.widthPixels, metrics.heightPixels)
            }
            params.width = (base * mWidthScale).toInt()
        } else {
            params.width = WindowManager.LayoutParams.WRAP_CONTENT
        }
        params.height = WindowManager.LayoutParams.WRAP_CONTENT
        params.gravity = mGravity
        if (mAnimStyle != 0) {
            params.windowAnimations = mAnimStyle
        }
        window.attributes = params
        if (mNeedKeyboardViewId != 0) {
            val edit = view?.findViewById<View>(mNeedKeyboardViewId)
            if (edit != null) {
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
                edit.requestFocus()
                edit.post {
                    val imm = edit.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
                    imm?.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT)
                }
            }
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        mDismissListener?.onDismiss(dialog)
    }

    fun setFragmentManager(fragmentManager: FragmentManager): T {
        mFragmentManager = fragmentManager
        return this as T
    }

    fun setLayoutRes(layoutRes: Int): T {
        mLayoutRes = layoutRes
        return this as T
    }

    /** Dialog width as a share of the screen width (0 keeps the content's own width). */
    fun setWidthScale(scale: Float): T {
        mWidthScale = scale
        return this as T
    }

    fun setKeepWidthScale(keep: Boolean): T {
        mKeepWidthScale = keep
        return this as T
    }

    fun setGravity(gravity: Int): T {
        mGravity = gravity
        return this as T
    }

    fun setAnimStyle(animStyle: Int): T {
        mAnimStyle = animStyle
        return this as T
    }

    fun setCancelableOutside(cancelableOutside: Boolean): T {
        mCancelableOutside = cancelableOutside
        return this as T
    }

    fun setBackgroundDrawableRes(resId: Int): T {
        mBackgroundDrawableRes = resId
        return this as T
    }

    protected fun setTransparentBackground(transparent: Boolean) {
        mTransparentBackground = transparent
    }

    fun setDismissListener(listener: OnDialogDismissListener): T {
        mDismissListener = listener
        return this as T
    }

    /** The EditText with this id gets the focus and the soft keyboard when the dialog shows. */
    fun setNeedKeyboardEditTextId(viewId: Int): T {
        mNeedKeyboardViewId = viewId
        return this as T
    }

    private companion object {
        const val STATE_KEY = "ldialog:config"
    }

    fun show(): T {
        val manager = mFragmentManager ?: throw IllegalStateException("setFragmentManager was not called")
        show(manager, javaClass.simpleName)
        return this as T
    }
}
