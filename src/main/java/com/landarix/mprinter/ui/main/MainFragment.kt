/*
 * Switches the main screen among child fragments with a bottom RadioGroup and can show a tooltip
 * guide over the material tab. onActivityCreated checks the print button, attaches a listener that
 * maps the checked id to an index in mFragments and shows only that fragment, then fills
 * mFragments. On a fresh start it creates the fragments and adds them to the child manager; if a
 * PrintNewFragment already exists there, the existing instances are reused instead. The
 * international build holds two fragments, the other build three.
 */
package com.landarix.mprinter.ui.main

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup
import com.blankj.utilcode.util.FragmentUtils
import com.landarix.mprinter.App
import com.landarix.mprinter.Constant
import com.landarix.mprinter.R
import com.landarix.mprinter.extensions.put
import com.landarix.mprinter.ui.BaseFragment
import com.landarix.mprinter.ui.material.MaterialSquareFragment
import tourguide.tourguide.Overlay
import tourguide.tourguide.TourGuide

class MainFragment : BaseFragment(){

    private lateinit var tourGuideEncyclopedias: TourGuide

    /**
     * 主界面主要三个部分，首个参数作而示首个fragment，值为0
     */
    private var FIRST = 0
    private val SECOND = 1
    private val THIRD = 2

    /**
     * Indexed by FIRST, SECOND and THIRD, so the insertion order below must match those constants;
     * entries are nullable because findFragment can return null.
     */
    private val mFragments = ArrayList<Fragment?>(3)


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_main, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val rbPrint = view!!.findViewById<RadioButton>(R.id.rb_print)
        // This runs before the listener is attached, so it does not call showHide while mFragments
        // is still empty.
        rbPrint.isChecked = true

        //监听底部radiobutton，切换对应的fragment
        view!!.findViewById<RadioGroup>(R.id.rg_main).setOnCheckedChangeListener { _, checkedId ->
            val position: Int
            // For example, rb_user gives 1 and rb_material gives 2; rb_print and any other id fall
            // to 0.
            position = when (checkedId) {
                R.id.rb_user -> SECOND
                R.id.rb_material -> THIRD

                else -> FIRST
            }
            //隐藏其他fragment显示目标
            val target = mFragments[position]!!
            // Shows the target and hides every other fragment in the list.
            FragmentUtils.showHide(target, mFragments)
        }

        //加载每一屏的fragment
        if (Constant.IS_INTERNATIONAL) {
            // This build has no material tab (two fragments), so its button is hidden.
            view!!.findViewById<View>(R.id.rb_material).visibility = View.GONE
            var print =
                FragmentUtils.findFragment(childFragmentManager, PrintNewFragment::class.java)
            // Null means the child manager has no fragments yet, so new ones are created;
            // otherwise the existing ones are reused so none are added twice.
            if (print == null) {
                mFragments.add(FIRST, PrintNewFragment())
                mFragments.add(SECOND, UserFragment())
                // Adds every fragment to fl_container and shows only the one at FIRST.
                FragmentUtils.add(childFragmentManager, mFragments, R.id.fl_container, FIRST)
            } else {
                mFragments.add(FIRST, print)
                mFragments.add(SECOND, FragmentUtils.findFragment(childFragmentManager, UserFragment::class.java))
            }

        } else {
            var print =
                FragmentUtils.findFragment(childFragmentManager, PrintNewFragment::class.java)
            if (print == null) {
                mFragments.add(FIRST, PrintNewFragment())
                mFragments.add(SECOND, UserFragment2())
                mFragments.add(THIRD, MaterialSquareFragment())
                FragmentUtils.add(childFragmentManager, mFragments, R.id.fl_container, FIRST)
            } else {
                mFragments.add(FIRST, print)
                mFragments.add(SECOND, FragmentUtils.findFragment(childFragmentManager, UserFragment2::class.java))
                mFragments.add(THIRD, FragmentUtils.findFragment(childFragmentManager, MaterialSquareFragment::class.java))
            }
        }
    }

    /**
     * Builds a click-technique guide whose custom tooltip sits above rb_material, with an overlay
     * that blocks clicks; call it only after the view exists.
     */
    fun initGuide() {
        val guide = TourGuide.create(activity!!) {
            setTechnique(TourGuide.Technique.CLICK)


            toolTip {


                shadow { false }
                val viewGroup =
                    LayoutInflater.from(this@MainFragment.context).inflate(R.layout.tips_mfmateral, null) as ViewGroup

                setCustomView(viewGroup)
                gravity { Gravity.TOP }
            }

            overlay {

                disableClick { true }//禁止焦点events
                disableClickThroughHole { true }//禁止点击穿透高亮区域
                style { Overlay.Style.ROUNDED_RECTANGLE }
                frameBackgroundResource { R.drawable.frame }
                topRightDrawable { R.mipmap.top_right }
                bottomLeftDrawable { R.mipmap.bottom_left }
                onClickListener {
                    View.OnClickListener {
                        tourGuideEncyclopedias.cleanUp()//消除
                        // Stores a flag under this key once the overlay is clicked.
                        App.instance.preferences.put("MAIN_RBMATERAL_SHOWED_GUIDE_3",true)
                    }
                }
            }
        }
        val view = view!!.findViewById<RadioButton>(R.id.rb_material)
        // Keeps the handle returned by playOn so the overlay listener can call cleanUp on it.
        tourGuideEncyclopedias = guide.playOn(view)
    }
}
