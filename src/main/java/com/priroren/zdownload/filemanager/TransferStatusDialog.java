/*
 * Shows a dialog listing each job in the CopyJobQueue singleton with its title, sizes, percentage,
 * speed and ETA, and a per-row button that asks before cancelling the job. A Timer started in
 * onCreate posts notifyDataSetChanged to the UI thread every two seconds after a one-second delay,
 * and the dismiss listener cancels that Timer. A static field tracks one dialog: show2 dismisses
 * the previous one before showing a new one.
 */
package com.priroren.zdownload.filemanager;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.priroren.zdownload.R;
import com.priroren.zdownload.filemanager.model.BaseCopyJob;
import com.priroren.zdownload.filemanager.model.CopyJobQueue;
import com.priroren.zdownload.util.AppUtils;
import com.priroren.zdownload.util.SizeFormatter;
import com.priroren.zdownload.widget.ActivityDialog;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class TransferStatusDialog extends ActivityDialog {

	RecyclerView	recyclerView;
	
	public TransferStatusDialog(Context context) {
		super(context);
	}

	TransferAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTitle(R.string.app_file_transfer_status_title);

		View contentView = LayoutInflater.from(getContext()).inflate(R.layout.app_file_transfer_status, null);
		TextView textDesc = (TextView) contentView.findViewById(R.id.textDesc);
		textDesc.setVisibility(View.GONE);
		recyclerView = (RecyclerView) contentView.findViewById(R.id.listView);
		
		Button btnHide = (Button) contentView.findViewById(R.id.btnHide);
		btnHide.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		adapter = new TransferAdapter();
		recyclerView.setAdapter(adapter);
		
		setContentView(contentView);
		
		// Without this cancel, the Timer would keep posting refreshes after the dialog is gone.
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				try {
					if (refreshTimer != null) {
						refreshTimer.cancel();
					}
				} catch (Exception e) {}
			}
		});
		
		// refresh the list periodically on the UI thread
		final Handler handler = new Handler();
		// The Handler binds to the looper of the thread running onCreate, while the TimerTask runs
		// on the Timer's own thread.
		refreshTimer = new Timer();
		refreshTimer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						adapter.notifyDataSetChanged();
					}
				});
			}
		}, UPDAET_DELAY, UPDATE_INTERVAL);
	}
	
	Timer refreshTimer;
	
	/**
	 * Milliseconds before the first refresh; UPDATE_INTERVAL is the gap between later refreshes.
	 */
	final static int UPDAET_DELAY = 1000;
	final static int UPDATE_INTERVAL = 2000;
	
	private static TransferStatusDialog instance;

	/**
	 * A null activity falls back to AppUtils.getCurrentActivity; any failure is printed and no
	 * dialog is tracked.
	 */
	public static void show2(Activity activity) {
		try {
			if (activity == null) {
				activity = AppUtils.getCurrentActivity();
			}
			
			dismissInstance();
			
			instance = new TransferStatusDialog(activity);
			instance.show();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Asks before cancelling the job; only the yes button calls cancel(true), and "no" just closes
	 * the prompt.
	 */
	private void confirmCancel(final BaseCopyJob job) {
		try {
			AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
			b.setMessage(R.string.app_confirm_cancel);
			b.setNegativeButton(R.string.app_no, null);
			b.setPositiveButton(R.string.app_yes, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						job.cancel(true);
					} catch (Exception e) {}
				}
			}).create().show();
		} catch (Exception e) {}
	}

	/**
	 * Can be called when no dialog is tracked: the exception from a null instance is ignored, and
	 * the field is cleared either way.
	 */
	public static void dismissInstance() {
		try {
			instance.dismiss();
		} catch (Exception e1) {}
		instance = null;
	}
	
	/**
	 * Reads the queue on every call, so each timer refresh shows the jobs as they are at that
	 * moment.
	 */
	class TransferAdapter extends RecyclerView.Adapter<TransferAdapter.TransferViewHolder> {

		@Override
		public int getItemCount() {
			List<BaseCopyJob> jobs = CopyJobQueue.getInstance().getJobs();
			return jobs.size();
		}

		@Override
		public void onBindViewHolder(final TransferViewHolder holder, final int position) {
			List<BaseCopyJob> jobs = CopyJobQueue.getInstance().getJobs();
			BaseCopyJob job = jobs.get(position);

			String title = job.getTitle();
			BaseCopyJob.Status status = job.getJobStatus();
			
			final Throwable error = job.getError();
			
			// With no error, the status chooses the text: the prepare or finalize string, or the
			// job title while transferring. When the job has an error, the title is always shown.
			if (error == null) {
				if (status == BaseCopyJob.Status.PREPARE) {
					holder.titleView.setText(getContext().getString(R.string.app_filemanager_transfer_prepare));
				}
				else if (status == BaseCopyJob.Status.TRANSFER) {
					holder.titleView.setText(title);
				}
				else if (status == BaseCopyJob.Status.FINALIZE) {
					holder.titleView.setText(getContext().getString(R.string.app_filemanager_transfer_finalize));
				}
			}
			else {
				holder.titleView.setText(title);
			}
			
			long bytesSoFar = job.getBytesTransferred();
			long totalBytes = job.getTotalSize();
			double bytesPerSec = job.getCurrentSpeed();

			// The ETA comes from the bytes still left and the speed, truncated to an int.
			String eta = SizeFormatter.formatEta(totalBytes - bytesSoFar, (int) bytesPerSec, AppUtils.etaUnitDay, AppUtils.etaUnitHour, AppUtils.etaUnitMinute, AppUtils.etaUnitSecond);
			
			if (error == null) {
				// Example: 5 MB of 20 MB gives 25.0%; a total of 0 shows 0.0% instead of dividing
				// by zero.
				holder.subtitleView.setText(String.format(Locale.ENGLISH, "%s/%s - %.1f%%\n%s/%s, %s: %s", SizeFormatter.formatSize((double) bytesSoFar), SizeFormatter.formatSize((double) totalBytes), (totalBytes > 0 ? (float) bytesSoFar * 100.0f / (float) totalBytes : 0.0f), SizeFormatter.formatSize(bytesPerSec), secondsSuffix, etaLabel, eta));
			}
			else {
				holder.subtitleView.setText(String.format(Locale.ENGLISH, "%s/%s - %.1f%%\n%s", SizeFormatter.formatSize((double) bytesSoFar), SizeFormatter.formatSize((double) totalBytes), (totalBytes > 0 ? (float) bytesSoFar * 100.0f / (float) totalBytes : 0.0f), error.getLocalizedMessage()));
			}
			
			// Progress is counted in KiB so large sizes fit an int: a 3 GiB job gives a max of
			// 3,145,728.
			holder.progressBar.setMax((int) (job.getTotalSize() / 1024));
			holder.progressBar.setProgress((int) (job.getBytesTransferred() / 1024));
		}
		
		/**
		 * English defaults that onCreateViewHolder replaces with localized strings before any row
		 * is bound.
		 */
		String secondsSuffix = "s";
		String copyingLabel = "Copying";
		String movingLabel = "Moving";
		String etaLabel = "ETA";
		
		@Override
		public TransferViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
			secondsSuffix = getContext().getString(R.string.app_torrent_status_sec_postfix);
			copyingLabel = getContext().getString(R.string.app_copying);
			movingLabel = getContext().getString(R.string.app_moving);
			etaLabel = getContext().getString(R.string.app_eta);
			
			View itemView = getActivity().getLayoutInflater().inflate(R.layout.app_file_transfer_status_item, null);
			return new TransferViewHolder(itemView);
		}
		
		
		public class TransferViewHolder extends RecyclerView.ViewHolder {
			
			public TextView titleView;
			public TextView subtitleView;
			public ProgressBar progressBar;
			public ImageView controlButton;
			
			public TransferViewHolder(View itemView) {
				super(itemView);

				titleView = (TextView) itemView.findViewById(R.id.textTitle);
				subtitleView = (TextView) itemView.findViewById(R.id.textSubtitle);
				progressBar = (ProgressBar) itemView.findViewById(R.id.progBar);
				
				controlButton = (ImageView) itemView.findViewById(R.id.btnControl);
				controlButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						try {
							List<BaseCopyJob> jobs = CopyJobQueue.getInstance().getJobs();
							// The job is looked up by the row's current adapter position when the
							// button is clicked; a stale position throws, and the exception is
							// ignored.
							BaseCopyJob job = jobs.get(getAdapterPosition());
							confirmCancel(job);
						} catch (Exception e) {}
						
					}
				});
			}
		}
	}
}
