/*
 * Turns low-level failures into one exception type that carries a category byte and, for HTTP
 * status errors, a status code, and also acts as the process-wide crash handler. Static factories
 * such as io and network check the caught exception's class to pick the category, and makeToast
 * later maps that category to a localized alert dialog. The handler instance from
 * getAppExceptionHandler remembers the previous default handler. On a crash it appends the trace
 * to a log file on external storage and, when an activity is current, sends a text report from a
 * looper thread; otherwise it passes the crash on.
 */
package com.pelvovex.app;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;

import com.pelvovex.app.common.BaseUIHelper;
import com.pelvovex.app.ui.cheku.common.deal.DialogFactory;
import com.pelvovex.chekoo.R;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Date;

import org.apache.http.HttpException;

//APP异常处理类
public class AppException extends Exception implements Thread.UncaughtExceptionHandler
{	
	private static final long serialVersionUID = -6546827127276036303L;
	private final static boolean DEBUG = false;
	public final static String ERROR_LOG = "errorlog.txt";
	public final static byte TYPE_NETWORK = 0x01;		//网络异常类型
	public final static byte TYPE_SOCKET	= 0x02;//Socket异常类型
	public final static byte TYPE_HTTP_CODE = 0x03;		//HTTP状态码异常类型
	public final static byte TYPE_HTTP_ERROR = 0x04;	//HTTP异常
	public final static byte TYPE_JSON = 0x05;	//JSON转换异常
	public final static byte TYPE_IO = 0x06;	//IO异常
	public final static byte TYPE_RUN = 0x07;	//运行时异常
	
	/**
	 * Category set by the private constructor; an instance from the no-argument constructor keeps
	 * 0, which matches no case in makeToast.
	 */
	private byte type;
	/**
	 * HTTP status code, meaningful only for TYPE_HTTP_CODE; every other factory passes 0.
	 */
	private int code;
	public int getCode() {
		return code;
	}

	public int getType() {
		return type;
	}

	private AppException(){
		// Captures whichever default handler is installed at construction, so the instance must be
		// built before it is installed in that handler's place.
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}
	
	private AppException(byte type, int code, Exception excp) {
		super(excp);
		this.type = type;
		this.code = code;
	}
	
	/**
	 * 按异常类型弹出提示对话框
	 * @param appContext
	 */
	public void makeToast(Context appContext){
		// Types 1 to 7 each get a dialog with the same title and button, and any other value shows
		// nothing. For TYPE_HTTP_CODE the status code fills the string resource's format argument,
		// so a 404 response produces that message with 404 in it.
		switch (getType()) {
		case TYPE_HTTP_CODE:
			String err = appContext.getString(R.string.http_status_code_error, getCode());
			new DialogFactory().createAlertDialog(appContext, "提示", err, "确定").show();
			break;
		case TYPE_HTTP_ERROR:
			new DialogFactory().createAlertDialog(appContext, "提示", appContext.getResources().getString(R.string.http_exception_error), "确定").show();
			break;
		case TYPE_JSON:
			new DialogFactory().createAlertDialog(appContext, "提示", appContext.getResources().getString(R.string.json_parser_failed), "确定").show();
			break;
		case TYPE_NETWORK:
			new DialogFactory().createAlertDialog(appContext, "提示", appContext.getResources().getString(R.string.network_not_connected), "确定").show();
			break;
		case TYPE_SOCKET:
			new DialogFactory().createAlertDialog(appContext, "提示", appContext.getResources().getString(R.string.socket_exception_error), "确定").show();
			break;
		case TYPE_IO:
			new DialogFactory().createAlertDialog(appContext, "提示", appContext.getResources().getString(R.string.io_exception_error), "确定").show();
			break;
		case TYPE_RUN:
			new DialogFactory().createAlertDialog(appContext, "提示", appContext.getResources().getString(R.string.app_run_code_error), "确定").show();
			break;
		}
		
	}
    /**
     * 保存异常日志
     * @param excp
     */
    public void saveErrorLog(Throwable excp){
    	String savePath = "";   
        FileWriter fw = null;
        PrintWriter pw = null;
 		try {
 			String storageState = Environment.getExternalStorageState();		
 	        // When storage isn't mounted, savePath keeps its initial empty value and the method
 	        // returns without writing.
 	        if(storageState.equals(Environment.MEDIA_MOUNTED)){
 	        	savePath = BaseConstants.BaseFolder.LOGS_FOLDER;
 	        	File file = new File(savePath);
     			if(!file.exists()){
     				file.mkdirs();
     			};
     			// LOGS_FOLDER ends in a slash, so this yields .../chekoo/logs/errorlog.txt under
     			// external storage.
     			savePath = savePath + ERROR_LOG;
 	        }
 	        if (savePath == "") return;

 			// 判断文件是否已经存在,没有就建立一个新的
 			File file = new File(savePath);
 			if (!file.exists()){
 				file.createNewFile();
 			}
 			
 			fw = new FileWriter(file,true); // 设为true,表示在文件末尾添加，而不是覆盖原文件
 			pw = new PrintWriter(fw);
 			pw.println("--------------------" + (new Date().toLocaleString())
 					+ "---------------------");
 			// Each entry is a dashed header with the local time, followed by the full trace
 			// including causes.
 			excp.printStackTrace(pw);
        } catch (Exception e) {
            // Any failure while creating or writing the file is only printed, so saving a log
            // never throws to its caller.
            e.printStackTrace();  
        }finally{
 			if (pw != null) {
 	            pw.close();
 			}
 			// Closing fw separately still covers the case where it was opened but the PrintWriter
 			// was never created.
 			if (fw != null) {
 				try {
 					fw.close();
 				} catch (IOException e) {
 				}
 			}
        }
    }
	/**
	 * Carries no cause, only the status code.
	 */
	public static AppException http(int code) {
		return new AppException(TYPE_HTTP_CODE, code, null);
	}

	public static AppException http(Exception e) {
		return new AppException(TYPE_HTTP_ERROR, 0, e);
	}

	public static AppException socket(Exception e) {
		return new AppException(TYPE_SOCKET, 0, e);
	}

	/**
	 * UnknownHostException and ConnectException are IOException subclasses, so they are tested
	 * first. A ConnectException becomes TYPE_NETWORK, a FileNotFoundException becomes TYPE_IO, and
	 * any non-IO exception becomes TYPE_RUN.
	 */
	public static AppException io(Exception e) {
		if (e instanceof UnknownHostException || e instanceof ConnectException) {
			return new AppException(TYPE_NETWORK, 0, e);
		} else if (e instanceof IOException) {
			return new AppException(TYPE_IO, 0, e);
		}
		return run(e);
	}

	public static AppException json(Exception e) {
		return new AppException(TYPE_JSON, 0, e);
	}

	/**
	 * ConnectException is a SocketException subclass, so this order sends it to TYPE_NETWORK
	 * rather than TYPE_SOCKET; anything unmatched falls back to TYPE_HTTP_ERROR.
	 */
	public static AppException network(Exception e) {
		if (e instanceof UnknownHostException
				|| e instanceof ConnectException) {
			return new AppException(TYPE_NETWORK, 0, e);
		} else if (e instanceof HttpException) {
			return http(e);
		} else if (e instanceof SocketException) {
			return socket(e);
		}
		return http(e);
	}

	public static AppException run(Exception e) {
		return new AppException(TYPE_RUN, 0, e);
	}
	
	private Thread.UncaughtExceptionHandler mDefaultHandler;
	public static AppException getAppExceptionHandler(){  
        return new AppException();  
    } 
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// Falls back to the saved handler only when this one declines, that is, when the throwable
		// is null or no activity is current.
		if (!handleException(ex) && mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
        } 
	}
	private boolean handleException(Throwable ex) {  
        if (ex == null) {  
            return false;  
        } 
        String msg = ex.getMessage();  
        Log.d("Exception occurs",String.valueOf(msg));
        // The log is written before the activity check, so it is saved even when no report can be
        // sent.
        saveErrorLog(ex);
        final Activity ac = AppManager.getAppManager().currentActivity();
        if(ac==null){  
            return false;  
        }  
        final Context context = ac; 
        final String crashReport = getCrashReport(context, ex);  
        // Prepares and runs a Looper on this fresh thread, which Android requires for showing
        // toasts or dialogs off the main thread; loop() then keeps the thread alive until its
        // looper quits.
        new Thread(){
            public void run() {
                Looper.prepare();
                BaseUIHelper.sendAppCrashReport(context, crashReport);  
                Looper.loop();
            };
        }.start();
		// Returning true keeps the saved default handler from being called.
		return true;  
    }  	  
    /**
     * 获取APP崩溃异常报告
     * @param ex
     * @return
     */
    private String getCrashReport(Context context,Throwable ex){
    	// Assumes the application object is an AppContext; the cast throws otherwise.
    	AppContext appContext = ((AppContext)context.getApplicationContext());
    	PackageInfo pinfo = appContext.getPackageInfo();
    	StringBuilder exceptionStr = new StringBuilder();
		exceptionStr.append("Version: "+pinfo.versionName+"("+pinfo.versionCode+")\n");
		exceptionStr.append("Android: "+Build.VERSION.RELEASE+"("+Build.MODEL+")\n");
		exceptionStr.append("Exception: "+ex.getMessage()+"\n");
		// Lists only the top-level throwable's frames, one per line; unlike saveErrorLog, it
		// leaves out causes.
		StackTraceElement[] elements = ex.getStackTrace();
		for (int i = 0; i < elements.length; i++) {
			exceptionStr.append(elements[i].toString()+"\n");
		}
		return exceptionStr.toString();
    }
}
