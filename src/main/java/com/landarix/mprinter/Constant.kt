/*
 * Holds app-wide settings and keys in one object: two mutable language fields written by
 * App.onCreate, the IDs for the sharing and crash-reporting SDKs, startup request codes, and
 * string keys for preferences and guide flags. Everything except IS_INTERNATIONAL and LANGUAGE is
 * a compile-time constant.
 */
package com.landarix.mprinter

object Constant {

    /**
     * Code that reads these two before App.onCreate runs sees these defaults; afterwards they
     * reflect the app_lan resource.
     */
    var IS_INTERNATIONAL = true
    var LANGUAGE = "en"

    //Tencent
    const val QQ_APP_ID = "YOUR_QQ_APP_ID"
    const val QQ_SECRET = "YOUR_QQ_SECRET"

    //Weixin
    const val WEIXIN_APP_ID = "YOUR_WEIXIN_APP_ID"
    const val WEIXIN_SECRET = "YOUR_WEIXIN_SECRET"

    //Weibo
    const val WEIBO_APP_ID = "YOUR_WEIBO_APP_ID"
    const val WEIBO_SECRET = "YOUR_WEIBO_SECRET"
    /**
     * Passed together with WEIBO_APP_ID and WEIBO_SCOPE into the AuthInfo built in App.onCreate.
     */
    const val WEIBO_REDIRECT_URL = "https://www.sina.com"
    /**
     * One comma-separated string with no spaces, passed whole to AuthInfo.
     */
    const val WEIBO_SCOPE = "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write"

    //Bugly
    const val BUGLY_APP_KEY = "YOUR_BUGLY_APP_KEY"
    /**
     * Passed to CrashReport.initCrashReport in App.onCreate; BUGLY_APP_KEY is not read there.
     */
    const val BUGLY_APP_ID = "YOUR_BUGLY_APP_ID"

    /**
     * A key name, not a channel value itself.
     */
    const val CHANNEL_CODE = "channelCode"

    //打印机浓度参数
    const val PRINT_SETTING_CONCENTRATION = "concentration";

    //字词列表回调Code
    const val REQUEST_CODE_WORD_LIST = 837
    //科目筛选回调Code
    const val REQUEST_CODE_SUBJECT_FILTER_RESULT = 838

    //是否登录
    const val PREF_FIELD_IS_LOGINED = "app_is_logined"
    //用户token
    const val PREF_FIELD_USER_TOKEN = "user_token_string"
    //用户信息
    const val PREF_FIELD_USER_INFO = "user_info_string"
    //百科年级
    const val PREF_FIELD_ENCYCLOPEDIA_GRADE = "encyclopedia_grade"
    //微信信息
    const val PREF_FIELD_WEIXIN_INFO = "weixin_info"
    //微博信息
    const val PREF_FIELD_WEIBO_INFO = "weibo_info"
    //QQ信息
    const val PREF_FIELD_QQ_INFO = "qq_info_qq_info"
    /**
     * Each guide key is its own string equal to its name, so each screen's flag is stored under a
     * separate entry.
     */
    const val MAIN_RBMATERAL_SHOWED_GUIDE_3 = "MAIN_RBMATERAL_SHOWED_GUIDE_3"
    const val PRINTNEWFRAGMENT_SHOWED_GUIDE = "PRINTNEWFRAGMENT_SHOWED_GUIDE"
    const val PRINTNEWFRAGMENT_SHOWED_GUIDE_1 = "PRINTNEWFRAGMENT_SHOWED_GUIDE_1"
    const val PRINTNEWFRAGMENT_SHOWED_GUIDE_2 = "PRINTNEWFRAGMENT_SHOWED_GUIDE_2"
    const val SUBJECTCHECKFRAGMENT_SHOWED_GUIDE = "SUBJECTCHECKFRAGMENT_SHOWED_GUIDE"
    //图片增强引导
    const val IMAGEENHANCEFRAGMENT_SHOWED_GUIDE = "IMAGEENHANCEFRAGMENT_SHOWED_GUIDE"
    //我的题库引导
    const val MYQUESTIONFRAGMENT_SHOWED_GUIDE = "MYQUESTIONFRAGMENT_SHOWED_GUIDE"
    //百科导航引导
    const val ENCYCLOPEDIAACTIVITY_SHOWED_GUIDE = "ENCYCLOPEDIAACTIVITY_SHOWED_GUIDE"
    //查找题目引导
    const val SUBJECTFILTERACTIVITY_SHOWED_GUIDE = "SUBJECTFILTERACTIVITY_SHOWED_GUIDE"
    const val SUBJECTFILTERACTIVITY_SHOWED_GUIDE_1 = "SUBJECTFILTERACTIVITY_SHOWED_GUIDE_1"

    //是否原始比例 搜搜
    const val PHOTHSEARCH_ORIGINAL = "PHOTHSEARCH_ORIGINAL"
    //是否已查询 搜索结果activity
    const val PHOTHSEARCH_SEARCH = "PHOTHSEARCH_SEARCH"
    //打印方向
    const val SP_PRINT_DIRECTION = "SP_PRINT_DIRECTION"
    /**
     * Two distinct string values; code that compares a stored direction should use these constants
     * rather than literals.
     */
    const val PRINT_DIRECTION_VERTICAL = "PRINT_DIRECTION_VERTICAL"
    const val PRINT_DIRECTION_HORIZONTAL = "PRINT_DIRECTION_HORIZONTAL"
}
