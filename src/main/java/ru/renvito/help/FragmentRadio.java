/*
 * Runs one shared internet-radio player from a tab. The play/stop button builds, prepares and
 * starts a static MediaPlayer on a background thread. A seek bar scales the player's gain, and it
 * is resynced from the system music volume by a settings observer and a headset receiver. Because
 * the player and its gain are static, playback outlives the view, so onCreateView checks whether a
 * player exists to choose the button icon and the title visibility. Track titles come from the
 * app-wide title updater through a listener that is added in onStart and removed in onStop. The
 * notify checkbox saves its state and starts or cancels the periodic broadcast alarm.
 */
package ru.renvito.help;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import ru.renvito.help.tools.RadioTrackTitleUpdater;

public class FragmentRadio extends Fragment 
{
	/**
	 * Set in onCreateView and cleared in onDestroyView, so it is null whenever no view exists.
	 */
	static public FragmentRadio inst;

	ActivityMain main;
	

	/**
	 * Null means stopped, and non-null means a player was created, perhaps still preparing. It is
	 * static so that it survives view recreation, and both isPlaying and the play/stop click
	 * branch on it.
	 */
	static public MediaPlayer mpRadio = null;
	/**
	 * Holds the player's 0..1 gain, the volume bar's level / 100.
	 */
	static public float lastRadioVol = 0f;
	ImageView ivPlayStop;
	ProgressBar pbPlay;
	SeekBar sbVolume;
	TextView tvTrackTitle;
	AudioManager audioManager;
	
	
	/**
	 * True only between onStart and onStop.
	 */
	boolean isVisible = false;
	
	@Override
	@Nullable 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		inst = this;
		
		main = (ActivityMain) getActivity();


		audioManager = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
		
		// Hardware volume keys adjust the music stream while this view exists; onDestroyView
		// restores the default stream.
		main.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		View v = inflater.inflate(R.layout.fragment_radio,null,false);

        ivPlayStop = (ImageView)v.findViewById(R.id.ivPlayStop);
        ivPlayStop.setOnClickListener(oclPlayStop);
        
        sbVolume = (SeekBar)v.findViewById(R.id.sbVolume);
        sbVolume.setOnSeekBarChangeListener(sbosbcl);
        
        
        SharedPreferences sp = main.getSharedPreferences(P.CONFIG,0);
        
        // Restores the saved level, or 99 when nothing is saved. The change listener is already
        // attached, so this also applies the gain if a player exists.
        sbVolume.setProgress(sp.getInt("sbVolume", 99));
        
        tvTrackTitle = (TextView)v.findViewById(R.id.tvTrackTitle);
        
        pbPlay =  (ProgressBar)v.findViewById(R.id.pbPlay);
        
        // The icon reflects the static player state, because a player may still be running from an
        // earlier view.
        if (mpRadio == null)
        {
            ivPlayStop.setImageResource(R.drawable.radio_play);
            tvTrackTitle.setVisibility(View.INVISIBLE);
        }
        else
        {
            ivPlayStop.setImageResource(R.drawable.radio_stop);
            tvTrackTitle.setVisibility(View.VISIBLE);
        	
        }

        // The title is null until the updater has read any metadata, and it is then shown as
        // empty.
        String trt = App.inst().rttu().streamTitle;
        tvTrackTitle.setText(trt == null ? "" : trt);

        v.findViewById(R.id.ibStudioCall).setOnClickListener(oclStudioCall);
        v.findViewById(R.id.ibArchive).setOnClickListener(oclArchive);

        cbNotifyBroadcasts = (CheckBox)v.findViewById(R.id.cbNotifyBroadcasts);
        
        boolean bNotifyBroadcasts = App.inst().getSharedPreferences(P.CONFIG,0).getBoolean("cbNotifyBroadcasts", false);
        cbNotifyBroadcasts.setChecked(bNotifyBroadcasts);
        cbNotifyBroadcasts.setOnCheckedChangeListener(cbocclNotifyBroadcasts);
        
        float scale = getResources().getDisplayMetrics().density;
        // Converts 6dp to pixels and adds it to the left padding; at density 2.0 this gives
        // (int)(12 + 0.5) = 12 pixels.
        cbNotifyBroadcasts.setPadding(cbNotifyBroadcasts.getPaddingLeft() + (int) (6.0f * scale + 0.5f), cbNotifyBroadcasts.getPaddingTop(), cbNotifyBroadcasts.getPaddingRight(), cbNotifyBroadcasts.getPaddingBottom());

        // Watches every system setting, including descendant URIs, so that volume changes made
        // elsewhere move the bar.
        main.getContentResolver().registerContentObserver(android.provider.Settings.System.CONTENT_URI, true, sco);

        return v;
	}

	CheckBox cbNotifyBroadcasts;
	CompoundButton.OnCheckedChangeListener cbocclNotifyBroadcasts = new CompoundButton.OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) 
		{
	        // commit writes synchronously, so the flag is stored before the alarm is changed.
	        App.inst().getSharedPreferences(P.CONFIG,0).edit().putBoolean("cbNotifyBroadcasts", isChecked).commit();
	        
	        // True starts the repeating alarm and false cancels it.
	        P.schedulerStartStop(getContext(), isChecked);
		}
	};

	
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		inst = null;
		
		// Pairs with the registration in onCreateView, so the observer never outlives the view it
		// updates.
		main.getContentResolver().unregisterContentObserver(sco);
		
		main.setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
		
    // Saves the bar level so that the next onCreateView restores it.
    main.getSharedPreferences(P.CONFIG,0).edit().putInt("sbVolume", sbVolume.getProgress()).commit();
	}

	private class SettingsContentObserver extends ContentObserver 
	{
        public SettingsContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            // Float division that truncates; a volume of 7 out of 15 gives (int)46.67 = 46.
            // Setting the progress fires the bar listener, which applies the gain to a running
            // player.
            int vol = (int)(100f * audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            
            sbVolume.setProgress(vol);
        }
    }	
	
	/**
	 * The Handler binds to the thread that constructs the fragment, and onChange is delivered on
	 * that thread.
	 */
	SettingsContentObserver sco = new SettingsContentObserver(new Handler());

	@Override
	public void onResume() 
	{
		super.onResume();

		// Registered only while resumed; onPause unregisters it.
		main.registerReceiver(hdr, new IntentFilter(AudioManager.ACTION_HEADSET_PLUG));
	}

	@Override
	public void onPause()
	{
		super.onPause();
		main.unregisterReceiver(hdr);
	}
	
	private class HeadphonesDetectionReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent data)
		{
			if (data.getAction().equals(AudioManager.ACTION_HEADSET_PLUG))
			{
				   // Integer division gives the same truncated result as the observer; 7 out of 15
				   // gives 700 / 15 = 46.
				   sbVolume.setProgress(100 * audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
				   // Stores the gain even when no player exists, unlike the bar listener.
				   lastRadioVol = sbVolume.getProgress() / 100f;
			}
		}
	}
	
	HeadphonesDetectionReceiver hdr = new HeadphonesDetectionReceiver();
	
	
	SeekBar.OnSeekBarChangeListener sbosbcl = new SeekBar.OnSeekBarChangeListener() 
	{
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar)
		{
			// Saves the level only when a drag ends; onDestroyView saves it again.
			main.getSharedPreferences(P.CONFIG,0).edit().putInt("sbVolume", seekBar.getProgress()).commit();
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar)
		{
			
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
			// Any exception from setVolume is ignored, so moving the bar never fails.
			try {
				if (mpRadio != null)
				{
					// Level 75 gives a gain of 0.75 on both channels. The gain is applied only
					// when a player exists.
					lastRadioVol = sbVolume.getProgress() / 100f;
					mpRadio.setVolume(lastRadioVol, lastRadioVol);
				}
			}
			catch (Exception e) {}
		}
	};
	
	RadioTrackTitleUpdater.Events rttue = new RadioTrackTitleUpdater.Events()
	{
		@Override
		public void onTitleUpdated(String title) 
		{
			// The updater calls back off the UI thread, so the text change is posted to the UI
			// thread.
			main.runOnUiThread(new Runnable() 
			{
				
				@Override
				public void run() 
				{
					tvTrackTitle.setText(title == null ? "" : title);					
				}
			});
		}
	}; 
	

    View.OnClickListener oclPlayStop = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (mpRadio == null)
            {
            // Title polling starts together with playback, and the stop branch ends it.
            App.inst().rttu().startUpdate();
                
                ivPlayStop.setImageResource(R.drawable.radio_stop);
                // The button stays hidden with the spinner showing until preparation succeeds; if
                // prepare or start throws, the player is stopped and released as by a stop click.
                ivPlayStop.setVisibility(View.INVISIBLE);
                pbPlay.setVisibility(View.VISIBLE);
                
                // prepare blocks on the network, so it runs off the UI thread. mpRadio is assigned
                // before prepare, so isPlaying is already true while preparing.
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            mpRadio = new MediaPlayer();
                            mpRadio.setDataSource(main, Uri.parse(P.RADIO_STATION_URL));
                            mpRadio.setAudioStreamType(AudioManager.STREAM_MUSIC);	
                            mpRadio.prepare();
                            mpRadio.start();
                            
                            lastRadioVol = sbVolume.getProgress() / 100f;
                            mpRadio.setVolume(lastRadioVol, lastRadioVol);
                            
                            // The views may only be touched on the main thread, so the UI changes
                            // are posted to the activity's handler.
                            main.uiHandler.post(new Runnable()
                            {
                                @Override
                                public void run() {
                                    ivPlayStop.setVisibility(View.VISIBLE);
                                    pbPlay.setVisibility(View.INVISIBLE);
                                    tvTrackTitle.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                        catch (Exception e)
                        {
                            main.uiHandler.post(new Runnable()
                            {
                                @Override
                                public void run() {
                                    // A non-null player means it was constructed before the
                                    // failure. The stop branch also stops title polling and
                                    // restores the play icon.
                                    if (mpRadio != null)
                                        oclPlayStop.onClick(ivPlayStop);
                                    ivPlayStop.setVisibility(View.VISIBLE);
                                    pbPlay.setVisibility(View.INVISIBLE);
                                }
                            });
                        }
                    }
                }).start();                


            }
            else
            {
            // Title polling stops before the player is torn down.
            App.inst().rttu().stopUpdate();
                
                ivPlayStop.setImageResource(R.drawable.radio_play);
                tvTrackTitle.setVisibility(View.INVISIBLE);
                try
                {
                    mpRadio.stop();
                }
                catch (Exception e) {}
                // Released and cleared even when stop throws, so the next click always builds a new
                // player.
                mpRadio.release();
                mpRadio = null;
            }
        }
    };
	
	 View.OnClickListener oclStudioCall = new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View v) 
			{
				// Opens the dialer with the number filled in; the user still has to place the
				// call.
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", P.PHONE_RADIOSTATION, null));

				startActivity(intent);
			}
		};
		
	 View.OnClickListener oclArchive = new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View v) 
			{
				startActivity(new Intent(getActivity(), ActivityRadioArchive.class));
			}
		};
			
	
	@Override
	public void onStart() 
	{
		super.onStart();
		
		isVisible = true;
		// Titles reach this fragment only while it is started, and onStop removes the listener.
		App.inst().rttu().events.add(rttue);
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		App.inst().rttu().events.remove(rttue);

		isVisible = false;
	}	 

	boolean isPlaying()
	{
		// Also true while the player is still preparing.
		return mpRadio != null;
	}
	
	/**
	 * A one-shot request that is used up the next time the tab becomes visible.
	 */
	public static boolean doStartOnShow = false;
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser)
		{
			// Sends an analytics event each time the tab becomes visible to the user.
			App.inst().getDefaultTracker().send(new HitBuilders.EventBuilder()
		    .setCategory("категория")
		    .setAction("Открытие вкладки")
		    .setLabel("Радио")
		    .build());
			
			// Cleared after starting, so a later showing of the tab does not start the radio
			// again.
			if (doStartOnShow)
			{
				startRadio();
				doStartOnShow = false;
			}
			
		}
	}
	
	public void startRadio()
	{
		// Does nothing if a player exists. Otherwise it performs a play click 500 ms later on the
		// app's UI handler.
		if (mpRadio == null)
		{
			App.inst().uiHandler().postDelayed(new Runnable()
			{
				
				@Override
				public void run() 
				{
					oclPlayStop.onClick(ivPlayStop);
				}
			}, 500);
		}
	}
	
}
