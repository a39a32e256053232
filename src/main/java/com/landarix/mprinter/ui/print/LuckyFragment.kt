/*
 * Runs a daily fortune-stick draw: the radio group picks a category, and a tap on the tube or a
 * strong accelerometer reading calls shake(), which allows one draw per category per day using a
 * timestamp stored in default shared preferences under the category key. After the sound and the
 * tube wobble (ShakeAnimation), drawCuts flies the stick up and drops it. Then showUpDivination
 * picks a random matching entry from a JSON asset and shows it in a full-screen popup with an
 * unrolling reel; its button opens StickerFragment with the entry's deSign and closes this screen.
 * isShaking blocks new draws from the start of the wobble until reset() runs, either when the
 * popup is dismissed or when no entry matches.
 */
package com.landarix.mprinter.ui.print

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.AudioManager
import android.media.SoundPool
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.Transformation
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.ToastUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.landarix.mprinter.R
import com.landarix.mprinter.extensions.get
import com.landarix.mprinter.extensions.put
import com.landarix.mprinter.ui.BackAbleActivity
import com.landarix.mprinter.ui.BaseFragment
import com.landarix.mprinter.ui.print.Sticker.StickerFragment

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.util.ArrayList

import kotlin.math.sin

class LuckyFragment : BaseFragment() {

    /**
     * Set true when the tube animation starts and cleared only in reset() and the popup's dismiss
     * listener, so taps and shake events during a draw are ignored.
     */
    private var isShaking = false

    /**
     * The stick view; reset() replaces it with a fresh ImageView after every draw, so it must be
     * re-read from this field rather than cached.
     */
    private var qian: ImageView? = null

    private var manager: SensorManager? = null
    internal var listener: SensorEventListener? = null

    private var window: PopupWindow? = null

    private var fromAsset: Typeface? = null

    /**
     * 24 * 3600 * 1000 = 86,400,000 ms, the minimum gap between two draws of the same category.
     */
    val A_DAY = 24 * 3600 * 1000L

    /**
     * These values are both the selected category and the shared-preference keys holding each
     * category's last draw time.
     */
    private val TYPE_EXAM = "type_exam"
    private val TYPE_EMOTION = "type_enmo"
    private val TYPE_WORK = "type_work"

    private var type = ""

    /**
     * Holds the SoundPool load id until loading completes, then the stream id returned by play().
     */
    private var soundID = -1

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_lucky, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.tv_title).setText(R.string.print_lucky)

        view.findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }

        qian = view.findViewById(R.id.qian_view)

        type = TYPE_EMOTION

        view.findViewById<RadioButton>(R.id.rb_emotion).isChecked = true

        view.findViewById<RadioGroup>(R.id.rg_lucky).setOnCheckedChangeListener { _, checkId ->
            when (checkId) {
                R.id.rb_emotion -> type = TYPE_EMOTION
                R.id.rb_exam -> type = TYPE_EXAM
                R.id.rb_work -> type = TYPE_WORK
            }
        }


        view.findViewById<ImageView>(R.id.qian_tong).let {
            it.setOnClickListener {
                shake()
            }
        }


        initSensor()
    }

    private fun shake() {

        if (isShaking) return

        if (TextUtils.isEmpty(type)) Toast.makeText(activity, getText(R.string.lucky_tips_1), Toast.LENGTH_SHORT).show()

        // one draw per category per day
        var time = PreferenceManager
                .getDefaultSharedPreferences(context!!)
                .get(type, Long::class.java, 0L)!!

        // The stored default of 0 makes the gap huge, so a first draw passes. A draw 10 hours ago
        // gives 36,000,000 ≤ 86,400,000 and is refused.
        if (System.currentTimeMillis() - time <= A_DAY) {
            ToastUtils.showLong(R.string.lucky_tips_2)
            return
        }

        // The timestamp is written before the animation starts, so further sensor events that
        // arrive before isShaking turns true are stopped by the daily check.
        PreferenceManager
                .getDefaultSharedPreferences(context!!)
                .put(type, System.currentTimeMillis())

        playSoundEffect()


        // The same ShakeAnimation instance is returned on every call, so each call's settings and
        // listener replace the previous ones.
        val anim = ShakeAnimation.getCustomRotateAnim()
        anim.duration = 1000
        anim.repeatCount = 0
        anim.interpolator = LinearInterpolator()
        anim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
                isShaking = true
            }

            override fun onAnimationEnd(animation: Animation) {
                // Control passes to the stick animation chain, which ends in showUpDivination.
                drawCuts()
            }

            override fun onAnimationRepeat(animation: Animation) {

            }
        })

        (view!!.findViewById<ImageView>(R.id.qian_tong)).let {
            it.startAnimation(anim)
        }


    }

    private fun drawCuts() {

        qian?.visibility = View.VISIBLE

        val height = ConvertUtils.dp2px(240f)

        // The stick rises 240 dp over one second after a 300 ms delay; the end action runs on the
        // UI thread possibly after the fragment's view is gone, hence the null check below.
        qian!!.animate().yBy(-height.toFloat()).setDuration(1000).setStartDelay(300).withEndAction {


            if (view == null) return@withEndAction

            val params = qian?.layoutParams as FrameLayout.LayoutParams

            // Removing and re-adding without an index appends the stick as the last child of the
            // tube frame, so it is drawn above the tube while it falls.
            view!!.findViewById<FrameLayout>(R.id.tong).removeView(qian)

            view!!.findViewById<FrameLayout>(R.id.tong).addView(qian, params)


            val showHeight = ConvertUtils.dp2px(400f)

            // Spins to 810 degrees while dropping 400 dp over 1.5 s, then waits 500 ms before
            // showing the result.
            qian!!.animate().rotation(720 + 90f).yBy(showHeight.toFloat()).setDuration(1500).withEndAction { qian?.postDelayed({ showUpDivination() }, 500) }.start()

        }.start()

    }

    private fun reset() {
        // The old stick is removed, and a new centered one is inserted at index 0, behind the
        // tube. The next draw then starts from inside the tube with no leftover translation or
        // rotation.
        view!!.findViewById<FrameLayout>(R.id.tong).removeView(qian)
        qian = ImageView(context)
        val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.gravity = Gravity.CENTER
        qian!!.setImageResource(R.mipmap.chouqian02)
        view!!.findViewById<FrameLayout>(R.id.tong).addView(qian, 0, params)
        view!!.findViewById<FrameLayout>(R.id.tong).postInvalidate()
        isShaking = false
    }

    internal fun showUpDivination() {

        // Null means the asset held no entry for the current category; the screen is reset so the
        // user is not left locked out by isShaking.
        val divinationBean = getDivination()

        if (divinationBean == null) {
            isShaking = false
            reset()
            return
        }

        // Keeps at most one popup; a previous one is dismissed before a new one is built.
        if (window != null) {
            window!!.dismiss()
            window = null
        }

        window = PopupWindow(ScreenUtils.getScreenWidth(), ScreenUtils.getScreenHeight())

        val contentView = View.inflate(context, R.layout.layout_reel, null) as ViewGroup

        window!!.contentView = contentView

        val root = contentView.findViewById<RelativeLayout>(R.id.content)

        // The font is loaded from assets once and reused for later popups.
        if (fromAsset == null) fromAsset = Typeface.createFromAsset(activity!!.assets, "fangzhengdier.ttf")

        val typee = contentView.findViewById<TextView>(R.id.type)

        typee.typeface = fromAsset
        typee.text = divinationBean.type


        val title = contentView.findViewById<TextView>(R.id.title)

        title.typeface = fromAsset
        // split the verse into two lines at the first full-width comma
        title.text = "  " +
                divinationBean.title
                        .substring(0, divinationBean.title.indexOf("，") + 1) + "\n" +
                "  " +
                divinationBean.title
                        .substring(divinationBean.title.indexOf("，") + 1, divinationBean.title.length) + "。"

        contentView.findViewById<Button>(R.id.button).setOnClickListener { _ ->

            window!!.dismiss()

            startActivity(BackAbleActivity.newIntent(
                    StickerFragment::class.java,
                    StickerFragment.newBundle(divinationBean.deSign)))

            finish()
        }

        // A partly transparent black background dims the screen behind the reel.
        window!!.setBackgroundDrawable(ColorDrawable(Color.parseColor("#A1000000")))
        window!!.showAtLocation(activity!!.window.decorView, Gravity.START or Gravity.TOP, 0, 0)

        spreadReel(root)

        // Every way the popup closes, whether by the button or by an outside touch, goes through
        // here to unlock new draws.
        window!!.setOnDismissListener {
            isShaking = false
            reset()
        }

    }

    private fun spreadReel(content: View?) {

        val bitmap = BitmapFactory.decodeResource(resources, R.mipmap.shenz_middle)

        val width = bitmap.width

        // The reel image becomes the view's background, and its width grows from zero to the
        // bitmap's pixel width.
        content!!.background = BitmapDrawable(resources, bitmap)

        // Width follows elapsed time: at 500 ms of the 1000 ms animation the view is half the
        // bitmap width. The animator is used only as a timer for these updates.
        content.animate().setUpdateListener { content.layoutParams.apply { this.width = (it.currentPlayTime / 1000f * width).toInt() }.also { content.layoutParams = it } }.setDuration(1000).start()

    }

    override fun onBackPressed(): Boolean {
        return super.onBackPressed()
    }


    private fun initSensor() {
        manager = activity!!.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        if (manager != null) {
            listener = object : SensorEventListener {
                override fun onSensorChanged(event: SensorEvent) {
                    val sensor = event.sensor
                    val sensorType = sensor.type
                    val values = event.values
                    if (sensorType == Sensor.TYPE_ACCELEROMETER) {
                        Log.d("sensor x ", "============ values[0] = " + values[0])
                        Log.d("sensor y ", "============ values[1] = " + values[1])
                        Log.d("sensor z ", "============ values[2] = " + values[2])
                        // Accelerometer values are in m/s² and include gravity (about 9.8), so a
                        // resting phone stays under 12 on every axis and only a jolt crosses it.
                        val medumValue = 12
                        if (Math.abs(values[0]) > medumValue || Math.abs(values[1]) > medumValue || Math.abs(values[2]) > medumValue) {
                            //摇一摇后要做的动作
                            shake()

                        }
                    }

                }

                override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
            }
            // The listener is unregistered in onPause and registered again in onResume.
            manager!!.registerListener(listener, manager!!.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL)
        }
    }

    private fun playSoundEffect() {
        // A new SoundPool is created for each draw; the clip plays once at 60% volume as soon as
        // loading completes.
        val soundPool = SoundPool(5, AudioManager.STREAM_MUSIC, 5);
        soundID = soundPool.load(context, R.raw.shake_sound, Int.MAX_VALUE);
        soundPool.setOnLoadCompleteListener { _, _, _ ->
            soundID = soundPool.play(soundID, 0.6f, 0.6f, 1, 0, 1f)
        }
    }

    /**
     * Parses the asset as a JSON array of DivinationBean with Gson; an IOException while opening
     * or reading gives an empty list.
     */
    fun getDivination(fileName: String): List<DivinationBean> {
        val bf: BufferedReader
        try {
            val assetManager = context!!.assets
            bf = BufferedReader(InputStreamReader(
                    assetManager.open(fileName)))

            val json = Gson()
            return json.fromJson(bf, object : TypeToken<List<DivinationBean>>() {

            }.type)

        } catch (e: IOException) {
            e.printStackTrace()
            return ArrayList()
        }

    }

    /**
     * Filters by category (emotion → genres 1, exam → 0, work → 2). An empty file, no matching
     * genre or an unknown type yields null.
     */
    private fun getDivination(): DivinationBean? {

        val divinations = ArrayList<DivinationBean>()

        val dds = getDivination("divination.json")

        if (type == TYPE_EMOTION) {


            for (dd in dds) if (dd.genres == 1) divinations.add(dd)

        } else if (type == TYPE_EXAM) {


            for (dd in dds) if (dd.genres == 0) divinations.add(dd)

        } else if (type == TYPE_WORK) {


            for (dd in dds) if (dd.genres == 2) divinations.add(dd)

        }


        if (divinations.isEmpty()) {
            return null
        }

        // Math.random() is in [0, 1), so the index is 0..size-1; for size 5, 0.99 × 5 = 4.95
        // truncates to 4.
        val index = (Math.random() * divinations.size).toInt()

        return divinations[index]

    }

    /**
     * A rotation-only animation that wobbles the view around its own center.
     */
    class ShakeAnimation : Animation() {

        private var mWidth: Int = 0
        private var mHeight: Int = 0


        /**
         * Saves the view's size so applyTransformation can pivot at its middle.
         */
        override fun initialize(width: Int, height: Int, parentWidth: Int, parentHeight: Int) {
            mWidth = width
            mHeight = height
            super.initialize(width, height, parentWidth, parentHeight)
        }

        override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
            // The angle is 12·sin(8π·t) degrees: four full swings between −12° and +12° over the
            // run, for example +12° at t = 1/16 and 0° at t = 1.
            t.matrix.setRotate((sin(interpolatedTime * Math.PI * 8) * 12).toFloat(),
                    (mWidth / 2).toFloat(),
                    (mHeight / 2).toFloat())
            super.applyTransformation(interpolatedTime, t)
        }

        companion object {

            private var rotateAnim = ShakeAnimation()

            fun getCustomRotateAnim(): ShakeAnimation {
                return rotateAnim
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Re-registers after onPause removed the listener, so shake detection works only while the
        // fragment is resumed.
        manager?.registerListener(listener, manager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL)
    }

    override fun onPause() {
        super.onPause()
        manager?.unregisterListener(listener)
    }

    override fun onDestroy() {
        super.onDestroy()
        manager?.unregisterListener(listener)
    }

    /**
     * Gson fills these fields from JSON keys of the same names. The genres default of -1 matches
     * none of the category filters.
     */
    class DivinationBean{
        var title = ""
        var deSign = ""
        var type = ""
        var genres = -1
    }

}
