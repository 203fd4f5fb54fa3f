/*
 * Shows the song list and playback controls, and drives playback through the host MainActivity. It
 * shares the activity's musicList, mMediaPlayer, static play_id and playMusic codes. Button clicks
 * and list taps set play_id and call playMusic with a code. The activity reports back through the
 * listener registered in onCreateView, which swaps the play/pause image, refreshes the highlighted
 * row and starts or stops the progress runnable. That runnable reposts itself on the handler once
 * a second until onPause, a newly prepared player or stopped playback removes it. The volume popup
 * writes straight to the static mBluzManager and is shown only when it is non-null.
 */
package com.valdetor.ioslightui;

import android.app.Activity;
import android.graphics.drawable.PaintDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.devspark.appmsg.AppMsg;
import com.nhaarman.listviewanimations.appearance.simple.ScaleInAnimationAdapter;
import com.umeng.analytics.MobclickAgent;

public class MusicFragment extends Fragment implements View.OnClickListener{
	/**
	 * Set in onAttach; every other method reads the song list, player and playback state through
	 * this field.
	 */
	private MainActivity mainActivity;
	private TextView Current_PlayTime,Total_PlayTime;
	private SeekBar PlaySeekBar;
	private ImageView Play_Button;
	/**
	 * Created with the fragment, so runnable is posted and removed only through this one handler,
	 * and removeCallbacks here cancels every pending progress update.
	 */
	private Handler handler = new Handler();
	private ScaleInAnimationAdapter mMusicListAdapter;
	
	  @Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast requires the host to be MainActivity, and it runs before onCreateView, which
		// already dereferences this field.
		mainActivity = (MainActivity) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_music, container,false);
		mainActivity.tabIndex = 1;
		ListView musicListView = (ListView) view.findViewById(R.id.fragment_music_listView);
		if (!mainActivity.musicList.isEmpty()) {
			MusicListAdapter musicListAdapter = new MusicListAdapter(mainActivity.musicList, mainActivity);
	    	mMusicListAdapter = new ScaleInAnimationAdapter(musicListAdapter);
	    	mMusicListAdapter.setAbsListView(musicListView);
			musicListView.setAdapter(mMusicListAdapter);
		}
		//歌曲列表点击音乐自动播放的监听
    	musicListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// play_id is static on MainActivity, so this is also the position MusicListAdapter
				// compares against when highlighting a row.
				MainActivity.play_id = position;
				mainActivity.playMusic(0);
			}
		});
		//下一首按钮
		ImageView nextImageButton = (ImageView) view.findViewById(R.id.music_foward);
		nextImageButton.setOnClickListener(this);
		//上一首按钮
		ImageView previousImageButton = (ImageView) view.findViewById(R.id.music_rewind);
		previousImageButton.setOnClickListener(this);
		//声音调节按钮
		view.findViewById(R.id.push_volue_sound_image).setOnClickListener(this);
		ImageView Sound_Button = (ImageView) view.findViewById(R.id.push_volue_sound_image);
		Sound_Button.setOnClickListener(this);
		//音乐播放时间。
		Current_PlayTime = (TextView) view.findViewById(R.id.current_Time);
		Total_PlayTime = (TextView) view.findViewById(R.id.total_Time);
		//播放按钮
		Play_Button = (ImageView) view.findViewById(R.id.music_play);
		Play_Button.setOnClickListener(this);
		//拖动播放进度条
		PlaySeekBar = (SeekBar) view.findViewById(R.id.play_SeekBar);
		PlaySeekBar.setThumbOffset(0);
		PlaySeekBar.setOnSeekBarChangeListener(new playSeekBarListener());
		//歌曲列表
		ListView musicList_ListView = (ListView) view.findViewById(R.id.fragment_music_listView);
    	
		// With no songs, the transport buttons start disabled; onGetMusicComplete turns them back
		// on once the activity reports a non-empty list.
		if (mainActivity.musicList.isEmpty()) {
			nextImageButton.setEnabled(false);
			previousImageButton.setEnabled(false);
			Play_Button.setEnabled(false);
		}
		//设置歌曲列表显示
        MusicListAdapter musicListAdapter = new MusicListAdapter(mainActivity.musicList, mainActivity);
        mMusicListAdapter = new ScaleInAnimationAdapter(musicListAdapter);
        mMusicListAdapter.setAbsListView(musicList_ListView);
        /*音乐列表内的搭配适配器并为其设置动画特效*/
        musicList_ListView.setAdapter(mMusicListAdapter);
        //歌曲列表Item条目点击播放。
        musicList_ListView.setOnItemClickListener(new onMusicListItemClickListener());
		
		// Registered on every view creation and set back to null in onDestroyView, so these
		// callbacks reach the fragment only while its views exist.
		mainActivity.setOnMusicStateChangleListener(new MainActivity.OnMusicStateChangleListener() {
			
			@Override
			public void onMusicPlayChangle(final MediaPlayer mediaPlayer,boolean isNew) {
				//判断音乐是否播放
				if (mediaPlayer != null && mediaPlayer.isPlaying()) {
					//判断是否为新播放的音乐
                	if (isNew) {
                		//替换播放按钮
                    	Play_Button.setImageResource(R.drawable.pasue);
                    	//启动进度更新
                    	handler.post(runnable);
                    	// A new track changes play_id, so the list is redrawn to move the row
                    	// highlight; the runnable posted just above starts the once-a-second
                    	// progress loop.
                    	mMusicListAdapter.notifyDataSetChanged();
					}else {
						//替换播放按钮
						Play_Button.setImageResource(R.drawable.pasue);
					}
                }else{
                	// Paused or null player: the progress loop stops, leaving the time labels and
                	// bar at their last values.
                	handler.removeCallbacks(runnable);
					Play_Button.setImageResource(R.drawable.play);
                }
			}

			@Override
			public void onMediaPlayerPrepared() {
				// Drops any pending progress update while a new track is set up; the loop is
				// posted again when onMusicPlayChangle reports the new track as new and playing.
				handler.removeCallbacks(runnable);
			}

			@Override
			public void onGetMusicComplete() {
				// Re-enables the buttons disabled in onCreateView only when the list is non-null
				// and has songs.
				if (mainActivity.musicList != null && !mainActivity.musicList.isEmpty()) {
					Play_Button.setEnabled(true);
					previousImageButton.setEnabled(true);
					nextImageButton.setEnabled(true);
				}
			}
		});
		return view;
	}
	
	
	@Override
	public void onPause() {
		super.onPause();
		// Stops the self-reposting loop while the fragment is not visible; onResume posts it again
		// if music is playing. The page-end call pairs with onPageStart in onResume.
		handler.removeCallbacks(runnable);
		  MobclickAgent.onPageEnd("MusicFragment");
	}
	

	@Override
	public void onResume() {
		super.onResume();
		//如果音乐播放器不为空并且正在播放
		if (mainActivity.mMediaPlayer != null && mainActivity.mMediaPlayer.isPlaying()) {
			//启动进度更新
			handler.post(runnable);
			//更换image的imageView为暂停键
			Play_Button.setImageResource(R.drawable.pasue);
		}else {
			//更换image的imageView为暂播放键
			Play_Button.setImageResource(R.drawable.play);
		}
		//更新界面显示
		if (mMusicListAdapter != null) {
			// Redraws the rows so the highlight follows play_id if the track changed while this
			// fragment was paused.
			mMusicListAdapter.notifyDataSetChanged();
		}
		 MobclickAgent.onPageStart("MusicFragment");
	}

	//内部类完成歌曲列表条目点击功能
	private class onMusicListItemClickListener implements AdapterView.OnItemClickListener{
		@Override
		public void onItemClick(AdapterView<?> parent,View view, int position, long id) {
			//如果点击当前播放的歌曲条目
			if (position == MainActivity.play_id ) {
				//如果播放器不为空并且不在播放
				if (mainActivity.mMediaPlayer != null && !mainActivity.mMediaPlayer.isPlaying()) {
					//让音乐播放
					mainActivity.playMusic(0);
				}
			}
			else{
				// A different row sets play_id before playMusic(-1) runs. Tapping the current row
				// only calls playMusic(0) when the player exists and is paused; otherwise nothing
				// happens.
				MainActivity.play_id = position;
				mainActivity.playMusic(-1);
			}
		}	
	}
	
	//监听按钮的点击
		@Override
		public void onClick(View v) {
			// Each button maps to a playMusic code: 2 for rewind, 3 for forward, and for play
			// either 1 while the player is playing or 0 otherwise, including when no player exists
			// yet.
			switch (v.getId()) {
			//上一首
			case R.id.music_rewind:
				mainActivity.playMusic(2);
				break;
			//播放
			case R.id.music_play:
				//如果mMediaPlayer正在播放。
				if (mainActivity.mMediaPlayer != null && mainActivity.mMediaPlayer.isPlaying()) {
					mainActivity.playMusic(1);
				}else{
					mainActivity.playMusic(0);
				}
				break;
			//下一首
			case R.id.music_foward:
				mainActivity.playMusic(3);
				break;
			//声音调节
			case R.id.push_volue_sound_image:
				//如果点击显示pushwindow
				showPopwind();
				break;
			}
		}
	
	  @Override
		public void onDestroyView() {
			// After the view is destroyed, the activity's listener is cleared so its callbacks no
			// longer touch Play_Button or the list adapter.
			super.onDestroyView();
			// 需要手动释放接口回调对象 以避免内存泄露。
			mainActivity.setOnMusicStateChangleListener(null);
		}
		
		/**
		 * Copies the shared player's position into the labels and seek bar, then reposts itself
		 * one second later even when nothing is playing; only handler.removeCallbacks ends the
		 * loop.
		 */
		private Runnable runnable = new Runnable() {

	        @Override
	        public void run() {
	    		//如果音乐播放器不为空并且正在播放
	        	if (mainActivity.mMediaPlayer != null && mainActivity.mMediaPlayer.isPlaying()) {
	        		//获取当前进度
	            	int currentPosition = mainActivity.mMediaPlayer.getCurrentPosition();
	            	int duration = mainActivity.mMediaPlayer.getDuration();
	            	// Percent played on a 0–100 scale: 30000 ms into a 120000 ms track gives
	            	// 30000*100/120000 = 25.
	            	int progress = currentPosition*100/duration;
	            	//将进度转换成00:00的格式
	            	String current = MusicData.showTime(currentPosition);
	            	String Total = MusicData.showTime(duration);
	            	//显示在textView上
	            	Current_PlayTime.setText(current);
	            	Total_PlayTime.setText(Total);
	            	//设置拖动条的进度
	            	PlaySeekBar.setProgress(progress);
	        	}
	        	handler.postDelayed(runnable, 1000);
	        }
	    };	

		//Seekbar的拖动监听事件
		private class playSeekBarListener implements SeekBar.OnSeekBarChangeListener{

			//滑动条发生改变
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
			}

			//开始滑动的时候
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			
			}

			//结束滑动的事件间
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				//如果音乐播放器不为空并且正在播放
				if (mainActivity.mMediaPlayer != null && mainActivity.mMediaPlayer.isPlaying()) {
					//获取当前点击的seekBar的进度
					seekBar.setProgress(seekBar.getProgress());
					//将音乐播放到对应的进度
					mainActivity.mMediaPlayer.seekTo(seekBar.getProgress() * mainActivity.mMediaPlayer.getDuration()/100);
					//继续播放音乐
					mainActivity.mMediaPlayer.start();
				}else {
					// A drag is applied only while music plays. There the percent maps back to
					// milliseconds: 25 on a 120000 ms track seeks to 25*120000/100 = 30000.
					// Otherwise the thumb stays where it was dropped and this message appears.
					AppMsg.makeText(mainActivity,getString(R.string.no_music), AppMsg.STYLE_CONFIRM).show();
				}
			}
			
		}

		//显示声音调节的pushwindow框
		@SuppressWarnings("deprecation")
		private void showPopwind() {
			// Without a speaker manager, only an error dialog is shown, because the volume bar
			// writes to mBluzManager.
			if (MainActivity.mBluzManager == null) {
				new SweetAlertDialog(mainActivity, SweetAlertDialog.ERROR_TYPE) 
                                 .setTitleText(getString(R.string.hint_text)) 
                                 .setContentText(getString(R.string.no_link_error)) 
                                .show(); 
			}else {
				//R.layout.popwind是需要显示布局的id
						View view = LayoutInflater.from(mainActivity).inflate(R.layout.popwind, null);
						//获得PushWindow对象
						PopupWindow pop = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
						//获取焦点
						pop.setFocusable(true);
						//取得音量调节拖动条
						SeekBar mSeekBar = (SeekBar) view.findViewById(R.id.pop_sound_seekbar);
						// Volume steps run from 0 to 31, and the bar starts at the activity's
						// stored Volume.
						mSeekBar.setMax(31);
						mSeekBar.setProgress(mainActivity.Volume);
						mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
							
							@Override
							public void onStopTrackingTouch(SeekBar seekBar) {
								// The volume is sent once, when the thumb is released, not on each
								// progress change.
								MainActivity.mBluzManager.setVolume( seekBar.getProgress());
							}
							
							@Override
							public void onStartTrackingTouch(SeekBar seekBar) {
								
							}
							
							@Override
							public void onProgressChanged(SeekBar seekBar, int progress,
									boolean fromUser) {
								
							}
						});
						//重要，点击PushWindow以外的地方就会关闭
						pop.setBackgroundDrawable(new PaintDrawable(getResources().getColor(R.color.toolbar_text_cheoose)));
						pop.setOutsideTouchable(false);
						//显示控件的位置
						pop.showAsDropDown(Play_Button);
						
			}
		}
}
