/*
 * Inflates the last intro page; tapping tvInNew closes the host activity, opens LocationActivity
 * and stores firstInstall=false in the private "secrecy" preferences.
 */
package com.pelvovex.app.ui.cheku.common.viewpage;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelvovex.app.ui.base.LocationActivity;
import com.pelvovex.chekoo.R;

public class Fragment4 extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.fragment_4, container, false);
		view.findViewById(R.id.tvInNew).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// finish() only schedules the close, so getActivity() still returns the
						// activity for the intent and preferences lines below.
						getActivity().finish();
						Intent intent = new Intent();
						intent.setClass(getActivity(), LocationActivity.class);
						startActivity(intent);
						SharedPreferences sp = getActivity()
								.getSharedPreferences("secrecy",
										Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = sp.edit();
						editor.putBoolean("firstInstall",
								false);
						// commit() writes synchronously and its boolean result is ignored, so a
						// failed write keeps the old firstInstall value.
						editor.commit();
					}
				});
		return view;
	}
}
