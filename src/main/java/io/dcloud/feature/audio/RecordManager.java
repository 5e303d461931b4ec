/*
 * Keeps one shared recording session: start stores the parameters and callback id on a static
 * instance, asks for the RECORD permission, then builds a codec recorder for mp3 or aac and a PCM
 * recorder for other formats and starts it. stop, pause and release act on that same instance, and
 * a stop that succeeds sends the file's app-relative path to the callback.
 */
package io.dcloud.feature.audio;

import android.app.Dialog;
import android.os.Build;

import io.dcloud.common.adapter.util.PermissionUtil;
import io.dcloud.common.util.ErrorDialogUtil;
import io.dcloud.common.util.JSUtil;
import io.dcloud.common.util.StringUtil;
import io.dcloud.feature.audio.recorder.CodecRecorder;
import io.dcloud.feature.audio.recorder.CodecSupport;
import io.dcloud.feature.audio.recorder.PcmRecorder;
import io.dcloud.feature.audio.recorder.RecordParams;
import io.dcloud.feature.audio.recorder.Recorder;

/**
 * Recorder manager.
 */
public class RecordManager extends BaseRecordManager{
	/**
	 * Private so that only start creates the shared instance.
	 */
	private RecordManager(){}
	// The only global RecordManager object
	private static RecordManager instance;
	// Recording parameters
	RecordParams params;
	// Active recorder
	Recorder recorder;
	//回调信息
	String callbackId;

	public void stop(){
		// The file is reported only when a recording was really stopped.
		if(instance != null && instance.recorder != null && instance.recorder.stop()) {
			instance.sendFileResult();
		}

	}

	/**
	 * Release resources
	 */
	public void release(){
		// Nothing is cleared when no recorder exists, so the instance then stays.
		if(instance != null && instance.recorder != null) {
			instance.recorder.cancel();
			instance.recorder.release();
			instance.recorder = null;
			// With the instance gone, stop and pause do nothing until start creates a new manager.
			instance = null;
		} 
	}

	//完成生成文件
	void sendFileResult(){
		String path = params.path;
		String rel = params.webview.obtainFrameView().obtainApp().convert2RelPath(path);
		JSUtil.excCallbackSuccess(params.webview, callbackId,  rel);
	}
	
	/**
	 * Returns at once; the recorder is set only later, when the permission callback runs, so it
	 * may still be null here.
	 */
	static RecordManager start(RecordParams params, String callbackID) {
		if(instance == null) {
			instance = new RecordManager();
		}
		instance.params = params;
		instance.callbackId = callbackID;
		PermissionUtil.usePermission(instance.params.webview.getActivity(), instance.params.webview.obtainApp().isStreamApp(), "RECORD", new PermissionUtil.StreamPermissionRequest(instance.params.webview.obtainApp()) {
			@Override
			public void onGranted(String grantedDesc) {
				// A recording still running is cancelled and released before the new one replaces it.
				if(instance.recorder != null) {
					instance.recorder.cancel();
					instance.recorder.release();
				}
				if(isFormatSupported(instance.params.format)) {
					CodecRecorder codecRecorder = new CodecRecorder();
					codecRecorder.setParams(instance.params);
					instance.recorder = codecRecorder;
				} else {
					instance.recorder = new PcmRecorder(instance.params);
				}
				// The recorder is already built at this point, so an error return leaves it
				// assigned but never started.
				if(instance.params.format.equalsIgnoreCase("aac")) {
					//系统不支持编码aac
					if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
						instance.reportError("当前系统不支持AAC录制！");
						return ;
					}
				}
				if(instance.params.format.equalsIgnoreCase("mp3")) {
					// 系统不支持mp3编码
					if(!CodecSupport.isMp3Supported()){
						instance.reportError("当前应用配置不支持mp3");
						Dialog dialog = ErrorDialogUtil.getLossDialog(instance.params.webview,
								"打包时未添加录音支持mp3格式文件模块，请参考 http://help.example/article/35058",
								"http://help.example/article/35058","audio");
						if(dialog != null){
							dialog.show();
						}
						return ;
					}
				}
				try {
					instance.recorder.start();
				} catch (Exception e) {
					e.printStackTrace();
					instance.reportError(e.getMessage());
					// A failed start drops both the recorder and the shared instance.
					instance.release();
				}
			}

			@Override
			public void onDenied(String deniedDesc) {
				instance.reportError("No Permission");
			}
		});

		return instance;
	}

	/**
	 * The check ignores case, so "MP3" and "Aac" also choose the codec recorder.
	 */
	public static boolean isFormatSupported(String f){
		return f.equalsIgnoreCase("mp3") || f.equalsIgnoreCase("aac");
	}

	private void reportError(String msg) {
		// For example, the message "No Permission" gives {code:3,message:'No Permission'}.
		String jsErrCode = StringUtil.format("{code:%d,message:'%s'}", 3, msg);
		JSUtil.excCallbackError(params.webview, callbackId, jsErrCode, true);
	}

	public void pause() {
		if(instance != null && instance.recorder != null) {
			instance.recorder.pause();
		}
	}
}
