/*
 * Serves as the app's Application class and as a shared store of constants: item and vote states,
 * handler message codes, JSON field names, paging sizes and setting keys. Its static helpers read
 * user settings from a SharedPreferences the caller passes in, with fixed defaults, and look up
 * the installed version name through PackageManager.
 */
package com.draratia.android.diary;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import com.draratia.android.common.util.StringUtils;

public class Diary extends Application {
    public static final String AUTHORITY = "com.draratia.android.diary.provider.Log";
    
    /**
     * Read state of a list item: 0 for read, 1 for unread.
     */
    public static final int READED_ITEM = 0;
    public static final int UNREAD_ITEM = 1;
    /**
     * Vote state of an item: 0 for none, 1 for dig and 2 for bury; these pair with the
     * JSON_DIG_KEY and JSON_BURY_KEY fields.
     */
    public static final int SOCIETY_NOTHING = 0;
    public static final int SOCIETY_DIG = 1;
    public static final int SOCIETY_BURY = 2;
    
    /**
     * Values for Message.what; HANDLER_DATA_KEY and HANDLER_ID_KEY name the entries in the
     * message's data.
     */
    public static final int HANDLER_ERROR = 1;
    public static final int HANDLER_OK = 2;
    public static final String HANDLER_DATA_KEY = "data";
    public static final String HANDLER_ID_KEY = "id";
    
    public static final String JSON_DATA_KEY = "data";
    public static final String JSON_ID_KEY = "id";
    public static final String JSON_TITLE_KEY = "title";
    public static final String JSON_DATE_KEY = "date";
    public static final String JSON_ICON_KEY = "icon";
    public static final String JSON_AUTHOR_KEY = "author";
    public static final String JSON_MARKET_KEY = "market";
    public static final String JSON_BODY_KEY = "body";
    public static final String JSON_DIGEST_KEY = "digest";
    public static final String JSON_NAME_KEY = "name";
    public static final String JSON_VERBOSE_NAME_KEY = "verbose_name";
    public static final String JSON_INTRO_KEY = "intro";
    public static final String JSON_ADDRESS_KEY = "address";
    public static final String JSON_ADDRESSES_KEY = "addresses";
    public static final String JSON_URL_KEY = "url";
    public static final String JSON_SITE_URL_KEY = "site_url";
    public static final String JSON_PACKAGE_KEY = "package";
    public static final String JSON_DIG_KEY = "digg";
    public static final String JSON_BURY_KEY = "bury";
    public static final String JSON_LAST_VERSION_KEY = "last_version";
    public static final String JSON_TOTAL_NUMBER = "total_number";
    public static final String JSON_MESSAGE_KEY = "message";
    /**
     * Values compared against the JSON_MESSAGE_KEY field; the unknown value is spelled "unknow"
     * and must stay that way to match.
     */
    public static final String JSON_MESSAGE_SUCCESS = "success";
    public static final String JSON_MESSAGE_EXCEPTION = "exception";
    public static final String JSON_MESSAGE_UNKNOWN = "unknow";
    
    /**
     * Page size for loading more articles and more search results.
     */
    public static final int MORE_ARTICLE_COUNT = 20;
    public static final int MORE_SEARCH_COUNT = 20;
    public static final int MORE_VIEW_POSITION = 3;
    
    /**
     * Timeout of 30,000 ms, that is 30 seconds.
     */
    public static final int TIMEOUT = 1000 * 30;
    
    /**
     * Request code used to match a detail screen's result.
     */
    public static final int DETAIL_REQUEST_CODE = 1977;
    
    public static final String DOWN_ARTICLE_ID = "down_article_id";
    
    public static final String SP_DB_SETTING = "db_setting";
    
    /* 
     * 第三方分析工具，cid;
     */
    public static final String ANALYSIS_ID = "UA-XXXXXXXX-X";
    /**
     * 针对不同版本,动态添加site_url栏添加一次
     */
    public static final String SP_ADD_SITEURL_COLUMN="is_add_site_url";
    public static final String NEEDREFRESH = "refresh";
    public static final String DETAIL_NAVIGATOR = "navigator";
    public static final String FEEDBACKNUM = "feedBackNum";
    public static final String JSON_QUESTION = "question";
    public static final String JSON_ANSWER = "answer";
    public static final String JSON_QUESTION_TIME = "question_time";
    public static final String JSON_ANSWER_TIME = "answer_time";
    
    public static final String ID_LIST = "id_list";
    public static final String RECENTVIEW = "recentview";
    public static final String RECENTVIEW_CURRENTTOTALLISTNUM = "currentTotalListNum";
    
    
    public static final String DIARY_SETTING = "diary_setting";
    
    public static final String BACKUP_DETAIL_LOAD = "set_backup_detail_load";
    public static final String AUTO_LOAD = "diary_set_auto_load";
    public static final String CITY = "diary_set_city";
    public static final String FONT_SIZE = "diary_set_font_size";
    
    /**
     * Auto load is off when the key has never been set.
     */
    public static boolean getSettingAutoLoad(SharedPreferences sp) {
        return sp.getBoolean(AUTO_LOAD, false);
    }
    
    /**
     * Returns "北京" when no city has been chosen.
     */
    public static String getSettingCity(SharedPreferences sp) {
        return sp.getString(CITY, "北京");
    }
    
    /**
     * The font size is saved as a string and parsed here, so "2" becomes 2; an unset value gives
     * 1, and a value that is not a number throws NumberFormatException.
     */
    public static int getSettingFontSize(SharedPreferences sp) {
        return Integer.parseInt(sp.getString(FONT_SIZE, "1"));
    }
    
    /**
     * Its body is empty, so calls to it produce no output.
     */
    public static void printLog(Object object){
    }
    
    
    /**
     * Returns "-1" when the package lookup throws; when it succeeds, the versionName from
     * PackageInfo is returned as is and is also written through StringUtils.e.
     */
    public static String getVersionName(Context context) { // 获取版本号
        String versionName = "-1";
        try {
            PackageInfo versionInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = versionInfo.versionName;
            StringUtils.e("Diary", "versionName:" + versionName);
        } catch (Exception e) {
        } 
           return versionName;
    }
}
