/*
 * Adapter for a colleague list grouped by header, which also serves as a picker. itemType selects
 * the behaviour. In the plain colleague list and the approver chooser, a row tap opens the details
 * screen or reports the choice. In every other type, check boxes appear; their state lives in
 * checkedUsers and each change is reported to the checkbox listener. With result-back on, a row
 * tap returns the user to the calling activity and finishes it. The SectionIndexer methods derive
 * sections from the distinct headers in list order.
 */
package com.branovel.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.branovel.app.R;
import com.branovel.app.domain.User;
import com.branovel.app.fx.contacts.ColleagueDetailActivity;
import com.branovel.app.fx.contacts.ColleaguesActivity;
import com.branovel.app.fx.work.ChooseUsersActivity;
import com.branovel.app.utils.ImageUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 同事列表：按拼音首字母分组，可多选、打电话、选中返回
 */
public class ColleaguesAdapter extends BaseAdapter implements SectionIndexer {

	private Context context;
	private List<User> userList;
	/**
	 * Layout inflated for each new row; it must contain every view id that getView looks up.
	 */
	private int res;
	private boolean isCanCall;
	/**
	 * When true, a row tap returns the user as the activity result, ahead of every other mode.
	 */
	private boolean isResultBack = false;
	private String itemType;
	private LayoutInflater layoutInflater;
	/**
	 * Ticks kept outside the views, so each recycled box is restored from this set. Matching uses
	 * User's equals and hashCode.
	 */
	private Set<User> checkedUsers = new HashSet<User>();
	/**
	 * Must be set before any box is toggled or a chooser row is tapped, because both paths call it
	 * without a null check.
	 */
	private IOnClickCollCheckBoxListener checkBoxClickListener;
	private IContactItemOnClickListener contactItemListener;

	/**
	 * Fired on an avatar tap, only when a listener has been set.
	 */
	public interface IContactItemOnClickListener {
		public void contactItemClick(User user);
	}

	/**
	 * addUserToSend reports every tick or untick; chooseUser reports a row tap in chooser mode.
	 */
	public interface IOnClickCollCheckBoxListener {
		public void addUserToSend(User user, boolean isChecked);

		public void chooseUser(User user);
	}

	public ColleaguesAdapter(Context context, int resource, List<User> objects, boolean isCanCall, String itemType) {
		this.context = context;
		this.res = resource;
		this.userList = objects;
		this.isCanCall = isCanCall;
		this.itemType = itemType;
		this.layoutInflater = LayoutInflater.from(context);
	}

	public ColleaguesAdapter(Context context, int resource, boolean isCanCall, String itemType) {
		// Starts with an empty mutable list, so addData can append before any data is set.
		this(context, resource, new ArrayList<User>(), isCanCall, itemType);
	}

	public int getCount() {
		return userList.size();
	}

	public User getItem(int position) {
		return userList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	// 勾选模式：除了同事列表和选择审批人，其余都带复选框
	private boolean isCheckMode() {
		// Example: an itemType equal to ColleaguesActivity.ITEM_TYPE gives false, so no check box
		// shows and the call icon may show.
		return !itemType.equals(ColleaguesActivity.ITEM_TYPE) && !itemType.equals(ChooseUsersActivity.ITEM_TYPE);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = layoutInflater.inflate(res, null);
		}
		final User user = getItem(position);
		final CheckBox cb_select_colleague = (CheckBox) convertView.findViewById(R.id.cb_select_colleague);
		ImageView iv_call = (ImageView) convertView.findViewById(R.id.iv_call);
		ImageView iv_avatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
		TextView tv_name = (TextView) convertView.findViewById(R.id.tv_name);
		TextView tv_department_name = (TextView) convertView.findViewById(R.id.tv_department_name);
		TextView tvHeader = (TextView) convertView.findViewById(R.id.header);

		tv_name.setText(user.getNick());
		tv_department_name.setText(user.getDepartment() == null ? "" : user.getDepartment().getName());
		// The row may be recycled from another user, so the image is reset to the default before
		// the new avatar loads.
		iv_avatar.setImageResource(R.drawable.default_useravatar);
		ImageUtil.showAvatar(iv_avatar, user.getAvatar());
		String header = user.getHeader();
		// && binds tighter than ||, so the header hides when it repeats the previous row's header,
		// or whenever it is empty, including on row 0. Example: headers A, A, B show A, nothing,
		// B. Rows after the first need a non-null header.
		if (position != 0 && header.equals(getItem(position - 1).getHeader()) || "".equals(header)) {
			tvHeader.setVisibility(View.GONE);
		} else {
			tvHeader.setVisibility(View.VISIBLE);
			tvHeader.setText(header);
		}

		// The listener is removed before setChecked so that restoring a recycled box does not fire
		// the old row's listener and change checkedUsers.
		cb_select_colleague.setOnCheckedChangeListener(null);
		cb_select_colleague.setVisibility(isCheckMode() ? View.VISIBLE : View.GONE);
		cb_select_colleague.setChecked(checkedUsers.contains(user));
		cb_select_colleague.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
				if (isChecked) {
					checkedUsers.add(user);
				} else {
					checkedUsers.remove(user);
				}
				checkBoxClickListener.addUserToSend(user, isChecked);
			}
		});
		// The call icon shows only when calls are allowed and the adapter is not in check mode.
		iv_call.setVisibility(isCanCall && !isCheckMode() ? View.VISIBLE : View.GONE);
		iv_call.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dials only a non-blank number. ACTION_CALL places the call at once and needs the
				// CALL_PHONE permission.
				if (user.getTel() != null && !user.getTel().trim().equals("")) {
					context.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + user.getTel())));
				}
			}
		});
		iv_avatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (contactItemListener != null) {
					contactItemListener.contactItemClick(user);
				}
			}
		});
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Order matters: result-back wins, then check mode toggles the box, which fires
				// the listener above, then chooser mode reports the user, and only the plain list
				// opens details. The first branch needs context to be an Activity.
				if (isResultBack) {
					((Activity) context).setResult(Activity.RESULT_OK, new Intent().putExtra("bundle_been", user));
					((Activity) context).finish();
				} else if (isCheckMode()) {
					cb_select_colleague.toggle();
				} else if (itemType.equals(ChooseUsersActivity.ITEM_TYPE)) {
					checkBoxClickListener.chooseUser(user);
				} else {
					context.startActivity(new Intent(context, ColleagueDetailActivity.class).putExtra("bundle_been", user));
				}
			}
		});
		return convertView;
	}

	public Object[] getSections() {
		// Distinct headers in first-seen order, rebuilt on every call. Example: headers A, A, B, D
		// give [A, B, D].
		List<String> sections = new ArrayList<String>();
		for (User user : userList) {
			if (!sections.contains(user.getHeader())) {
				sections.add(user.getHeader());
			}
		}
		return sections.toArray(new String[sections.size()]);
	}

	public int getPositionForSection(int section) {
		Object[] sections = getSections();
		// Returns the first row whose header matches the section. An out-of-range section or no
		// match gives 0. Example: section 1 over A, A, B gives row 2.
		for (int i = 0; i < userList.size() && section < sections.length; i++) {
			if (userList.get(i).getHeader().equals(sections[section])) {
				return i;
			}
		}
		return 0;
	}

	public int getSectionForPosition(int position) {
		// Example: row 2 with header B in A, A, B gives section 1.
		return java.util.Arrays.asList(getSections()).indexOf(getItem(position).getHeader());
	}

	public void notifyDataSetChanged(List<User> list) {
		// Replaces the list reference but keeps checkedUsers, so earlier ticks stay in the set.
		this.userList = list;
		notifyDataSetChanged();
	}

	public void addData(List<User> list) {
		// Appends into the current list, which must support addAll.
		userList.addAll(list);
		notifyDataSetChanged();
	}

	public void setItemType(String itemType) {
		this.itemType = itemType;
		// Ticks are cleared on a mode change so that selections from the old mode are not carried
		// into the new one.
		checkedUsers.clear();
		notifyDataSetChanged();
	}

	public void setResultBack(boolean isResultBack) {
		this.isResultBack = isResultBack;
	}

	public void setCheckBoxClickListener(IOnClickCollCheckBoxListener listener) {
		checkBoxClickListener = listener;
	}

	public void setContactItemListener(IContactItemOnClickListener listener) {
		contactItemListener = listener;
	}
}
