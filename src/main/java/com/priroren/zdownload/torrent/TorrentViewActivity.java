/*
 * Shows the live status of one torrent, chosen by the "hash" intent extra, with a details fragment
 * and buttons to pause or resume, remove, and open an action menu. onCreate loads the hash,
 * registers for torrent-removal notices and starts a timer that posts refreshStatus to the UI
 * thread every two seconds; onDestroy cancels the timer and deregisters. refreshStatus reads the
 * status map from the Torrent singleton and writes the title, state line, error, progress bar and
 * statistics. It also sets the paused field that the resume button's toggle reads. Menu and button
 * actions call Torrent directly and rely on a later refresh to show their effect.
 */
package com.priroren.zdownload.torrent;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.priroren.zdownload.R;

import com.galnoto.util.CommonUtils;
import com.galnoto.util.NotificationCenter;
import com.priroren.zdownload.Torrent;
import com.priroren.zdownload.util.SizeFormatter;
import com.priroren.zdownload.util.AppUtils;
import com.priroren.zdownload.download.DownloadStatusFragment;
import com.priroren.zdownload.download.RateLimitDialog;
import com.priroren.zdownload.setting.AppSettings;
import com.priroren.zdownload.ui.TitleBarActivity;
import com.priroren.zdownload.util.CountryIconCache;
import com.priroren.zdownload.widget.EditDialog;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class TorrentViewActivity extends TitleBarActivity {
	
	/*
	 * Variables
	 */
	String torrentHash;
	/**
	 * Posts refreshStatus every 2000 ms, from onCreate until onDestroy cancels it.
	 */
	Timer refreshTimer;
	/**
	 * True when the next toggle should resume. It is set on each refresh and kept false for
	 * auto-managed torrents.
	 */
	boolean paused;
	String speedUnit, dayPostfix, hourPostfix, minPostfix, secPostfix, peersLabel, seedsLabel, trackersLabel, etaLabel,
			limitLabel;
	String ratioLabel;
	Map<String, Object> peers;
	ImageView resumeButton;
	
	// dark theme 
	boolean darkTheme = false;
	
	/*
	 * Private methods
	 */
	private void downloadTorrent() {
		try {
			 ArrayList<String> hashs = new ArrayList<String>();
			 hashs.add(torrentHash);
			 // Wraps the single hash in a list for the shared remove dialog.
			 DownloadStatusFragment.showRemoveDialog(this, hashs);
		}
		catch (Exception e) { }
	}
	
	private void replaceTrackers(String s) {
		Torrent.getInstance().replaceTorrentTrackers(torrentHash, s);
	}
	
	private void editTrackers() {
		try {
	        // A missing key or a failed cast jumps to the catch below, so no dialog is shown.
	        ArrayList<Map<String, Object>> trackers = (ArrayList<Map<String, Object>>) Torrent.getInstance().getTorrentTrackers(torrentHash).get("trackers");
	        String defText = "";
	        // Puts each tracker URL on its own line, so the edited text can be handed back whole
	        // to replaceTrackers.
	        for (Map<String, Object> tracker : trackers) {
	        	defText += (String) tracker.get("url") + "\n";
	        }
	        
	        EditDialog dialog = new EditDialog(this, 
	        									getString(R.string.app_torrent_edit_trackers), 
	        									defText, 
	        									null, 
	        									null, 
	        									true, 
	        									false, 
	        									0, 
	        									InputType.TYPE_TEXT_FLAG_MULTI_LINE, 
	        									new EditDialog.EditDialogCallback() {
	    
				@Override
				public void onEditReady(EditText edieText) {
					edieText.setSingleLine(false);
					edieText.setTextSize(12);
				}
				
				@Override
				public void onConfirm(String text) {
					replaceTrackers(text);
				}
				
				@Override
				public void onCancel2(String text) {
				}
			});
			dialog.show();
			
			// Widens the dialog after it is shown to the full screen width, so long tracker URLs
			// fit.
			Window window = dialog.getWindow();
		    WindowManager.LayoutParams wlp = window.getAttributes();

		    wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
		    wlp.horizontalMargin = 0f;
		    window.setAttributes(wlp);
		}
		catch (Exception e) { }
	}
	
	private void toggleResume() {
		if (paused) {
			Torrent.getInstance().resumeTorrent(torrentHash);
		}
		else {
			Torrent.getInstance().pauseTorrent(torrentHash);
		}
		// Refreshes right away so the state line and icon change without waiting for the next
		// timer tick.
		refreshStatus();
	}
	
	private void showActionMenu() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setNegativeButton(R.string.app_cancel, null);
		builder.setItems(R.array.app_torrent_view_action, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0: //edit trackers
					editTrackers();
					break;
					
				case 1: //reverify
					Torrent.getInstance().forceRecheck(torrentHash);
					break;
					
				case 2: //reannounce
					Torrent.getInstance().forceReannounce(torrentHash);
					// Announces to the trackers and over DHT in the same action.
					Torrent.getInstance().forceDHTAnnounce(torrentHash);
					break;
					
				case 3: //Share Magnet Link
					try {
						String magnet = Torrent.getInstance().getMagnetLink(torrentHash);
						Intent intent = new Intent(android.content.Intent.ACTION_SEND);
						intent.putExtra(android.content.Intent.EXTRA_TEXT, magnet);
						intent.setType("text/plain");
						startActivity(intent);
					}
					catch (Exception e) {
					}
					break;
					
				case 4: //Rate Limit
		            RateLimitDialog rateDialog = new RateLimitDialog(TorrentViewActivity.this, torrentHash);
		            rateDialog.show();
					break;
				}
			}
		});
		builder.setCancelable(true);
        AlertDialog alert = builder.create();
        alert.show();
	}
	
	@NotificationCenter.NotificationHandler
	public void notiRemoveTorrent(Object o) {
		try {
			String hash = (String) o;
			// Closes only when the removed torrent is the one on screen; a null torrentHash throws
			// and is ignored.
			if (torrentHash.equals(hash)) {
				/* Close activity */
				finish();
			}
		}
		catch (Exception e) {
		}
	}
	
	private boolean isLandscape() {
		int height = getWindow().getWindowManager().getDefaultDisplay().getHeight();
		int width = getWindow().getWindowManager().getDefaultDisplay().getWidth();
		// A square display counts as portrait.
		return (width > height);
	}
	
	/**
	 * Load torrent hash from intent
	 * 
	 * @return true if success
	 */
	private boolean loadHashFromIntent() {
		boolean result = true;
		try {
			torrentHash = this.getIntent().getExtras().getString("hash");
			// An empty hash also counts as a failure, although torrentHash keeps that empty value.
			if (torrentHash == null || torrentHash.length() <= 0) {
				result = false;
			}
		} 
		catch (Exception e) {
			result = false;
		}
		return result;
	}
	
	private void refreshStatus() {
		try {
			if (torrentHash == null) {
				throw new NullPointerException();
			}
			peers = Torrent.getInstance().getTorrentPeers(torrentHash);
			
			View root = findViewById(R.id.layoutRoot);
			
			/* Get torrent status */
			Map<String, Object> map = Torrent.getInstance().getTorrentStatusWithHash(torrentHash);
			
			// Each value is cast and unboxed from the map, so a missing key or a wrong type
			// throws, and the whole refresh is skipped after the stack trace is printed.
			String name = (String) map.get("name");
			Integer state = (Integer) map.get("state");
			Boolean isPaused = (Boolean) map.get("is_paused");
			Boolean isSeed = (Boolean) map.get("upload_mode");
			Long completedTime = (Long) map.get("completed_time");
			Long totalWantedDone = (Long) map.get("total_wanted_done");
			Long totalWanted = (Long) map.get("total_wanted");
			
			Long allTimeUpload = (Long) map.get("all_time_upload");
			Long allTimeDownload = (Long) map.get("all_time_download");
			Float progress = (Float) map.get("progress");
			Integer priority = (Integer) map.get("priority");
			
			Boolean auto_managed = (Boolean) map.get("auto_managed");
			
			paused = isPaused;
			// An auto-managed torrent is treated as running even when is_paused is set, so the
			// toggle pauses it.
			if (auto_managed) {
				paused = false;
			}
			
			Integer downSpeed = (Integer) map.get("download_rate");
			Integer upSpeed = (Integer) map.get("upload_rate");
			Integer downPayLoad = (Integer) map.get("download_payload_rate");
			Integer upPayLoad = (Integer) map.get("upload_payload_rate");
			Integer numSeeds = (Integer) map.get("num_seeds");
			Integer numPeers = (Integer) map.get("num_peers");
			Integer connectedCandidates = (Integer) map.get("connect_candidates");
			Integer numTracker = (Integer) map.get("num_tracker");
			
			Boolean movingStroage = (Boolean) map.get("moving_storage");
			
			int uploadLimit = (Integer) map.get("upload_limit");
			int downloadLimit = (Integer) map.get("download_limit");
			
			String error = (String) map.get("error");
			
			/* Set UI */
			TextView title = (TextView) root.findViewById(R.id.textTitle);
			TextView status = (TextView) root.findViewById(R.id.textStatus);
			TextView status2 = (TextView) root.findViewById(R.id.textStatus2);
			TextView status3 = (TextView) root.findViewById(R.id.textStatus3);
			ProgressBar prog = (ProgressBar) root.findViewById(R.id.progBar);
			
			title.setText(name);
			
			Context context = this.getApplicationContext();
			String statusStr = "";

			
			// Completed means state 5 or any recorded completion time, even if progress is below
			// one.
			final boolean bCompleted = (state == 5) || (completedTime > 0);
			if (movingStroage) {
				statusStr = getString(R.string.app_moving_storage);
				statusStr = CommonUtils.toColoredHtml(statusStr, "7DBC42") 
						+ " - " + String.format(Locale.ENGLISH, "%.1f%%", progress * 100);
			}
			else if (!(progress >= 1) && !bCompleted) {
				// This branch handles an incomplete torrent below full progress. A paused
				// auto-managed one shows the waiting string in green, so progress 0.4567 gives
				// that label followed by " - 45.7%".
				if (isPaused) {
					if (auto_managed) {
						statusStr = CommonUtils.toColoredHtml(getString(R.string.app_waiting), "7DBC42");
					}
					else {
						statusStr = getString(R.string.app_paused);
					}
					
					statusStr = String.format(Locale.ENGLISH, 
							"%s - %.1f%%", 
							statusStr,
							progress * 100
							);
				}
				else {
					statusStr = Torrent.getStatusText(context, state, darkTheme, false);
					
					// The ETA comes from the remaining wanted bytes and the payload download rate.
					String eta = etaLabel + ": " 
							  + SizeFormatter.formatEta(totalWanted - totalWantedDone,
					                downPayLoad, 
					                dayPostfix, 
					                hourPostfix, 
					                minPostfix, 
					                secPostfix);
					
					statusStr = String.format(Locale.ENGLISH, 
							"%s - %.1f%%, %s", 
							statusStr,
							progress * 100,
							eta);
				}
			}
			else {
				// The else branch is also reached when progress is at least one but the torrent is
				// not completed; then the regular state text and a percentage are shown.
				if (bCompleted) {
					statusStr = Torrent.getSeedingStatusText(context, darkTheme);
				}
				else {
					statusStr = Torrent.getStatusText(context, state, darkTheme, false);
				}

				if (bCompleted) {
					if (isPaused) {
						statusStr = statusStr + " - " 
						+ getString(R.string.app_paused);
					}
				}
				else {
					statusStr = String.format(Locale.ENGLISH, 
							"%s - %.1f%%", 
							statusStr,
							progress * 100);
				}
			}
			status2.setText(Html.fromHtml(statusStr));

			// The error line appears only for a non-empty message; otherwise it is hidden and
			// cleared.
			if (error != null && !error.isEmpty()) {
				status3.setVisibility(View.VISIBLE);
				status3.setText(error);
			}
			else {
				status3.setVisibility(View.GONE);
				status3.setText("");
			}
			
			// Progress is a fraction, so 0.457 becomes bar value 45 after truncation.
			prog.setProgress((int) (progress * 100));
			
			// Rate measuring setting: 2 shows total and payload rates together, 0 shows payload
			// only, and any other value shows total only.
			int idx = AppSettings.getInstance().getRateMeasuringMethods();
			/* Update ui */
			
			String limits = "";
			// An extra line is built only when a limit is set. With just an upload limit it holds
			// a single ↑ entry and no comma.
			if (uploadLimit > 0 || downloadLimit > 0) {
				limits += "\n" + limitLabel + ":";
				if (downloadLimit > 0) {
					limits += " ↓" + SizeFormatter.formatSize(downloadLimit) + "/" + secPostfix;
				}
				
				if (uploadLimit > 0) {
					if (downloadLimit > 0) {
						limits += ",";
					}
					
					limits += " ↑" + SizeFormatter.formatSize(uploadLimit) + "/" + secPostfix;
				}
			}
			
			String downSpeedText;
			if (idx == 2) {
				downSpeedText = String.format(Locale.ENGLISH, 
						"↓%s(%s)/%s, ↑%s(%s)/%s", 
		    			SizeFormatter.formatSize(downSpeed),
		    			SizeFormatter.formatSize(downPayLoad),
		    			speedUnit, 
		    			SizeFormatter.formatSize(upSpeed),
		    			SizeFormatter.formatSize(upPayLoad),
		    			speedUnit);
			}
			else {
		    	downSpeedText = String.format(Locale.ENGLISH, 
		    			"↓%s/%s, ↑%s/%s", 
		    			SizeFormatter.formatSize(idx==0?downPayLoad:downSpeed),
		    			speedUnit, 
		    			SizeFormatter.formatSize(idx==0?upPayLoad:upSpeed),
		    			speedUnit);
			}
			
			String newLine = "\n";
			// In landscape (2 is the value of Configuration.ORIENTATION_LANDSCAPE) on a phone, the
			// three parts share one line separated by commas.
			if (orientation == 2 && 
				!CommonUtils.isTablet(this)) {
				newLine = ", ";
			}
			
			// The ratio is all-time upload over all-time download, so 300 over 200 prints 1.500. A
			// zero download prints 0 instead of dividing by zero.
			String torrentStatus = String.format(Locale.ENGLISH, 
					"%s: %d/%d, %s: %d, %s: %d, %s: %d%s%s"
					+ "%s"
					+ "↓%s/%s, ↑%s, %s: %.3f"
					+ "%s",
					peersLabel, numPeers, connectedCandidates,
					seedsLabel, numSeeds,
					trackersLabel, numTracker,
					getString(R.string.app_priority), priority,
					newLine,
					downSpeedText,
					newLine,
					SizeFormatter.formatSize(totalWantedDone), SizeFormatter.formatSize(totalWanted),
					SizeFormatter.formatSize(allTimeUpload), ratioLabel, ((allTimeDownload>0) ? (double) allTimeUpload / (double) allTimeDownload : 0),
					limits
					);
			
			status.setText(torrentStatus);
			
	        int drawable = R.drawable.app_icon_pause;
	        
	        // The resume icon shows only for a manually paused torrent; auto-managed ones keep the
	        // pause icon.
	        if (isPaused && !auto_managed) {
	        	drawable = R.drawable.app_icon_resume;
	        }
	        
	        resumeButton.setImageResource(drawable);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/* 
	 * (non-Javadoc)
	 * @see com.priroren.zdownload.ui.TitleBarActivity#getTitleText()
	 */
	@Override
	protected String getTitleText() {
		return "Torrent";
	}
	
	@Override
	protected int getTitleBarHeight() {
		return CommonUtils.dpToPx(this, 44);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Refreshes so the separators match the new orientation.
		refreshStatus();
	}
	
	@Override
	protected View createContentView() {
		View view = getLayoutInflater().inflate(R.layout.app_torrent_view, null);
		
		AppUtils.applyTheme(view);
		
		/* Add detail fragment */
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		TorrentDetailsFragment detailsFragment = new TorrentDetailsFragment();
		
		Bundle args = new Bundle();
		// The details fragment gets the same hash through its arguments bundle.
		args.putString("hash", torrentHash);
		detailsFragment.setArguments(args);
		transaction.replace(R.id.contentFrame, detailsFragment);
		transaction.commit();
		
		resumeButton = (ImageView) view.findViewById(R.id.btnResume);
		View actionButton = view.findViewById(R.id.btnAction);
		View deleteButton = view.findViewById(R.id.btnDelete);
		
		resumeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleResume();
			}
		});
		
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				downloadTorrent();
			}
		});
		
		actionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showActionMenu();
			}
		});
		
		// Fills the view once before the first timer tick.
		refreshStatus();
		
		return view;
	}
	
	/* 
	 * Override super class methods
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate, so torrentHash is already set if the base class builds the
		// content view there; createContentView passes the hash to the fragment and to
		// refreshStatus.
		loadHashFromIntent();
		
		super.onCreate(savedInstanceState);
		
		darkTheme = AppUtils.isDarkTheme();

		/* Register noti */
		NotificationCenter.getInstance().addObserver("NOTI_REMOVE_TORRENT", this, "notiRemoveTorrent");
		
		// The handler belongs to the UI thread running onCreate, so each timer tick posts
		// refreshStatus there; the first tick has no delay.
		final Handler handler = new Handler();
		refreshTimer = new Timer();
		refreshTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				
				handler.post(new Runnable() {
					public void run() {
						refreshStatus();
					}
				});
				
			}
		}, 
		0, 2000
		);
		
		/* Preload strings */
		peersLabel = getString(R.string.app_torrent_title_peers);
		// Labels are read once here and reused on every refresh.
		seedsLabel = getString(R.string.app_torrent_title_seeds);
		trackersLabel = getString(R.string.app_torrent_title_trackers);
		ratioLabel = getString(R.string.app_torrent_title_ratio);
		speedUnit = getString(R.string.app_torrent_title_sec);
		dayPostfix = getString(R.string.app_torrent_status_day_postfix);
		hourPostfix = getString(R.string.app_torrent_status_hour_postfix);
		minPostfix = getString(R.string.app_torrent_status_min_postfix);
		secPostfix = getString(R.string.app_torrent_status_sec_postfix);
		etaLabel = getString(R.string.app_torrent_status_eta);
		limitLabel = getString(R.string.app_limit);
	}
	
	@Override
	public void onDestroy() {
		// Cancelled before super.onDestroy so the timer stops posting refreshes for a closing
		// activity.
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer = null;
		}
		
		super.onDestroy();
		
		/* Deregister noti */
		NotificationCenter.getInstance().removeObserver("NOTI_REMOVE_TORRENT", this);
		// Also empties the shared country icon cache.
		CountryIconCache.getInstance().clear();
	}
	
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent comes first so loadHashFromIntent reads the new extras; the next refresh then
		// shows that torrent.
		setIntent(intent);
		loadHashFromIntent();
	}
}
