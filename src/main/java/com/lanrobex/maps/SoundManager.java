/*
 * Plays a queue of sound names through MediaPlayer, one after another, looking each one up as a
 * raw resource. setPlayList appends names, after a stop when override is true. play polls the next
 * name and starts it asynchronously. Each completion calls play again until the queue is empty,
 * and then audio focus is abandoned. stop empties the queue, resets the player and also abandons
 * focus.
 */
package com.lanrobex.maps;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class SoundManager {
	static final String TAG = "SoundManager";
	
	// ●private フィールド
	private Context mContext;
	private LinkedList<String> mPlayList;
	private MediaPlayer mPlayer;
	private AudioManager mAudioManager;
	
	/**
	 * When true, audio focus is requested before a sound starts so that other audio may be ducked;
	 * it is read only in preparePlaySound.
	 */
	public boolean ducking = false;
	
	public SoundManager(Context context) {
		mContext = context;
		mPlayList = new LinkedList<String>();
		mPlayer = new MediaPlayer();
		mAudioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
	}
	
	// 音声を再生します。
	public void play(){
		if( mPlayList.size() == 0 ){
			didPlaySound();
		}
		else{
			preparePlaySound();
			String fileName = mPlayList.poll();
			playSound(fileName);
		}
	}
	
	// 音声の再生を停止します。
	public void stop(){
		mPlayList.clear();
		// reset also drops a sound that is still preparing
		mPlayer.reset();
		didPlaySound();
	}
	
	// 再生リストを設定します。
	public void setPlayList( List<String> playList, boolean override ){
		if( override ) stop();
		Iterator<String> itr = playList.iterator();
		while(itr.hasNext()){
			mPlayList.offer(itr.next());
		}
	}
	
	// 音声を再生します。
	private void playSound(String fileName){
		if( fileName != null && !fileName.equals("") ){
			_Log.i( TAG, "#playSound:"+fileName );
			try {
				// Each name gets a fresh player, and releasing the previous one first stops it, so
				// one queued sound is heard at a time.
				if(mPlayer != null) mPlayer.release();
				mPlayer = new MediaPlayer();
				mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				String packageName = mContext.getPackageName();
				// Names are raw resource names, resolved by name at run time.
				int resID = mContext.getResources().getIdentifier(fileName, "raw", packageName);
				AssetFileDescriptor afd = mContext.getResources().openRawResourceFd(resID);
				mPlayer.setDataSource(afd.getFileDescriptor(), 
						afd.getStartOffset(), afd.getLength());
				afd.close();
				mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
					@Override
					public void onPrepared(MediaPlayer mp) { mp.start(); }
				});
				// If setup throws, the exception is printed and the next name is played.
				mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
					@Override
					public void onCompletion(MediaPlayer mp) { play(); }
				});
				// Preparation is asynchronous and start happens in onPrepared, so play returns
				// before any sound is heard.
				mPlayer.prepareAsync();
			}
			catch (IllegalArgumentException e) { e.printStackTrace(); play(); }
			catch (IllegalStateException e) { e.printStackTrace(); play(); }
			catch (IOException e) { e.printStackTrace(); play(); }
        }
	}
	
	// 音声出力準備をします。
	private void preparePlaySound(){
		// Focus is requested only with ducking on and nothing currently playing; the null listener
		// means focus loss is not reported back.
		if( (mPlayer == null || !mPlayer.isPlaying()) && ducking ){
	    	// ダッキングモード
			mAudioManager.requestAudioFocus(null,
					AudioManager.STREAM_MUSIC,
					AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
		}
	}
	
	// 音声出力終了処理（オーディオフォーカスの解放）
	private void didPlaySound(){
		mAudioManager.abandonAudioFocus(null);
	}
	
	@Override
    protected void finalize() throws Throwable {
    	try {
    		super.finalize();
		}
    	finally{
    		mPlayer.reset();
            mPlayer.setOnCompletionListener(null);
    		mPlayer.release();
    		mPlayer = null;
    	}
    }
}
