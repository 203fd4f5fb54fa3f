/*
 * Drives a light's color and brightness from a fragment: the color picker, seven preset color
 * buttons and an auto/custom mode pair all send the same custom command through the static
 * MainActivity.mBluzManager. State is shared through fields on the hosting MainActivity: mColor
 * holds the last color, Progress the brightness, and isCheck the mode, 81 for auto and 80 for
 * custom. Each send packs the color into one int and the brightness and mode into another. When
 * the manager is null, the button actions show an error dialog and send nothing, and the picker
 * listeners simply do nothing.
 */
package com.valdetor.ioslightui;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.actions.ibluz.manager.BluzManager;
import com.devspark.appmsg.AppMsg;
import com.umeng.analytics.MobclickAgent;

public class ColorFragment extends Fragment implements  View.OnClickListener{
	
	private ColorPicker mColorPicker;
	private MainActivity mainActivity; 
	private Button Custom_Button,Auto_Button;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Casts the host, so the fragment can only be attached to a MainActivity; the cast fails
		// otherwise.
		mainActivity = (MainActivity) getActivity();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	Bundle savedInstanceState) {
	View view = inflater.inflate(R.layout.fragment_color, container, false);
	
	view.findViewById(R.id.mycolor_button_01).setOnClickListener(this);
	view.findViewById(R.id.mycolor_button_02).setOnClickListener(this);
	view.findViewById(R.id.mycolor_button_03).setOnClickListener(this);
	view.findViewById(R.id.mycolor_button_04).setOnClickListener(this);
	view.findViewById(R.id.mycolor_button_05).setOnClickListener(this);
	view.findViewById(R.id.mycolor_button_06).setOnClickListener(this);
	view.findViewById(R.id.mycolor_button_07).setOnClickListener(this);
	Custom_Button = (Button) view.findViewById(R.id.burner_custem_control);
	Custom_Button.setOnClickListener(this);
	Auto_Button = (Button) view.findViewById(R.id.burner_auto_control);
	Auto_Button.setOnClickListener(this);
	// This call needs Custom_Button and Auto_Button to be found first, as done above. In auto mode
	// it redraws the buttons and, if connected, resends the current color with brightness 0.
	if (mainActivity.isCheck == 81) {
		setButtonBackgruondImage(true);
	}
	mColorPicker = (ColorPicker) view.findViewById(R.id.push_burner_colorpicker);
	mColorPicker.setColor(mainActivity.mColor);
	
	// 此监听器随后会被下面的颜色监听器替换
	mColorPicker.setOnClolrChanger(new ColorPicker.OnColorChangeListener() {
		@Override
		public void colorChanger(ColorPicker.OnColorChangeListener listener) {
			// Works like the later listener, except that it drops auto mode (81) to custom (80)
			// and always sends.
			if (MainActivity.mBluzManager!= null) {
				int color = mColorPicker.getColor();
				mainActivity.mColor = color;
				int Color_R = Color.red(color);
				int Color_G = Color.green(color);
				int Color_B = Color.blue(color);
				mainActivity.Progress=0;
				if (mainActivity.isCheck == 81) {
					mainActivity.isCheck = 80;
				}
				// Packs red, then blue, then green into the low 24 bits; Color.RED gives 255 << 16
				// = 16711680, and a pure green of 255 lands in the lowest byte.
				int mColor_rgb = (Color_R << 16) + (Color_B << 8) + Color_G;
				// Brightness sits above the mode byte: with Progress 0 and mode 80 the value is
				// just 80, and with Progress 10 it would be 2560 | 80 = 2640.
				int tempMode = (mainActivity.Progress << 8 | mainActivity.isCheck );
				int key = BluzManager.buildKey(4, 0x83);
				MainActivity.mBluzManager.sendCustomCommand(key, mColor_rgb, tempMode, new byte[0]);
			}
		}
	});

	// Moving the brightness clears mColor and, outside auto mode, sends color 0 with the new
	// brightness in the mode word.
	mColorPicker.setOnLightChangeListener(new ColorPicker.OnLightChangeListener() {
		@Override
		public void lightChanger(int light) {
			if (MainActivity.mBluzManager!= null) {
				mainActivity.Progress=light;
				mainActivity.mColor=0;
		
				if (mainActivity.isCheck != 81) {
		              int tempColor = 0;
		              int tempMode = (mainActivity.Progress << 8 | mainActivity.isCheck );
	                  int key = BluzManager.buildKey(4, 0x83);
			          MainActivity.mBluzManager.sendCustomCommand(key, tempColor, tempMode, new byte[0]);
				}
			} 
		}
	});
	 
	//设置监听器
	mColorPicker.setOnClolrChanger(new ColorPicker.OnColorChangeListener() {
		@Override
		public void colorChanger(ColorPicker.OnColorChangeListener listener) {
			
			if (MainActivity.mBluzManager!= null) {
				//获取颜色
				mainActivity.mColor = mColorPicker.getColor();
				//获取R G B
				int Color_R = Color.red(mainActivity.mColor);
				int Color_G = Color.green(mainActivity.mColor);
				int Color_B = Color.blue(mainActivity.mColor);
				mainActivity.Progress=0;	
                // In auto mode the new color is stored in mColor but not sent, and Progress is
                // still reset to 0.
                if (mainActivity.isCheck != 81) {
				 int mColor_rgb = (Color_R << 16) + (Color_B << 8) + Color_G; 
		         int tempMode = (mainActivity.Progress << 8 | mainActivity.isCheck );
				 int key = BluzManager.buildKey(4, 0x83);
			     MainActivity.mBluzManager.sendCustomCommand(key, mColor_rgb, tempMode, new byte[0]); 
				}
			}
		}
	}); 
	
	return view;
}

	 /**
	  * Handles a preset button. The picker is moved to the color with brightness 0 before the
	  * connection is checked, so it changes even when nothing is sent.
	  */
	 private void sendButtonColor(int color){
			//设置颜色
			mColorPicker.setColor(color);
			mColorPicker.setLight(0);
			mainActivity.Progress=0;
			if (MainActivity.mBluzManager == null) {
				new SweetAlertDialog(mainActivity, SweetAlertDialog.ERROR_TYPE).setTitleText(getString(R.string.hint_text))
				.setContentText(getString(R.string.no_link_error)).show();
			} else {
					//获取R G B
					int Color_R = Color.red(color);
					int Color_G = Color.green(color);
					int Color_B = Color.blue(color);
					mainActivity.mColor = color;
					
					// In auto mode the preset is refused with a message, although mColor has
					// already been updated.
					if (mainActivity.isCheck == 81) {
						AppMsg.makeText(mainActivity, getString(R.string.demo_error), AppMsg.STYLE_CONFIRM).show();
					}else {
						 int tempColor = (Color_R << 16) + (Color_B << 8) + Color_G; 
				         int tempMode = (mainActivity.Progress << 8 | mainActivity.isCheck );
						 int key = BluzManager.buildKey(4, 0x83);
					     MainActivity.mBluzManager.sendCustomCommand(key, tempColor, tempMode, new byte[0]);
					}
				}
		 
	 }
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mycolor_button_01:
			sendButtonColor(Color.RED);
			break;
		case R.id.mycolor_button_02:
			sendButtonColor(getResources().getColor(R.color.orange));
			break;
		case R.id.mycolor_button_03:
			sendButtonColor(getResources().getColor(R.color.yellow));
			break;
		case R.id.mycolor_button_04:
			sendButtonColor(getResources().getColor(R.color.gree));
			break;
		case R.id.mycolor_button_05:
			sendButtonColor(getResources().getColor(R.color.cyan));
			break;
		case R.id.mycolor_button_06:
			sendButtonColor(getResources().getColor(R.color.blue));
			break;
		case R.id.mycolor_button_07:
			sendButtonColor(getResources().getColor(R.color.purper));
			break;
			//自动控制
		case R.id.burner_auto_control:
			setButtonBackgruondImage(true);
			break;
			//自定义控制
		case R.id.burner_custem_control:
			setButtonBackgruondImage(false);
			break;
		default:
			break;
		}
	}
	/**
	 * Repaints the two mode buttons, stores the mode, then sends the current mColor. Switching to
	 * auto sends brightness 0 but leaves Progress unchanged, while custom sends the stored
	 * Progress.
	 */
	private void setButtonBackgruondImage(boolean isAuto){
		if (MainActivity.mBluzManager == null) {
			new SweetAlertDialog(mainActivity, SweetAlertDialog.ERROR_TYPE).setTitleText(getString(R.string.hint_text))
			.setContentText(getString(R.string.no_link_error)).show();
			 
		}else {
			 int light = mainActivity.Progress;
			if (isAuto) {
				Custom_Button.setBackgroundResource(R.drawable.buttonstyle);
				Custom_Button.setTextColor(getResources().getColor(R.color.push_play));
				Auto_Button.setBackgroundResource(R.drawable.buttonstyle_click);
				Auto_Button.setTextColor(getResources().getColor(R.color.white));
				 mainActivity.isCheck = 81;
				 light = 0;
			}else {
				Auto_Button.setBackgroundResource(R.drawable.buttonstyle);
				Auto_Button.setTextColor(getResources().getColor(R.color.push_play));
				Custom_Button.setBackgroundResource(R.drawable.buttonstyle_click);
				Custom_Button.setTextColor(getResources().getColor(R.color.white));
				mainActivity.isCheck = 80;
				 
			}
			// Uses the same red, blue, green order as the other sends, so a color is packed alike
			// on every path.
			int tempColor = (Color.red(mainActivity.mColor) << 16) + (Color.blue(mainActivity.mColor) << 8) + (Color.green(mainActivity.mColor)); 
	         int tempMode = (light << 8 | mainActivity.isCheck );
			 int key = BluzManager.buildKey(4, 0x83);
		     MainActivity.mBluzManager.sendCustomCommand(key, tempColor, tempMode, new byte[0]);
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPageEnd in onPause so the page time is counted only while the fragment is
		// resumed.
		MobclickAgent.onPageStart("ColorFragment"); // 统计页面
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("ColorFragment"); // 结束页面统计
	}
}
