/*
 * Settings page that schedules or cancels a timed shutdown of a connected Bluetooth device and
 * renames it, each through a custom command sent by the static BluzManager on MainActivity. The
 * pending delay lives in MainActivity's select_Hour and select_Minute fields: scheduling writes
 * them, cancelling zeroes them, and building the view reads them to restore the status text and
 * picker position. Every action first checks that the manager is non-null and shows an error
 * dialog if it is not. onAttach must run before onCreateView, because the view setup reads
 * mainActivity.
 */
package com.valdetor.ioslightui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TimePicker;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.actions.ibluz.manager.BluzManager;
import com.devspark.appmsg.AppMsg;
import com.umeng.analytics.MobclickAgent;

import java.util.Date;

public class SettingFragment extends Fragment implements View.OnClickListener{

    private MainActivity mainActivity;
    private TimePicker mTimePicker;
    private TextView setTimeTextView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a MainActivity, or this cast throws ClassCastException.
        mainActivity=(MainActivity)getActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pairs with onPageEnd in onPause, so the analytics page time covers only the span when
        // this page is visible.
        MobclickAgent.onPageStart("SettingFragment");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("SettingFragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_setting, container, false);
        setTimeTextView = (TextView) view.findViewById(R.id.timer_set_text);
        Button Rename_Button = (Button) view.findViewById(R.id.Setting_Rename_Button);
        Rename_Button.setOnClickListener(this);
        Button Setting_Button = (Button) view.findViewById(R.id.setting_Time_Close_Button);
        Setting_Button.setOnClickListener(this);
        Button Cancel_Button = (Button) view.findViewById(R.id.setting_Time_Concel_Button);
        Cancel_Button.setOnClickListener(this);
        mTimePicker = (TimePicker) view.findViewById(R.id.clock_close_time);
        mTimePicker.setIs24HourView(true);
        // A stored delay of 0:00 means no shutdown is pending, so the status text keeps its layout
        // default and the picker stays at the current time.
        if((mainActivity.select_Hour != 0) || (mainActivity.select_Minute != 0)){
            String hour_minute_string = String.format("%02d:%02d",mainActivity.select_Hour,mainActivity.select_Minute);
            setTimeTextView.setText(hour_minute_string + getString(R.string.time_success_text_string));
            // The picker opens at the current time, so adding the stored delay shows when the
            // pending shutdown falls. Minutes past 59 carry into the hour, and hours wrap at 24.
            int minute = mTimePicker.getCurrentMinute() + mainActivity.select_Minute;
            mTimePicker.setCurrentHour((mTimePicker.getCurrentHour() + mainActivity.select_Hour + minute / 60) % 24);
            mTimePicker.setCurrentMinute(minute % 60);
        }
        return view;
    }

    /**
     * 软件取消定时功能
     */
    private void CancelTimeClose() {
         if (MainActivity.mBluzManager == null) {
            new SweetAlertDialog(mainActivity, SweetAlertDialog.ERROR_TYPE)
                    .setTitleText(getString(R.string.hint_text))
                    .setContentText(getString(R.string.no_link_error))
                    .show();
         }
         else{
             int key = BluzManager.buildKey(4, 132);
             // A key of -1 is shown as an error and no command is sent.
             if (key == -1) {
                 AppMsg.makeText(mainActivity, getString(R.string.key_error), AppMsg.STYLE_ALERT).show();
             } else {
                 // The cancel command carries zero for both arguments and an empty payload.
                 MainActivity.mBluzManager.sendCustomCommand(key, 0, 0, new byte[]{});
                 AppMsg.makeText(mainActivity, getString(R.string.time_success_text), AppMsg.STYLE_INFO).show();
                 setTimeTextView.setText(getString(R.string.not_set_time_text_string));
                 // No shutdown is pending any more, so the page opens without one.
                 mainActivity.select_Hour = 0;
                 mainActivity.select_Minute = 0;
             }
         }
    }

    @Override
    public void onClick(View v) {
        // Clicks from any other view id are ignored.
        switch (v.getId()) {
            case R.id.Setting_Rename_Button:
                setRenameDialog();
                break;
            case R.id.setting_Time_Close_Button:
                setTimeAutoClose();
                break;
            case R.id.setting_Time_Concel_Button:
                CancelTimeClose();
                break;
        }
    }

    /**
     * 设置定时关机功能
     */
    private void setTimeAutoClose() {
        if (MainActivity.mBluzManager == null) {
            new SweetAlertDialog(mainActivity, SweetAlertDialog.ERROR_TYPE)
                    .setTitleText(getString(R.string.hint_text))
                    .setContentText(getString(R.string.no_link_error))
                    .show();
        }else{
            // Date.getHours and getMinutes give local time, matching what the picker shows.
            Date mDate = new Date(System.currentTimeMillis());

            // The hour difference wraps past midnight: at 22 with 3 picked, 24 - 22 + 3 = 5 hours.
            if(mDate.getHours() > mTimePicker.getCurrentHour()){
                mainActivity.select_Hour = 24 - mDate.getHours() + mTimePicker.getCurrentHour();
            }else if(mDate.getHours()  < mTimePicker.getCurrentHour()){
                mainActivity.select_Hour = mTimePicker.getCurrentHour() - mDate.getHours();
            }else{
                mainActivity.select_Hour = 0;
            }

            // When the picked minute is earlier than now, an hour is borrowed. At 22:50 with 03:10
            // picked, the hour is 5, the minute is 10 + 60 - 50 = 20, and the hour drops to 4,
            // giving 4:20. With the same hour and an earlier minute, 10:50 to 10:10, the borrow
            // turns 0 into 23, so the delay is 23:20, the next day.
            if(mDate.getMinutes()  < mTimePicker.getCurrentMinute()){
                mainActivity.select_Minute = mTimePicker.getCurrentMinute() - mDate.getMinutes();
            }else if (mDate.getMinutes()  > mTimePicker.getCurrentMinute()){
                mainActivity.select_Minute = mTimePicker.getCurrentMinute() + 60 - mDate.getMinutes();
                if(mainActivity.select_Hour > 0 ){
                    mainActivity.select_Hour = mainActivity.select_Hour -1;
                }else{
                    mainActivity.select_Hour = 23;
                }
            }else{
                mainActivity.select_Minute = 0;
            }

            // Delay in seconds: 4:20 gives 4*3600 + 20*60 = 15600. It is zero only when the picked
            // time equals the current hour and minute.
            int time = mainActivity.select_Hour * 60 * 60 + mainActivity.select_Minute * 60;
            if (time <= 0) {
                AppMsg.makeText(mainActivity, getString(R.string.time_error), AppMsg.STYLE_ALERT).show();
            } else {

                int key = BluzManager.buildKey(0x04, 0x81);
                // The delay in seconds goes in both integer arguments, with an empty payload.
                MainActivity.mBluzManager.sendCustomCommand(key, time, time, new byte[]{});
                AppMsg.makeText(mainActivity, getString(R.string.time_success), AppMsg.STYLE_INFO).show();
                // The status text shows the delay, not the clock time of the shutdown.
                String hour_minute_string = String.format("%02d:%02d",mainActivity.select_Hour,mainActivity.select_Minute);
                setTimeTextView.setText(hour_minute_string + getString(R.string.time_success_text_string));
            }
        }
    }

    /**
     * 设置修改蓝牙名称功能对话框
     */
    private void setRenameDialog() {

        if (MainActivity.mBluzManager == null) {
            new SweetAlertDialog(mainActivity, SweetAlertDialog.ERROR_TYPE)
                    .setTitleText(getString(R.string.hint_text))
                    .setContentText(getString(R.string.no_link_error))
                    .show();
        }else{
            // builder() returns the dialog, so the title, message and buttons can be set on it
            // before show().
            final EditAlertDialog IOSdialog = new EditAlertDialog(mainActivity).builder();
            IOSdialog.setTitle(getString(R.string.rename_text));
            IOSdialog.setMsg(getString(R.string.please_text));

            IOSdialog.setNegativeButton(getString(R.string.cancel_text), new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Cancel only shows a notice and sends nothing to the device.
                    AppMsg.makeText(mainActivity, getString(R.string.cancel_rename_text), AppMsg.STYLE_CONFIRM).show();
                }
            });
            IOSdialog.setPositiveButton(getString(R.string.ok_text), new View.OnClickListener() {
                @Override
                public void onClick(final View arg0) {
                    String msg = IOSdialog.getIputMessage();
                    // A 57-byte buffer: byte 0 holds 3, the name bytes start at index 1, and
                    // unused bytes stay zero.
                    byte[] fullName = new byte[7 + 50];
                    fullName[0] = 3;
                    // getBytes uses the platform default charset, so the limits below count bytes,
                    // not characters, and a multi-byte character uses more of the space.
                    byte[] name = msg.getBytes();
                    // 56 name bytes plus the leading byte fill all 57 bytes exactly.
                    if (name.length > 56) {
                        AppMsg.makeText(mainActivity, getString(R.string.name_blue_error), AppMsg.STYLE_ALERT).show();
                    } else {
                        // Short names are padded with spaces to 7 bytes, so "abc" is sent as "abc"
                        // plus four spaces.
                        if (name.length < 7) {
                            for (int i = 0; i < 7 - name.length; i++) {
                                msg = msg + " ";
                            }
                            name = msg.getBytes();
                        }
                        for (int i = 0; i < name.length; i++) {
                            fullName[i + 1] = name[i];
                        }
                        // The rename command sends zero for both arguments and the whole buffer as
                        // the payload.
                        MainActivity.mBluzManager.sendCustomCommand(BluzManager.buildKey(0x04, 0x80), 0, 0, fullName);
                        AppMsg.makeText(mainActivity, getString(R.string.rename_success), AppMsg.STYLE_INFO).show();
                    }
                }
            });
            // Shown only after both buttons are set, so each button has its handler when the
            // dialog appears.
            IOSdialog.show();
        }
    }
}
