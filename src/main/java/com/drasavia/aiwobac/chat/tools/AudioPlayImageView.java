/*
 * Shows a voice-message icon that, while its audio plays, is swapped for a frame animation drawn
 * as the view's background. setVoiceMessage picks the audio source and the direction-specific
 * drawables, passing them to setResource; startPlay then clears the still image, starts the
 * animation and plays the sound through a MediaPlayer. stopPlay undoes all of that and is called
 * both when playback completes and when loading fails. mIsPlaying keeps a second startPlay from
 * opening another player while one is active.
 */
package com.drasavia.aiwobac.chat.tools;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.drasavia.aiwobac.R;
import com.drasavia.aiwobac.chat.connection.XMPPConnectionManager;
import com.drasavia.aiwobac.chat.message.VoiceMessage;

import java.io.IOException;

public class AudioPlayImageView extends ImageView {
	public VoiceMessage mMessage = null;
	private MediaPlayer mPlayer = null;
	private String mPath;
	private AnimationDrawable mAudioAnimation;
	public volatile  boolean mIsPlaying = false;
	private int mImageResourceId = R.drawable.voice_in;
	
	public AudioPlayImageView(Context context) {
		super(context);
		init();
	}
	
	public AudioPlayImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
    public AudioPlayImageView(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
    	init();
    }
    
    private void init(){
    }
    
    public void setResource(String path, int image_resource_id, int animation_resource_id){
		mPath = path;
		mImageResourceId = image_resource_id;
		this.setImageResource(image_resource_id);
		this.setBackgroundResource(animation_resource_id);
		// The cast only succeeds if animation_resource_id is an animation-list drawable; any other
		// background type throws ClassCastException here.
		mAudioAnimation = (AnimationDrawable)this.getBackground();
    }
    
    public void setVoiceMessage(VoiceMessage message){
    	mMessage = message;
    	String path = null;
    	if(mMessage.mLink != null)
    		path = "http://" + XMPPConnectionManager.mServerAddress + "/" + mMessage.mLink;
    	// The local path is checked second, so a message with both a link and a local file plays
    	// the local file.
    	if(mMessage.mPath != null)
    		path = mMessage.mPath;
    	
    	// A direction other than in or out calls nothing, leaving any earlier path and drawables
    	// in place.
    	switch(mMessage.mMsgDirection){
    	case in:
    		setResource(path, R.drawable.voice_in, R.anim.voice_play_in);    		
    		break;
    	case out:
    		setResource(path, R.drawable.voice_out, R.anim.voice_play_out);
    		break;
    	}
    }
    
    public void startPlay(){
    	if(mPath == null)
    		return;
    	if(mAudioAnimation == null)
    		return;
    	if(mIsPlaying)
    		return;
    	
    	//play
    	mIsPlaying = true;
    	// Removing the foreground image lets the animated background show through.
    	this.setImageDrawable(null);
    	mAudioAnimation.start();
    	try {
            mPlayer = new MediaPlayer();
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
				@Override
				public void onCompletion(MediaPlayer player) {
					stopPlay();
				}
			});
            mPlayer.setDataSource(mPath);
            // prepare() is synchronous and blocks the calling thread until the source, possibly a
            // remote URL, is ready.
            mPlayer.prepare();
            mPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
            stopPlay();
        }
    }
    
    public void stopPlay(){
    	if(mAudioAnimation != null)
    		mAudioAnimation.stop();
    	// Restores the still image that was cleared when playback started.
    	this.setImageResource(mImageResourceId);
    	if(mPlayer != null){
    		mPlayer.release();
            mPlayer = null;    	
    	}
    	mIsPlaying = false;
    }
}
