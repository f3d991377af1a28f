/*
 * Base activity for the selection screens, which shows selection fragments in one container and a
 * passcode fragment in a separate overlay container. On every resume it asks the subclass whether
 * a passcode is needed. If one is, it shows the passcode fragment; if not, it treats the screen as
 * unlocked straight away. The back button is ignored while the passcode fragment exists, and
 * otherwise goes to the shown selection fragment. Fragments report a finished passcode entry
 * through onFragmentEvent, which leads to the same unlock step that removes the overlay.
 */
package jp.co.velvenia.proself.client.android.select.activity.base;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.pref.AppPreferences;
import jp.co.velvenia.proself.client.android.select.fragment.SelectPasscodeInputFragment;
import jp.co.velvenia.proself.client.android.select.fragment.base.AbstSelectFragment;
import jp.co.velvenia.proself.client.android.select.fragment.event.SelectFragmentEvent;
import jp.co.velvenia.proself.client.android.select.fragment.event.SelectFragmentEventListener;
import jp.co.velvenia.proself.client.android.util.consts.AppConstants;

public abstract class AbstSelectActivity extends FragmentActivity implements AppConstants, SelectFragmentEventListener {
    /**
     * Flag that subclasses or callers can set; onInputPasscode clears it through consumeNoLock on
     * every unlock.
     */
    protected boolean noLock = false;

    public boolean isNoLock() {
        return noLock;
    }

    public void setNoLock(boolean noLock) {
        this.noLock = noLock;
    }

    /**
     * Activity生成時に呼び出されるメソッド。
     *
     * @param savedInstanceState 再生成時における値の復元に使用するBundleオブジェクト
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass layout has to contain the fragment containers used below, or the lookups by
        // container id find nothing.
        setContentView(getLayoutId());
    }

    /*
     * (非 Javadoc)
     * @see android.support.v4.app.FragmentActivity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /*
     * (非 Javadoc)
     * @see android.support.v4.app.FragmentActivity#onResume()
     */
    @Override
    public void onResume() {
        // Because the passcode check runs in onResume, it repeats every time the activity comes
        // back to the foreground, not only when it is created.
        super.onResume();

        // passcodeのタイムスタンプチェック
        startPasscodeInputFragment();
    }

    /*
     * (非 Javadoc)
     * @see android.support.v4.app.FragmentActivity#onStop()
     */
    @Override
    public void onStop() {
        super.onStop();
    }

    /*
     * (非 Javadoc)
     * @see android.support.v4.app.FragmentActivity#onPause()
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Activityが保持するFragmentManagerを取得する。
     *
     * @return FragmentManagerオブジェクト
     */
    public FragmentManager getManager() {
        return getSupportFragmentManager();
    }

    /**
     * Fragment処理開始メソッド。
     *
     * @return FragmentTransactionクラスのオブジェクト
     */
    public FragmentTransaction beginTrans() {
        return getManager().beginTransaction();
    }

    public Fragment findFragmentById(int id) {
        return getManager().findFragmentById(id);
    }

    /**
     * Short overloads that default the container to fragment_container and the back-stack flag to
     * true.
     */
    public void startFragment(AbstSelectFragment newFragment) {
        startFragment(newFragment, R.id.fragment_container);
    }

    public void startFragment(AbstSelectFragment newFragment, boolean b) {
        startFragment(newFragment, R.id.fragment_container, b);
    }

    public void startFragment(AbstSelectFragment newFragment, int containerId) {
        startFragment(newFragment, containerId, true);
    }

    /**
     * The flag b only takes effect when the container already holds a fragment, because an empty
     * container is filled with add and never gets a back-stack entry. Pending transactions run at
     * once, so findFragmentById sees the new fragment as soon as this returns.
     */
    public void startFragment(AbstSelectFragment newFragment, int containerId, boolean b) {
        FragmentTransaction transaction = beginTrans();

        Fragment existingFragment = findFragmentById(containerId);

        if (existingFragment == null) {
            // Fragmentが存在しない場合、Fragmentを追加する(バックスタックに追加不要)
            transaction.add(containerId, newFragment);
            transaction.commit();
            getManager().executePendingTransactions();
        } else {
            // transactionの作成
            transaction.replace(containerId, newFragment);
            // With b false the replacement cannot be undone with Back, because the old fragment is
            // not kept on the back stack.
            if (b) {
                // 戻るスタックは変更可能とする
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                // The entry is named after the stack size before it is added, so with two entries
                // already stacked the new one is named "2".
                transaction.addToBackStack(Integer.toString(getBackStackCount()));
            }
            // 処理をコミットし、Fragmentを入れ替える
            transaction.commit();
            // トランザクション処理を実行
            getManager().executePendingTransactions();
        }
    }

    public int getBackStackCount() {
        return getManager().getBackStackEntryCount();
    }

    /**
     * Pops synchronously, so the previous fragment is back in place when this returns.
     */
    public void popBackStack() {
        getManager().popBackStackImmediate();
    }

    public Fragment findFragmentByTag(String tag) {
        return getManager().findFragmentByTag(tag);
    }

    public abstract int getLayoutId();

    /**
     * Androidの戻るボタンの押下を検知するのメソッド。
     */
    @Override
    public void onBackPressed() {
        // passcodeが表示中なら何もしない
        if (getManager().findFragmentById(R.id.passcode_fragment_container) != null) {
            // While the passcode fragment exists, Back is swallowed, so the user cannot leave
            // without unlocking.
            return;
        }
        // Fragmentが表示中ならコールバックを呼ぶ
        Fragment fragment = getManager().findFragmentById(R.id.fragment_container);
        if (fragment instanceof AbstSelectFragment) {
            AbstSelectFragment select = (AbstSelectFragment) fragment;
            // canDestroy decides whether Back takes the default action (pop the back stack or
            // finish) or is handed to the fragment to deal with itself.
            if (select.canDestroy()) {
                super.onBackPressed();
            } else {
                select.onBackPressed();
            }
        } else {
            // Fragment表示前の特殊画面かエラー画面の場合
            super.onBackPressed();
        }
    }

    /**
     * 各々のFragmentにより投げられるイベントを受け取るためのコールバックメソッド。
     *
     * @param event 各々のFragmentより取得されるイベント
     * @return true:処理済, false:処理未
     */
    @Override
    public boolean onFragmentEvent(SelectFragmentEvent event) {
        event.getSource();
        final int eventType = event.getEventType();
        event.getEventData();
        boolean result = false;
        // Only INPUT_PASSCODE is handled; any other event type returns false so the caller knows
        // it was not consumed.
        switch (eventType) {
            // passcode入力完了
            case SelectFragmentEvent.INPUT_PASSCODE:
                onInputPasscode();
                result = true;
                break;
        }
        return result;
    }

    /**
     * passcode入力画面を起動する
     */
    public void startPasscodeInputFragment() {
        // When no passcode is needed, the else branch still runs the unlock path, which clears the
        // locking preference and hides the container.
        if (isPasscodeInputNeeded(this)) {
            // Static flag on the passcode fragment class, set before the fragment exists and even
            // when an existing one is reused.
            SelectPasscodeInputFragment.isPasscodeShown = true;
            // 画面上にcontainerを可視にする
            setPasscodeFragmentContainerVisible(true);
            // 表示されていない場合に限りFragmentを表示
            if (findFragmentById(R.id.passcode_fragment_container) == null) {
                AbstSelectFragment fragment = SelectPasscodeInputFragment.newInstance(SelectPasscodeInputFragment.MODE_AUTH);
                // The container is empty at this point, so startFragment takes its add path and
                // the passcode fragment gets no back-stack entry.
                startFragment(fragment,R.id.passcode_fragment_container);
            }
        } else {
            // passcodeの入力が不要なら、ロック解除済みとして処理する
            onInputPasscode();
        }
    }

    /**
     * passcode RootViewのvisibleみ変更する
     *
     * @param visible VISIBLE, GONE切り替えフラグ
     */
    public void setPasscodeFragmentContainerVisible(boolean visible) {
        View container = findViewById(R.id.passcode_fragment_container);
        // Layouts without a passcode container are allowed; the call then does nothing.
        if (container != null) {
            if (visible) {
                container.setVisibility(View.VISIBLE);
            } else {
                container.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Decides, per subclass, whether the passcode screen appears on resume.
     */
    public abstract boolean isPasscodeInputNeeded(Context context);

    /**
     * passcode入力完了時コールバック
     */
    protected void onInputPasscode() {
        // ロックをかけない(解除)を設定する
        AppPreferences.setLocking(this, false);

        // noLockの初期化を行う
        consumeNoLock();

        // The removal is committed but not executed at once, so the fragment may still be found
        // until the manager runs pending transactions; the container is hidden right after anyway.
        FragmentTransaction trans = beginTrans();
        {
            // passcodeを除去する
            final Fragment fragment = findFragmentById(R.id.passcode_fragment_container);
            if (fragment != null) {
                trans.remove(fragment);
            }

        }
        trans.commit();

        setPasscodeFragmentContainerVisible(false);
    }

    /**
     * noLockの値を取得しnoLockの初期化も行う
     *
     * @return noLockの結果をそのまま返す
     */
    public boolean consumeNoLock() {
        // Read-and-reset: returns the old flag and leaves it false, so a true value is reported to
        // one caller only.
        boolean result = isNoLock();
        setNoLock(false);
        return result;
    }
}
