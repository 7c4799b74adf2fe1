package com.priroren.zdownload.filemanager.samba;

import android.os.AsyncTask;

import com.galnoto.util.NotificationCenter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import jcifs.UniAddress;
import jcifs.netbios.NbtAddress;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;

public class SmbScanner {
    
    public final static String EVENT_SCAN_BEGIN = "NOTI_SMB_SCAN_BEGIN";
    public final static String EVENT_SCAN_END = "NOTI_SMB_SCAN_END";
    public final static String EVENT_SCAN_UPDATED = "NOTI_SMB_SCAN_UPDATED";

    private static SmbScanner INSTANCE = new SmbScanner();
    
    private List<ScanTask> tasks = new ArrayList<ScanTask>();
    /**
     * Written by startScan, cancelScan and each task's onPostExecute; isScanning treats any value
     * above zero as a scan in progress.
     */
    private volatile int runningTasks = 0;
    /**
     * Replaced by every startScan, so getResults returns only the current scan's entries.
     */
    private List<String> results = new ArrayList<String>();
    private Executor executor;
    
    private SmbScanner() {
    }
    
    public static SmbScanner getInstance() {
        return INSTANCE;
    }
    
    public List<String> getResults() {
        return results;
    }
    
    public boolean isScanning() {
        return runningTasks > 0;
    }
    
    public void startScan() {
        
        // A call during a running scan is ignored; because cancelScan resets the count to zero, a
        // new scan can start right after a cancel.
        if(runningTasks > 0)
            return;
        tasks = new ArrayList<ScanTask>();
        tasks.add(new ScanTask(""));
        tasks.add(new ScanTask("smb://workgroup/"));
        // Set to the task count before any task runs; each onPostExecute takes one off, so 2 tasks
        // reach zero after both finish.
        runningTasks = tasks.size();

        if (executor == null) {
            // Built once with as many threads as the first scan's task list holds, two, so both
            // tasks run at the same time; later scans reuse this pool.
            executor = Executors.newFixedThreadPool(tasks.size());
        }
        
        results = new ArrayList<String>();
        for(ScanTask task : tasks) {
            task.executeOnExecutor(executor);
        }
        
        NotificationCenter.getInstance().postNotification(EVENT_SCAN_BEGIN, null);
    }
    
    public void cancelScan() {
        try {
            for(ScanTask task : tasks) {
                // Cancelled tasks add no results and post no events, and nothing here posts
                // EVENT_SCAN_END; tasks is null once a scan has finished, and the catch absorbs
                // the failure from looping over it.
                task.cancel(true);
            }
        } catch(Exception e) {}
        runningTasks = 0;
    }

    private class ScanTask extends AsyncTask<Void,Void,ArrayList<SmbFile> > {
        String url;
        
        ScanTask(String url) {
            this.url = url;
        }
        
        @Override
        protected ArrayList<SmbFile> doInBackground(Void... voids) {
            ArrayList<SmbFile> allResults = new ArrayList<SmbFile>();
            try {
                // With the empty URL no server is named, so serverName is empty; the workgroup URL
                // names one to resolve.
                SmbFile smbFile = new SmbFile(url, NtlmPasswordAuthentication.ANONYMOUS);
                String serverName = smbFile.getServer();
                UniAddress[] list = null;
                try {
                    // A failed lookup leaves list null, which sends the task to the listing branch
                    // below.
                    list = UniAddress.getAllByName(smbFile.getServer(), true);
                }catch(Exception e){}
                
                if(list != null && list.length > 0) {
                    // Resolve the NetBIOS host names behind each address
                    for(UniAddress address : list) {
                        NbtAddress[] addrs = NbtAddress.getAllByAddress(address.getHostAddress());
                        if( addrs != null && addrs.length > 0 ) {
                            for(NbtAddress n:addrs) {
                                String name = n.getHostName();
                                // Group names, the name that was looked up and empty names are
                                // skipped, so only individual machines are added.
                                if( !n.isGroupAddress() && !name.equalsIgnoreCase(serverName) && !name.equalsIgnoreCase("") ) {
                                    allResults.add(new SmbFile("smb://" + name + "/"));
                                }
                            }
                        }
                        else {
                            // When an address reports no NetBIOS names, a single lookup by address
                            // still yields one host name for it.
                            NbtAddress addr = NbtAddress.getByName(address.getHostAddress());
                            allResults.add(new SmbFile("smb://" + addr.getHostName() + "/"));
                        }
                    }
                }
                else {
                    // Reached when name resolution gave no addresses, so the URL is listed
                    // instead.
                    SmbFile[] files = smbFile.listFiles();
                    if( serverName == null || serverName.isEmpty() ) {
                        // Without a server the listing holds workgroups, so list their servers
                        for(SmbFile file : files) {
                            try {
                                SmbFile[] subFiles = file.listFiles();
                                for(SmbFile subFile : subFiles) {
                                    allResults.add(subFile);
                                }
                            }catch(Exception e){}
                        }
                    }
                    else {
                        try {
                            // With a server named in the URL, its listing entries are taken as
                            // they are.
                            for(SmbFile f : files) {
                                allResults.add(f);
                            }
                        }catch(Exception e){}
                    }
                }
            } catch(Exception e) {
                // Any failure ends the search with what was gathered so far; the list is still
                // returned, so onPostExecute still lowers the running count.
                e.printStackTrace();
            }
            return allResults;
        }

        @Override
        protected void onPostExecute(ArrayList<SmbFile> allResults) {
            super.onPostExecute(allResults);

            if(isCancelled())
                return;
            
            if(allResults != null) {
                for(SmbFile result : allResults) {
                    // Paths are compared as canonical strings, so the same server found by both
                    // tasks is kept once.
                    if( !results.contains(result.getCanonicalPath()) ) {
                        results.add(result.getCanonicalPath());
                    }
                }
            }
            
            runningTasks--;
            // The last task to finish clamps the count at zero, drops the task list and posts
            // EVENT_SCAN_END; EVENT_SCAN_UPDATED follows for every task, the last one included.
            if ( runningTasks <= 0 ) {
                runningTasks = 0;
                tasks = null;
                NotificationCenter.getInstance().postNotification(EVENT_SCAN_END, null);
            }

            NotificationCenter.getInstance().postNotification(EVENT_SCAN_UPDATED, null);
        }
    }
}
