/*
 * Shows an on/off switch for the speaker's light and sends the matching custom command through
 * MainActivity's static mBluzManager. It reads and writes the activity's shared mColor, Progress
 * and isCheck fields, with colour 0 and brightness 0 standing for off. onResume sets the switch
 * from those fields. Toggling it builds two command parameters from them and sends them with a key
 * from BluzManager.buildKey. With no manager, an error dialog is shown instead.
 */
package com.valdetor.ioslightui;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ToggleButton;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.actions.ibluz.manager.BluzManager;
import com.umeng.analytics.MobclickAgent;

public class OpenCloseFragment extends Fragment {
	private ToggleButton mToggleButton;
	private ImageView LightImageView;
	private MainActivity mainActivity;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mainActivity = (MainActivity) getActivity();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_open, container,false);
		//灯泡的图片
		LightImageView = (ImageView) view.findViewById(R.id.light_Open_imageView);
		//开关的监听器
		mToggleButton = (ToggleButton) view.findViewById(R.id.lightbutton);
		mToggleButton.setOnCheckedChangeListener(new mOnCheckedChangeListener());
		return view;	
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		// Colour 0 together with brightness 0 is treated as the light being off. Only the red,
		// green and blue bits count, so the speaker's answer of black (0xFF000000) is colour 0.
		if ((mainActivity.mColor & 0xFFFFFF) == 0 && mainActivity.Progress == 0) {
			LightImageView.setImageResource(R.drawable.light_off_image);
			// setChecked fires onCheckedChanged when the state actually changes, so resuming can
			// send the on or off command, or show the not-connected dialog.
			mToggleButton.setChecked(false);
		} else {
			LightImageView.setImageResource(R.drawable.light_on_image);
			mToggleButton.setChecked(true);
		}
		 MobclickAgent.onPageStart("OpenCloseFragment");
	}
	
	
	@Override
	public void onPause() {
		super.onPause();
		 MobclickAgent.onPageEnd("OpenCloseFragment");
	}

	//实现ToggleButton的CheckedChang监听事件
	private class mOnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener{
		@Override
		public void onCheckedChanged(CompoundButton arg0, boolean check) {
			//检查蓝牙连接状态
			if (MainActivity.mBluzManager != null ) {
				
						//如果选择开灯按钮
						if (check) {
							//更换为开灯图片
							LightImageView.setImageResource(R.drawable.light_on_image);
							//发送开灯命令
							mainActivity.isCheck = 0x50;
							// Turning on from the off state would otherwise send brightness 0, so
							// brightness is raised to 255 first; the colour stays 0.
							if ((mainActivity.mColor & 0xFFFFFF) == 0 && mainActivity.Progress == 0) {
								mainActivity.Progress = 255;
							}
							// Packs red into bits 16–23, blue into 8–15 and green into 0–7: mColor
							// 0xFF112233 gives 0x113322.
							int param1 = ((Color.red(mainActivity.mColor)<<16) + (Color.blue(mainActivity.mColor)<<8) + Color.green(mainActivity.mColor));
							// Brightness goes in the second byte and the 0x50 flag in the low
							// byte: Progress 255 gives 0xFF50.
							int param2 = (mainActivity.Progress << 8) | mainActivity.isCheck;
							// When buildKey returns -1, nothing is sent and only a key-error toast
							// appears; the lamp image has already changed.
							int key = BluzManager.buildKey(4,131);
				    		if (key ==-1) {
								Toast.makeText(mainActivity, getString(R.string.key_error), Toast.LENGTH_SHORT).show();
							}else {
								MainActivity.mBluzManager.sendCustomCommand(key,param1, param2, new byte[0]);
							}
							
						}else{
							//更换为关灯图片
							LightImageView.setImageResource(R.drawable.light_off_image);
							// The lamp is now at colour 0 and brightness 0, which onResume reads as off.
							mainActivity.mColor = 0;
							mainActivity.Progress = 0;
							//发送关灯命令
							int param1 = 0x00 + 0x00;
							// Same layout as the on command, with colour and brightness 0: param1
							// is 0 and param2 is 0x0050.
							int param2 = (0x00<<8 | 0x50);
							int key  = BluzManager.buildKey(4,131);
				    		if (key ==-1) {
				    			Toast.makeText(getActivity(), getString(R.string.key_error), Toast.LENGTH_SHORT).show();
							}else {
								MainActivity.mBluzManager.sendCustomCommand(key,param1, param2, new byte[0]);
							}
						
						}	
			}else {	
				new SweetAlertDialog(mainActivity, SweetAlertDialog.ERROR_TYPE) 
                                 .setTitleText(getString(R.string.hint_text)) 
                                 .setContentText(getString(R.string.no_link_error)) 
                                .show();

			}
		}
		
		
		
	}
}
