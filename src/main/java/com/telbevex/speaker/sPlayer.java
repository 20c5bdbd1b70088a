/*
 * Cordova plugin that keeps a pool of MediaPlayers keyed by string ids and drives them from
 * JavaScript actions. Players come from two sources: "addMathList" opens bundled assets, keyed by
 * asset path, and "addList" extracts requested sounds from a MessagePack package file into .mp3
 * files, keyed "packageId|soundId". "play" prepares and starts a player, "stop" pauses and rewinds
 * it, and "release" and "clear" free players. preparedPlayers records which players have been
 * prepared, so pause and stop are only applied to them. Each completion is reported back by
 * calling S.getComplete with the player's key on the UI thread.
 */
package com.telbevex.speaker;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.msgpack.core.MessagePack;
import org.msgpack.core.MessageUnpacker;

public class sPlayer extends CordovaPlugin implements MediaPlayer.OnCompletionListener {
    /**
     * Maps ids to players. Hashtable allows access from both the thread pool and the calling
     * thread, but any entry can be removed by release.
     */
    private Hashtable<String, MediaPlayer> MP_Pool;
    private File appFilePath;

    /**
     * Id of the last player started; used as the fallback key in onCompletion.
     */
    private String nowPlayingPid="";
    /**
     * Players that have had prepare() called, used to decide whether stop, pause and seek are
     * allowed.
     */
    private Set<MediaPlayer> preparedPlayers = Collections.synchronizedSet(new HashSet<MediaPlayer>());

    public sPlayer(){
        MP_Pool = new Hashtable<String, MediaPlayer>();
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView){
        super.initialize(cordova, webView);
        if (Environment.isExternalStorageRemovable()) {
            this.appFilePath = cordova.getActivity().getFilesDir();
        }
        else{
            this.appFilePath = cordova.getActivity().getExternalFilesDir(null);
        }
    }

    private Activity getA(){return cordova.getActivity();}

    /**
     * Looks the player up by identity across the pool. If it has already been removed, the last
     * played id is reported instead.
     */
    public void onCompletion(MediaPlayer mp){
        final CordovaActivity ca = (CordovaActivity) cordova.getActivity();
        String key = nowPlayingPid;
        for (String k : Collections.list(MP_Pool.keys())) if (MP_Pool.get(k) == mp) key = k;
        final String id = key;
        // loadUrl must run on the UI thread, and completion callbacks may arrive elsewhere.
        ca.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ca.loadUrl("javascript:S.getComplete('" + id + "');");
            }
        });
    }

    /**
     * With release true every player is freed and removed; otherwise only prepared players are
     * paused and rewound to position 0.
     */
    private void clearList(boolean release) throws Exception {
        Enumeration<String> ks = MP_Pool.keys();
        while (ks.hasMoreElements()){
            String sKey =ks.nextElement();
            MediaPlayer mp = MP_Pool.get(sKey);
            if(release){
                releaseResource(sKey);
            }
            else if(preparedPlayers.contains(mp)){
                mp.pause();
                mp.seekTo(0);
            }

        }
    }

    /**
     * Keys are the full asset paths passed in, for example "sound/2/7.mp3", opened under "www/".
     * Paths already in the pool are skipped, so repeated loads do not create duplicate players.
     */
    private void createList(final ArrayList pathList, final CallbackContext cb )throws Exception{

        AssetManager AM= getA().getAssets();


        for(int i =0;i<pathList.size();i++){
            String path= (String) pathList.get(i);
            if(!MP_Pool.containsKey(path)){
                AssetFileDescriptor AFD = AM.openFd("www/" + path);
                FileDescriptor FD = AFD.getFileDescriptor();
                MediaPlayer MP = new MediaPlayer();
                MP.setAudioStreamType(AudioManager.STREAM_MUSIC);
                MP.setDataSource(FD, AFD.getStartOffset(),AFD.getLength());
                AFD.close();
                MP.setOnCompletionListener(this);
                MP_Pool.put(path, MP);
            }
        }

        cb.success("load Complete");
    }

    /**
     * Unknown ids are ignored silently.
     */
    private void controlSound(String pid, boolean play) throws Exception {
        if(MP_Pool.containsKey(pid)) {
            if(play)nowPlayingPid=pid;
            MediaPlayer mp = MP_Pool.get(pid);
            if(play){
                // A prepared player may be started or paused, where prepare() is not allowed by
                // the MediaPlayer state machine, so it is stopped first. Each play therefore
                // restarts from the beginning.
                if(preparedPlayers.contains(mp)){
                    mp.stop();
                }
                // Synchronous prepare, so this runs on the thread pool via execute.
                mp.prepare();
                preparedPlayers.add(mp);
                mp.start();
            }
            else if(preparedPlayers.contains(mp)){
                mp.pause();
                mp.seekTo(0);
            }
        }

    }

    /**
     * The player is removed before release, so onCompletion cannot find it afterwards.
     */
    private void releaseResource(String pid) throws Exception {
        if(MP_Pool.containsKey(pid)) {
            MediaPlayer mp = MP_Pool.remove(pid);
            mp.release();
            preparedPlayers.remove(mp);
        }
    }

    /**
     * Canonical-path check: names resolving outside appFilePath, such as "../x", throw instead of
     * being opened.
     */
    private File fileInAppDir(String name) throws IOException {
        File f = new File(appFilePath, name);
        String base = (appFilePath != null ? appFilePath : new File("")).getCanonicalPath();
        if (!f.getCanonicalPath().startsWith(base + File.separator)) {
            throw new IOException("Invalid file name: " + name);
        }
        return f;
    }

    private void unpackList(String pid,ArrayList itemList,CallbackContext cb) throws IOException{
        File rf = fileInAppDir(pid + ".spackage");
        FileInputStream inObj =new FileInputStream(rf);
        MessageUnpacker unpacker = MessagePack.newDefaultUnpacker(inObj);
        // The header counts names and contents separately, so three sounds give 6 and the loop
        // visits i = 0, 2 and 4.
        int packLength = unpacker.unpackArrayHeader();
        // 包内按 名称、Base64内容 交替存放
        for(int i=0;i<packLength;i=i+2){
            String soundId = unpacker.unpackString();
            // Unrequested entries and already extracted files have their content value skipped,
            // which keeps the unpacker aligned on name/content pairs.
            if (itemList.contains(soundId)){
                Log.i("unpackFileName",soundId);

                File f =fileInAppDir(soundId+".mp3");
                if(!f.exists()){
                    String fileRaw = unpacker.unpackString();
                    Log.i("unpackFileContent",fileRaw);
                    byte[] b = Base64.decode(fileRaw, Base64.DEFAULT);
                    FileOutputStream fo = new FileOutputStream(f);
                    fo.write(b);
                    fo.close();
                }
                else{
                    unpacker.skipValue();
                }
            }
            else{unpacker.skipValue();}

        }
        unpacker.close();
        // Every requested id must now exist as an .mp3 file; one found neither in the package nor
        // on disk makes FileInputStream throw, and the caller reports the error.
        for(int i =0;i<itemList.size();i++){
            String soundId = itemList.get(i).toString();
            File f =fileInAppDir(soundId+".mp3");
            FileInputStream fin =new FileInputStream(f);
            Log.i("prepare_file",f.getPath());
            MediaPlayer MP = new MediaPlayer();
            MP.setDataSource(fin.getFD());
            fin.close();
            MP.setOnCompletionListener(this);
            // The key combines package and sound, matching the "packageId|soundId" form that
            // addList receives, so play and release use that combined string.
            MP_Pool.put(pid+"|"+soundId, MP);
        }
        cb.success("load Complete");
    }
    //控制器
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {

        // Synchronous failures are shown as a long toast and sent as an error. play, release,
        // addMathList and addList run on the thread pool and report their own errors; play and
        // release send no success callback.
        try{
            if (action.equals("play")) {
                Log.i("gotPlayOrder",args.get(0).toString());
                final String id = args.get(0).toString();
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        try{
                            controlSound(id,true);
                        }
                        catch (Exception eee){
                            eee.printStackTrace();
                            callbackContext.error(eee.toString());
                        }
                    }
                });
            }

            if (action.equals("release")) {
                Log.i("gotReleaseOrder",args.get(0).toString());
                final String id = args.get(0).toString();
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        try{
                            releaseResource(id);
                        }
                        catch (Exception eee){
                            eee.printStackTrace();
                            callbackContext.error(eee.toString());
                        }
                    }
                });
            }

            if (action.equals("stop")) {
                // "all" pauses and rewinds every prepared player without releasing any.
                if(args.get(0).toString().equals("all")){
                    clearList(false);
                }else {
                    controlSound(args.get(0).toString(), false);
                }
            }

            if(action.equals("addMathList")){
                final ArrayList arr = new ArrayList();
                for(int i=0;i<args.length();i++){
                    String tmp = args.get(i).toString();
                    // A bare id such as "7" becomes the asset path "sound/2/7.mp3", which is also
                    // the player key.
                    arr.add("sound/2/"+tmp+".mp3");
                }
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        try{
                            createList(arr,callbackContext);
                        }
                        catch (Exception eee){
                            eee.printStackTrace();
                            callbackContext.error(eee.toString());
                        }
                    }
                });

            }

            if(action.equals("addList")){
                final ArrayList arr = new ArrayList();
                String packageId="";
                for(int i=0;i<args.length();i++){
                    // Each argument must be "packageId|soundId"; one without "|" makes tmp[1]
                    // throw, which is caught below. The package id of the last argument is used
                    // for all of them.
                    String[] tmp = args.get(i).toString().split("\\|");
                    packageId = tmp[0];
                    arr.add(tmp[1]);
                }
                final String fpid=packageId;
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        try{
                            unpackList(fpid,arr,callbackContext);
                        }
                        catch (Exception eee){
                            eee.printStackTrace();
                            callbackContext.error(eee.toString());
                        }
                    }
                });

            }

            if (action.equals("clear")) {
                // Releases every pooled player, so all sounds must be loaded again before they can
                // be played.
                clearList(true);
            }
        }
        catch (Exception e){
            e.printStackTrace();
            Toast.makeText(getA(), e.toString(), Toast.LENGTH_LONG).show();
            callbackContext.error(e.toString());
        }
        return true;

    }
}
