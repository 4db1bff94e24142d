/*
 * A press-and-hold voice recording button. Pressing records AAC audio into a 3GPP file at a path
 * built from the current user name and opens a dialog with a volume image. Releasing inside or
 * below the button finishes the recording; releasing above its top, or a cancel event, discards
 * the file. ObtainDecibelThread samples the amplitude every 100 ms and posts VOLUME_CHANGED
 * messages to ObjectHandler, which updates the image, counts down the last ten seconds and
 * finishes the recording at sixty seconds. Recordings shorter than two seconds are deleted with a
 * warning; longer ones go to the OnFinishedRecordListener with their path and duration.
 */
package com.drasavia.aiwobac.chat.tools;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaRecorder;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.drasavia.aiwobac.MyApp;
import com.drasavia.aiwobac.R;
import com.drasavia.aiwobac.chat.data.MyMsgHandler;
import com.yusan.lib.tools.file.FileHelper;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class RecordButton extends Button {

	private static final int MIN_INTERVAL_TIME = 2000; //2s  
	private static final int MAX_RECORD_TIME = 60000;  //60s
	/**
	 * Volume images indexed by the level 0–5 that ObtainDecibelThread computes.
	 */
	private static int[] res = { R.drawable.chat_posttask_0, R.drawable.chat_posttask_1,
			R.drawable.chat_posttask_2, R.drawable.chat_posttask_3, R.drawable.chat_posttask_4,
			R.drawable.chat_posttask_5 };

	private Dialog recordIndicator;//对话框  
	
	private long startTime;

	private MediaRecorder recorder;

	private ObtainDecibelThread thread;

	private String mFileName = null; 

	/**
	 * True from the start of a recording until it is finished or cancelled; it guards both, so a
	 * second release or the timeout message does nothing.
	 */
	private volatile boolean mIsRecording = false;

	Context mContext;
	
	public RecordButton(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public RecordButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	public RecordButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init();
	}

	/**
	 * ACTION_DOWN overwrites this with a fresh path, so a value set here is replaced before the
	 * next recording.
	 */
	public void setSavePath(String filename) {
		mFileName = filename;
	}
 
	private void init() {
		  
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Each press gets a new file; a null path returns false, so the view receives no
			// further events for this gesture.
			mFileName = FileHelper.createVoiceFilePath(MyApp.mUserInfo.mUsername);
			if (mFileName == null) {
				return false;
			}
			initDialogAndStartRecord();
			break;
		case MotionEvent.ACTION_UP:
			// 松开手势时执行录制完成  
			if (event.getY() > 0) {
				finishRecord();
			} else {
				// 向控件上方滑出后松开则取消录制
				cancelRecord();
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			cancelRecord();
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * 初始化录音对话框并开始录音
	 */
	private void initDialogAndStartRecord() {
		// Ignores a new press while a recording is in progress.
		if (mIsRecording) {
			return;
		}
		mIsRecording = true; 

		recordIndicator = new Dialog(getContext(), R.style.like_toast_dialog_style);
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View indicate = inflater.inflate(R.layout.record_button_dialog, null);
		mImage = (ImageView) indicate.findViewById(R.id.record_button_dialog_image);
		mHint = (TextView) indicate.findViewById(R.id.record_button_dialog_text);
		mHint.setText(getContext().getString(R.string.layout_record_button_dialog_hint));

		recordIndicator.setContentView(indicate);
		recordIndicator.setOnDismissListener(onDismiss);
		WindowManager.LayoutParams params = recordIndicator.getWindow().getAttributes();
		params.gravity = Gravity.CENTER;
		startRecording();

		recordIndicator.show();
		// Duration is measured from after the dialog is shown, not from the recorder's start.
		startTime = System.currentTimeMillis();
	}

	/**
	 * 录音完成调用回调方法，释放资源
	 */
	private void finishRecord() {
		if (!mIsRecording) {
			return;
		}
		mIsRecording = false;
		stopRecording();
		long intervalTime = System.currentTimeMillis() - startTime;
		// Example: a release after 1500 ms is under 2000, so the file is deleted, the dialog shows
		// the warning for one second, and the listener is not called.
		if (intervalTime < MIN_INTERVAL_TIME) {
			mImage.setImageResource(R.drawable.chat_exclamation);
			mHint.setText(getContext().getString(R.string.src_record_button_time_too_short));

			File file = new File(mFileName);
			file.delete();
			// Held in a local so the delayed dismiss closes this dialog even if a new press
			// replaces recordIndicator within that second.
			final Dialog dialog = recordIndicator;
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					dialog.dismiss();
				}
			}, 1000);

			return;
		}

		// Dismissing triggers onDismiss, which calls stopRecording again; that call finds the
		// thread and recorder already null and does nothing.
		recordIndicator.dismiss();
		if(finishedListener != null){
			finishedListener.onFinishedRecord(mFileName, intervalTime);
		}
	}

	/**
	 * 取消录制，销毁本次录音文件
	 */
	private void cancelRecord() {
		if (!mIsRecording) {
			return;
		}
		mIsRecording = false;
		stopRecording();
	 
		recordIndicator.dismiss();
		Toast.makeText(getContext(), getContext().getString(R.string.src_record_button_cancel), Toast.LENGTH_SHORT).show();

		File file = new File(mFileName);
		file.delete();
	}

	/**
	 * 开始录制
	 */
	private void startRecording(){
		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		recorder.setOutputFile(mFileName);
		try {
			recorder.prepare();
			recorder.start();
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			recorder.release();
			recorder = null;
		}
		thread = new ObtainDecibelThread();
		thread.start();
	}

	//停止录制  
	private synchronized void stopRecording() {
		if (thread != null) {
			thread.exit();
			thread = null;
		}

		if (recorder != null) {
			try {
				// stop throws when no audio was captured; the recorder is released either way.
				recorder.stop();
			} catch (RuntimeException e) {
				// 录音过短时没有数据
				e.printStackTrace();
			}
			recorder.release();
			recorder = null;
		}
	}

	/**
	 * Stops recording whenever the dialog closes, including the dismissals in finishRecord and
	 * cancelRecord, where nothing is left to stop.
	 */
	private DialogInterface.OnDismissListener onDismiss = new DialogInterface.OnDismissListener() {

		@Override
		public void onDismiss(DialogInterface dialog) {
			stopRecording();
		}
	};


	//定义录音图片Handler
	public ObjectHandler mHandler = new ObjectHandler(this);

	public ImageView mImage;
	public TextView mHint;

	/**
	 * Holds the button through a weak reference so queued messages do not keep the view alive.
	 */
	private static class ObjectHandler extends MyMsgHandler {

		WeakReference<Object> mObject;

		ObjectHandler(Object object) {
			mObject = new WeakReference<Object>(object);
		}

		@Override
		public void handleMessage(Message msg) {
			Object object = mObject.get();
			if (object == null) {
				return;
			}
			RecordButton recordButton = (RecordButton) object;
			switch (msg.what) {
			case VOLUME_CHANGED: {
				//设置音频音量
				recordButton.mImage.setImageResource(res[msg.arg1]);

				// arg2 is the milliseconds left before the 60 s limit, falling in 100 ms steps.
				int timeleft = msg.arg2;
				if (timeleft <= 0) {
					// At zero the recording is finished as if released; mIsRecording turns later
					// calls into no-ops.
					recordButton.finishRecord();
				}
				// Example: 9000 ms left shows the countdown text with 9; the text changes only on
				// whole seconds below ten.
				if (timeleft < 10000 && (timeleft % (1000)) == 0) {
					recordButton.mHint.setText((MyApp.getInstance().getString(R.string.countdown))
							+ (timeleft / 1000)
							+ (MyApp.getInstance().getString(R.string.second)));
				}
				break;
			}
			}
		}
	};

	/**
	 * 获取音量大小的线程
	 */
	private class ObtainDecibelThread extends Thread {

		private volatile boolean running = true;

		public void exit() {
			running = false;
		}

		@Override
		public void run() {
			// Counts down from MAX_RECORD_TIME in 100 ms steps, so the loop samples at most 600
			// times.
			int iCount = MAX_RECORD_TIME;
			while (running&&(iCount>0)) {
				try {
					Thread.sleep(100);
					iCount -= 100;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Message msg;
				int x;
				synchronized (RecordButton.this) {
					// The recorder is checked and read under the lock shared with stopRecording.
					if (recorder == null || (!running)) { 
						break;
					}
					// arg1 starts at 0, so a zero amplitude shows the lowest image.
					msg = mHandler.obtainMessage(MyMsgHandler.VOLUME_CHANGED, 0, iCount);
					x = recorder.getMaxAmplitude(); //振幅  
				}
				if (x != 0) {
					// f is 10·log10(amplitude); e.g. amplitude 500 gives log10 ≈ 2.70, f = 26,
					// level 2.
					int f = (int) (10 * Math.log(x) / Math.log(10));
					if (f < 22)
						msg.arg1 = 0;
					else if (f < 25)
						msg.arg1 = 1;
					else if (f < 28)
						msg.arg1 = 2;
					else if (f < 31)
						msg.arg1 = 3;
					else if (f < 34)
						msg.arg1 = 4;
					else
						msg.arg1 = 5;
				}
				mHandler.sendMessage(msg);
			}
			 
		}
	}

	
	/**
	 * Called only for recordings of at least MIN_INTERVAL_TIME.
	 */
	private OnFinishedRecordListener finishedListener;
	
	public void setOnFinishedRecordListener(OnFinishedRecordListener listener){
		finishedListener = listener;
	}
	
	public interface OnFinishedRecordListener{
		public void onFinishedRecord(String audioPath, long intervalTime);
	}
}
