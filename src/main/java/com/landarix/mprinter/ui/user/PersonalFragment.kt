/*
 * Shows and edits the user's profile rows (avatar, nickname, gender, birthday, region and
 * signature) and keeps them in step with the "user_info_string" preference. The rows are filled by
 * an observer on that key, so any write to it refreshes the screen, whether from the birthday
 * picker or from a successful upload. A new avatar comes from the camera or a photo picker
 * activity; onActivityResult compresses it with Luban and hands it to updateUserInfo, which posts
 * the whole stored profile as a multipart form. Nickname, gender and signature open separate
 * screens, while region uses a three-level picker built on first use from the province.json asset.
 */
package com.landarix.mprinter.ui.user

import android.app.Activity
import android.app.Dialog
import android.arch.lifecycle.Observer
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.allen.library.SuperTextView
import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.bigkoo.pickerview.view.TimePickerView
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.ToastUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.contrarywind.interfaces.IPickerViewData
import com.google.gson.Gson
import com.landarix.mprinter.App
import com.landarix.mprinter.R
import com.landarix.mprinter.api.ApiClient
import com.landarix.mprinter.api.responder.Result
import com.landarix.mprinter.api.responder.UserInfo
import com.landarix.mprinter.extensions.asLiveData
import com.landarix.mprinter.extensions.put
import com.landarix.mprinter.ui.BackAbleActivity
import com.landarix.mprinter.ui.BaseFragment
import com.landarix.mprinter.ui.print.photo.PhotoPickerWrapperFragment
import com.landarix.mprinter.utils.ProgressUtils

import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import me.iwf.photopicker.utils.ImageCaptureManager
import me.iwf.photopicker.utils.PermissionsUtils

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.json.JSONArray

import top.limuyang2.ldialog.LDialog
import top.limuyang2.ldialog.base.BaseLDialog
import top.limuyang2.ldialog.base.ViewHandlerListener
import top.limuyang2.ldialog.base.ViewHolder
import top.zibin.luban.Luban

class PersonalFragment : BaseFragment() {
    companion object {
        /**
         * Request code for the nickname, gender and signature screens; the camera uses the literal
         * 1 instead, and onActivityResult matches on that value.
         */
        private const val REQUEST_CODE_NORMAL = 0x1000
        /**
         * Request code for PhotoPickerWrapperFragment, whose result carries the chosen paths under
         * "SELECTED_PHOTOS".
         */
        private const val REQUEST_CODE_PICKER = 0x02
    }

    /**
     * Holds currentPhotoPath between dispatchTakePictureIntent and onActivityResult;
     * onSaveInstanceState and onViewStateRestored carry it across recreation while the camera app
     * is in front.
     */
    private lateinit var captureManager: ImageCaptureManager

    /**
     * Assigned by initTimePicker later in onViewCreated; the birthday row reads it only when
     * tapped, which is after that call.
     */
    private lateinit var pvTime: TimePickerView

    /**
     * Parallel lists filled by initJsonData: options1Items[i] is a province, options2Items[i] its
     * city names, options3Items[i][c] the area names of city c; an empty options1Items means the
     * asset has not been loaded yet.
     */
    var options1Items = ArrayList<JsonBean>()
    private val options2Items = ArrayList<List<String>>()
    private val options3Items = ArrayList<List<List<String>>>()

    /**
     * Full signature and user name from the last observed profile, passed as starting values to
     * SignatureFragment and NicknameFragment, because the rows may show a shortened signature.
     */
    var userDesc = ""
    var userName = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_personal, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.tv_title).setText(R.string.personal_bar_title)
        view.findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        // Created here so it exists before onViewStateRestored, which the fragment calls after
        // onViewCreated and which restores into it.
        captureManager = ImageCaptureManager(activity)
        view.findViewById<SuperTextView>(R.id.user_personal_stv).setOnSuperTextViewClickListener {
            // Connectivity is checked only at tap time; the upload later reports its own network
            // error if the request fails.
            if (NetworkUtils.isConnected()) {
                var manager = childFragmentManager
                LDialog.init(manager)
                    .setLayoutRes(R.layout.dialog_personal_avatar)
                    .setWidthScale(1F) //LinearLayout时必须需要
                    .setKeepWidthScale(true) //可以不用setWidthScale(),遵照xml宽度
                    .setGravity(Gravity.BOTTOM) //居中、居底设置
                    .setAnimStyle(R.style.LDialogBottomAnimation) //进出动画设置，底部dialog为默认底部进出动画
                    .setCancelableOutside(false)  //点击外部不消失
                    .setViewHandlerListener(object : ViewHandlerListener() {
                        override fun convertView(holder: ViewHolder, dialog: BaseLDialog<*>) {
                            holder.getView<SuperTextView>(R.id.shot_stv).setOnSuperTextViewClickListener {
                                dialog.dismiss()
                                // The dialog is dismissed first. If either permission check
                                // returns false the tap ends here, and onRequestPermissionsResult
                                // reopens the camera once a grant arrives.
                                if (!PermissionsUtils.checkCameraPermission(this@PersonalFragment)) return@setOnSuperTextViewClickListener
                                if (!PermissionsUtils.checkWriteStoragePermission(this@PersonalFragment)) return@setOnSuperTextViewClickListener
                                openCamera()
                            }
                            holder.getView<SuperTextView>(R.id.select_photo_stv).setOnSuperTextViewClickListener {
                                startActivityForResult(
                                    BackAbleActivity.newIntent(PhotoPickerWrapperFragment::class.java),
                                    REQUEST_CODE_PICKER
                                )
                                // Dismissed after starting the picker; the chosen photo comes back
                                // through onActivityResult with REQUEST_CODE_PICKER.
                                dialog.dismiss()
                            }
                            holder.getView<SuperTextView>(R.id.cancel_stv).setOnSuperTextViewClickListener {
                                dialog.dismiss()
                            }
                        }
                    })
                    .show()
            } else {
                ToastUtils.showLong(resources.getString(R.string.network_error))
            }
        }

        view.findViewById<SuperTextView>(R.id.birthday_stv).setOnSuperTextViewClickListener {
            if (NetworkUtils.isConnected()) {
                // The chosen date is stored and uploaded by the listener built in initTimePicker.
                pvTime.show()
            } else {
                ToastUtils.showLong(R.string.network_error)
            }
        }

        view.findViewById<SuperTextView>(R.id.region_stv).setOnSuperTextViewClickListener {
            // The first tap parses the asset inside launchOnIO behind a progress indicator and
            // opens the picker on the main dispatcher afterwards; later taps reuse the filled
            // lists.
            if (options1Items.isEmpty()) {
                ProgressUtils.show(context!!)
                launchOnIO {
                    initJsonData()
                    withContext(Dispatchers.Main) {
                        ProgressUtils.dismiss()
                        showPickerView()
                    }
                }
            } else {
                showPickerView()
            }

        }

        initTimePicker()

        // The observer is tied to this fragment's lifecycle and fires for the current value and
        // for every later put of "user_info_string", including those from updateUserInfo and the
        // birthday picker.
        App.instance.preferences.asLiveData("user_info_string", "")
            .observe(this, Observer {
                // A null emission is skipped; otherwise every row is rebuilt from
                // UserInfo.userInfoFromSp, not from the emitted string itself.
                it?.let {
                    Log.i("PREF_FIELD_USER_INFO", it)
                    val userInfo = UserInfo.userInfoFromSp
                    if (!TextUtils.isEmpty(userInfo.userImg)) {
                        // Glide loads the avatar URL asynchronously into a SimpleTarget and puts
                        // the drawable to the left of the avatar row's right text; an empty
                        // userImg leaves the current image.
                        Glide.with(this)
                            .asDrawable().load(userInfo.userImg).into(object : SimpleTarget<Drawable>() {
                                override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                                    getView()!!.findViewById<SuperTextView>(R.id.user_personal_stv)
                                        .setRightTvDrawableLeft(resource)
                                }
                            })
                    }
                    userName = userInfo.userName
                    getView()!!.findViewById<SuperTextView>(R.id.nickname_stv).setRightString(userInfo.displayUserName)

                    // A sex value of 1 shows the male string; any other value shows female.
                    getView()!!.findViewById<SuperTextView>(R.id.gender_stv).setRightString(
                        if (userInfo.sex == 1)
                            resources.getString(R.string.male)
                        else resources.getString(R.string.female)
                    )
                    getView()!!.findViewById<SuperTextView>(R.id.birthday_stv).setRightString(userInfo.birthday)
                    // Province and city are joined with one space, for example "A B".
                    getView()!!.findViewById<SuperTextView>(R.id.region_stv)
                        .setRightString("${userInfo.province} ${userInfo.city}")
                    var userDescInfo = userInfo.userDesc
                    userDesc = userInfo.userDesc
                    if (TextUtils.isEmpty(userInfo.userDesc)) {
                        getView()!!.findViewById<SuperTextView>(R.id.signature_stv).setRightString(
                            resources.getString(R.string.please_set_up_your_personal_signature)
                        )

                    } else {
                        // Signatures longer than 10 characters show their first 10 plus "..."; a
                        // 14-character signature becomes 10 characters and three dots, while
                        // userDesc keeps the full text for editing.
                        if (userDescInfo.length > 10) {
                            userDescInfo = "${userInfo.userDesc.substring(0, 10)}..."
                        }
                        getView()!!.findViewById<SuperTextView>(R.id.signature_stv).setRightString(userDescInfo)
                    }

                }
            })

        // getView() here is the same view passed to onViewCreated, so it is non-null at this
        // point.
        getView()!!.findViewById<SuperTextView>(R.id.nickname_stv).setOnSuperTextViewClickListener {
            startActivityForResult(
                BackAbleActivity.newIntent(NicknameFragment::class.java, NicknameFragment.newBundle(userName)),
                REQUEST_CODE_NORMAL
            )
        }
        // The gender screen receives true when the row currently shows the male string, so its
        // starting choice follows the displayed text, not the stored value.
        getView()!!.findViewById<SuperTextView>(R.id.gender_stv).setOnSuperTextViewClickListener {
            startActivityForResult(
                BackAbleActivity.newIntent(
                    GenderFragment::class.java,
                    GenderFragment.newBundle(
                        getView()!!.findViewById<SuperTextView>(R.id.gender_stv).rightString == resources.getString(
                            R.string.male
                        )
                    )
                ),
                REQUEST_CODE_NORMAL
            )

        }
        getView()!!.findViewById<SuperTextView>(R.id.signature_stv).setOnSuperTextViewClickListener {
            startActivityForResult(
                BackAbleActivity.newIntent(SignatureFragment::class.java, SignatureFragment.newBundle(userDesc)),
                REQUEST_CODE_NORMAL
            )
        }
    }

    private fun initTimePicker() { //Dialog 模式下，在底部弹出
        // On selection the date is formatted, shown in a toast and written into the stored profile
        // JSON before updateUserInfo runs; that order matters because updateUserInfo reads the
        // profile back from the preference, so the new birthday is part of the upload.
        pvTime = TimePickerBuilder(activity, OnTimeSelectListener { date, v ->
            val timeStr = getTime(date)
            Toast.makeText(activity, timeStr, Toast.LENGTH_SHORT).show()
            App.instance.preferences.put("user_info_string", Gson().toJson(UserInfo.userInfoFromSp.apply {
                birthday = timeStr
            }))
            updateUserInfo()
        })
            .setType(booleanArrayOf(true, true, true, false, false, false))
            .isDialog(true) //默认设置false ，内部实现将DecorView 作为它的父控件
            .addOnCancelClickListener { Log.i("pvTime", "onCancelClickListener") }
            .build()

        // In dialog mode the picker is hosted in a Dialog; the null checks guard the layout and
        // window changes below.
        val mDialog: Dialog? = pvTime.dialog
        if (mDialog != null) {

            // The picker content fills the width, wraps its height and is pinned to the bottom
            // with no side margins.
            val params = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM
            )

            params.leftMargin = 0
            params.rightMargin = 0
            pvTime.dialogContainerLayout.layoutParams = params


            val dialogWindow: Window? = mDialog.window
            if (dialogWindow != null) {
                dialogWindow.setWindowAnimations(R.style.picker_view_slide_anim) //修改动画样式
                dialogWindow.setGravity(Gravity.BOTTOM) //改成Bottom,底部显示
                dialogWindow.setDimAmount(0.1f) //设置灰色透明度
            }
        }
    }

    private fun getTime(date: Date): String { //可根据需要自行截取数据显示
        // MM and dd zero-pad single-digit months and days, and Locale.ENGLISH keeps the digits in
        // ASCII whatever the device locale.
        val format = SimpleDateFormat("yyyy.MM.dd", Locale.ENGLISH)
        return format.format(date)
    }


    /**
     * dispatchTakePictureIntent creates the target file, which can throw IOException, and the
     * intent; an ActivityNotFoundException means no camera app can handle it. Both cases are
     * logged only, so nothing is uploaded.
     */
    fun openCamera() {
        try {
            startActivityForResult(
                captureManager.dispatchTakePictureIntent(),
                1
            )
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: ActivityNotFoundException) {
            Log.e(
                "PhotoPickerFragment",
                "No Activity Found to handle Intent",
                e
            )
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results are ignored entirely.
        if (resultCode == Activity.RESULT_OK) { //返回可用
            var upLoadPhotoPath = ""
            when (requestCode) {
                1 -> { //获取拍照的图片路径
                    // The photo is added to the gallery before its path is taken from the same
                    // manager that created it in openCamera.
                    captureManager.galleryAddPic()
                    upLoadPhotoPath = captureManager.currentPhotoPath
                }
                REQUEST_CODE_PICKER -> { //获取选择的第一张图片
                    val photos =
                        data?.getStringArrayListExtra("SELECTED_PHOTOS")!!
                    if (photos.isNotEmpty()) {
                        upLoadPhotoPath = photos.first()
                    }
                }
            }
            // get() returns the compressed files directly instead of through a callback, and the
            // first one is passed to updateUserInfo as the avatar.
            val files = Luban.with(context!!)
                .load(upLoadPhotoPath)
                .get()
            updateUserInfo(files.first().path)
        }
    }

    /**
     * With the default empty avatar only the profile fields are sent, which is how the birthday
     * picker calls it.
     */
    private fun updateUserInfo(avatar: String = "") {
        // The profile is re-read from the preference at call time, so earlier puts such as the new
        // birthday are included.
        val userInfoStr = App.instance.preferences.getString("user_info_string", "")
        val userInfo = Gson().fromJson(userInfoStr, UserInfo::class.java)
        val requestBody = MultipartBody.Builder().setType(MultipartBody.FORM)
        // sex, provinceId and cityId are always sent; birthday, userDesc and userName are added
        // only when non-empty.
        requestBody.addFormDataPart("sex", userInfo.sex.toString())
        if (!TextUtils.isEmpty(userInfo.birthday)) {
            requestBody.addFormDataPart("birthday", userInfo.birthday)
        }

        if (!TextUtils.isEmpty(userInfo.userDesc)) {
            requestBody.addFormDataPart("userDesc", userInfo.userDesc)
        }
        if (!TextUtils.isEmpty(userInfo.userName)) {
            requestBody.addFormDataPart("userName", userInfo.userName)
        }
        requestBody.addFormDataPart("provinceId", userInfo.provinceId.toString())
        requestBody.addFormDataPart("cityId", userInfo.cityId.toString())
        // The avatar part is added only for a non-empty path that exists on disk, with the full
        // path as its file name.
        if (!TextUtils.isEmpty(avatar) && FileUtils.isFileExists(avatar)) {
            requestBody.addFormDataPart(
                "file",
                avatar,
                RequestBody.create(MediaType.parse("multipart/form-data"), File(avatar))
            )
        }
        ProgressUtils.show(context!!)
        // The request is awaited inside launchOnIO, and the progress indicator is dismissed on
        // Dispatchers.Main in both the success and failure paths.
        launchOnIO {
            try {
                val resultData = ApiClient.apiService.updateUserInfo(
                    userInfo.token,
                    requestBody.build()
                ).await()
                ToastUtils.showLong(resultData.msg)
                // On success the server's returned profile replaces the stored JSON, which fires
                // the observer in onViewCreated and refreshes every row and the avatar.
                if (resultData.status == Result.SUCCESS) {
                    App.instance.preferences.put("user_info_string", Gson().toJson(resultData.data))
                }
                withContext(Dispatchers.Main) {
                    ProgressUtils.dismiss()
                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
                withContext(Dispatchers.Main) {
                    ProgressUtils.dismiss()
                    ToastUtils.showLong(R.string.network_error)
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saves the pending camera file path so onActivityResult can still find it if the fragment
        // is recreated.
        captureManager.onSaveInstanceState(outState)
        super.onSaveInstanceState(outState)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        captureManager.onRestoreInstanceState(savedInstanceState)
        super.onViewStateRestored(savedInstanceState)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Only the first grant result is checked. Request codes 1 and 3 both recheck storage and
        // camera permissions before opening the camera, so a grant for one while the other is
        // missing triggers the next check instead.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            when (requestCode) {
                1, 3 -> {
                    if (PermissionsUtils.checkWriteStoragePermission(this) &&
                        PermissionsUtils.checkCameraPermission(this)
                    ) {
                        openCamera()
                    }
                }
            }
        }
    }


    //-----------------------------------------

    fun showPickerView() { // 弹出选择器

        // The listener receives one index per level and joins the names with no separator,
        // guarding each level against empty lists; the result is only shown in a toast.
        val pvOptions = OptionsPickerBuilder(
            context!!,
            OnOptionsSelectListener { options1, option2, options3, v ->
                //返回的分别是三个级别的选中位置
                var tx =
                    (if (options1Items.size > 0)
                        options1Items[options1].pickerViewText
                    else
                        "") + (if (options2Items.size > 0 && options2Items[options1].size > 0)
                        options2Items[options1][option2]
                    else
                        "") + (if (options2Items.size > 0 && options3Items[options1].size >
                        0 && options3Items[options1][option2].size > 0
                    )
                        options3Items[options1][option2][options3]
                    else
                        "")
                Toast.makeText(activity, tx, Toast.LENGTH_SHORT)
                    .show()
            })
            .setTitleText("城市选择")
            .setDividerColor(Color.BLACK)
            .setTextColorCenter(Color.BLACK) //设置选中项文字颜色
            .setContentTextSize(20) //滚轮文字大小
            .build<Any>()

        // The casts adapt the lists to the picker's generic types; the first wheel shows each
        // JsonBean through getPickerViewText.
        pvOptions.setPicker(options1Items as MutableList<Any>?, options2Items as MutableList<out MutableList<Any>>?, options3Items as MutableList<out MutableList<MutableList<Any>>>?)

        //三级选择器
        pvOptions.show()
    }

    /**
     * Runs inside launchOnIO from the region row, so the asset is read and parsed away from the
     * main thread.
     */
    private fun initJsonData() { //解析数据

        val JsonData =
            getJson(context!!, "province.json") //获取assets目录下的json文件数据

        val jsonBean = parseData(JsonData) //用Gson 转成实体

        /**
         * 添加省份数据
         *
         * 注意：如果是添加的JavaBean实体，则实体类需要实现 IPickerViewData 接口，
         * PickerView会通过getPickerViewText方法获取字符串显示出来。
         */
        options1Items = jsonBean as ArrayList<JsonBean>

        for (i in options1Items.indices) { //遍历省份
            val cityList = ArrayList<String>() //该省的城市列表（第二级）
            val provinceAreaList = ArrayList<List<String>?>() //该省的所有地区列表（第三极）
            // The !! calls require every province in the asset to have a city list and every city
            // an area list and name; a missing one throws.
            for (c in options1Items[i].city!!.indices) { //遍历该省份的所有城市
                val cityName = options1Items[i].city!![c].name
                cityList.add(cityName!!) //添加城市
                val cityAreaList = ArrayList<String>() //该城市的所有地区列表
                cityAreaList.addAll(options1Items[i].city!![c].area!!) //添加该城市所有地区数据
                provinceAreaList.add(cityAreaList) //添加该省所有地区数据
            }

            /**
             * 添加城市数据
             */
            options2Items.add(cityList)

            /**
             * 添加地区数据
             */
            options3Items.add(provinceAreaList as List<MutableList<String>>)
        }
    }

    /**
     * Each array element is converted to a JsonBean on its own. An exception stops parsing but
     * returns the entries already added, so bad input gives an empty or partial list.
     */
    fun parseData(result: String): ArrayList<JsonBean> { //Gson 解析
        val detail =
            ArrayList<JsonBean>()
        try {
            val data = JSONArray(result)
            val gson = Gson()
            for (i in 0 until data.length()) {
                val entity =
                    gson.fromJson(
                        data.optJSONObject(i).toString(),
                        JsonBean::class.java
                    )
                detail.add(entity)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return detail
    }

    /**
     * Lines are appended without separators, which is harmless for JSON; on IOException whatever
     * was read so far is returned, an empty string if the asset could not be opened.
     */
    fun getJson(context: Context, fileName: String): String {
        val stringBuilder = StringBuilder()
        try {
            val assetManager = context.assets
            val bf = BufferedReader(
                InputStreamReader(
                    assetManager.open(fileName)
                )
            )
            var line: String?
            line = bf.readLine()
            while (line != null) {
                stringBuilder.append(line)
                line = bf.readLine()
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return stringBuilder.toString()
    }

    /**
     * Mirrors one province entry of province.json: a name and a list of cities, each with a name
     * and area names.
     */
    class JsonBean : IPickerViewData {
        /**
         * name : 省份
         * city : [{"name":"北京","area":["东城","西城"]}]
         */
        var name: String? = null
        var city: List<CityBean>? =
            null

        class CityBean {
            /**
             * name : 城市
             * area : ["东城","西城"]
             */
            var name: String? = null
            var area: List<String>? =
                null
        }

        // 实现 IPickerViewData 接口，
        // 这个用来显示在PickerView上面的字符串，
        // PickerView会通过IPickerViewData获取getPickerViewText方法显示出来。
        override fun getPickerViewText(): String? {
            // The province name is the text the picker's first wheel displays.
            return name
        }
    }
}
