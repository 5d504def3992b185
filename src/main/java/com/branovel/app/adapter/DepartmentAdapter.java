/*
 * Lists departments with section headers, showing a header only where its value differs from the
 * row above. In browse mode, tapping a row opens the colleague list for that department, passing
 * only its id. In selection mode each row gets a check box whose state lives in the adapter's set,
 * and every toggle is reported to a registered listener.
 */
package com.branovel.app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.branovel.app.R;
import com.branovel.app.domain.Department;
import com.branovel.app.fx.contacts.ColleaguesActivity;
import com.branovel.app.fx.contacts.DepartmentActivity;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DepartmentAdapter extends BaseAdapter {

	private List<Department> DepartmentList;
	private Context context;
	private LayoutInflater layoutInflater;
	/**
	 * Equals DepartmentActivity.ITEM_TYPE for browse mode; any other value means selection mode.
	 * It must be non-null.
	 */
	private String itemType;
	private IOnClickCheckBoxDepListener checkBoxListener;
	/**
	 * Departments ticked in selection mode, used to restore check boxes on recycled rows. It
	 * depends on the equals and hashCode of Department.
	 */
	private Set<Department> checkedDepartments = new HashSet<Department>();
	

	public interface IOnClickCheckBoxDepListener {
		public void addDepartmentToSend(Department department, boolean isChecked);
	}
	
	@SuppressLint("SdCardPath")
	public DepartmentAdapter(Context context,
			List<Department> objects, String item_type) {
		this.DepartmentList = objects;
		this.context = context;
		layoutInflater = LayoutInflater.from(context);
		itemType=item_type;

	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.item_department_list,
					null);
		}
		final Department department = getItem(position);
		LinearLayout ll_contacts = (LinearLayout) convertView.findViewById(R.id.ll_contacts);
		CheckBox bc_item = (CheckBox) convertView.findViewById(R.id.cb_select_department);

		// Browse mode re-enables the row and shows the contacts area, undoing any selection-mode
		// state left on a recycled view.
		if (itemType.equals(DepartmentActivity.ITEM_TYPE)) {
			bc_item.setVisibility(View.GONE);
			ll_contacts.setVisibility(View.VISIBLE);
			convertView.setEnabled(true);
		}else {
				bc_item.setVisibility(View.VISIBLE);
				// The recycled row's listener is cleared first, so restoring the checked state
				// does not report a toggle for the previous department.
				bc_item.setOnCheckedChangeListener(null);
				bc_item.setChecked(checkedDepartments.contains(department));
				bc_item.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
						if (isChecked) {
							checkedDepartments.add(department);
						} else {
							checkedDepartments.remove(department);
						}
						// The listener must be registered before the user toggles any row in
						// selection mode.
						checkBoxListener.addDepartmentToSend(department, isChecked);
					}
				});
			// A disabled row does not perform a click on touch, so while selecting, tapping the
			// row does not open the colleague list even though the listener below is set.
			convertView.setEnabled(false);
			ll_contacts.setVisibility(View.GONE);
		}

		TextView nameTextview = (TextView) convertView
				.findViewById(R.id.tv_name);

		TextView tvHeader = (TextView) convertView.findViewById(R.id.header);
		View view_temp = convertView.findViewById(R.id.view_temp);

		String header = department.getHeader();
		String departmentName = department.getName();

		nameTextview.setText(departmentName);

		// show the section header only where it changes from the previous item
		if (position != 0
				&& (header == null || header.equals(getItem(position - 1)
						.getHeader()))) {
			// Example: with headers "A", "A", "B", row 1 lands here because its header equals row
			// 0's, so only the spacer view_temp shows. A null header past row 0 also lands here.
			tvHeader.setVisibility(View.GONE);
			view_temp.setVisibility(View.VISIBLE);
		} else if ("".equals(header)) {
			tvHeader.setVisibility(View.GONE);
			view_temp.setVisibility(View.VISIBLE);

		} else {
			// Reached for row 0 and for each row whose header differs from the one above it.
			tvHeader.setVisibility(View.VISIBLE);
			tvHeader.setText(header);
			view_temp.setVisibility(View.GONE);
		}
		
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				// Only the department id is passed on, under "bundle_id".
				bundle.putString("bundle_id",department.getId());
				switchActivity(ColleaguesActivity.class, bundle);
			}
		});

		return convertView;
	}

	public long getItemId(int position) {
		return position;
	}

	public int getCount() {
		return DepartmentList.size();
	}

	public Department getItem(int position) {
		return DepartmentList.get(position);
	}

	
	/**
	 * Starts the given activity from the adapter's context and attaches the bundle only when it is
	 * non-null.
	 */
	public void switchActivity(Class<?> clazz,Bundle bundle){
		Intent intent = new Intent(context, clazz);
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		context.startActivity(intent);
	}

	
	public void notifyDataSetChanged(List<Department> list) {
		this.DepartmentList = list;
		notifyDataSetChanged();
	}
	
	/**
	 * Appends in place to the current list, which may be the caller's own list passed to the
	 * constructor.
	 */
	public void addData(List<Department> list) {
		DepartmentList.addAll(list);
		notifyDataSetChanged();
	}
	
	public void setCheckBoxClickListener(IOnClickCheckBoxDepListener listener) {
		checkBoxListener = listener;
	}
	
}
