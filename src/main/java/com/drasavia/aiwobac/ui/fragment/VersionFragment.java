/*
 * Shows the installed version, checks a server for a newer one, downloads and installs it, and
 * toggles a debug mode from a tap sequence. checkUpdate fetches version info in the background and
 * compares it with compareVersion; on confirmation showUpdateConfirm starts a FileDownloadTask
 * held in a static field. A recreated fragment finds that running task in initView and binds a new
 * callback to it, and the callback drives the progress views. On success installApk matches the
 * APK's package name and signatures against the installed app before opening the installer;
 * finishing or cancelling clears the static task so the check button returns.
 */
package com.drasavia.aiwobac.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.drasavia.aiwobac.R;
import com.drasavia.aiwobac.tools.MyJson;
import com.drasavia.aiwobac.ui.activity.MainPageActivity;
import com.xunyuan.ui.fragment.TitleFragment;
import com.yusan.lib.exception.MyException;
import com.yusan.lib.listener.OnBackAndPostListener;
import com.yusan.lib.tools.MyHandler;
import com.yusan.lib.tools.MyToast;
import com.yusan.lib.tools.NewVersionInfo;
import com.yusan.lib.tools.VersionManager;
import com.yusan.lib.tools.file.FileDownloadCallback;
import com.yusan.lib.tools.file.FileDownloadTask;
import com.yusan.lib.tools.file.FileHelper;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

/**
 * 版本信息界面
 *
 */

public class VersionFragment extends TitleFragment {

	private ImageView mIcon;
	private TextView mCopyright;
	private TextView mVersion;
	private TextView mCheckUpdate;
	private FrameLayout mUpdateProgressLayout;
	private TextView mUpdateHint;
	private ProgressBar mUpdateProgressBar;
	
	/**
	 * Static so the download outlives the fragment; non-null means a download is running and the
	 * progress layout, not the check button, is shown.
	 */
	private static FileDownloadTask mDownloadTask = null;
	/**
	 * Target APK path, also used by the cancel dialog to delete a partial download.
	 */
	private String mFilepath;
	
	// 调试开关
	private static boolean mIsDebug = false;
	private String mCommand = "";
	
	private VersionManager mVersionManager;
	
	@Override
	public View inflateView(LayoutInflater inflater) {
		return inflater.inflate(R.layout.fragment_version, null);
	}
	
	@Override
	public String getTitleText() {
		return "版本信息";
	}
	
	@Override
	protected boolean isInHomeActivity() {
		return getActivity() instanceof MainPageActivity;
	}
	
	@Override
	public void initView(LayoutInflater inflater, View v) {
		super.initView(inflater, v);
		mVersionManager = new VersionManager(getActivity());
		
		mIcon = (ImageView) v.findViewById(R.id.fv_icon);
		mIcon.setOnClickListener(this);
		
		mCopyright = (TextView) v.findViewById(R.id.fv_copyright);
		mCopyright.setOnClickListener(this);
		
		mVersion = (TextView) v.findViewById(R.id.fv_version);
		mVersion.setText("版本：" + mVersionManager.getVersionName());
		
		mCheckUpdate = (TextView) v.findViewById(R.id.fv_check_update);
		mCheckUpdate.setOnClickListener(this);
		
		mUpdateProgressLayout = (FrameLayout) v.findViewById(R.id.fv_update_progress_layout);
		mUpdateProgressLayout.setOnClickListener(this);
		
		mUpdateHint = (TextView) v.findViewById(R.id.fv_update_hint);
		mUpdateProgressBar = (ProgressBar) v.findViewById(R.id.fv_update_progressbar);
		
		// Rebinding the callback routes progress and completion of a download started by an
		// earlier instance to this instance's views.
		if (mDownloadTask != null) {
			mCheckUpdate.setVisibility(View.GONE);
			mUpdateProgressLayout.setVisibility(View.VISIBLE);
			
			setDownloadTaskCallback(mDownloadTask);
		}
		else {
			mCheckUpdate.setVisibility(View.VISIBLE);
			mUpdateProgressLayout.setVisibility(View.GONE);
		}
		
		
	}
	
	public void onClick(View v) {
		if (v.getId() == R.id.fv_check_update) {
			checkUpdate();
		}
		else if (v.getId() == R.id.fv_update_progress_layout) {
			showCancelConfirm();
		}
		else if (v.getId() == R.id.fv_icon) {
			checkDebug("I");
		}
		else if (v.getId() == R.id.fv_copyright) {
			checkDebug("C");
		}
		
		super.onClick(v);
	}
		
	
	private void setDownloadTaskCallback(FileDownloadTask downloadTask) {

		if (downloadTask != null) {
			downloadTask.setCallback(new FileDownloadCallback() {

				// Finishing in either outcome restores the check button and clears the static
				// task, so a new check can start.
				public void postExecute(String url, boolean success, String filepath) {
					mCheckUpdate.setVisibility(View.VISIBLE);
					mUpdateProgressLayout.setVisibility(View.GONE);
					if (success) {
						installApk(filepath);
					}
					else {
						MyToast.show(getActivity(), "更新失败");
					}
					mDownloadTask = null;
				}

				public void onProgressUpdate(Integer... percentage) {
					// The first value drives both bar and label; 42 sets the bar to 42 and shows
					// "正在更新 (42%)".
					mUpdateProgressBar.setProgress(percentage[0]);
					mUpdateHint.setText("正在更新 (" + percentage[0] + "%)");
				}

				public void onCancelled() {
					mCheckUpdate.setVisibility(View.VISIBLE);
					mUpdateProgressLayout.setVisibility(View.GONE);
					
					mDownloadTask = null;
				}

			});
		}
	}
	
	private void installApk(String filepath) {
		File apkfile = new File(filepath);
		// A missing file ends here without any message.
		if (!apkfile.exists()) {
			return;
		}
		// An APK that fails the signature check is deleted, so a later attempt downloads it again.
		if (!hasInstalledAppSignature(apkfile)) {
			apkfile.delete();
			MyToast.show(getActivity(), "更新失败");
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// A file URI with the package-archive MIME type hands the APK to the system installer.
		intent.setDataAndType(Uri.parse("file://" + apkfile.toString()), "application/vnd.android.package-archive");
		startActivity(intent);

	}
	
	private boolean hasInstalledAppSignature(File apkfile) {
		if (getActivity() == null) {
			return false;
		}
		PackageManager pm = getActivity().getPackageManager();
		String packageName = getActivity().getPackageName();
		// Reads the downloaded archive's package name and signatures without installing it.
		PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkfile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		// Rejects an archive that cannot be parsed, carries no signatures, or declares another
		// package.
		if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0
				|| !packageName.equals(archiveInfo.packageName)) {
			return false;
		}
		try {
			PackageInfo installedInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
			if (installedInfo.signatures == null) {
				return false;
			}
			// Set comparison ignores order and duplicates, but every installed signature must be
			// in the archive and the reverse.
			return new HashSet<Signature>(Arrays.asList(installedInfo.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(archiveInfo.signatures)));
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	/**
	 * 点击序列匹配时切换调试模式
	 * @param code
	 */
	private void checkDebug(String code) {
		mCommand += code;
		
		if (mCommand.endsWith("ICCIIICCCC")) {
			mIsDebug = !mIsDebug;
			if (mIsDebug) {
				MyException.openDebug(getActivity().getPackageName(), false);
			}
			else {
				MyException.closeDebug();
			}

			// Clearing the record means the next toggle needs the whole ten-tap sequence again.
			mCommand = "";
			MyToast.show(getActivity(), mIsDebug ? "进入调试模式" : "退出调试模式");
		}
		
	}
	
	/** Compares dotted versions part by part as numbers (1.9 before 1.10); a missing part counts as 0. */
	static int compareVersion(String a, String b) {
		// Worked cases: "1.2" against "1.2.0" pads the missing third part with 0 and returns 0;
		// "1.9" against "1.10" compares 9 with 10 and returns -1.
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			long p = i < x.length ? leadingNumber(x[i]) : 0, q = i < y.length ? leadingNumber(y[i]) : 0;
			if (p != q) {
				return p < q ? -1 : 1;
			}
		}
		return 0;
	}

	private static long leadingNumber(String part) {
		// Keeps only the leading digits of a part: "10rc" gives 10, while "rc1" or an empty part
		// gives 0.
		String digits = part.trim().replaceAll("^(\\d*).*$", "$1");
		return digits.length() == 0 ? 0 : Long.parseLong(digits);
	}

	private void checkUpdate() {
		MyHandler myhandler = new MyHandler();
		myhandler.excuteByThread(getActivity(), "正在检查更新", new OnBackAndPostListener() {

			public void postExecute(Object result, Exception e) {
				if (result != null) {
					final NewVersionInfo newVersionInfo = (NewVersionInfo) result;
					
					// If any version name is null, the check reports no update rather than
					// offering one.
					if (mVersionManager != null && mVersionManager.getVersionName() != null && newVersionInfo.mVersionName != null) {	
						// The update counts as newer only when the server's name is a higher
						// version, its dotted parts compared as numbers.
						if (compareVersion(mVersionManager.getVersionName(), newVersionInfo.mVersionName) < 0) {
							showUpdateConfirm(newVersionInfo);
						}
						else {
							showNoUpdate();
						}
					}
					else {
						showNoUpdate();
					}
				}
				else {
					if (e != null) {
						MyToast.showFailure(getActivity(), e.getMessage());
					}
				}

			}

			public Object doinBackground(Object result) throws MyException {
				String url = "http://update.example:6060/app/localuser/appkeys/api.php?m=version&a=getappstatus&name=aiwoba";
				
				MyJson json = (MyJson) new MyJson().postInfo(url, null);
				
				return json.getVersionInfo();
				
			}

		});
	}
	
	private void showUpdateConfirm(final NewVersionInfo newVersionInfo) {
		new AlertDialog.Builder(getActivity()).setTitle("提示").setMessage("确认下载并更新版本？").setPositiveButton("确认", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The APK goes into the "version" folder named app name + "_V" + server version +
				// ".apk"; an existing file of that name is removed so the download starts fresh.
				mFilepath = FileHelper.getFilePath("version", getActivity().getResources().getString(R.string.app_name) + "_V" + newVersionInfo.mVersionName + ".apk");
				
				if (mFilepath != null) {
					if (FileHelper.fileIsExist(mFilepath)) {
						FileHelper.deleteDirectory(mFilepath);
					}
					
					// Strips trailing spaces from the server URL, e.g. "…apk  " becomes "…apk";
					// other trailing whitespace is left as is.
					while (newVersionInfo.mUrl.endsWith(" ")) {
						newVersionInfo.mUrl = newVersionInfo.mUrl.substring(0, newVersionInfo.mUrl.length() - 1);
					}
					
					mDownloadTask = new FileDownloadTask("", newVersionInfo.mUrl, mFilepath, null);
					setDownloadTaskCallback(mDownloadTask);
					mDownloadTask.execute("download");
					// Swapping to the progress layout here matches what initView shows while
					// mDownloadTask is non-null.
					mCheckUpdate.setVisibility(View.GONE);
					mUpdateProgressLayout.setVisibility(View.VISIBLE);
				}
				else {
					MyToast.showFailure(getActivity(), "获取文件路径失败");
				}
			}

		}).setNegativeButton("取消", null).show();
	}
	
	private void showNoUpdate() {
		new AlertDialog.Builder(getActivity()).setTitle("提示").setMessage("您当前安装的已经是最新版本").setPositiveButton("确认", null).show();
	}
	
	private void showCancelConfirm() {
		new AlertDialog.Builder(getActivity()).setTitle("提示").setMessage("确认取消下载？").setPositiveButton("确认", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
				// 下载可能在对话框打开期间已结束
				if (mDownloadTask != null) {
					mDownloadTask.cancel(true);
				}
				mCheckUpdate.setVisibility(View.VISIBLE);
				mUpdateProgressLayout.setVisibility(View.GONE);

				// Removes whatever part of the APK was already written before the cancel.
				if (mFilepath != null) {
					FileHelper.deleteDirectory(mFilepath);
				}

				mDownloadTask = null;
			}

		}).setNegativeButton("取消", null).show();
	}
	
	
}
