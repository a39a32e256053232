/*
 * Offers two print modes that each open the camera screen, and on early visits runs a two-step
 * guided tour over those modes. onCreate sets the layout and status bar, then initView picks the
 * tour step from two stored preference flags, and initListener wires the buttons. Dismissing the
 * first step removes it, starts the second and stores the first flag. Dismissing the second stores
 * its own flag. Both steps keep their running guide in tourGuideSourch, which the dismiss handlers
 * use to remove it.
 */
package com.landarix.mprinter.ui.print

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.landarix.mprinter.App
import com.landarix.mprinter.R
import com.landarix.mprinter.extensions.put
import com.landarix.mprinter.ui.BaseActivity
import com.landarix.mprinter.ui.print.scan.CameraActivity
import com.landarix.mprinter.utils.StatusBarUtils
import tourguide.tourguide.Overlay
import tourguide.tourguide.TourGuide

class PrintTypeActivity : BaseActivity() {

    /**
     * Holds the guide from the latest playOn call; it is assigned before its overlay can be
     * clicked, so the handlers never read it uninitialised.
     */
    private lateinit var tourGuideSourch: TourGuide

    companion object {
        fun start(context: Context) {
            val intent = Intent(context, PrintTypeActivity::class.java)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photo_type)
        StatusBarUtils.immersiveStatusBar(this, null, 0f)
        initView()
        initListener()
    }

    private fun initView() {
        findViewById<TextView>(R.id.tv_title).text = resources.getString(R.string.photo_search)

        // Show the search guide first, then the original-print guide once the first has been seen
        if (!App.instance.preferences.getBoolean("PHOTHSEARCH_SEARCH", false)) {
            initGuide()
        } else if (!App.instance.preferences.getBoolean("PHOTHSEARCH_ORIGINAL", false)) {
            initGuide2()
        }
    }

    private fun initListener() {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }

        // Both options open CameraActivity; they differ only in the extra "ORIGINAL_PRINT_TYPE"
        // argument passed by the second.
        findViewById<LinearLayout>(R.id.searchExamPrintLayout).setOnClickListener {
            CameraActivity.toCameraActivity(this)
        }

        findViewById<LinearLayout>(R.id.originalPhotoPrintLayout).setOnClickListener {
            CameraActivity.toCameraActivity(this, "ORIGINAL_PRINT_TYPE")
        }
    }

    private fun initGuide() {
        // With clicks disabled on the overlay and through its hole, the highlighted view takes no
        // tap, so the overlay listener below is the only way to move past this step.
        val guide: TourGuide = TourGuide.create(this) {
            technique = TourGuide.Technique.CLICK
            toolTip {
                shadow { false }
                customView = LayoutInflater.from(baseContext).inflate(R.layout.tips_psactivity_search, null) as ViewGroup
                gravity { Gravity.TOP }
            }
            overlay {
                disableClick { true }
                disableClickThroughHole { true }
                style { Overlay.Style.CIRCLE }
                topRightDrawable { R.mipmap.top_right }
                bottomLeftDrawable { R.mipmap.bottom_left }
                onClickListener {
                    View.OnClickListener {
                        // cleanUp must run before initGuide2 reassigns tourGuideSourch; reversed,
                        // it would remove the second guide instead. The flag is written last, so
                        // if the app stops before then, this step shows again next time.
                        tourGuideSourch.cleanUp()
                        initGuide2()
                        App.instance.preferences.put("PHOTHSEARCH_SEARCH", true)
                    }
                }
            }
        }
        tourGuideSourch = guide.playOn(findViewById<ImageView>(R.id.searchExamPrintView))
    }

    /**
     * Reached either from initView when only the search flag is set, or from the first step's
     * dismissal.
     */
    fun initGuide2() {
        val guide: TourGuide = TourGuide.create(this) {
            technique = TourGuide.Technique.CLICK
            toolTip {
                shadow { false }
                customView = LayoutInflater.from(baseContext).inflate(R.layout.tips_psactivity_original, null) as ViewGroup
                gravity { Gravity.TOP }
            }
            overlay {
                disableClick { true }
                disableClickThroughHole { true }
                style { Overlay.Style.CIRCLE }
                topRightDrawable { R.mipmap.top_right }
                bottomLeftDrawable { R.mipmap.bottom_left }
                onClickListener {
                    View.OnClickListener {
                        tourGuideSourch.cleanUp()
                        // Once this is stored, both flags are true and initView starts no guide.
                        App.instance.preferences.put("PHOTHSEARCH_ORIGINAL", true)
                    }
                }
            }
        }

        tourGuideSourch = guide.playOn(findViewById<ImageView>(R.id.originalPhotoPrintView))
    }

}
