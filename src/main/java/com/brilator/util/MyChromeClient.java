/*
 * Serves file-picking requests from a WebView by launching an Android chooser activity and keeping
 * the page's callback in a static field until a result comes back. The three openFileChooser
 * overloads take the single-Uri callback, store it in mUploadMessage and open a GET_CONTENT
 * chooser for any type under FILE_CHOOSER_RESULT_CODE. onShowFileChooser takes the Uri-array
 * callback into uploadMessage and uses REQUEST_SELECT_FILE. The launching activity comes from the
 * UIManager singleton. No code in this class invokes the stored callbacks, so the activity-result
 * handler has to read these fields.
 */
package com.brilator.util;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.brilator.mdt.Constants;
import com.brilator.mdt.app.AppManager;
import com.brilator.mdt.ui.UIManager;

public class MyChromeClient extends WebChromeClient {
    @SuppressWarnings("unused")
    protected void openFileChooser(ValueCallback<Uri> uploadMsg) {
    	Log.d("FileChooser", "openFileChooser(ValueCallback<Uri>) called");
        // Replaces any earlier pending callback without answering it.
        mUploadMessage = uploadMsg;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        UIManager.getInstance().getActivity().startActivityForResult(Intent.createChooser(i, "File Chooser"), Constants.FILE_CHOOSER_RESULT_CODE);
    }

    /**
     * The acceptType argument is ignored, and the intent still asks for any type.
     */
    protected void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
    	Log.d("FileChooser", "openFileChooser(ValueCallback<Uri>, String) called");
        mUploadMessage = uploadMsg;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        UIManager.getInstance().getActivity().startActivityForResult(Intent.createChooser(i, "File Chooser"), Constants.FILE_CHOOSER_RESULT_CODE);
    }

    @SuppressWarnings("unused")
	public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
    	Log.d("FileChooser", "openFileChooser(ValueCallback<Uri>, String, String) called");
        mUploadMessage = uploadMsg;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        UIManager.getInstance().getActivity().startActivityForResult(Intent.createChooser(i, "File Chooser"), Constants.FILE_CHOOSER_RESULT_CODE);
    }

    @Override
	public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback,
									 FileChooserParams fileChooserParams) {
    	Log.d("FileChooser", "onShowFileChooser(WebView, ValueCallback<Uri[]>, FileChooserParams) called");
        // A still-pending callback is answered with null before its reference is replaced, so the
        // earlier page request is closed out.
        if (uploadMessage != null) {
            uploadMessage.onReceiveValue(null);
        }

        MyChromeClient.uploadMessage = filePathCallback;

        // createIntent builds the picker intent from the page's accept types and
        // multiple-selection setting.
        Intent intent = fileChooserParams.createIntent();
        try {
            UIManager.getInstance().getActivity().startActivityForResult(intent, Constants.REQUEST_SELECT_FILE);
        } catch (ActivityNotFoundException e) {
            // Returning false means the callback must not be invoked, so the stored reference is
            // dropped first.
            uploadMessage = null;
            AppManager.showErrorMessage("Cannot Open File Chooser");
            return false;
        }

        // Returning true commits the app to calling filePathCallback later, with null if the user
        // cancels.
        return true;
    }

    /**
     * The fields are static, so a pending callback outlives this client and is shared by every
     * instance.
     */
    public static ValueCallback<Uri> mUploadMessage;
    public static ValueCallback<Uri[]> uploadMessage;
}
