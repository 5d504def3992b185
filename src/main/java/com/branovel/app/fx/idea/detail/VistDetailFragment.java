/*
 * Shows the visit records of one day, as passed in by VisitListItemHeader's click. onCreateView
 * reads the "bundle_been" extra from the hosting activity's intent. It then gives that list to a
 * VisitRecordAdapter on the xl_visit_record ListView.
 */
package com.branovel.app.fx.idea.detail;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.branovel.app.R;
import com.branovel.app.adapter.VisitRecordAdapter;
import com.branovel.app.domain.Visit;
import com.branovel.app.fx.idea.QFragment;

import java.util.ArrayList;
import java.util.List;

public class VistDetailFragment extends QFragment {

    private Context mContext;
    private int nextPage = 2;
    private VisitRecordAdapter adapter;
    private ListView lv_visit;
    private List<Visit> mList;
    private int pagesize;


    @Override
    protected int generateLayoutId() {
        return R.layout.fragment_visit_detail;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        // initData must run first because initView builds the adapter from mList.
        initData();
        initView(rootView);
        return rootView;
    }

    private void initData() {

        // The extra must be an ArrayList of Visit, or the cast throws ClassCastException; a
        // missing extra leaves mList null.
        mList= (ArrayList<Visit>) getActivity().getIntent().getSerializableExtra("bundle_been");

    }


    private void initView(View rootView) {

        lv_visit = (ListView) rootView.findViewById(R.id.xl_visit_record);
        adapter = new VisitRecordAdapter(mContext, mList);
        lv_visit.setAdapter(adapter);

    }

}
