/*
 * Forwards messages from Android code to Unity scripts through UnityPlayer.UnitySendMessage,
 * logging each one before sending it. The constants name the single receiving game object and the
 * method names called on it. Unity resolves both by name, so each string must match exactly on the
 * Unity side. The final three constants differ: the last two are message payloads rather than
 * method names.
 */
package com.renratia.utils;

import com.renratia.Logging;
import com.unity3d.player.UnityPlayer;

public class UnityMessenger {

    private final static String TAG = UnityMessenger.class.getSimpleName();

    //GameObject
    public static final String GO_CONTROLLER = "TocaGrowTool";

    //Methods
    public static final String CONTROLLER_ON_WEB_VIEW_CUSTOM_LINK = "OnWebViewCustomLink";

    public static final String CONTROLLER_INVOKE_ON_WEB_VIEW_WILL_APPEAR = "InvokeOnWebViewWillAppear";
    public static final String CONTROLLER_INVOKE_ON_WEB_VIEW_DID_DISAPPEAR = "InvokeOnWebViewDidDisappear";
    public static final String CONTROLLER_INVOKE_ON_VIDEO_APPEAR = "InvokeOnVideoWillAppear";
    public static final String CONTROLLER_INVOKE_ON_VIDEO_DISAPPEAR = "InvokeOnVideoDidDisappear";

    public static final String CONTROLLER_ON_PARENTS_ERROR = "OnParentsError";
    public static final String CONTROLLER_ON_PARENTS_TAP = "OnParentsTap";

    public static final String CONTROLLER_INVOKE_ON_PARENTS_WEB_VIEW_WILL_APPEAR = "InvokeOnParentsWebViewWillAppear";
    public static final String CONTROLLER_INVOKE_ON_PARENTS_WEB_VIEW_DID_DISAPPEAR  = "InvokeOnParentsWebViewDidDisappear";

    public static final String CONTROLLER_ON_PROMO_ERROR = "OnPromoError";
    public static final String CONTROLLER_ON_PROMO_TAP = "OnPromoTap";

    public static final String CONTROLLER_INVOKE_ON_PROMO_WEB_VIEW_WILL_APPEAR = "InvokeOnPromoWebViewWillAppear";
    public static final String CONTROLLER_INVOKE_ON_PROMO_WEB_VIEW_DID_DISAPPEAR  = "InvokeOnPromoWebViewDidDisappear";


    /**
     * CloseButtonDrawer sends this with the payload "true" when a touch is released inside its
     * button.
     */
    public static final String CONTROLLER_INVOKE_ON_CLOSE_BUTTON_CLICKED = "InvokeOnCloseButtonClicked";
    public static final String CONTROLLER_ON_SETTINGS_ERROR = "OnSettingsError";
    public static final String CONTROLLER_ON_SETTINGS_TAP = "OnSettingsTap";

    public static final String CONTROLLER_ON_AUDIOFOCUS_CHANGE = "OnAudioFocusChange";
    public static final String CONTROLLER_AUDIOFOCUS_LOSS_MESSAGE = "AUDIOFOCUS_LOSS";
    public static final String CONTROLLER_AUDIOFOCUS_GAIN_MESSAGE = "AUDIOFOCUS_GAIN";


    /**
     * Logs the call first, printing the text null for a null message so the log line still shows
     * every argument. It then passes all three strings to Unity unchanged.
     */
    public static void sendMessage(String gameObject, String methodName, String message) {
        Logging.log(TAG, "sendMessage(" + gameObject + ", " + methodName + ", '" + (message != null ? message : "null") + "')");
        UnityPlayer.UnitySendMessage(gameObject, methodName, message);
    }

}
