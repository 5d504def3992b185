/*
 * Binds a list of Approval records to rows of the item_approve layout, one row per record. Each
 * bind fills in the author, submit time, a status line chosen from the numeric status, the
 * category and the content, with emoji codes drawn as inline images. It also fills optional voice,
 * location, client, contact and picture sections and a nested reply list. Voice playback is shared
 * by all rows through mPlayState and mPlayer: a tap either starts a fresh player for that row's
 * clip or stops the current one. The list can be swapped with notifyDataSetChanged(List) or
 * extended with addData.
 */
package com.branovel.app.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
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
import com.branovel.app.utils.DateUtil;
import com.branovel.app.utils.ImageUtil;
import com.branovel.app.utils.ViewHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 审批列表 adapter
 *
 */
public class ApprovalAdapter extends BaseAdapter {
	private Context mContext;
	/**
	 * Backing list. addData appends to it in place, so a list given to the two-argument
	 * constructor or to notifyDataSetChanged(List) must accept additions for addData to work.
	 */
	private List<Approval> mList;
	// 播放语音的状态，true 表示正在播放
	private boolean	mPlayState;
	//当前播放进度
	private int		mPlayCurrentPosition;
	// 正在播放的语音
	private MediaPlayer	mPlayer;
	
	
	public ApprovalAdapter(Context mContext) {
		super();
		this.mContext = mContext;
		this.mList = new ArrayList<Approval>();
	}

	/**
	 * Keeps the caller's list itself rather than a copy, so later changes to it appear after the
	 * next data-set notification.
	 */
	public ApprovalAdapter(Context mContext, List<Approval> mList) {
		super();
		this.mContext = mContext;
		this.mList = mList;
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
		// The row id is just the position, so ids shift when items are inserted or the list is
		// replaced.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A layout is inflated only when the ListView offers no view for reuse; child views are
		// then fetched by id through ViewHolder.get.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_approve, null);
		}

		final Approval approval = getItem(position);

		final ImageView iv_avatar = ViewHolder.get(convertView, R.id.iv_avatar);//头像

		TextView tv_name = ViewHolder.get(convertView, R.id.tv_name);

		TextView tv_apply_time = ViewHolder.get(convertView, R.id.tv_apply_time);

		ListView	lv_repley = ViewHolder.get(convertView, R.id.lv_repley); //回复评论

		GridView gv_picture = ViewHolder.get(convertView, R.id.gv_picture); //图片

		LinearLayout ll_voice = ViewHolder.get(convertView, R.id.ll_voice); //语音
		final ImageView mDisplayVoicePlay = ViewHolder.get(convertView, R.id.voice_display_voice_play);
		final ProgressBar mDisplayVoiceProgressBar = ViewHolder.get(convertView, R.id.voice_display_voice_progressbar);
		TextView tv_voice_time = ViewHolder.get(convertView, R.id.voice_display_voice_time);

		LinearLayout ll_location = ViewHolder.get(convertView, R.id.ll_location); //位置
		TextView tv_location = ViewHolder.get(convertView, R.id.tv_location);

		LinearLayout ll_clientList = ViewHolder.get(convertView, R.id.ll_clientList); //客户
		TextView tv_clientList = ViewHolder.get(convertView, R.id.tv_clientList);

		LinearLayout ll_contactsList = ViewHolder.get(convertView, R.id.ll_contactsList); //联系人
		TextView tv_contactsList = ViewHolder.get(convertView, R.id.tv_contactsList);

		TextView tv_examiner = ViewHolder.get(convertView, R.id.tv_examiner); //审批人

		TextView tv_categoryName = ViewHolder.get(convertView, R.id.tv_categoryName); //类别

		TextView tv_apply_content = ViewHolder.get(convertView, R.id.tv_apply_content); //内容

		TextView tv_status = ViewHolder.get(convertView, R.id.tv_status); //状态

		//加载头像昵称
		if (approval.getUser() != null) {
			tv_name.setText(approval.getUser().getNick());
			if (!TextUtils.isEmpty(approval.getUser().getAvatar())) {
				ImageUtil.showAvatar(iv_avatar, approval.getUser().getAvatar());
			} else
				iv_avatar.setImageDrawable(mContext.getResources().getDrawable(
						R.drawable.default_useravatar));
		} else
			tv_name.setText("");
		//加载申请时间
		if (approval.getCreatedTime() != null) {
			// createdTime holds an integer in text form. It goes through Integer.parseInt and
			// DateUtil.TimeToDate, is parsed back to a Date and is then formatted for display.
			// Non-numeric text makes parseInt throw NumberFormatException.
			tv_apply_time.setText(DateUtil.parseDateToChinese(DateUtil.parseStringToDate(
					DateUtil.TimeToDate(Integer.parseInt(approval.getCreatedTime())))));
		} else
			tv_apply_time.setText("");

		// Cleared first so a reused row does not keep an earlier examiner line. It stays empty
		// when the examiner is null or empty.
		tv_examiner.setText("");
		// Going by the labels, 0 is pending, 1 is approved and 2 is rejected. Any other value
		// blanks the status text.
		switch (approval.getStatus()) {
		case 0:
			if (approval.getExaminer() != null&&!approval.getExaminer().equals("")) {
				tv_examiner.setText("已提交，待"
						+ approval.getExaminer() + "审批");
			}
			tv_status.setText("审批-待审批");
			break;
		case 1:
			if (approval.getExaminer() != null&&!approval.getExaminer().equals("")) {
				tv_examiner.setText(approval.getExaminer() + "已同意");
			}
			tv_status.setText("审批-同意");
			break;
		case 2:
			if (approval.getExaminer() != null&&!approval.getExaminer().equals("")) {
				tv_examiner.setText(approval.getExaminer() + "不同意");
			}
			tv_status.setText("审批-不同意");
			break;
		default:
			tv_status.setText("");
			break;
		}
		if (approval.getApprovalcategory() != null&&!approval.getApprovalcategory().getName().equals("")) {
			// The category name is wrapped in hash marks, so a name X is shown as #X#.
			tv_categoryName.setText("#" + approval.getApprovalcategory().getName() + "#");
		}
		if (approval.getContent() != null&&!approval.getContent().equals("")) {
			String content = approval.getContent();
			// A non-empty cc list is appended after a space so that emoji codes in both parts go
			// through replace together.
			if(approval.getCcList() !=null && !"".equals(approval.getCcList())){
				content = content+" "+approval.getCcList();
			}
			tv_apply_content.setText(replace(content));
		}
		// Each optional section is shown when its value is non-empty and hidden when it is an
		// empty string. When the value is null, the section's visibility is left as it was.
		if(approval.getUploadVoice() != null){
			if (!approval.getUploadVoice().equals("")) {
				// The voice length is shown with a double-prime mark. The same value serves as the
				// progress bar maximum in seconds during playback.
				tv_voice_time.setText(approval.getVoiceTime()+"″");
				ll_voice.setVisibility(View.VISIBLE);
			} else 
				ll_voice.setVisibility(View.GONE);
		}
		
		if(approval.getLocation() != null){
			if (!approval.getLocation().equals("")) {
				tv_location.setText(approval.getLocation());
				ll_location.setVisibility(View.VISIBLE);
			} else 
				ll_location.setVisibility(View.GONE);
		}
		
		if(approval.getClientList() != null){
			if (!approval.getClientList().equals("")) {
				tv_clientList.setText(approval.getClientList());
				ll_clientList.setVisibility(View.VISIBLE);
			} else 
				ll_clientList.setVisibility(View.GONE);
		}
		
		if(approval.getContactsList() != null){
			if (!approval.getContactsList().equals("")) {
				tv_contactsList.setText(approval.getContactsList());
				ll_contactsList.setVisibility(View.VISIBLE);
			} else 
				ll_contactsList.setVisibility(View.GONE);
		}
		
		if(approval.getUploadImages() != null){
			if (!approval.getUploadImages().equals("")) {
				gv_picture.setVisibility(View.VISIBLE);
				// Image names are comma-separated, so "a.jpg,b.jpg" gives two grid cells. A new
				// ImageAdapter is set on every bind.
				String[] mImageNames = approval.getUploadImages().split(",");
				ImageAdapter mImageAdapter = new ImageAdapter(mContext, mImageNames);
				gv_picture.setAdapter(mImageAdapter);
			} else 
				gv_picture.setVisibility(View.GONE);
		}
		
		// A reply adapter is always set, with an empty list when there are no replies, so a reused
		// row never keeps another item's replies.
		if (approval.getmApprovalReplyList() != null) {
			ApprovalReplyAdapter mAdapter = new ApprovalReplyAdapter(mContext, approval.getmApprovalReplyList());
			lv_repley.setAdapter(mAdapter);
		} else{
			ApprovalReplyAdapter mAdapter = new ApprovalReplyAdapter(mContext, new ArrayList());
			lv_repley.setAdapter(mAdapter);
		}

		// The listener is replaced on every bind and captures this row's approval and views. Play
		// state lives in the adapter fields, so a tap on any row either starts a clip or stops the
		// one already playing.
		ll_voice.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// While a clip is active, the shared player is reused so it can be stopped;
				// otherwise a fresh player is created for this row's clip.
				final MediaPlayer mMediaPlayer = mPlayState ? mPlayer : new MediaPlayer();// 播放
				if (!mPlayState) {
					try {
										
						// The stored voice name is appended to a fixed base address and streamed
						// from there.
						mMediaPlayer.setDataSource("http://media.example/"+approval.getUploadVoice());
						mMediaPlayer.setOnPreparedListener(new OnPreparedListener() {
							@Override
							public void onPrepared(MediaPlayer mp) {
								// Preparation is asynchronous. If the user tapped stop or another
								// clip replaced mPlayer before it finished, this player is left
								// unstarted.
								if (!mPlayState || mPlayer != mp) {//准备好之前已停止
									return;
								}
								mMediaPlayer.start();
								// A background thread polls the player while it plays and turns
								// milliseconds into whole seconds for the bar, so 12500 ms becomes
								// 12.
								new Thread(new Runnable() {

							           @Override
							           public void run() {
						                mDisplayVoiceProgressBar.setMax(Integer.parseInt(approval.getVoiceTime()));
							            mPlayCurrentPosition = 0;          //当前进度置为0
							            while (mMediaPlayer.isPlaying()) {  //播放过程中
							                mPlayCurrentPosition = mMediaPlayer.getCurrentPosition()/1000;
							                mDisplayVoiceProgressBar.setProgress(mPlayCurrentPosition);
							            }
							           }

							       }).start();
							}
						});
						mMediaPlayer.setOnErrorListener(new OnErrorListener() {
							@Override
							public boolean onError(MediaPlayer mp, int what, int extra) {//语音加载失败：不播放
								// Returning true marks the error as handled, so MediaPlayer does
								// not go on to call the completion listener.
								mPlayState = false;
								mDisplayVoicePlay.setImageResource(R.drawable.globle_player_btn_play);
								return true;
							}
						});
						// prepareAsync returns at once. mPlayer and the flag are set right after
						// it so that onPrepared, which runs later, sees this player as current.
						mMediaPlayer.prepareAsync();
						mPlayer = mMediaPlayer;
						mPlayState = true;
						
			            mDisplayVoicePlay.setImageResource(R.drawable.globle_player_btn_stop);
			            // When the clip ends, the player is stopped and the icon and bar are
			            // reset, so the next tap creates a new player.
			            mMediaPlayer.setOnCompletionListener(new OnCompletionListener(){
			                @Override
				            public void onCompletion(MediaPlayer mp){
			                    mMediaPlayer.stop();
			                    mPlayState = false;
			                    mDisplayVoicePlay.setImageResource(R.drawable.globle_player_btn_play);
					            mPlayCurrentPosition = 0;
				                mDisplayVoiceProgressBar.setProgress(mPlayCurrentPosition);
			                }
			            }); 
					} catch (IllegalArgumentException e) {
						// A setup failure is only logged. The assignments after prepareAsync are
						// skipped, so mPlayState stays false and the icon keeps its play image.
						e.printStackTrace();
					} catch (SecurityException e) {
						e.printStackTrace();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					
				} else {//如果正在播放
					// This branch stops a clip that is playing and, in every case, clears the flag
					// and resets the icon and bar.
					if (mMediaPlayer != null) {//内存不为空
						if (mMediaPlayer.isPlaying()) {//如果正在播放
							mPlayState = false;
							mMediaPlayer.stop();
				            mDisplayVoicePlay.setImageResource(R.drawable.globle_player_btn_play);
				            mPlayCurrentPosition = 0;
				            mDisplayVoiceProgressBar.setProgress(mPlayCurrentPosition);
						} else {//如果已经停止
							// Also reached while the player is still preparing. Clearing the flag
							// here makes onPrepared skip start.
							mPlayState = false;
				            mDisplayVoicePlay.setImageResource(R.drawable.globle_player_btn_play);
				            mPlayCurrentPosition = 0;
				            mDisplayVoiceProgressBar.setProgress(mPlayCurrentPosition);
						}
					}
				}
				
			}
		});

		return convertView;
	}

	/**
	 * Swaps in the given list itself, not a copy, and asks the view to redraw.
	 */
	public void notifyDataSetChanged( List<Approval> list) {
		this.mList = list;
		notifyDataSetChanged();
	}

	/**
	 * Appends items to the current list and redraws. Items already present are not filtered out.
	 */
	public void addData(List<Approval> data) {
		mList.addAll(data);
		notifyDataSetChanged();
	}

	@SuppressWarnings("rawtypes")
	private void switchActivity(Class cla, Bundle bundle) {
		// Builds an intent for the given activity class from the adapter's context and adds extras
		// only when a bundle is given.
		Intent intent = new Intent(mContext, cla);
		if (bundle != null)
			intent.putExtras(bundle);
		mContext.startActivity(intent);
	}
	
	private Pattern buildPattern() {
		return Pattern.compile("\\\\ue[a-z0-9]{3}", Pattern.CASE_INSENSITIVE);
	}

	private CharSequence replace(String text) {
		try {
			SpannableString spannableString = new SpannableString(text);
			Pattern p = buildPattern();
			Matcher m = p.matcher(text);
			int start = 0;
			while (m.find()) {
				String faceText = m.group();
				String name = faceText.substring(1);
				BitmapFactory.Options options = new BitmapFactory.Options();
				Bitmap bitmap = BitmapFactory.decodeResource(
						mContext.getResources(), mContext.getResources()
								.getIdentifier(name, "drawable", mContext.getPackageName()),
						options);
				ImageSpan span = new ImageSpan(mContext, bitmap);
				// Searching from start finds repeated codes one after another, so each occurrence
				// gets its own span. Afterwards start moves to one before the end of the current
				// match.
				int startIndex = text.indexOf(faceText, start);
				int endIndex = startIndex + faceText.length();
				if (startIndex >= 0) {
					spannableString.setSpan(span, startIndex, endIndex,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				start = endIndex - 1;

			}
			return spannableString;
		} catch (Exception e) {
			// Any exception while building spans falls back to the plain text, so the row still
			// shows its content.
			return text;
		}
	}
}
