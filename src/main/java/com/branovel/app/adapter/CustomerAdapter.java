/*
 * Adapter for the customer list that reuses the contact row layout: the name, the address in the
 * department slot, and the call icon always hidden. For any itemType other than
 * CustomersActivity.ITEM_TYPE, rows show check boxes; ticks are kept in checkedCustomers and
 * reported to the listener, and a row tap toggles the box. In the plain list, a row tap opens the
 * customer info screen with the customer as an extra.
 */
package com.branovel.app.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.branovel.app.R;
import com.branovel.app.customer.CustomerInfoActivity;
import com.branovel.app.domain.Customer;
import com.branovel.app.fx.contacts.CustomersActivity;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 客户列表：点击进入客户信息，发短信时可多选
 */
public class CustomerAdapter extends BaseAdapter {

	private Context context;
	private List<Customer> customerList;
	private String itemType;
	private LayoutInflater layoutInflater;
	/**
	 * Ticked customers, matched by Customer's equals and hashCode; cleared whenever itemType
	 * changes.
	 */
	private Set<Customer> checkedCustomers = new HashSet<Customer>();
	private IOnClickCheckBoxCustomerListener checkBoxListener;

	public interface IOnClickCheckBoxCustomerListener {
		public void addCustomerToSend(Customer customer, boolean isChecked);
	}

	public CustomerAdapter(Context context, List<Customer> objects, String itemType) {
		this.context = context;
		this.customerList = objects;
		this.itemType = itemType;
		this.layoutInflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return customerList.size();
	}

	public Customer getItem(int position) {
		return customerList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.item_contact_list, null);
		}
		final Customer customer = getItem(position);
		final CheckBox cb_select = (CheckBox) convertView.findViewById(R.id.cb_select_colleague);
		TextView tvHeader = (TextView) convertView.findViewById(R.id.header);
		((TextView) convertView.findViewById(R.id.tv_name)).setText(customer.getName());
		((TextView) convertView.findViewById(R.id.tv_department_name)).setText(customer.getAddress());
		convertView.findViewById(R.id.iv_call).setVisibility(View.GONE);
		String header = customer.getHeader();
		// The header shows only on a group's first row. A null header hides it, while an empty one
		// shows a blank title. Example: headers A, A, B show A, nothing, B.
		if (header == null || position != 0 && header.equals(getItem(position - 1).getHeader())) {
			tvHeader.setVisibility(View.GONE);
		} else {
			tvHeader.setVisibility(View.VISIBLE);
			tvHeader.setText(header);
		}
		// Worked out at bind time, so a later setItemType takes effect through the redraw it
		// triggers.
		final boolean checkMode = !itemType.equals(CustomersActivity.ITEM_TYPE);
		// Detached before restoring the ticked state so that the recycled box's old listener does
		// not fire.
		cb_select.setOnCheckedChangeListener(null);
		cb_select.setVisibility(checkMode ? View.VISIBLE : View.GONE);
		cb_select.setChecked(checkedCustomers.contains(customer));
		cb_select.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
				if (isChecked) {
					checkedCustomers.add(customer);
				} else {
					checkedCustomers.remove(customer);
				}
				// Called without a null check, so the listener must be set before any box can
				// change.
				checkBoxListener.addCustomerToSend(customer, isChecked);
			}
		});
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (checkMode) {
					cb_select.toggle();
				} else {
					// Customer is Serializable, which lets it travel as an intent extra.
					context.startActivity(new Intent(context, CustomerInfoActivity.class).putExtra("bundle_been", customer));
				}
			}
		});
		return convertView;
	}

	public void notifyDataSetChanged(List<Customer> list) {
		this.customerList = list;
		notifyDataSetChanged();
	}

	public void setItemType(String itemType) {
		this.itemType = itemType;
		checkedCustomers.clear();
		notifyDataSetChanged();
	}

	public void setCheckBoxClickListener(IOnClickCheckBoxCustomerListener listener) {
		checkBoxListener = listener;
	}
}
