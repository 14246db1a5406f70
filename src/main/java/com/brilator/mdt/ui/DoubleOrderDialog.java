/*
 * Shows a double-order alert dialog that repeats a spoken notice and an alarm sound until it is
 * closed. onCreate sets the static keepPlayingSound flag and starts a background thread that loops
 * on it. onOk, onStop, onDismiss and onCancel clear the flag, and onOk and onStop also interrupt
 * the thread so that a sleeping loop ends at once. The back key is ignored, which leaves the OK
 * button to close the dialog.
 */
package com.brilator.mdt.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.brilator.mdt.R;
import com.brilator.mdt.app.AppManager;
import com.brilator.mdt.speech.SpeechService;
import com.brilator.mdt.util.AudioUtils;

public class DoubleOrderDialog extends Dialog implements View.OnClickListener, DialogInterface.OnCancelListener,
        DialogInterface.OnDismissListener {

  private TextView txtMessage;
  private String message;
  private Thread notificationThread;
  /**
   * Static, so one flag is shared by every instance of this dialog. It is volatile so the
   * background thread sees a cleared value at its next loop check.
   */
  private static volatile boolean keepPlayingSound = false;

  public DoubleOrderDialog(Context context, String message) {
    super(context);
    this.message = message;
  }


  protected DoubleOrderDialog(Context context, boolean cancelable, OnCancelListener cancelListener, String message) {
    super(context, cancelable, cancelListener);
    this.message = message;
  }


  public DoubleOrderDialog(Context context, int theme, String message) {
    super(context, theme);
    this.message = message;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    View vi = getLayoutInflater().inflate(R.layout.dlg_double_order_msg, null, false);
    ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    keepPlayingSound = true;
    setContentView(vi, p);
    this.txtMessage = (TextView) findViewById(R.id.txt_dbl_order);
    // A null or blank message leaves the layout's text in place; otherwise the trimmed message is
    // shown.
    if (this.message != null && !"".equals(this.message.trim())) {
      txtMessage.setText(this.message.trim());
    }
    Button btn = (Button) findViewById(R.id.btnOK);
    btn.setOnClickListener(this);

    notificationThread = new Thread(new Runnable() {
      @Override
      public void run() {
        // Each pass speaks the notice, waits 1 second, plays the alarm and waits 5 seconds, so the
        // alert repeats about every 6 seconds.
        while (keepPlayingSound) {
          try {
            AppManager.speakAsync("You got double order", true);
            Thread.sleep(1000);
            AppManager.playAudio(R.raw.readyalarm);
            Thread.sleep(5000);
          } catch (InterruptedException ie) {
            // An interrupt during a sleep lands here and ends the loop, as does any other
            // exception.
            break;
          } catch (Exception e) {
            break;
          }
        }
        try {
          // Runs after the loop ends for any reason, stopping any speech or audio still playing.
          SpeechService.stop();
          AudioUtils.stop();
        } catch (Exception ex) {
          // ignore
        }
      }
    });
    notificationThread.start();

  }

  @Override
  protected void onStop() {
    super.onStop();
    // Leaving the screen also stops this dialog's alert now, even if another dialog sets the flag again.
    keepPlayingSound = false;
    if (notificationThread != null && notificationThread.isAlive()) {
      notificationThread.interrupt();
    }
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.btnOK:
        onOk();
        break;
      default:
        break;
    }

  }

  @Override
  public void onBackPressed() {
    // do nothing, not allowed
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    keepPlayingSound = false;
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    keepPlayingSound = false;
  }

  public void setMessage(String message) {
    if (message != null && !"".equals(message.trim())) {
      this.message = message.trim();
      if (txtMessage != null) txtMessage.setText(message);
    }
  }

  public void onOk() {
    keepPlayingSound = false;
    if (notificationThread != null && notificationThread.isAlive()) {
      notificationThread.interrupt();
    }
    dismiss();
  }
}
