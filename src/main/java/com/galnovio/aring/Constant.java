/*
 * Holds the app-wide constants: intent action strings for player, progress-bar, profile, timer and
 * config broadcasts, the extra keys that carry values in those intents, integer codes for item
 * types, categories, pay kinds and file kinds, and fixed identity and login defaults. A sender and
 * its receiver must use the same string from here for an action or extra to match, so changing one
 * value changes both sides at once.
 */
package com.galnovio.aring;

public class Constant {

    public static final String TAG = "aRing";
    public static final String APP_NAME = "aRing";
    public static final String COMPANY_NAME = "Example Inc";
    public static final String CHANNEL_ID = "YOUR_AD_CHANNEL_ID";
    public static final String CLIENT_ID = "YOUR_AD_CLIENT_ID";
    public static final String KEYWORDS = "music,ringtone,video,lyrics,mp3,celebrity,top+music,stories,artist,free+music,hip,hop,rock,pop,buy music,music player";
    public static final String DEFAULT_USERNAME = "anonymous";
    public static final String DEFAULT_PASSWORD = "YOUR_DEFAULT_PASSWORD";

    public static final String SAVED_STATE = "bundle.saved.state";

    /**
     * Orientation codes, with vertical as 1 and horizontal as 0.
     */
    public static final int ORIENTATION_VERTICAL = 1;
    public static final int ORIENTATION_HORIZONTAL = 0;

    public static final String THEME = "theme";
    public static final String WIDGET = "widget";
    public static final String RINGTONE = "ringtone";

    /**
     * Item type codes run 0 to 3 and are all distinct, so they can serve as switch cases.
     */
    public static final int TYPE_HOT = 0;
    public static final int TYPE_THEME = 1;
    public static final int TYPE_WIDGET = 2;
    public static final int TYPE_RINGTONE = 3;

    public static final int RECOMMEND_CATEGORY_NO = 0;
    public static final int RECOMMEND_CATEGORY_HOT = 1;

    /**
     * Pay category codes start at 1, not 0.
     */
    public static final int PAY_CATEGORY_FREE = 1;
    public static final int PAY_CATEGORY_CHARGE = 2;
    public static final int PAY_CATEGORY_MARKET = 3;

    public static final int updateMusicList = 4919;

    /**
     * ExtraHandleMusic writes one of these codes into a MusicItem's fileKind before calling
     * Util.setToRingtone. It maps Set As list positions 0 to 3 onto these kinds in the same order.
     */
    public static final int FILE_KIND_MUSIC = 0;
    public static final int FILE_KIND_ALARM = 1;
    public static final int FILE_KIND_NOTIFICATION = 2;
    public static final int FILE_KIND_RINGTONE = 3;

    /**
     * Player control actions share one prefix, so a receiver filtering on them must list each
     * action separately.
     */
    public static final String BROADCAST_PLAYER_PLAY = "com.galnovio.aring.player.PLAY";
    public static final String BROADCAST_PLAYER_PAUSE = "com.galnovio.aring.player.PAUSE";
    public static final String BROADCAST_PLAYER_STOP = "com.galnovio.aring.player.STOP";
    public static final String BROADCAST_PLAYER_FORWARD = "com.galnovio.aring.player.FORWARD";
    public static final String BROADCAST_PLAYER_BACKWARD = "com.galnovio.aring.player.BACKWARD";
    public static final String BROADCAST_PLAYER_DRAG = "com.galnovio.aring.player.DRAG";

    public static final String BROADCAST_PB_UPDATE = "com.galnovio.aring.pb.UPDATE";
    public static final String BROADCAST_PB_INIT = "com.galnovio.aring.pb.INIT";
    public static final String BROADCAST_PLAY_PREVIEW = "com.galnovio.aring.play.PREVIEW";
    public static final String BROADCAST_PLAY_ONCOMPLETE = "com.galnovio.aring.play.ONCOMPLETE";

    public static final String BROADCAST_RECOMPUTE_TIMER = "com.galnovio.aring.recompute.timer";
    public static final String BROADCAST_PROFILE_UPDATE = "com.galnovio.aring.profile.UPDATE";
    public static final String BROADCAST_PROFILE_SCHEDULE_UPDATE = "com.galnovio.aring.profile.schedule.UPDATE";

    public static final String BROADCAST_APPLY_CONFIG = "com.galnovio.aring.apply.config";

    /**
     * Extra keys for the progress-bar broadcasts: the current time, the duration and a drag
     * position.
     */
    public static final String EXTRA_PB_PARAMETER = "extra.pb.parameter";
    public static final String EXTRA_PB_CURRENT_TIME = "extra.pb.current.time";
    public static final String EXTRA_PB_DURATION = "extra.pb.duration";
    public static final String EXTRA_PB_DRAG = "extra.pb.current.drag";

    public static final String EXTRA_PROFILE_ID = "extra.profile.id";
    public static final String EXTRA_PROFILE_SCHEDULE_ID = "extra.profile.schedule.id";

    public static final String EXTRA_MUSIC_PATH = "extra.music.path";
    /**
     * ExtraHandleMusic puts a file path String under this key when it starts the edit screen, so a
     * reader must fetch it as a String there.
     */
    public static final String EXTRA_MUSIC_LIST_POSITION = "extra.music.list.position";

    public static final String EXTRA_MUSIC_LIST = "extra.music.list";
    public static final String EXTRA_MUSIC_FILE = "extra.music.file";

    /**
     * This action uses the com.galnovio.achannel prefix instead of the com.galnovio.aring prefix
     * of the other actions, so a filter must match this exact string.
     */
    public static final String BROADCAST_START_PLAY = "com.galnovio.achannel.start.PLAY";

}
