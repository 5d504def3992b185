/*
 * Shows the signed-in user's profile header (nickname, account and avatar) and a set of entries
 * that open the work, customer, visit, order, attendance, settings, about and personal-info
 * screens. The view is inflated once and kept in rootView. onActivityCreated reads nick, fxid and
 * avatar from LocalUserInfo and the account from Preferences to fill the header, and onResume
 * reads them again so changes made on other screens show on return. onClick builds a User from the
 * stored user id plus the cached nick and account, and passes it as the "user" extra to the
 * screens that take one.
 */
package com.branovel.app.fx.me;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.branovel.app.Preferences;
import com.branovel.app.R;
import com.branovel.app.domain.User;
import com.branovel.app.fx.MyUserInfoActivity;
import com.branovel.app.fx.SettingActivity;
import com.branovel.app.fx.contacts.FragmentMeCheckin;
import com.branovel.app.fx.idea.ContainerActivity;
import com.branovel.app.fx.idea.detail.OrderFragment;
import com.branovel.app.fx.idea.detail.VisitListFragment;
import com.branovel.app.fx.others.LoadUserAvatar;
import com.branovel.app.fx.others.LocalUserInfo;
import com.branovel.app.fx.work.CustomerListActivity;
import com.branovel.app.utils.ImageUtil;
import com.branovel.app.video.util.ImageLoaderUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

@SuppressLint("SdCardPath")
public class FragmentMe extends Fragment implements View.OnClickListener {
	private View rootView;
	private LoadUserAvatar avatarLoader;
	private Context context;
	TextView tv_fxid; // 帐号 电话号码
	private ImageView iv_avatar;
	private TextView tv_name;
	private String avatar = "";
	String nick,fxid;
	String account;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		context = getActivity();
		// Inflates only on the first call; later calls return the same view object.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_profile, container, false);
		}
		// Every id here must exist in fragment_profile, or findViewById returns null and
		// setOnClickListener throws. re_myinfo has no case of its own in onClick, so it reaches
		// the default branch.
		bindListener(R.id.re_myinfo,R.id.llyt_work,
				R.id.llyt_client,R.id.llyt_visit,R.id.llyt_sale,R.id.llyt_attend,
				R.id.llyt_setting,R.id.llyt_about);
		return rootView;
	}
	private void bindListener(int... ids) {
		for (int id : ids) {
			rootView.findViewById(id).setOnClickListener(this);
		}
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		avatarLoader = new LoadUserAvatar(getActivity(), "/sdcard/branovel/");
		RelativeLayout re_myinfo = (RelativeLayout) getView()
				.findViewById(R.id.re_myinfo);
		nick = LocalUserInfo.getInstance(getActivity()).getUserInfo("nick");
		fxid = LocalUserInfo.getInstance(getActivity()).getUserInfo("fxid");
		// The account comes from Preferences rather than LocalUserInfo, and it is what tv_fxid
		// shows, not fxid.
		account = Preferences.getInstance(context).getStringKey("account");
		avatar = LocalUserInfo.getInstance(getActivity()).getUserInfo(
				"avatar");
		iv_avatar = (ImageView) re_myinfo.findViewById(R.id.iv_avatar);
		tv_name = (TextView) re_myinfo.findViewById(R.id.tv_name);
		tv_fxid = (TextView) re_myinfo.findViewById(R.id.tv_fxid);

		tv_name.setText(nick);
		tv_fxid.setText(account);
		// An empty avatar name leaves the image that the layout supplies.
		if (!avatar.equals("")) {
			ImageUtil.showAvatar(iv_avatar, avatar);
		}
	}
	private void showAvatar(ImageView imageView, String avatar) {
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.default_useravatar)
				.showImageForEmptyUri(R.drawable.default_useravatar)
				.showImageOnFail(R.drawable.default_useravatar).cacheInMemory(true)
				.cacheOnDisc(true).displayer(new RoundedBitmapDisplayer(0)).build();
		String uri = "http://avatars.example/" + avatar;
		ImageLoaderUtil.getInstance().displayImg(imageView, uri, options);
	}
	@Override
	public void onResume() {
		super.onResume();
		// Re-reading here, after onActivityCreated has already filled the views, keeps the header
		// current when the user returns from editing their info.
		avatar = LocalUserInfo.getInstance(getActivity()).getUserInfo("avatar");
		nick = LocalUserInfo.getInstance(getActivity()).getUserInfo("nick");
		account = Preferences.getInstance(context).getStringKey("account");
		tv_name.setText(nick);
		tv_fxid.setText(account);
		
		// TextUtils.isEmpty treats null and "" alike. The else branch resets to the default image
		// so a cleared avatar does not keep the old picture.
		if (!TextUtils.isEmpty(avatar)) {
			ImageUtil.showAvatar(iv_avatar, avatar);
		}else{
			iv_avatar.setImageDrawable(getResources().getDrawable(R.drawable.default_useravatar));
		}
	}
	@Override
	public void onClick(View v) {
		Intent intent;
		// Built on every click, even for entries that never read it; the id comes from the
		// "userid" preference.
		User user = new User();
		user.setId(Preferences.getInstance(context).getStringKey("userid"));
		user.setNick(nick);
		user.setAccount(account);
		switch (v.getId()) {
		case R.id.llyt_work: //工作
			intent = new Intent(getActivity(),MyWorkActivity.class);
			startActivity(intent);
			break;
		case R.id.llyt_client: //客户
			intent = new Intent(getActivity(), CustomerListActivity.class);
			intent.putExtra("user",user);
			startActivity(intent);
			break;
		case R.id.llyt_visit: //拜访
			intent = ContainerActivity.makeIntent(context, VisitListFragment.class);
			intent.putExtra("user", user);
			context.startActivity(intent);
			break;
		case R.id.llyt_sale: //销售
			intent = ContainerActivity.makeIntent(getActivity(), OrderFragment.class);
			intent.putExtra("user", user);
			intent.putExtra("title", "订单");
			startActivity(intent);
			break;
		case R.id.llyt_attend: //考勤
			intent = ContainerActivity.makeIntent(getActivity(), FragmentMeCheckin.class);
			intent.putExtra("user",user);
			intent.putExtra("title", "考勤");
			startActivity(intent);
			break;
		case R.id.llyt_setting: //设置
			startActivity(new Intent(getActivity(),SettingActivity.class));
			break;
		case R.id.llyt_about: //关于
			switchActivity(AboutmeActivity.class, null);
			break;
		default:
			// Of the bound ids, only re_myinfo lands here.
			startActivity(new Intent(getActivity(),MyUserInfoActivity.class));
			break;
		}
	}
	/**
	 * A null bundle starts the activity with no extras.
	 */
	public void switchActivity(Class<?> clazz,Bundle bundle){
		Intent intent = new Intent(context,clazz);
		if(bundle != null){
			intent.putExtras(bundle);
		}
		startActivity(intent);
	}
}
