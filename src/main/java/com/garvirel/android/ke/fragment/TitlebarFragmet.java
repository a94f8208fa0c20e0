/*
 * Inflates the common title bar layout and keeps references to its container, title text, image
 * button and delete button. Only the image button gets a click listener, and clicking it finishes
 * the hosting activity.
 */
package com.garvirel.android.ke.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garvirel.android.ke.R;

public class TitlebarFragmet extends Fragment implements View.OnClickListener {

    private ImageButton titleBtn;
    private TextView titleText;
    private Button deleteBtn;
    private RelativeLayout titlebarLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null parent the layout's root layout parameters are not applied against the
        // container; the view is returned unattached and the framework attaches it.
        View view = inflater.inflate(R.layout.common_titlebar, null);//加载布局
        titlebarLayout = (RelativeLayout)view.findViewById(R.id.titlebar_layout);
        titleText = (TextView)view.findViewById(R.id.title_title);
        titleBtn = (ImageButton) view.findViewById(R.id.title_btn);
        deleteBtn = (Button)view.findViewById(R.id.title_dele);


        titleBtn.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Only the title button registers this fragment as its listener, so its id is the only
        // case handled.
        switch (v.getId()){
            case R.id.title_btn:
                getActivity().finish();
                break;
        }
    }
}
