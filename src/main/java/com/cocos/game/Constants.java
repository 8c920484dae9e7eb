/*
 * Holds process-wide values as public statics. Mutable settings such as app, platform and zone
 * ids, the resource, code and config URLs, the shop id and a shared JSON bundle start empty or
 * zero until other code assigns them. Fixed strings name the events and commands exchanged with
 * the game side. Only the string values matter when names are matched, and several of them differ
 * from their field names. battery is written by BatteryChangeReceiver, and
 * MessagingServiceData_Event is sent by MyFirebaseMessagingService.
 */
package com.cocos.game;

import org.json.JSONObject;

public class Constants {
    /**
     * Empty until assigned, so code that reads it early gets an empty string, not null.
     */
    public static String APP_ID = "";
    public static int HOT = 0;
    public static int PLAT_ID = 0;
    public static int ZONE_ID = 0;
    public static String RES_URL = "";
    public static String GAMEORDER = "";
    public static final String DownloadFile = "downloadFile";
    public static final String SaveToFile = "saveToFile";
    public static final String getOpenInstallData = "getOpenInstallData";
    public static final String reportRegister = "reportRegister";

    /**
     * One instance is shared by all readers, so entries put into it are visible everywhere that
     * reads Constants.
     */
    public static JSONObject BUNDLE_DATA = new JSONObject();

    public static final String INIT = "init";
    public static final String GETCONFIG = "getConfig";
    public static String CODE_URL = "";
    public static String CONFIG_URL = "";
    public static String SHOP_ID = "";
    public static final String LOGIN = "login";
    public static final String LOCATIONINFO = "locationInfo";
    public static final String LOGOUT = "logout";
    public static final String RESTART = "restart";
    public static final String PAY = "pay";
    public static final String OPEN_RECHARGEWINDOW = "open_rechargeWindow";
    public static final String CLOSE_RECHARGEWINDOW = "close_rechargeWindow";
    public static final String EXITGAME = "exitGame";
    public static final String PAY_PMD = "pay_pmd";
    public static final String UPDATE = "update";
    /**
     * The field says OPEM_GAME, but the value sent is "openEgretGame", so match on the value.
     */
    public static final String OPEM_GAME = "openEgretGame";
    public static final String CHECK_VERSION_GAME = "checkEgretVersion";
    public static final String PICK_PHOTO = "pickPhoto";
    public static final String UPDATE_CFG = "updateCfg";
    public static final String SHARE = "share";
    public static final String GET_MEMORY = "get_Memory";
    public static final String NET_STATE = "netState";
    public static final String BATTERY = "battery";
    /**
     * Charge percent written by BatteryChangeReceiver, 0 until its first accepted broadcast; it is
     * not final, unlike BATTERY, which is the event name.
     */
    public static int battery = 0;
    public static final String CALL_STATE = "callState";
    public static final String JOIN_QQ_GROUP = "QQGroupInfo";
    public static final String HOTUPDATE = "hotUpdate";
    public static final String SENDTOJS = "sendToJs";
    public static final String NATIVECOPY = "nativeCopy";
    public static final String TA_DATA_REPORT = "taDataReport";
    public static final String TA_Common_DATA_REPORT = "taCommonDataReport";
    public static final String AF_LOGON= "toAfLogon";
    public static final String AF_REGISTER= "toAfRegister";
    public static final String AF_RECHARGE= "toAfRecharge";
    public static final String AF_FIRSTRECHARGE= "toAfFirstRecharge";
    public static final String AF_WITHDRAWAL= "toAfWithdrawal";
    public static final String NATIVE_WIDTH_HEIGHT = "native_width_height";
    public static final String IsExistFile = "isExistFile";
    public static final String GUIDE_CLOSE_GAME = "guide_close_game";
    public static final String OpenFile = "openFile";
    public static final String OpenFileSystem = "openFileSystem";

    public static final String RECORD_INIT = "recordInit";
    public static final String RECORD_START = "recordStart";
    public static final String RECORD_STOP = "recordStop";
    public static final String RECORD_PLAY = "recordPlay";
    public static final String RECORD_PLAY_STOP = "recordPlayStop";
    public static final String SET_ORIENTATION = "setOrientation";
    public static final String TELEGRAM_LOGIN = "telegram_login";

    public static final String ANDROID_SHARE = "androidShareApp";
    public static final String GETNATIVEBOARD = "getNativeBoard";
    /**
     * The string exchanged is "BindUID", not the field name.
     */
    public static final String UIDNotify = "BindUID";

    public static final String NotifyTenJinResult = "NotifyTenJinResult";

    public static final String ChargeRequest = "ChargeRequest";
    public static final String ChargeSuccess = "ChargeSuccess";

    /**
     * Field name and value differ: the string exchanged is "statisticsEvent".
     */
    public static final String FIREBASE = "statisticsEvent";
    public static final String TalkingDataGAEvent = "TalkingDataGAEvent";
    public static final String StageOrientatton = "StageOrientatton";

    /**
     * The string exchanged is "canOpenURL", not the field name.
     */
    public static final String IS_AppInstalled = "canOpenURL";
    public static final String Startpage = "startpage";
    public static final String URLData = "URLData";
    public static final String UpdateMessageCount = "UpdateMessageCount";
    public static final String HIDE_VK = "hide_vk";
    public static final String OPENWEB = "openWeb";
    public static final String CLOSEWEB = "closeWeb";

    public static final String XIPI_LOADFINISH = "LoadFinish";

    /**
     * Event name MyFirebaseMessagingService uses when it forwards a push data payload to the game.
     */
    public static final String MessagingServiceData_Event = "toMessagingServiceDataEvent";
    public static final String FIREBASE_TOKEN = "firebaseToken";

    public static final String Scheme_Event = "toSchemeEvent";
    public static final String ADJUST_EVENT = "adjust_event";
    public static final String OneSignal_Bind = "oneSignalBind";
    public static final String WXPayResult = "WXPayResult";

    public static final String CloseUrlData = "CloseUrlData";



}
