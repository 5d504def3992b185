/*
 * Binds Approval records to item_waiting_approve rows. Each row shows the applicant, the apply
 * time, a status line picked from the status code, the category, the content with inline emoji
 * images, and optional voice, location, client and contact sections. Attached pictures go into a
 * nested grid and replies into a nested list. Pending rows show approve and reject buttons that
 * open ApproveReplyActivity with a mode and the approval id. Voice playback state is held in
 * adapter fields, so a single player and play flag are shared by every row: a tap either starts a
 * freshly prepared stream or stops the current one.
 */
package com.branovel.app.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.branovel.app.R;
import com.branovel.app.domain.Approval;
import com.branovel.app.domain.ApprovalReply;
import com.branovel.app.fx.me.ApproveReplyActivity;
import com.branovel.app.utils.DateUtil;
import com.branovel.app.utils.ImageUtil;
import com.branovel.app.utils.ViewHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * mContext must be an Activity, because the approve and reject clicks cast it to Activity in order
 * to finish it.
 */
public class ApprovalWaitingAdapter extends BaseAdapter {
	private Context mContext;

	private List<Approval> mList;

	/**
	 * Set true right after prepareAsync is called, and set false on completion, on error or on a
	 * stop tap. While it is true, the next voice tap on any row stops mPlayer instead of creating
	 * a new one.
	 */
	private boolean mPlayState;// 是否正在播放

	/**
	 * Playback position in whole seconds, written by the progress thread and reset to 0 on stop or
	 * completion; it is also the value given to the progress bar.
	 */
	private int mPlayCurrentPosition;

	/**
	 * The player created by the latest starting tap; onPrepared compares itself against this so
	 * that a replaced player does not start.
	 */
	private MediaPlayer mPlayer;// 正在播放的语音

	public ApprovalWaitingAdapter(Context context) {
		mContext = context;
		mList = new ArrayList<Approval>();
	}

	/**
	 * Keeps the given list reference, so a later addData appends into the caller's list.
	 */
	public ApprovalWaitingAdapter(Context context, List<Approval> list) {
		mContext = context;
		mList = list;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Approval getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@SuppressWarnings("static-access")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Views are recycled by the list, so any text or visibility that a branch below leaves
		// untouched keeps the value from the row last bound to this view.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_waiting_approve, null);
		}
		final Approval approval = this.getItem(position);

		ImageView iv_avatar = ViewHolder.get(convertView, R.id.iv_avatar);
		TextView tv_name = ViewHolder.get(convertView, R.id.tv_name);
		TextView tv_apply_time = ViewHolder
				.get(convertView, R.id.tv_apply_time);
		ListView lv_repley = ViewHolder.get(convertView, R.id.lv_repley);
		GridView gv_picture = ViewHolder.get(convertView, R.id.gv_picture);
		LinearLayout ll_voice = ViewHolder.get(convertView, R.id.ll_voice);
		final ImageView mDisplayVoicePlay = ViewHolder.get(convertView,
				R.id.voice_display_voice_play);
		final ProgressBar mDisplayVoiceProgressBar = ViewHolder.get(
				convertView, R.id.voice_display_voice_progressbar);
		TextView tv_voice_time = ViewHolder.get(convertView,
				R.id.voice_display_voice_time);
		LinearLayout ll_location = ViewHolder.get(convertView,
				R.id.ll_location);
		TextView tv_location = ViewHolder.get(convertView, R.id.tv_location);
		LinearLayout ll_clientList = ViewHolder.get(convertView,
				R.id.ll_clientList);
		TextView tv_clientList = ViewHolder.get(convertView,
				R.id.tv_clientList);
		LinearLayout ll_contactsList = ViewHolder.get(convertView,
				R.id.ll_contactsList);
		TextView tv_contactsList = ViewHolder.get(convertView,
				R.id.tv_contactsList);
		TextView tv_examiner = ViewHolder.get(convertView, R.id.tv_examiner);
		TextView tv_categoryName = ViewHolder.get(convertView,
				R.id.tv_categoryName);
		TextView tv_apply_content = ViewHolder.get(convertView,
				R.id.tv_apply_content);
		TextView tv_status = ViewHolder.get(convertView, R.id.tv_status);
		TextView tv_approve = ViewHolder.get(convertView, R.id.tv_approve);
		TextView tv_disapprove = ViewHolder
				.get(convertView, R.id.tv_disapprove);
		View line = ViewHolder.get(convertView, R.id.v_line);
		LinearLayout ll_approve_btn = ViewHolder.get(convertView,
				R.id.ll_approve_btn);

		// With a user but no avatar URL the default avatar drawable is shown; without a user only
		// the name is cleared.
		if (approval.getUser() != null) {
			tv_name.setText(approval.getUser().getNick());
			if (!TextUtils.isEmpty(approval.getUser().getAvatar())) {
				ImageUtil.showAvatar(iv_avatar, approval.getUser().getAvatar());
			} else {
				iv_avatar.setImageDrawable(mContext.getResources().getDrawable(
						R.drawable.default_useravatar));
			}
		} else {
			tv_name.setText("");
		}

		// The created time must be an integer string or parseInt throws; DateUtil turns it into a
		// date string, a Date, then display text.
		if (approval.getCreatedTime() != null) {
			tv_apply_time.setText(DateUtil.parseDateToChinese(DateUtil
					.parseStringToDate(DateUtil.TimeToDate(Integer
							.parseInt(approval.getCreatedTime())))));
		} else {
			tv_apply_time.setText("");
		}

		// Only case 0 shows the divider and the approve/reject button row; 1 and 2 hide them, and
		// any other code clears both texts. In each known case the examiner line is written only
		// when the examiner is non-empty.
		switch (approval.getStatus()) {
        //审批状态，0.待审批，1.已同意，2.不同意
        case 0:
            if (approval.getExaminer() != null && !approval.getExaminer().equals("")){
                tv_examiner.setText("\u5df2\u63d0\u4ea4\uff0c\u5f85" +approval.getExaminer()+ "\u5ba1\u6279");
            }
            tv_status.setText("\u5ba1\u6279-\u5f85\u5ba1\u6279");
            line.setVisibility(View.VISIBLE);
            ll_approve_btn.setVisibility(View.VISIBLE);
            break;
        case 1:
            if (approval.getExaminer() != null && !approval.getExaminer().equals("")){
                tv_examiner.setText(approval.getExaminer() + "\u540c\u610f");
            }
            tv_status.setText("\u5ba1\u6279-\u540c\u610f");
            line.setVisibility(View.GONE);
            ll_approve_btn.setVisibility(View.GONE);
            break;
        case 2:
            if (approval.getExaminer() != null && !approval.getExaminer().equals("")){
                tv_examiner.setText("\u5df2\u63d0\u4ea4\uff0c\u5f85" +approval.getExaminer()+ "\u4e0d\u540c\u610f");
            }
            tv_status.setText("\u5ba1\u6279-\u4e0d\u540c\u610f");
            line.setVisibility(View.GONE);
            ll_approve_btn.setVisibility(View.GONE);
            break;
        default:
            tv_examiner.setText("");
            tv_status.setText("");
            line.setVisibility(View.GONE);
			ll_approve_btn.setVisibility(View.GONE);
            break;
		}

		// A present category must have a non-null name, since equals is called on it directly.
		if (approval.getApprovalcategory() != null
				&& !approval.getApprovalcategory().getName().equals("")) {
			tv_categoryName.setText("#"
					+ approval.getApprovalcategory().getName() + "#");
		}

		// A non-empty cc list is appended after a space so it goes through the same emoji
		// replacement as the content.
		if (approval.getContent() != null && !approval.getContent().equals("")) {
			String content = approval.getContent();
			if (approval.getCcList() != null
					&& !"".equals(approval.getCcList())) {
				content = content + " " + approval.getCcList();
			}
			tv_apply_content.setText(replace(content));
		}

		// Voice, location, client, contact and picture sections each show only for a non-empty
		// string and hide for an empty one; a null value leaves that section's visibility
		// unchanged.
		if (approval.getUploadVoice() != null) {
			if (!approval.getUploadVoice().equals("")) {
				tv_voice_time.setText(approval.getVoiceTime() + "\u2033");
				ll_voice.setVisibility(View.VISIBLE);
			} else {
				ll_voice.setVisibility(View.GONE);
			}
		}

		if (approval.getLocation() != null) {
			if (!approval.getLocation().equals("")) {
				tv_location.setText(approval.getLocation());
				ll_location.setVisibility(View.VISIBLE);
			} else {
				ll_location.setVisibility(View.GONE);
			}
		}

		if (approval.getClientList() != null) {
			if (!approval.getClientList().equals("")) {
				tv_clientList.setText(approval.getClientList());
				ll_clientList.setVisibility(View.VISIBLE);
			} else {
				ll_clientList.setVisibility(View.GONE);
			}
		}

		if (approval.getContactsList() != null) {
			if (!approval.getContactsList().equals("")) {
				tv_contactsList.setText(approval.getContactsList());
				ll_contactsList.setVisibility(View.VISIBLE);
			} else {
				ll_contactsList.setVisibility(View.GONE);
			}
		}

		if (approval.getUploadImages() != null) {
			if (!approval.getUploadImages().equals("")) {
				gv_picture.setVisibility(View.VISIBLE);
				// Image names are comma separated, so "a.jpg,b.jpg" gives two grid cells; a new
				// ImageAdapter is built on every bind.
				String[] mImageNames = approval.getUploadImages().split(",");
				ImageAdapter mImageAdapter = new ImageAdapter(mContext,
						mImageNames);
				gv_picture.setAdapter(mImageAdapter);
			} else {
				gv_picture.setVisibility(View.GONE);
			}
		}

		List<ApprovalReply> replyList = approval.getmApprovalReplyList();
		// A null reply list hides the nested list; an empty one still shows it, with no rows.
		if (replyList != null) {
			lv_repley.setVisibility(View.VISIBLE);
			ApprovalReplyAdapter mAdapter = new ApprovalReplyAdapter(mContext,
					replyList);
			lv_repley.setAdapter(mAdapter);
		} else {
			lv_repley.setVisibility(View.GONE);
		}

		// The value under bundle_int tells ApproveReplyActivity which answer is given (1 here, 2
		// for the reject button). Both buttons finish the current activity after starting it.
		tv_approve.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Bundle bundle = new Bundle();
				bundle.putInt("bundle_int", 1);
				bundle.putString("bundle_id", approval.getId());
				switchActivity(ApproveReplyActivity.class, bundle);
				((Activity) mContext).finish();
			}
		});
		tv_disapprove.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Bundle bundle = new Bundle();
				bundle.putInt("bundle_int", 2);
				bundle.putString("bundle_id", approval.getId());
				switchActivity(ApproveReplyActivity.class, bundle);
				((Activity) mContext).finish();
			}
		});
		ll_voice.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// While mPlayState is true the tap reuses mPlayer, whichever row started it, and
				// stops it. Otherwise a new MediaPlayer streams this approval's voice file name
				// appended to a fixed base address.
				final MediaPlayer mMediaPlayer = mPlayState ? mPlayer : new MediaPlayer();
				if (!mPlayState) {
					try {
						mMediaPlayer.setDataSource("http://media.example/"
								+ approval.getUploadVoice());
						mMediaPlayer.setOnPreparedListener(new OnPreparedListener() {
							@Override
							public void onPrepared(MediaPlayer mp) {
								// Also returns when a newer player has replaced this one in
								// mPlayer.
								if (!mPlayState || mPlayer != mp) {// 准备好之前已停止
									return;
								}
								mMediaPlayer.start();
								// A background thread polls the player in a loop and copies its
								// position to the progress bar. The bar's max is the voice time
								// parsed as an integer, so 2500 ms of playback gives progress 2.
								new Thread(new Runnable() {
									@Override
									public void run() {
										mDisplayVoiceProgressBar.setMax(Integer
												.parseInt(approval.getVoiceTime()));
										mPlayCurrentPosition = 0;
										while (mMediaPlayer.isPlaying()) {
											mPlayCurrentPosition = mMediaPlayer
													.getCurrentPosition() / 1000;
											mDisplayVoiceProgressBar
													.setProgress(mPlayCurrentPosition);
										}
									}
								}).start();
							}
						});
						mMediaPlayer.setOnErrorListener(new OnErrorListener() {
							@Override
							public boolean onError(MediaPlayer mp, int what, int extra) {// 语音加载失败：不播放
								mPlayState = false;
								mDisplayVoicePlay
										.setImageResource(R.drawable.globle_player_btn_play);
								return true;
							}
						});
						// prepareAsync returns at once. mPlayer and mPlayState are set right after
						// it, inside this click on the main thread, so the check in onPrepared
						// already sees this player.
						mMediaPlayer.prepareAsync();
						mPlayer = mMediaPlayer;
						mPlayState = true;
						mDisplayVoicePlay
								.setImageResource(R.drawable.globle_player_btn_stop);
						// On completion the player is stopped and the button and progress are
						// reset, so the next tap creates a new player.
						mMediaPlayer
								.setOnCompletionListener(new OnCompletionListener() {
									@Override
									public void onCompletion(MediaPlayer mp) {
										mMediaPlayer.stop();
										mPlayState = false;
										mDisplayVoicePlay
												.setImageResource(R.drawable.globle_player_btn_play);
										mPlayCurrentPosition = 0;
										mDisplayVoiceProgressBar
												.setProgress(mPlayCurrentPosition);
									}
								});
					} catch (IllegalArgumentException e) {
						// A failure in setDataSource or prepareAsync is only printed. Since it
						// skips the state updates above, the row stays in the play state.
						e.printStackTrace();
					} catch (SecurityException e) {
						e.printStackTrace();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					// The same fields are reset whether or not the player is playing (for example
					// while it is still preparing); only a playing player is stopped.
					if (mMediaPlayer != null) {
						if (mMediaPlayer.isPlaying()) {
							mPlayState = false;
							mMediaPlayer.stop();
							mDisplayVoicePlay
									.setImageResource(R.drawable.globle_player_btn_play);
							mPlayCurrentPosition = 0;
							mDisplayVoiceProgressBar
									.setProgress(mPlayCurrentPosition);
						} else {
							mPlayState = false;
							mDisplayVoicePlay
									.setImageResource(R.drawable.globle_player_btn_play);
							mPlayCurrentPosition = 0;
							mDisplayVoiceProgressBar
									.setProgress(mPlayCurrentPosition);
						}
					}
				}
			}
		});
		return convertView;
	}

	/**
	 * Replaces the list reference outright and redraws all rows.
	 */
	public void notifyDataSetChanged(List<Approval> list) {
		mList = list;
		notifyDataSetChanged();
	}

	/**
	 * Appends to the current list, which must be modifiable; after the two-argument constructor or
	 * notifyDataSetChanged(list) this is the caller's list.
	 */
	public void addData(List<Approval> list) {
		mList.addAll(list);
		notifyDataSetChanged();
	}

	private void switchActivity(Class<?> clazz, Bundle bundle) {
		Intent intent = new Intent(mContext, clazz);
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		mContext.startActivity(intent);
	}

	private Pattern buildPattern() {
		return Pattern.compile("\\\\ue[a-z0-9]{3}", Pattern.CASE_INSENSITIVE);
	}

	private CharSequence replace(String text) {
		try {
			SpannableString sp = new SpannableString(text);
			// 在原文中继续查找的起始位置
			int offset = 0;
			Pattern mPattern = buildPattern();
			Matcher matcher = mPattern.matcher(text);
			while (matcher.find()) {
				String key = matcher.group();
				String sub = key.substring(1);
				Options options = new Options();
				Bitmap bitmap = BitmapFactory.decodeResource(
						mContext.getResources(), mContext.getResources()
								.getIdentifier(sub, "drawable",
										mContext.getPackageName()), options);
				ImageSpan span = new ImageSpan(mContext, bitmap);
				// The start is found with indexOf from offset rather than from the matcher. Moving
				// offset to one before each match's end makes a repeated key resolve to its next
				// occurrence.
				int start = text.indexOf(key, offset);
				int end = start + key.length();
				if (start >= 0) {
					sp.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				offset = end - 1;
			}
			return sp;
		} catch (Exception e) {
			return text;
		}
	}
}
