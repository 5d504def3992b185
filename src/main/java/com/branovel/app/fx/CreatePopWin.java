/*
 * Drop-down popup with actions to create by photo, create by hand and send a message. The
 * constructor inflates the layout and sets focus, outside-touch dismissal, a transparent
 * background and an animation. It then uses createType to decide which rows show: the two create
 * rows appear only for the manual contact or manual customer types, and the message row works in
 * every case. Each row starts its Activity and dismisses the popup. showPopupWindow toggles the
 * popup under an anchor view.
 */
package com.branovel.app.fx;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.branovel.app.R;
import com.branovel.app.fx.contacts.AddCustomerActivity;
import com.branovel.app.fx.contacts.ContactsActivity;
import com.branovel.app.fx.contacts.CustomersActivity;
import com.branovel.app.fx.qixin.CoversationActivity;
import com.branovel.app.fx.work.CardActivity;

/**
 * 创建客户，联系人，发消息的窗口
 */
public class CreatePopWin extends PopupWindow {

	private View conentView;

	@SuppressLint("InflateParams")
	public CreatePopWin(final Activity context, final String createType) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		conentView = inflater.inflate(R.layout.popupwin_create, null);
		this.setContentView(conentView);
		this.setWidth(LayoutParams.WRAP_CONTENT);
		this.setHeight(LayoutParams.WRAP_CONTENT);
		// Being focusable, together with outside touch, lets a tap outside the popup or the back
		// key close it.
		this.setFocusable(true);
		this.setOutsideTouchable(true); 
		this.update(); 
		// PopupWindow needs a background drawable for outside touches to dismiss it on older
		// Android releases; 0x00000000 is fully transparent ARGB, so nothing shows.
		ColorDrawable dw = new ColorDrawable(0x00000000); 
		this.setBackgroundDrawable(dw);
		this.setAnimationStyle(R.style.AnimationPreview);
		LinearLayout ll_createby_photo = (LinearLayout) conentView.findViewById(R.id.ll_createby_photo);
		LinearLayout ll_createby_manual = (LinearLayout) conentView.findViewById(R.id.ll_createby_manual);
		LinearLayout ll_send_msg = (LinearLayout) conentView.findViewById(R.id.ll_send_msg);
		// createType must not be null, since equals is called on it; any value other than the two
		// manual types takes the message-only branch.
		if (createType.equals(ContactsActivity.CREATE_CONTACT_MAUAL) || createType.equals(CustomersActivity.CREATE_CUSTOMER_MAUAL)) {
			ll_createby_photo.setVisibility(View.VISIBLE);
			ll_createby_manual.setVisibility(View.VISIBLE);
			conentView.setBackgroundResource(R.drawable.create_add_icon);
			ll_createby_photo.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					context.startActivity(new Intent(context, CardActivity.class));
					CreatePopWin.this.dismiss();
				}
			});
			ll_createby_manual.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Intent manualIntent = new Intent();
					Bundle bundle = new Bundle();
					// Forwards the same createType that picked this layout, so AddCustomerActivity
					// gets it under the "createType" key.
					bundle.putString("createType", createType);
					manualIntent.putExtras(bundle);
					manualIntent.setClass(context, AddCustomerActivity.class);
					context.startActivity(manualIntent);
					CreatePopWin.this.dismiss();
				}
			});
		} else {
			ll_createby_photo.setVisibility(View.GONE);
			ll_createby_manual.setVisibility(View.GONE);
			// In this branch only the message row is visible, and it gets its own background.
			conentView.setBackgroundResource(R.drawable.send_message);
		}
		ll_send_msg.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				context.startActivity(new Intent(context, CoversationActivity.class));
				CreatePopWin.this.dismiss();
			}
		});
	}
	public void showPopupWindow(View parent) {
		if (!this.isShowing()) {
			// Anchored directly below parent with no offset; calling again while the popup is
			// showing hides it instead.
			this.showAsDropDown(parent, 0, 0);
		} else {
			this.dismiss();
		}
	}
}
