/*
 * Lists contacts as rows showing an avatar, name, section header and customer name, in one of two
 * modes chosen by the item type and the visitor flag. Browse mode hides the check box and may show
 * a call icon that dials the contact's number. Selection mode shows check boxes whose state lives
 * in a set owned by the adapter, and each toggle is reported to a registered listener. Tapping an
 * avatar opens the contact's detail screen in either mode. setItemType switches mode and drops
 * every selection, and the list can be replaced or appended to at runtime.
 */
package com.branovel.app.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.branovel.app.Constant;
import com.branovel.app.R;
import com.branovel.app.domain.Contacts;
import com.branovel.app.fx.contacts.ContactsActivity;
import com.branovel.app.fx.contacts.ContactsDetailActivity;
import com.branovel.app.fx.others.LoadUserAvatar;
import com.branovel.app.utils.ImageUtil;
import com.branovel.app.video.util.ImageLoaderUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ContactsAdapter extends BaseAdapter {

	private Context context;
	List<Contacts> userList;
	List<String> list;
	private int res;
	private SparseIntArray positionOfSection;
	private SparseIntArray sectionOfPosition;
	/**
	 * Only consulted in browse mode, where it decides whether the call icon is visible.
	 */
	private boolean isCanCall = false;
	private boolean isVisitorContacts = false;
	private LayoutInflater layoutInflater;
	/**
	 * Compared with ContactsActivity.ITEM_TYPE in getView; any other value, or a visitor list,
	 * puts rows in selection mode. It must not be null, since equals is called on it.
	 */
	private String itemType;
	private IOnClickCollCheckBoxListener checkBoxClickListener;
	private LoadUserAvatar avatarLoader;
	/**
	 * Contacts ticked in selection mode. The set outlives view recycling because getView restores
	 * each check box from it, and membership depends on the equals and hashCode of Contacts.
	 */
	private Set<Contacts> checkedContacts = new HashSet<Contacts>();

	/**
	 * Callback for selection mode; addContactsToSend fires on every check box toggle with the new
	 * checked state.
	 */
	public interface IOnClickCollCheckBoxListener {

		public void addContactsToSend(Contacts conta, boolean isChecked);

		public void chooseContact(Contacts conta);
	}

	/**
	 * The objects list is kept by reference, not copied, so a later addData appends to the
	 * caller's own list.
	 */
	@SuppressLint("SdCardPath")
	public ContactsAdapter(Context context, int resource,
			List<Contacts> objects, boolean isCanCall, String itemType,
			boolean is_visitor_contacts) {
		res = resource;
		this.userList = objects;
		this.isCanCall = isCanCall;
		this.itemType = itemType;
		this.context = context;
		this.layoutInflater = LayoutInflater.from(context);
		this.avatarLoader = new LoadUserAvatar(context, "/sdcard/branovel/");
		this.isVisitorContacts = is_visitor_contacts;

	}

	public int getCount() {
		return userList.size();
	}

	public Contacts getItem(int position) {
		return userList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Clearing the set means a mode switch always starts with nothing ticked; notifyDataSetChanged
	 * then redraws every visible row in the new mode.
	 */
	public void setItemType(String itemType) {
		this.itemType = itemType;
		checkedContacts.clear();
		notifyDataSetChanged();
	}

	public View getView(final int position, View convertView, ViewGroup parent) {

		// Rows are recycled, so each branch below must reset every view it touches.
		if (convertView == null) {
			convertView = layoutInflater.inflate(res, null);
		}

		final Contacts contact = getItem(position);
		CheckBox cb_select_colleague = (CheckBox) convertView
				.findViewById(R.id.cb_select_colleague);
		ImageView ivCall = (ImageView) convertView.findViewById(R.id.iv_call);

		// Browse mode applies only to a non-visitor list whose item type matches. A visitor list
		// with the matching type still gets check boxes.
		if (!isVisitorContacts && itemType.equals(ContactsActivity.ITEM_TYPE)) {
			if (itemType.equals(ContactsActivity.ITEM_TYPE)) {
				cb_select_colleague.setVisibility(View.GONE);
				cb_select_colleague.setChecked(false);
				if (!isCanCall) {
					ivCall.setVisibility(View.GONE);
				} else {
					ivCall.setVisibility(View.VISIBLE);
				}
			}
		} else {
			cb_select_colleague.setVisibility(View.VISIBLE);
			ivCall.setVisibility(View.GONE);
			// The old listener is detached before the state is restored because a recycled row
			// still holds the listener for its previous contact. Otherwise setChecked would fire
			// it, adding or removing the wrong contact and notifying the callback.
			cb_select_colleague.setOnCheckedChangeListener(null);
			cb_select_colleague.setChecked(checkedContacts.contains(contact));
			cb_select_colleague
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton btn,
								boolean value) {
							if (value) {
								checkedContacts.add(contact);
							} else {
								checkedContacts.remove(contact);
							}
							// Runs for every toggle by the user, so the listener must be
							// registered before any row in selection mode is toggled.
							checkBoxClickListener.addContactsToSend(contact,
									value);

						}
					});
		}

		ivCall.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Blank or whitespace-only numbers do nothing, while the number itself is dialed
				// untrimmed. ACTION_CALL dials at once and needs the CALL_PHONE permission, and
				// the context must be an Activity for the cast.
				if (!contact.getPhoneNum().trim().equals("")) {
					Intent callIntent = new Intent(Intent.ACTION_CALL, Uri
							.parse("tel:" + contact.getPhoneNum()));
					((Activity) context).startActivity(callIntent);
				}

			}
		});

		final ImageView iv_avatar = (ImageView) convertView
				.findViewById(R.id.iv_avatar);
		TextView nameTextview = (TextView) convertView
				.findViewById(R.id.tv_name);
		TextView tv_department_name = (TextView) convertView
				.findViewById(R.id.tv_department_name);
		if (contact.getCustomer() != null) {
			tv_department_name.setText(contact.getCustomer().getName());
		}
		LinearLayout layout = (LinearLayout) convertView
				.findViewById(R.id.ll_details);

		TextView tvHeader = (TextView) convertView.findViewById(R.id.header);
		@SuppressWarnings("unused")
		View view_temp = convertView.findViewById(R.id.view_temp);

		String header = contact.getHeader();
		String usernick = contact.getName();

		// Unlike DepartmentAdapter, the header is shown on every row rather than only where it
		// changes.
		tvHeader.setVisibility(View.VISIBLE);
		tvHeader.setText(header);
		nameTextview.setText(usernick);

		// The default is set first so that a recycled row does not keep the previous contact's
		// avatar while the new one loads.
		iv_avatar.setImageResource(R.drawable.default_useravatar);
		ImageUtil.showAvatar(iv_avatar, contact.getAvatar());
		iv_avatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The whole contact is serialized under "bundle_been" for the detail screen.
				Intent intent = new Intent(context,
						ContactsDetailActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("bundle_been", contact);
				intent.putExtras(bundle);
				context.startActivity(intent);
			}
		});

		return convertView;
	}

	public int getPositionForSection(int section) {
		return positionOfSection.get(section);
	}

	public int getSectionForPosition(int position) {
		return sectionOfPosition.get(position);
	}

	private void showAvatar(ImageView imageView, String avatar) {

		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.default_useravatar)
				.showImageForEmptyUri(R.drawable.default_useravatar)
				.showImageOnFail(R.drawable.default_useravatar)
				.cacheInMemory(true).cacheOnDisc(true)
				.displayer(new RoundedBitmapDisplayer(0)).build();
		
		ImageLoaderUtil.getInstance().displayImg(imageView,
				"http://cdn.example/" + avatar, options);

	}

	private void showUserAvatar(final ImageView iamgeView, String avatar) {
		if (avatar == null || avatar.equals("")) {
			return;
		}

		final String url_avatar = Constant.SERVER + "/branovel/upload/"
				+ avatar;
		iamgeView.setTag(url_avatar);
		if (null != url_avatar && !url_avatar.equals("")) {
			Bitmap bitmap = avatarLoader.loadImage(iamgeView, url_avatar,
					new LoadUserAvatar.ImageDownloadedCallBack() {

						@Override
						public void onImageDownloaded(ImageView imageView,
								Bitmap bitmap) {
							// only apply if the view has not been reused for another avatar
							if (imageView.getTag() == url_avatar) {
								imageView.setImageBitmap(bitmap);

							}
						}

					});
			if (bitmap != null) {
				iamgeView.setImageBitmap(bitmap);

			}
		}

	}

	/**
	 * Swaps in a new list reference; later addData calls append to this list.
	 */
	public void notifyDataSetChanged(List<Contacts> list) {
		this.userList = list;
		notifyDataSetChanged();
	}

	/**
	 * Appends in place, changing whichever list the adapter was last given.
	 */
	public void addData(List<Contacts> list) {
		userList.addAll(list);
		notifyDataSetChanged();
	}

	public void setCheckBoxClickListener(IOnClickCollCheckBoxListener listener) {
		checkBoxClickListener = listener;
	}

	public interface IContactItemOnClickListener {

		public void contactItemClick(Contacts contacts);
	}

}
