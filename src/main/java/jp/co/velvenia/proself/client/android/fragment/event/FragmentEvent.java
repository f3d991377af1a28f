/*
 * Describes one message passed between fragments: the fragment that raised it, an integer event
 * code, an optional Intent payload and an optional free-form extra object. Codes are int constants
 * made of a group base in the top hex digit plus a small offset. The groups are common 0x10000000,
 * repository 0x20000000, local 0x30000000 and app configuration 0x40000000. Senders build the
 * event with a constructor and listeners read it through the getters, and every field stays
 * mutable through its setter.
 */
package jp.co.velvenia.proself.client.android.fragment.event;

import android.content.Intent;

import jp.co.velvenia.proself.client.android.fragment.base.AbstFragment;

public class FragmentEvent {

    /**
     * Zero lies below every group base, so it matches no named event.
     */
    public static final int NONE = 0x00000000;
    /**
     * Offsets in the common group are written in decimal and not in order. For example, +32 gives
     * 0x10000020 and +16 gives 0x10000010. Every offset used in this group is distinct, so no two
     * common codes collide.
     */
    protected static final int COMMON_EVENT = 0x10000000;
    public static final int NOTIFY_BAKC_PRESSED = COMMON_EVENT + 32;
    public static final int GET_SERVER_LIST = COMMON_EVENT + 33;
    public static final int BACK_TO_SERVER_LIST = COMMON_EVENT + 34;
    public static final int SELECT_DESTINATION = COMMON_EVENT + 1;
    public static final int SELECT_REPOSITORY = COMMON_EVENT + 2;
    public static final int END_SELECT_DESTINATION = COMMON_EVENT + 3;
    public static final int CANCEL_INPUT_PASSCODE = COMMON_EVENT + 5;
    public static final int INPUT_PASSCODE = COMMON_EVENT + 4;
    public static final int SELECT_PREFERENCE_ITEM = COMMON_EVENT + 6;
    public static final int ON_FILE_TAP = COMMON_EVENT + 7;
    public static final int FIRST_ITEM_LONG_TAPPED = COMMON_EVENT + 8;
    public static final int SECOND_ITEM_LONG_TAPPED = COMMON_EVENT + 9;
    public static final int FIRST_REPOSITORY_RESOURCE_NAMES_SENT = COMMON_EVENT + 18;
    public static final int SECOND_REPOSITORY_RESOURCE_NAMES_SENT = COMMON_EVENT + 19;
    public static final int FIRST_LOCAL_RESOURCE_NAMES_SENT = COMMON_EVENT + 20;
    public static final int SECOND_LOCAL_RESOURCE_NAMES_SENT = COMMON_EVENT + 21;
    /**
     * Offsets 16 to 21 are 0x10 to 0x15 in hex, so the dropped and names-sent codes share one hex
     * block.
     */
    public static final int FIRST_ITEM_DROPPED = COMMON_EVENT + 16;
    public static final int SECOND_ITEM_DROPPED = COMMON_EVENT + 17;
    /** Notify that the progress of downloading was executed.*/
    public static final int NOTIFY_DOWNLOAD_PROGRESS = COMMON_EVENT + 22;
    /** Notify that the progress of uploading was executed.*/
    public static final int NOTIFY_UPLOAD_PROGRESS = COMMON_EVENT + 23;
    /** Notify that the preference dialog was closed.*/
    public static final int NOTIFY_PREFERENCE_DIALOG_CLOSED = COMMON_EVENT + 24;
    public static final int INTENT_LOCAL_RESOURCE_NAMES_SENT = COMMON_EVENT + 25;
    public static final int UPLOAD_SELECT_DESTINATION = COMMON_EVENT + 36;
    public static final int BACK_TO_SERVER_LIST_FOR_DELETE_ALL_INFO = COMMON_EVENT + 38;
    /** logoutの際、ServerListに戻る */
    public static final int LOGOUT_BACK_TO_SERVER_LIST = COMMON_EVENT + 37;

    /**
     * App configuration codes take offsets 1 to 6, so PRESS_PASSCODE is 0x40000001.
     */
    protected static final int APP_CONFIG_FRAGMENT_EVENT = 0x40000000;
    public static final int PRESS_PASSCODE = APP_CONFIG_FRAGMENT_EVENT + 1;
    public static final int PRESS_INFO_DELETION = APP_CONFIG_FRAGMENT_EVENT + 2;
    public static final int PRESS_ON_FILE_TAP_SERVER = APP_CONFIG_FRAGMENT_EVENT + 3;
    public static final int PRESS_PORTRAIT_LAYOUT = APP_CONFIG_FRAGMENT_EVENT + 4;
    public static final int PRESS_LANDSCAPE_LAYOUT = APP_CONFIG_FRAGMENT_EVENT + 5;
    public static final int PRESS_ON_FILE_TAP_LOCAL = APP_CONFIG_FRAGMENT_EVENT + 6;

    /**
     * Repository codes use offsets 1 to 9 and then 16 to 18, so FILE_TAP_DOWNLOAD_FAILURE is
     * 0x20000012.
     */
    protected static final int REPOSITORY_FRAGMENT_EVENT = 0x20000000;
    public static final int CREATE_REPOSITORY_PREFERENCE = REPOSITORY_FRAGMENT_EVENT + 1;
    public static final int EDIT_REPOSITORY_PREFERENCE = REPOSITORY_FRAGMENT_EVENT + 2;
    public static final int GET_REPOSITORY_RESOURCE_LIST = REPOSITORY_FRAGMENT_EVENT + 3;
    public static final int GET_REPOSITORY_RESOURCE_DETAIL = REPOSITORY_FRAGMENT_EVENT + 4;
    public static final int EDIT_WEBPUB_PREFERENCE = REPOSITORY_FRAGMENT_EVENT + 5;
    public static final int EDIT_DELIVERY_PREFERENCE = REPOSITORY_FRAGMENT_EVENT + 6;
    public static final int SUCCESS_WEBPUB= REPOSITORY_FRAGMENT_EVENT + 7;
    public static final int SUCCESS_DELIVERY= REPOSITORY_FRAGMENT_EVENT + 8;
    public static final int PRESS_PUBLIC_ADDRESS = REPOSITORY_FRAGMENT_EVENT + 9;
    public static final int GET_REPOSITORY_DEEP_RESOURCE_LIST = REPOSITORY_FRAGMENT_EVENT + 16;
    public static final int GET_UPLOAD_REPOSITORY_DEEP_RESOURCE_LIST = REPOSITORY_FRAGMENT_EVENT + 17;
    public static final int FILE_TAP_DOWNLOAD_FAILURE = REPOSITORY_FRAGMENT_EVENT + 18;

    /**
     * Although it sits among the repository codes, this one is in the common group, at 0x10000023.
     */
    public static final int SET_AUTH_INFO = COMMON_EVENT + 35;


    /**
     * Local codes use offsets 1 to 6 above 0x30000000.
     */
    protected static final int LOCAL_FRAGMENT_EVENT = 0x30000000;
    public static final int GET_LOCAL_RESOURCE_LIST = LOCAL_FRAGMENT_EVENT + 1;
    public static final int GET_LOCAL_RESOURCE_DETAIL = LOCAL_FRAGMENT_EVENT + 2;
    public static final int GET_LOCAL_DEEP_RESOURCE_LIST = LOCAL_FRAGMENT_EVENT + 3;
    public static final int GET_LOCAL_TOP_LIST = LOCAL_FRAGMENT_EVENT + 4;
    public static final int GET_LOCAL_APPLICATION_FOLDER = LOCAL_FRAGMENT_EVENT + 5;
    public static final int GET_SELECT_LOCAL_DEEP_RESOURCE_LIST = LOCAL_FRAGMENT_EVENT + 6;

    protected AbstFragment source;
    protected int type;
    protected Intent data;
    /**
     * No constructor sets this field, so it stays null until setExtra is called.
     */
    protected Object extra;

    /**
     * Chains to the full constructor with type NONE and a null Intent.
     */
    public FragmentEvent(AbstFragment source) {
        this(source, NONE);
    }

    public FragmentEvent(AbstFragment source, int type) {
        this(source, type, null);
    }

    /**
     * Assigns through the setters rather than directly, so a subclass that overrides a setter also
     * sees the values passed to a constructor.
     */
    public FragmentEvent(AbstFragment source, int type, Intent data) {
        setSource(source);
        setType(type);
        setData(data);
    }

    public AbstFragment getSource() {
        return source;
    }

    public void setSource(AbstFragment source) {
        this.source = source;
    }

    public int getEventType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Intent getEventData() {
        return data;
    }

    public void setData(Intent data) {
        this.data = data;
    }

    public Object getExtra() {
        return extra;
    }

    public void setExtra(Object extra) {
        this.extra = extra;
    }

    @Override
    public String toString() {
        // Null fields appear as the text null through string concatenation, so events without data
        // or extra still print.
        return "source = [" + source + "], "
                + "type = [" + type + "], "
                + "data = [" + data + "], "
                + "extra = [" + extra + "]";
    }
}
