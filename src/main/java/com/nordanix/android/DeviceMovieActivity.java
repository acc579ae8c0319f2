/*
 * Plays one video full-screen and closes when it ends. prepareVideo must run first: it resolves
 * the file through ResourceDownloader and stores the path in static fields that onCreate reads to
 * load and start DMAVideoView. Files under /data/data/ are handed to GameUtils.playLocalVideo and
 * playback uses its temp file instead, which onDestroy deletes. Completion or a player error
 * finishes the activity, and finishing and destruction both clear GameLet's moviePlaying flag.
 */
package com.nordanix.android;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;

import java.io.File;

public class DeviceMovieActivity extends Activity implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {
    /**
     * Set only to a temp file, so onDestroy knows what to delete; null when a resource plays in
     * place.
     */
    public static File videoFile = null;
    /**
     * Path that onCreate loads; prepareVideo must set it before the activity starts.
     */
    public static String videoPath = null;
    public static DeviceMovieActivity instance = null;

    /**
     * Returns false when no downloader exists, the file does not resolve, or the local-file step
     * fails; on that last failure videoFile and videoPath keep their earlier values.
     */
    public static boolean prepareVideo(String filename) {
        boolean result;
        File resFile = resolveVideoFile(filename);
        if (resFile == null) {
            result = false;
        } else {
            if (resFile.getAbsolutePath().startsWith("/data/data/")) {
                if (!GameUtils.playLocalVideo(resFile)) {
                    return false;
                }
                resFile = GameUtils.getTempVideoFile();
                videoFile = resFile;
            } else {
                videoFile = null;
            }
            videoPath = resFile.getAbsolutePath();
            result = true;
        }
        return result;
    }

    public static File resolveVideoFile(String filename) {
        if (ResourceDownloader.instance != null) {
            return ResourceDownloader.instance.getResourceFile(filename);
        }
        return null;
    }

    public void finishApp() {
        Log.debug("~~ DeviceMovieActivity.finishApp() called");
        if (GameLet.instance != null) {
            GameLet.instance.moviePlaying = false;
        }
        finish();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        finishApp();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.debug("~~ DeviceMovieActivity.onCreate");
        super.onCreate(savedInstanceState);
        instance = this;
        GameOverlayLayout layout = new GameOverlayLayout(this);
        layout.addView(new DMAVideoView(this));
        setContentView(layout);
        DMAVideoView.instance.loadVideo(videoPath);
        DMAVideoView.instance.startPlayback();
    }

    @Override
    public void onDestroy() {
        Log.debug("~~ DeviceMovieActivity.onDestroy");
        // Clears the static references so the finished activity and its view are not kept
        // reachable.
        DMAVideoView.instance = null;
        instance = null;
        if (GameLet.instance != null) {
            GameLet.instance.moviePlaying = false;
        }
        // videoFile holds only the temp copy; a resource file played in place is kept.
        if (videoFile != null && videoFile.exists()) {
            Log.debug("DMA: Deleting tmp video file");
            videoFile.delete();
            videoFile = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error handled, so the player does not also call onCompletion.
        finishApp();
        return true;
    }

    @Override
    public void onPause() {
        Log.debug("~~ DeviceMovieActivity.onPause");
        super.onPause();
    }

    @Override
    public void onRestart() {
        Log.debug("~~ DeviceMovieActivity.onRestart");
        super.onRestart();
    }

    @Override
    public void onResume() {
        Log.debug("~~ DeviceMovieActivity.onResume");
        super.onResume();
    }

    @Override
    public void onStart() {
        Log.debug("~~ DeviceMovieActivity.onStart");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.debug("~~ DeviceMovieActivity.onStop");
        super.onStop();
    }
}
