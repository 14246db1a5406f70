/*
 * Shows custom-layout toasts at the top centre, 120 pixels down. Two static flags block them:
 * suspended and paused. Normal toasts are kept in a list of the latest ten so that clear() can
 * cancel them. Error toasts are shown the same way but are not kept.
 */
package com.brilator.mdt.util;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.brilator.mdt.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ToastUtils {

	private static boolean suspended = false;
	private static boolean paused = false;
	/**
	 * Synchronized list of at most ten shown toasts, trimmed in show.
	 */
	private static List<Toast> queue = Collections.synchronizedList(new ArrayList<Toast>());
	
	public static boolean isSuspended() {
		return suspended;
	}
	
	public static void setSuspended(boolean suspended) {
		ToastUtils.suspended = suspended;
		// Pending toasts are cancelled both when suspending and when resuming.
		clear();
	}
	
	public static boolean isPaused() {
		return paused;
	}
	
	public static void setPaused(boolean paused) {
		ToastUtils.paused = paused;
		// Only pausing clears; unpausing keeps the list.
		if (isPaused()) clear();
	}
	
	public static void show(Context ctx, String text){
		show(ctx, text, android.widget.Toast.LENGTH_SHORT);
	}
	
	public static void showLong(Context ctx, String text){
		show(ctx, text, android.widget.Toast.LENGTH_LONG);
	}
	
	public static void show(Context ctx, String text, int length){
		if (!suspended && !paused) {
			LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.toast, null);
	 
			TextView txtView = (TextView) layout.findViewById(R.id.toast_text);
			txtView.setText(text);
	 
			Toast toast = new Toast(ctx);
			toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 120);
			toast.setDuration(length);
			toast.setView(layout);
			toast.show();
			
			// With ten already kept, adding an eleventh drops the oldest from the list without
			// cancelling it.
			if (queue.size() >= 10)
				queue.remove(0);				
			queue.add(toast);
		}
	}
	
	public static void clear() {
		try {
			for (Toast toast : queue) {
				toast.cancel();
			}
			queue.clear();
		} catch (Exception e) {	}
	}

	public static void showError(Context ctx, String text){
		showError(ctx, text, android.widget.Toast.LENGTH_SHORT);
	}
	
	public static void showErrorLong(Context ctx, String text){
		showError(ctx, text, android.widget.Toast.LENGTH_LONG);		
	}
	
	public static void showError(Context ctx, String text, int length){
		if (!suspended && !paused) {
			LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.toast_error, null);
	 
			TextView txtView = (TextView) layout.findViewById(R.id.toast_text_err);
			txtView.setText(text);
	 
			Toast toast = new Toast(ctx);
			toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 120);
			toast.setDuration(length);
			toast.setView(layout);
			// Error toasts are not kept in the list, so clear() cannot cancel them.
			toast.show();
		}
	}
}
