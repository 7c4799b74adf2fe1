/*
 * Singleton list of the copy jobs in progress that also drives the copy service. Adding a job
 * starts it at once, and the first job added to an empty list posts a status change and starts
 * FileCopyService. The constructor subscribes notiComplete to each job's completion notice, which
 * removes that job. When the list empties, the status dialog is dismissed, status and completion
 * notices are posted and the service is stopped.
 */
package com.priroren.zdownload.filemanager.model;

import com.galnoto.util.NotificationCenter;
import com.priroren.zdownload.filemanager.TransferStatusDialog;
import com.priroren.zdownload.service.FileCopyService;

import java.util.ArrayList;
import java.util.List;

public class CopyJobQueue {
	private static CopyJobQueue instance = new CopyJobQueue();
	List<BaseCopyJob> jobs;
	long totalSize;
	private CopyJobQueue() {
		jobs = new ArrayList<BaseCopyJob>();
		NotificationCenter.getInstance().addObserver(BaseCopyJob.COMPLETE_NOTIFICATION, this, "notiComplete");
	}
	
	private void notifyStatusChanged() {
		NotificationCenter.getInstance().postNotification("NOTI_CHANGED_DOWNLOAD_STATUS", null);
		
		startCopyService();
	}
	
	private void recalculateSize() {
		totalSize = 0;
		for (BaseCopyJob job : jobs) {
			totalSize += job.getTotalSize();
		}
	}
	
	private void onQueueEmpty() {
		TransferStatusDialog.dismissInstance();		
		NotificationCenter.getInstance().postNotification("NOTI_CHANGED_DOWNLOAD_STATUS", null);
		NotificationCenter.getInstance().postNotification("NOTI_FILE_JOB_COMPLETE", null);
		stopCopyService();
	}

	public static CopyJobQueue getInstance(){
		return instance;
	}

	
	private void startCopyService() {
		FileCopyService.start();
	}
	
	private void stopCopyService() {
		FileCopyService.stop();
	}
	
	public long getTotalProgress() {
		long progress = 0;
		for (BaseCopyJob job : jobs) {
			progress += job.getBytesTransferred();
		}
		return progress;
	}
	
	public void enqueue(BaseCopyJob job) {
		addJob(job, true);
	}
	
	public void addJob(BaseCopyJob job, boolean showDialog) {
		try {
			jobs.add(job);
			recalculateSize();
			onJobsChanged();
			job.start();
			// Only the step from an empty list to one job starts the service; later jobs run under
			// the same one.
			if (jobs.size() == 1) {
				notifyStatusChanged();
			}
			if (showDialog) {
				TransferStatusDialog.show2(null);
			}
		} catch(Exception ex) {
		}
	}
	
	public void onJobsChanged() {
		
	}
	
	public List<BaseCopyJob> getJobs() {
		return jobs;
	}
	
	public long getTotalSize() {
		// Zero also means not yet computed, so a queue of zero-byte jobs recalculates on every
		// call.
		if (totalSize == 0) {
			recalculateSize();
		}
		return totalSize;
	}
	
	@NotificationCenter.NotificationHandler
	public void notiComplete(Object o) {
		try {
			// A payload that is not a BaseCopyJob throws here and is ignored.
			BaseCopyJob job = (BaseCopyJob) o;
			jobs.remove(job);
			recalculateSize();
			onJobsChanged();
			if (jobs.size() == 0) {
				onQueueEmpty();
			}
		} catch(Exception ex) {
			
		}
	}
	

}
