package com.peltelin.UMSports.library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.peltelin.UMSports.OnVirtualGymGenericLoginActivity;
import com.peltelin.UMSports.OnVirtualGymPTSessionLogin;
import com.peltelin.UMSports.VirtualGymLoginActivity;
import com.peltelin.UMSports.VirtualGymLoginClassActivity;

import java.util.ArrayList;

/**
 * State shared by the screens: the gym's modes (filled by the start screen), the staff code that a
 * passed licence check gives, and the employees and options of a generic booking.
 */
public class ConstantsNew {

	/**
	 * Null until a licence check passes, so no typed text matches it before then.
	 */
	public static String LOGIN_FUNCIONARIO_AULAS = null;

	public static ArrayList<String> allOptions = new ArrayList<String>();
	public static ArrayList<String> allOptionsIds = new ArrayList<String>();

	public static ArrayList<Integer> reservationEmpIDs = new ArrayList<Integer>();
	public static ArrayList<String> reservationEmpDescs = new ArrayList<String>();
	public static ArrayList<Integer> reservationOptionsIDs = new ArrayList<Integer>();
	public static ArrayList<String> reservationOptionsDescs = new ArrayList<String>();

	/**
	 * Lists the modes in the side menu with the current one marked. Choosing another opens that
	 * mode's login screen in place of the calling screen; with no current mode (the start screen's
	 * chooser) the caller stays below.
	 */
	public static void configSideMenu(SharedPreferences prefs, Context context, final Activity activity, ListView listView, final String currentModeID) {
		listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_activated_1, allOptions));
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setItemChecked(allOptionsIds.indexOf(currentModeID), true);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String modeId = allOptionsIds.get(position);
				if (modeId.equals(currentModeID))
					return;
				Intent intent;
				if (modeId.equals("1")) {
					intent = new Intent(activity, VirtualGymLoginActivity.class);
				} else if (modeId.equals("2")) {
					intent = new Intent(activity, VirtualGymLoginClassActivity.class);
				} else if (modeId.equals("3")) {
					intent = new Intent(activity, OnVirtualGymPTSessionLogin.class);
				} else {
					intent = new Intent(activity, OnVirtualGymGenericLoginActivity.class);
					intent.putExtra("currentModeId", modeId);
				}
				activity.startActivity(intent);
				if (currentModeID != null)
					activity.finish();
			}
		});
	}
}
