/*
 * Keeps those views in step with a MediaPlayerControl. setMediaPlayer and setAnchorView must both
 * run before show, hide or updatePause, because those use the player and the views without null
 * checks. show makes the controller visible, starts the showProgress loop and schedules fadeOut
 * when given a timeout; hide cancels both. A seek-bar drag sets dragging, which stops the loop and
 * makes setProgress do nothing until the drag ends. Both runnables go through one Handler bound to
 * the looper of the creating thread.
 */
package jp.co.velvenia.proself.client.android.lib;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

import jp.co.velvenia.proself.client.android.R;

/**
 * 音声再生用のメディアコントローラ.
 * Unlike android.widget.MediaController, which shows its own floating window, this one drives
 * the controls placed in the anchor view's layout: the LinearLayout R.id.controller with the
 * play/pause button R.id.pause, the times R.id.time_current and R.id.time, and the seek bar
 * R.id.mediacontroller_progress. So the fragment can find and size them from its root view.
 */
public class CustomMediaController extends FrameLayout {

	/** シークバーの最大値 */
	private static final int PROGRESS_MAX = 1000;

	private MediaController.MediaPlayerControl player;
	private final Handler handler = new Handler();
	private View controller;
	private ImageButton pauseButton;
	private SeekBar progress;
	private TextView currentTime;
	private TextView endTime;
	private boolean showing = false;
	private boolean dragging = false;

	/** 表示中は再生位置を毎秒更新する */
	private final Runnable showProgress = new Runnable() {
		@Override
		public void run() {
			int position = setProgress();
			if (!dragging && showing && player.isPlaying()) {
				// The next run is timed to the next whole second of playback: at position 12,345
				// ms the delay is 1000 - 345 = 655 ms, landing at 13,000. The loop ends by itself
				// once playback pauses, the controller hides or a drag starts, and show posts it
				// again.
				handler.postDelayed(showProgress, 1000 - (position % 1000));
			}
		}
	};

	/** 時間経過で非表示にする */
	private final Runnable fadeOut = new Runnable() {
		@Override
		public void run() {
			hide();
		}
	};

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 */
	public CustomMediaController(Context context) {
		super(context);
	}

	/**
	 * 操作対象のプレイヤーを設定します.
	 * @param player プレイヤー
	 */
	public void setMediaPlayer(MediaController.MediaPlayerControl player) {
		this.player = player;
	}

	/**
	 * コントローラの部品を持つViewを設定します.
	 * @param view 部品を含むルートView
	 */
	public void setAnchorView(View view) {
		controller = view.findViewById(R.id.controller);
		currentTime = (TextView) view.findViewById(R.id.time_current);
		endTime = (TextView) view.findViewById(R.id.time);

		pauseButton = (ImageButton) view.findViewById(R.id.pause);
		pauseButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// After the toggle the icon is refreshed, and show(0) keeps the controller up with
				// no timeout and restarts the progress loop, which stopped when playback paused.
				if (player.isPlaying()) {
					player.pause();
				} else {
					player.start();
				}
				updatePause();
				show(0);
			}
		});

		progress = (SeekBar) view.findViewById(R.id.mediacontroller_progress);
		progress.setMax(PROGRESS_MAX);
		progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekBar bar) {
				dragging = true;
				handler.removeCallbacks(showProgress);
			}

			@Override
			public void onProgressChanged(SeekBar bar, int value, boolean fromUser) {
				// setProgress also moves the bar and fires this callback with fromUser false; only
				// the user's drags seek.
				if (!fromUser) {
					return;
				}
				// Scales the 0..1000 bar value to milliseconds, for example value 250 with
				// duration 200,000 gives 50,000 ms. The long cast matters because a one-hour
				// duration times 1000 is 3.6 billion, which is past the int range.
				long position = (long) player.getDuration() * value / PROGRESS_MAX;
				player.seekTo((int) position);
				currentTime.setText(stringForTime((int) position));
			}

			@Override
			public void onStopTrackingTouch(SeekBar bar) {
				// dragging is cleared first because setProgress returns early while it is set;
				// show(0) then posts the loop again, since it was removed when the drag began.
				dragging = false;
				setProgress();
				updatePause();
				show(0);
			}
		});
		// Enabled by the player's owner once the media is prepared.
		setEnabled(false);
	}

	/**
	 * コントローラを表示します.
	 * @param timeout 非表示にするまでのミリ秒. 0 の場合は hide() まで表示したまま
	 */
	public void show(int timeout) {
		if (!showing) {
			setProgress();
			controller.setVisibility(View.VISIBLE);
			showing = true;
		}
		updatePause();
		handler.post(showProgress);

		// Any earlier fadeOut is removed so only the latest timeout counts; a timeout of 0 leaves
		// the controller up until hide.
		handler.removeCallbacks(fadeOut);
		if (timeout != 0) {
			handler.postDelayed(fadeOut, timeout);
		}
	}

	/**
	 * コントローラを非表示にします.
	 */
	public void hide() {
		if (showing) {
			handler.removeCallbacks(showProgress);
			handler.removeCallbacks(fadeOut);
			controller.setVisibility(View.GONE);
			showing = false;
		}
	}

	/**
	 * 表示中かどうか.
	 * @return 表示中の場合は true
	 */
	public boolean isShowing() {
		return showing;
	}

	/**
	 * 再生・一時停止ボタンの表示を再生状態に合わせます.
	 */
	public void updatePause() {
		if (player.isPlaying()) {
			pauseButton.setImageResource(android.R.drawable.ic_media_pause);
		} else {
			pauseButton.setImageResource(android.R.drawable.ic_media_play);
		}
	}

	/**
	 * ボタンとシークバーの有効・無効を設定します.
	 * @param enabled 有効の場合は true
	 */
	@Override
	public void setEnabled(boolean enabled) {
		// The button and the bar exist only after setAnchorView, so before that only the frame's
		// own enabled state changes.
		if (pauseButton != null) {
			pauseButton.setEnabled(enabled);
		}
		if (progress != null) {
			progress.setEnabled(enabled);
		}
		super.setEnabled(enabled);
	}

	/**
	 * シークバーと時間表示を再生位置に合わせます.
	 * @return 再生位置(ミリ秒)
	 */
	private int setProgress() {
		// Returns 0 without touching the views when there is no player or a drag is in progress,
		// so the thumb stays where the user put it.
		if (player == null || dragging) {
			return 0;
		}
		int position = player.getCurrentPosition();
		int duration = player.getDuration();
		// A duration of zero or less leaves the bar as it is and avoids a division by zero;
		// otherwise position 30,000 of 120,000 ms gives 250.
		if (duration > 0) {
			progress.setProgress((int) ((long) PROGRESS_MAX * position / duration));
		}
		// The buffer percentage, 0..100, is multiplied by 10 to fit the same 0..1000 range.
		progress.setSecondaryProgress(player.getBufferPercentage() * 10);
		endTime.setText(stringForTime(duration));
		currentTime.setText(stringForTime(position));
		return position;
	}

	/**
	 * ミリ秒を時間表示の文字列にします.
	 * @param timeMs ミリ秒
	 * @return h:mm:ss または m:ss
	 */
	private String stringForTime(int timeMs) {
		// Example: 3,725,000 ms is 3725 s and shows as 1:02:05, while 95,000 ms shows as 1:35.
		// Locale.US keeps the digits ASCII whatever the device locale is.
		int totalSeconds = timeMs / 1000;
		int seconds = totalSeconds % 60;
		int minutes = (totalSeconds / 60) % 60;
		int hours = totalSeconds / 3600;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds);
	}
}
