/*
 * Holds a user's profile fields and token and stores them in two ways. The binary preferences
 * library streams the fields in one fixed order through writeExternal and readExternal and copies
 * them through deepClone, while the companion rebuilds a UserInfo from a JSON string in the app's
 * preferences and falls back to a default object.
 */
package com.landarix.mprinter.api.responder

import android.text.TextUtils

import com.google.gson.Gson
import com.ironz.binaryprefs.serialization.serializer.persistable.Persistable
import com.ironz.binaryprefs.serialization.serializer.persistable.io.DataInput
import com.ironz.binaryprefs.serialization.serializer.persistable.io.DataOutput
import com.landarix.mprinter.App

class UserInfo : Persistable {
    var cityId: Int = 0
    var provinceId: Int = 0
    var userName: String = ""
    var birthday: String = ""
    var userImg: String = ""
    var userAge: Int = 100
    var sex: Int = 1
    var province: String = ""

    var userPhone: String = ""
    var city: String = ""
    var token: String = ""
    var userDesc: String = ""

    /**
     * Names over 12 characters keep their first 12 and gain "...": a 15-character name shows as 12
     * characters plus the ellipsis, while a 12-character name is shown whole.
     */
    val displayUserName: String
        get() = if (userName.length > 12) {
            userName.substring(0, 12) + "..."
        } else {
            userName
        }

    companion object {
        const val KEY = "user_info"

        /**
         * Reads the JSON under "user_info_string", not under KEY; a missing or empty value, or a
         * null parse, yields a fresh UserInfo. Gson uses the no-argument constructor, so fields
         * absent from the JSON keep their defaults.
         */
        val userInfoFromSp: UserInfo
            get() {
                val string: String = App.instance.preferences.getString("user_info_string", "")
                if (TextUtils.isEmpty(string)) {
                    return UserInfo()
                }
                val user: UserInfo? =
                    Gson().fromJson<UserInfo>(string, UserInfo::class.java)
                return if (user != null) {
                    user
                } else UserInfo()
            }
    }

    /**
     * The stream carries no field names, so this order must match readExternal exactly; it differs
     * from declaration order, with cityId after city and provinceId last.
     */
    override fun writeExternal(data: DataOutput) {
        data.writeString(userName)
        data.writeString(birthday)
        data.writeString(userImg)
        data.writeInt(userAge)
        data.writeInt(sex)
        data.writeString(province)
        data.writeString(userPhone)
        data.writeString(city)
        data.writeInt(cityId)
        data.writeString(token)
        data.writeString(userDesc)
        data.writeInt(provinceId)
    }

    override fun readExternal(data: DataInput) {
        userName = data.readString()
        birthday = data.readString()
        userImg = data.readString()
        userAge = data.readInt()
        sex = data.readInt()
        province = data.readString()
        userPhone = data.readString()
        city = data.readString()
        cityId = data.readInt()
        token = data.readString()
        userDesc = data.readString()
        provinceId = data.readInt()
    }

    /**
     * Copies all twelve fields; a new field must be added here and to both stream methods. Strings
     * are immutable, so sharing their references still gives an independent copy.
     */
    override fun deepClone(): Persistable {
        val info = UserInfo()
        info.userName = userName
        info.birthday = birthday
        info.userImg = userImg
        info.userAge = userAge
        info.sex = sex
        info.province = province
        info.userPhone = userPhone
        info.city = city
        info.cityId = cityId
        info.token = token
        info.userDesc = userDesc
        info.provinceId = provinceId
        return info
    }
}
