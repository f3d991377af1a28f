/*
 * Two lock states, each printing its own constant name from toString; isLocked is true only for
 * LOCKED.
 */
package jp.co.velvenia.proself.client.android.util.passcode;

/**
 * ロックのステータス
 */
public enum LockStatus {
    UNLOCKED("UNLOCKED")
    ,LOCKED("LOCKED");

    private final String name;
    private LockStatus(String name) { this.name = name;}
    public String toString() {
        return this.name;
    }

    public boolean isLocked() {
        return this.equals(LockStatus.LOCKED);
    }
}
