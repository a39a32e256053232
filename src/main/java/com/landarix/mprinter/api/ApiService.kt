/*
 * Declares the server's HTTP endpoints for Retrofit, which turns each annotated method into a
 * request through the client built in ApiClient. Every method returns a Deferred, so the request
 * is sent as soon as the method is called and the caller awaits the parsed reply; a non-2xx status
 * makes await throw instead of returning. Most replies are parsed by Gson into the Result wrapper
 * around the payload type, while getSameTypeExamList, subjectFilterInfo and getMaterialDetailById
 * parse straight into their bean types. ApiClient's interceptor adds its headers to every call, on
 * top of those declared here.
 */
package com.landarix.mprinter.api

import com.landarix.mprinter.api.responder.Area
import com.landarix.mprinter.api.responder.Book
import com.landarix.mprinter.api.responder.ChannelBean
import com.landarix.mprinter.api.responder.ChannelInfoBean
import com.landarix.mprinter.api.responder.EducationInfo
import com.landarix.mprinter.api.responder.EducationStage
import com.landarix.mprinter.api.responder.ExamPoint
import com.landarix.mprinter.api.responder.FilterAttributes
import com.landarix.mprinter.api.responder.FontMaterial
import com.landarix.mprinter.api.responder.HolidayGroup
import com.landarix.mprinter.api.responder.IndexBanner
import com.landarix.mprinter.api.responder.MaterialSquareInfoBean
import com.landarix.mprinter.api.responder.Question
import com.landarix.mprinter.api.responder.QuestionEvaluate
import com.landarix.mprinter.api.responder.Record
import com.landarix.mprinter.api.responder.Result
import com.landarix.mprinter.api.responder.StateInfo
import com.landarix.mprinter.api.responder.Subject
import com.landarix.mprinter.api.responder.SubjectIcon
import com.landarix.mprinter.api.responder.SubjectInfoBean
import com.landarix.mprinter.api.responder.TeachingMaterial
import com.landarix.mprinter.api.responder.TemplateGroup
import com.landarix.mprinter.api.responder.UserInfo
import java.util.ArrayList
import kotlinx.coroutines.Deferred
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Query
import retrofit2.http.QueryMap

interface ApiService {

    /**
     * 获取用户教育阶段
     */
    @GET("/edu/v1/ues")
    fun getCurrentEduInfo():Deferred<Result<EducationInfo>>
    /**
     * 获取状态信息
     */
    @POST("edu/v1/sji")
    fun getStateInfo(): Deferred<Result<List<StateInfo>>>

    /**
     * mprinter 登录
     */
    @Headers(value = ["Content-Type: application/json", "Accept: application/json"])
    @POST("/user/v1/MrIn/login")
    fun login(@Body accountInfo: Map<String, @JvmSuppressWildcards Any>): Deferred<Result<UserInfo>>

    /**
     * mprinter 更新用户信息
     */
    @POST("/user/v1/MrIn/updateUserInfo")
    fun updateUserInfo(
        @Header("token") token: String,
        @Body body: MultipartBody
    ): Deferred<Result<UserInfo>>

    //获取教材list
    @GET("/edu/v1/qbvs")
    fun getTeachingMaterialList(@Query("uid")uid:String):Deferred<Result<List<TeachingMaterial>>>

    //获取章节
    @GET("/edu/v1/qbcs")
    fun getChapterByBookId(@Query("uid")uid:String,@Query("bid")bid:String):Deferred<Result<Book>>

    //获取考点list
    @GET("/edu/v1/qbps")
    fun getExamPointList(@Query("uid")uid:String):Deferred<Result<List<ExamPoint>>>

    //获取同类题列表
    @FormUrlEncoded
    @POST("/edu/v1/qsq")
    fun getSameTypeExamList(@FieldMap map: MutableMap<String, String> ):Deferred<SubjectInfoBean>
    //同类题筛选
    @FormUrlEncoded
    @POST("/edu/v2/sch")
    fun subjectFilterInfo(@FieldMap map: MutableMap<String, String>):Deferred<SubjectInfoBean>

    //获取教育阶段
    @GET("/edu/v1/qbss")
    fun getEducationStageList():Deferred<Result<List<EducationStage>>>

    //获取带学科图标教育阶段
    @POST("/edu/v1/qmqew")
    fun getEducationStageWithSubjectList():Deferred<Result<List<EducationStage>>>

    //获取所有学科
    @GET("/edu/v1/syncuesbj")
    fun getSubjectList(@Query("sid") sid: String):Deferred<Result<List<Subject>>>
    //获取学科图标
    @GET("/edu/v1/asji")
    fun getSubjectIcon():Deferred<Result<List<SubjectIcon>>>
    //获取应用首页上方banner
    @GET("/user/v1/stationAd")
    fun getAppBanner():Deferred<Result<IndexBanner>>
    //获取首页banner
    @GET("/user/v1/indexBanner")
    fun getIndexBanner():Deferred<Result<IndexBanner>>
    /**
     * 获取地区列表
     */
    @GET("/user/v1/mrin/sa")
    fun getAreaList(): Deferred<Result<List<Area>>>
    /**
     * 获取手机验证码
     */
    @Multipart
    @POST("/user/v1/MrIn/smsCode")
    fun getSmsCode(@PartMap map: Map<String, @JvmSuppressWildcards RequestBody>): Deferred<Result<Int>>

    /**
     * 手机号码验证
     */
    @Multipart
    @POST("/user/v1/MrIn/smsPhone")
    fun verifiPhone(@PartMap map: Map<String, @JvmSuppressWildcards RequestBody>): Deferred<Result<Boolean>>

    /**
     * 拍照上传识别题目
     */
    @POST("/edu/v1/ocrQues")
    fun getQuest(@Body imgs: MultipartBody): Deferred<Result<Question>>

    /**
     * 显示筛选项
     */
    @POST("/edu/v1/sqpl")
    fun getQuestionAttributesList(): Deferred<Result<List<FilterAttributes>>>

    /**
     * 按学科获取筛选项
     */
    @FormUrlEncoded
    @POST("/edu/v2/qpl")
    fun getFilterAttributesList(@Field("sjid") subjectId: String): Deferred<Result<List<FilterAttributes>>>

    /**
     * 显示错题难易度选项
     */
    @POST("/edu/v1/sqpl")
    fun getQuestionEvaluate(): Deferred<Result<ArrayList<QuestionEvaluate>>>

    /**
     * 保存筛选项
     */
    @POST("/edu/v1/sq")
    fun saveQuestion(@Body body: RequestBody): Deferred<Result<Any>>

    /**
     *保存筛选项
     */
    @Multipart
    @POST("/edu/v1/sqp")
    fun saveQuestionEvaluate(
            @Part("kid") kid: RequestBody,
            @Part("vid") vid: RequestBody,
            @Part("n") n: RequestBody
    ): Deferred<Result<Any>>

    /**
     * 删除筛选项
     */
    @Multipart
    @POST("/edu/v1/dsqpv")
    fun delQuestionEvaluate(
            @Part("kid") kid: RequestBody,
            @Part("vid") vid: RequestBody
    ): Deferred<Result<Any>>

    /**
     * 保存教育阶段
     */
    @FormUrlEncoded
    @POST("/edu/v1/suei")
    fun saveEducationStageToRemote(@Field("sid") stageId: String, @Field("uid") subjectId: String, @Field("gid") gradeId: String): Deferred<Result<Int>>

    /**
     * 根据题目id拿到题目信息
     */
    @FormUrlEncoded
    @POST("/edu/v1/qans")
    fun getQustionDetail(
        @Field("qid") questionId: String,
        @Field("sjid") subjectId: String
    ) : Deferred<Result<Question>>

    /**
     * 保存用户拍照的照片和识别的结果
     */
    @POST("/edu/v1/susj")
    fun savesubject(@Body body: RequestBody) : Deferred<Result<Subject>>

    /**
     * 获取拍题历史记录列表
     */
    @FormUrlEncoded
    @POST("/edu/v1/qmqlor")
    fun getPhotoRecordList(@FieldMap map: MutableMap<String, String> ): Deferred<Result<ArrayList<Record>>>

    /**
     * 获取百科历史记录列表
     */
    @FormUrlEncoded
    @POST("/edu/v2/qmqlrer")
    fun getEncyclopediaRecordList(@FieldMap map: MutableMap<String, String>): Deferred<Result<ArrayList<Record>>>

    /**
     * 删除拍题历史记录
     */
    @Multipart
    @POST("/edu/v1/dusj")
    fun delSubject(
        @Part("id") sid: RequestBody
    ) : Deferred<Result<Any>>

    /**
     * 用户编辑记录标签,更新错题记录到数据库
     */
    @FormUrlEncoded
    @POST("/edu/v1/uq")
    fun updateRecord(@Field("valuesStr") attributesValues: String,
                     @Field("sjid") subjectId: String,
                     @Field("uqid") recordId: String) : Deferred<Result<Int>>
    /**
     * 获取答案详情
     */
    @FormUrlEncoded
    @POST("/edu/v1/qdetail")
    fun getAnswerDetail(
        @Field("uqid") recordId: String,
        @Field("sjid") subjectId: String,
        @Field("type") type: String
    ) : Deferred<Result<Question>>
    /**
     * 获取素材类型列表
     */
    @GET("/material/v1/queryMtImgGroups")
    fun getMaterialTypeList():Deferred<Result<ArrayList<ChannelBean>>>

    /**
     * Each map entry becomes one URL-encoded query parameter, in the map's iteration order. For
     * example, a map of "page" to "1" and "size" to "20" yields ?page=1&size=20, and the caller
     * chooses the keys. The reply is parsed straight into ChannelInfoBean with no Result wrapper,
     * so the caller reads its fields directly.
     */
    @GET("/material/v1/listMaterialImg")
    fun getMaterialDetailById(@QueryMap  map: MutableMap<String,String>):Deferred<ChannelInfoBean>


    /**
     * Sends no body; the token goes in a header. ApiClient's interceptor sets the token header
     * after this one is added, and it replaces the existing value. So the stored App token is what
     * the server receives whenever it is non-empty, and this argument is used only when that
     * stored token is empty. The reply passes through the same interceptor, so a session-expired
     * status here also triggers SessionUtils.logout. updateUserInfo takes its token the same way
     * and behaves alike.
     */
    @POST("/user/v1/MrIn/logout")
    fun logout(@Header("token") token: String): Deferred<Result<Int>>

    /**
     * 添加收藏
     */
    @FormUrlEncoded
    @POST("/edu/v1/c")
    fun actionCollectionExam(@Field("qid") subjectId: String):Deferred<Result<Boolean>>
    /**
     *删除回收站数据
     */
    @FormUrlEncoded
    @POST("/edu/v2/duql")
    fun deleteTrashRecord(@Field("uqid") subjectId: String):Deferred<Result<Int>>

    /**
     * 上传打印机信息
     * systemType 系统类型
     * firmwareVersion 打印机固件版本
     * isConnecting 是否连接
     * latitude 纬度
     * longitude 经度
     * mac 打印机mac地址
     * sn 打印机sn码
     * mileage 打印里程
     */
    @FormUrlEncoded
    @POST("endPoint/v1/connecting")
    fun uploadDeviceInfo(@Header("systemType") systemType: String,
                         @Field("firmwareVersion") firmwareVersion: String,
                             @Field("isConnecting") isConnecting: Boolean,
                             @Field("latitude") latitude: String,
                             @Field("longitude") longitude: String,
                             @Field("mac") mac: String,
                             @Field("sn") sn: String,
                             @Field("printMileage") mileage: Float): Deferred<Result<Any>>

    //获取素材广场列表
    @GET("/material/v1/queryMtImgGroupsWithChild")
    fun getMaterialSquareList():Deferred<Result<ArrayList<MaterialSquareInfoBean>>>
    //获取模板类型（尺寸科目）
    @GET("/material/v1/queryTtImgGroupsWithChild")
    fun getTemplateGroup(): Deferred<Result<List<TemplateGroup>>>

    //获取节假日素材分组
    @GET("/material/v1/listHolidayMaterialWithGroup")
    fun getHolidayList(): Deferred<Result<List<HolidayGroup>>>

    /**
     * A GET with the printer's serial number as the sn query parameter, the same identifier
     * uploadDeviceInfo posts as a form field. An empty string is still sent, as sn= with no value.
     * The list is wrapped in Result like most endpoints here, and the path starts with a slash, so
     * it resolves against the host root.
     */
    @GET("/material/v2/queryTypefaceList")
    fun getTypefaceList(@Query("sn") sn: String):Deferred<Result<List<FontMaterial>>>
}
