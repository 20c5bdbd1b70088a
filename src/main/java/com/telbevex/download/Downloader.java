/*
 * Cordova plugin serving four JavaScript actions. "download" queues an APK with the system
 * DownloadManager; a completion broadcast then calls checkStatus, which opens the installer view
 * on success. "packageDownload" streams a package file over HTTP into the app directory on a
 * worker thread, recording total and received byte counts that "getPDStatus" reports.
 * "clearOldData" recursively deletes that directory. lDownloadId links enqueueing, the receiver
 * and checkStatus, and isRegReceiver keeps the receiver from being registered twice or
 * unregistered when it is not registered.
 */
package com.telbevex.download;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class Downloader extends CordovaPlugin {
    /**
     * Fetched lazily in downLoadFile; checkStatus queries it only while lDownloadId is non-zero,
     * which happens only after downLoadFile has set it.
     */
    private DownloadManager oDM;
    /**
     * Zero means no tracked download. It is set by enqueue, reset by the receiver after
     * completion, and reset by execute before a new enqueue.
     */
    private long lDownloadId=0;
    private boolean isRegReceiver = false;
    private File appFilePath;
    private BroadcastReceiver downLoadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The completion broadcast can carry other download ids, so only the tracked id is
            // handled. checkStatus runs before the reset because it queries DownloadManager by
            // lDownloadId.
            long lId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
            if (lId ==lDownloadId)
            {
                checkStatus();
                lDownloadId = 0;
            }

        }
    };

    /**
     * Holds two entries, total content length and bytes received so far; it stays null until the
     * first packageDownload that actually fetches a file.
     */
    private ArrayList downloadProgress = null;


    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView){
        super.initialize(cordova, webView);
        // Removable external storage falls back to internal app storage; otherwise the
        // app-specific external files directory is used.
        if (Environment.isExternalStorageRemovable()) {
            this.appFilePath = cordova.getActivity().getFilesDir();
        }
        else{
            this.appFilePath = cordova.getActivity().getExternalFilesDir(null);
        }
    }

    private Activity getA(){return cordova.getActivity();}

    private void downLoadFile(String sUrl){
        Uri oUrl = Uri.parse(sUrl);
        DownloadManager.Request oReq = new DownloadManager.Request(oUrl);
        //设置允许使用的网络类型，这里是移动网络和wifi都可以
        oReq.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE
                | DownloadManager.Request.NETWORK_WIFI);

        //下载显示设置，这里选择下载中和下载完成显示
        oReq.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        //不允许漫游
        oReq.setAllowedOverRoaming(false);

        //设置文件类型
        oReq.setMimeType("application/vnd.android.package-archive");

        //在下载管理界面中显示，默认就是显示的
        oReq.setVisibleInDownloadsUi(true);
        oReq.setTitle("家听宝更新");

        if(oDM==null){
            oDM = (DownloadManager) getA().getSystemService(Context.DOWNLOAD_SERVICE);
        }
        // When external storage is not mounted no destination is set, so DownloadManager uses its
        // own default location.
        boolean isSDCardExist=Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if(isSDCardExist){
            oReq.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,"jtb.apk");
        }

        // The returned id is what the receiver and checkStatus compare and query against.
        lDownloadId= oDM.enqueue(oReq);

        // The flag is cleared again wherever the receiver is unregistered, so a later download
        // registers it anew.
        if (!isRegReceiver){
            getA().registerReceiver(downLoadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            isRegReceiver = true;
        }


    }

    /**
     * Returns true only for a paused, pending or running download. It returns false when no id is
     * tracked, when no row matches, or on failure or success; in the last two cases it also
     * unregisters the receiver.
     */
    private boolean checkStatus(){
        boolean r=true;
        if (lDownloadId == 0) {
            r =false;
        } else {
            DownloadManager.Query sQ = new DownloadManager.Query();
            sQ.setFilterById(lDownloadId);
            Cursor c = oDM.query(sQ);
            // An empty cursor, for example when the entry was removed from the download list,
            // counts as not running.
            if (c.moveToFirst()) {
                int iStatus= c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                switch (iStatus) {
                    case DownloadManager.STATUS_FAILED:
                        r=false;
                        CharSequence text = "下载失败";
                        Toast.makeText(getA(), text, 3000).show();
                        getA().unregisterReceiver(downLoadReceiver);
                        isRegReceiver = false;
                        break;
                    case DownloadManager.STATUS_PAUSED:
                        break;
                    case DownloadManager.STATUS_PENDING:
                        break;
                    case DownloadManager.STATUS_RUNNING:
                        break;
                    case DownloadManager.STATUS_SUCCESSFUL:
                        r =false;
                        getA().unregisterReceiver(downLoadReceiver);
                        isRegReceiver = false;
                        // If no URI is returned, nothing is launched; the receiver has still been
                        // unregistered.
                        Uri uri = this.oDM.getUriForDownloadedFile(lDownloadId);
                        if (uri!=null){
                            Intent intent = new Intent();
                            // Needed because the intent may be started from the broadcast receiver
                            // rather than from a foreground activity flow.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setDataAndType(uri, "application/vnd.android.package-archive");
                            getA().startActivity(intent);
                        }
                        break;
                }
            }
            else{
                r =false;
            }
            c.close();
        }

        return r;
    }

    /**
     * Deletes depth first so each directory is empty before its own delete, and stops at the first
     * child that cannot be removed.
     */
    private boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    /**
     * Rejects any name whose canonical path leaves appFilePath. For example "a_1.spackage" passes,
     * while "../x.spackage" resolves to the parent and throws.
     */
    private File fileInAppDir(String name) throws IOException {
        File f = new File(appFilePath, name);
        String base = (appFilePath != null ? appFilePath : new File("")).getCanonicalPath();
        if (!f.getCanonicalPath().startsWith(base + File.separator)) {
            throw new IOException("Invalid file name: " + name);
        }
        return f;
    }

    private void clearOldData(){
        Log.i("zyzs", "clearOldData");
        // Removes appFilePath itself, not only its contents; packageDownload recreates it with
        // mkdirs.
        deleteDir(appFilePath);
    }

    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        if (action.equals("download")) {
            try {
                // A true result means a download is still in progress, so no second copy is
                // queued; the callback still reports success.
                if(checkStatus()){
                    //lDownloadId >0代表正在下载，=0代表之前没触发过下载
                }
                else{
                    // Clears any stale id from a finished or failed download before a new one is
                    // queued.
                    lDownloadId=0;
                    downLoadFile(args.getString(0));
                    CharSequence text = "开始下载，请耐心等待";
                    Toast.makeText(getA(), text, 3000).show();
                }
                callbackContext.success();
            }catch (Exception e){
                callbackContext.error(e.toString());
            }

        }

        if (action.equals("clearOldData")) {
            clearOldData();
            callbackContext.success();
        }

        if (action.equals("packageDownload")) {
            if (!appFilePath.exists()) {
                Log.i("zyzs", "appFilePath not found, now create");
                if(!appFilePath.mkdirs())Log.i("zyzs", "appFilePath create Failed");
            }
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    File savePath = null;
                    try{
                        // Name built from the first two arguments, for example "book" and "3" give
                        // "book_3.spackage", and the same name is appended to the remote path.
                        String pPath = args.get(0).toString()+"_"+args.get(1).toString()+".spackage";
                        savePath = fileInAppDir(pPath);
                        // An existing file is reported as -2 with no network access; 0 means it
                        // was just downloaded.
                        if(savePath.exists()){
                            callbackContext.success(-2);
                        }
                        else{
                            // A fresh list per download resets received bytes to 0 for
                            // getPDStatus.
                            downloadProgress=new ArrayList();
                            downloadProgress.add(0);
                            downloadProgress.add(0);
                            URL targetPath = new URL("http://www.download-host.example/mobile/jtbres/term2_"+pPath);
                            HttpURLConnection urlcon = (HttpURLConnection) targetPath.openConnection();
                            // May be -1 when the server sends no length; the value is passed
                            // through unchanged.
                            int LengthOfFile = urlcon.getContentLength();
                            downloadProgress.set(0,LengthOfFile);
                            InputStream input = urlcon.getInputStream();
                            FileOutputStream output = new FileOutputStream(savePath);
                            byte data[] = new byte[1024];
                            int count = input.read(data);
                            while(count != -1){
                                output.write(data, 0, count);
                                // The byte total is read back through toString because the raw
                                // list stores Objects. Reading 1024 then 512 bytes gives 1536.
                                int i =Integer.parseInt(downloadProgress.get(1).toString());
                                i += count;
                                downloadProgress.set(1,i);
                                count = input.read(data);
                            }
                            output.flush();
                            output.close();
                            input.close();
                            urlcon.disconnect();
                            callbackContext.success(0);
                        }
                    }
                    catch (Exception e){
                        e.printStackTrace();
                        // A partly written file is removed so a retry does not find it and return
                        // -2.
                        if (savePath != null) savePath.delete();
                        callbackContext.error(e.toString());
                    }
                }
            });

        }

        if (action.equals("getPDStatus")) {
            if (downloadProgress != null){
                // Reported as "total,received", for example "2048,1536".
                callbackContext.success(downloadProgress.get(0).toString()+","+downloadProgress.get(1).toString());

            }
            else{
                callbackContext.success("null!!");
            }

        }


        // Every action, including unknown ones, is reported as handled.
        return true;
    }

    /**
     * Only unregisters when still registered, because unregistering an unregistered receiver
     * throws.
     */
    public void onDestroy(){
        if (isRegReceiver) {
            getA().unregisterReceiver(downLoadReceiver);
        }

    }

}
