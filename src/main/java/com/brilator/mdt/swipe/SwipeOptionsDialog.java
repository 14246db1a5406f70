/*
 * A small settings dialog for a uniMagReader, tied to a SwipeFragment. The constructor keeps the
 * reader and the fragment, and DisplayDlg inflates the layout, wires the buttons to this class's
 * onClick and shows the dialog. setProperty can adjust the window's position and transparency.
 */
package com.brilator.mdt.swipe;

import IDTech.MSR.uniMag.uniMagReader;

import android.app.Dialog;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.brilator.mdt.R;
import com.brilator.mdt.ui.UIManager;

public class SwipeOptionsDialog extends Dialog implements View.OnClickListener{

	private Window window = null; 
	private uniMagReader myUniMagReader =null;
	private SwipeFragment myMainUI =null;

	//widget
	private Button btnGetVersion;
	private Button btnCheckHealth;

	public SwipeOptionsDialog(SwipeFragment context, uniMagReader myUR) {
		
		// When no fragment is given, the dialog is attached to the activity held by UIManager.
		super(context != null ? context.getActivity() : UIManager.getInstance().getActivity());
		myUniMagReader= myUR;
		myMainUI= context;
	}

	public void DisplayDlg(){

		//init layout
		setContentView(R.layout.swipe_options_dialog);

		btnGetVersion			= (Button)findViewById(R.id.btnGetVersion);
		btnCheckHealth		= (Button)findViewById(R.id.btnCheckHealth);

		btnGetVersion.setOnClickListener(this);
	
		btnCheckHealth.setOnClickListener(this);


		//set title
		setTitle("Swipe Setting Options");

		//activate dialog
		show();


	}

	/**
	 * setProperty
	 * 
	 */
	public void setProperty()
	{
		/** Get the Window reference
                 *  from current dialog, modify property
		 */
		window = getWindow();

		/** Modify the window's                  
                 *  layout parameters                   
		 */
	
		WindowManager.LayoutParams wl = window.getAttributes();

		//horizontally position
		wl.x = 0;

		//vertically position
		wl.y = 30;

		//transparency
		wl.alpha = 0.9f;

		//gravity
		wl.gravity = Gravity.TOP;

		/** Apply the changes to be done      
                 *  by the main window                     
		 */
		window.setAttributes(wl);
	}

	/**
	 * onClick
	 * 
	 */
	public void onClick(View v) {

		switch (v.getId()) {	
	
		case R.id.btnGetVersion:
		
			
			// The fragment is told to expect a reply only when the reader accepts the get-version
			// command.
			if(true==myUniMagReader.sendCommandGetVersion()){
				if(myMainUI != null){
					myMainUI.prepareToSendCommand(3);
				}

			}else{
				
				Log.d("SwipeOptionsDialog","cannot send command");
				
			}
			
			break;

			
		default:
			break;
		}
		
		// Any click closes the dialog, whether or not a command was sent.
		dismiss();
	}






}
