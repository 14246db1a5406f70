/*
 * Shows a dialog listing up to six student names, each with a Loaded and a No Load checkbox, and
 * reports the choices as an order status update. onCreate binds one row per name and registers
 * this class as the listener for both the checkboxes and the name labels. onCheckedChanged keeps
 * each pair of boxes mutually exclusive, and onClick lets a label toggle its box. The request
 * button calls sendMessage, which needs a choice in every bound row before it calls
 * SchoolOrderUtils.updateOrderStatus and dismisses. Between onStart and onStop, ToastUtils is
 * suspended, and its earlier state is restored afterwards.
 */
package com.brilator.mdt.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;

import com.brilator.mdt.R;
import com.brilator.mdt.util.SchoolOrderUtils;
import com.brilator.mdt.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class SchoolOrderConfirmLoadNoLoadDialog extends Dialog implements CompoundButton.OnCheckedChangeListener, View.OnClickListener
{
	private static final String TAG = "SchNoLoadDialog";

	/**
	 * Order and leg identifiers, passed unchanged to the status update in sendMessage.
	 */
	private String sfdcOrderNumber;
	private String sfdcLegId;

	/**
	 * Only the first six entries get rows; any further entries are ignored. A null or empty list
	 * leaves every row unbound, and the dialog then submits "Loaded" without any validation.
	 */
	private List<String> studentNames;

	/**
	 * Each student has two labels holding the same name. The "a" label toggles the Loaded box and
	 * is read when that box is checked; the "b" label toggles the No Load box and is read for that
	 * choice.
	 */
	private TextView txtStudent1a;
	private TextView txtStudent1b;
	private TextView txtStudent2a;
	private TextView txtStudent2b;
	private TextView txtStudent3a;
	private TextView txtStudent3b;
	private TextView txtStudent4a;
	private TextView txtStudent4b;
	private TextView txtStudent5a;
	private TextView txtStudent5b;
	private TextView txtStudent6a;
	private TextView txtStudent6b;

	/**
	 * These stay null for row numbers beyond studentNames.size(), and sendMessage skips any row
	 * whose pair is null.
	 */
	private CheckBox chkStudent1Loaded;
	private CheckBox chkStudent2Loaded;
	private CheckBox chkStudent3Loaded;
	private CheckBox chkStudent4Loaded;
	private CheckBox chkStudent5Loaded;
	private CheckBox chkStudent6Loaded;

	private CheckBox chkStudent1NoLoad;
	private CheckBox chkStudent2NoLoad;
	private CheckBox chkStudent3NoLoad;
	private CheckBox chkStudent4NoLoad;
	private CheckBox chkStudent5NoLoad;
	private CheckBox chkStudent6NoLoad;

	/**
	 * Hidden on create and shown when a bound row has neither box checked.
	 */
	private TableRow rowError;

	/**
	 * Records whether toasts were already suspended when the dialog started, so onStop does not
	 * lift a suspension that was set elsewhere.
	 */
	private boolean toastSuspeded = false;

	public SchoolOrderConfirmLoadNoLoadDialog(Context context, String sfdcOrderNumber, String sfdcLegId, List<String> studentNames) {
		super(context);

		this.sfdcOrderNumber = sfdcOrderNumber;
		this.sfdcLegId = sfdcLegId;
		this.studentNames = studentNames;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run before setContentView, because Android rejects window feature requests once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		LayoutInflater inflater = getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.dlg_school_order_confirm_load_noload, null, false);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		setContentView(dialogView, params);

		// Any failure while sizing the window is swallowed, so the dialog still shows at its
		// default size.
		try {
			// Sizes the window to 90% of the screen in each dimension; the cast truncates. For
			// example, a 1080 x 1920 px display gives 972 x 1728.
			int width = (int)(getContext().getResources().getDisplayMetrics().widthPixels * 0.90);
			int height = (int)(getContext().getResources().getDisplayMetrics().heightPixels * 0.90);

			Window window = getWindow();

			if (window != null) {
				window.setLayout(width, height);

				WindowManager.LayoutParams lp = window.getAttributes();
				lp.gravity = Gravity.CENTER_VERTICAL;
				window.setAttributes(lp);
			}
		} catch (Exception e) {
			// ignore
		}

		rowError = (TableRow)dialogView.findViewById(R.id.row_error);

		if (rowError != null) {
			rowError.setVisibility(View.GONE);
		}

		// Rows are bound only for indices that exist. With three names, rows 4 to 6 and their
		// separators keep their layout state, and their fields stay null.
		if (studentNames != null && studentNames.size() > 0) {
			dialogView.findViewById(R.id.row_student_1).setVisibility(View.VISIBLE);

			chkStudent1Loaded = (CheckBox)dialogView.findViewById(R.id.chk_student1_loaded);
			chkStudent1NoLoad = (CheckBox)dialogView.findViewById(R.id.chk_student1_noload);

			chkStudent1Loaded.setOnCheckedChangeListener(this);
			chkStudent1NoLoad.setOnCheckedChangeListener(this);

			txtStudent1a = (TextView)dialogView.findViewById(R.id.txt_stutent_1a);
			txtStudent1b = (TextView)dialogView.findViewById(R.id.txt_stutent_1b);

			txtStudent1a.setText(studentNames.get(0));
			txtStudent1b.setText(studentNames.get(0));

			txtStudent1a.setOnClickListener(this);
			txtStudent1b.setOnClickListener(this);

			// Each further row also reveals the separator above it.
			if (studentNames.size() > 1) {
				dialogView.findViewById(R.id.separator1).setVisibility(View.VISIBLE);
				dialogView.findViewById(R.id.row_student_2).setVisibility(View.VISIBLE);

				chkStudent2Loaded = (CheckBox)dialogView.findViewById(R.id.chk_student2_loaded);
				chkStudent2NoLoad = (CheckBox)dialogView.findViewById(R.id.chk_student2_noload);

				chkStudent2Loaded.setOnCheckedChangeListener(this);
				chkStudent2NoLoad.setOnCheckedChangeListener(this);

				txtStudent2a = (TextView)dialogView.findViewById(R.id.txt_stutent_2a);
				txtStudent2b = (TextView)dialogView.findViewById(R.id.txt_stutent_2b);

				txtStudent2a.setText(studentNames.get(1));
				txtStudent2b.setText(studentNames.get(1));

				txtStudent2a.setOnClickListener(this);
				txtStudent2b.setOnClickListener(this);
			}

			if (studentNames.size() > 2) {
				dialogView.findViewById(R.id.separator2).setVisibility(View.VISIBLE);
				dialogView.findViewById(R.id.row_student_3).setVisibility(View.VISIBLE);

				chkStudent3Loaded = (CheckBox)dialogView.findViewById(R.id.chk_student3_loaded);
				chkStudent3NoLoad = (CheckBox)dialogView.findViewById(R.id.chk_student3_noload);

				chkStudent3Loaded.setOnCheckedChangeListener(this);
				chkStudent3NoLoad.setOnCheckedChangeListener(this);

				txtStudent3a = (TextView)dialogView.findViewById(R.id.txt_stutent_3a);
				txtStudent3b = (TextView)dialogView.findViewById(R.id.txt_stutent_3b);

				txtStudent3a.setText(studentNames.get(2));
				txtStudent3b.setText(studentNames.get(2));

				txtStudent3a.setOnClickListener(this);
				txtStudent3b.setOnClickListener(this);
			}

			if (studentNames.size() > 3) {
				dialogView.findViewById(R.id.separator3).setVisibility(View.VISIBLE);
				dialogView.findViewById(R.id.row_student_4).setVisibility(View.VISIBLE);

				chkStudent4Loaded = (CheckBox)dialogView.findViewById(R.id.chk_student4_loaded);
				chkStudent4NoLoad = (CheckBox)dialogView.findViewById(R.id.chk_student4_noload);

				chkStudent4Loaded.setOnCheckedChangeListener(this);
				chkStudent4NoLoad.setOnCheckedChangeListener(this);

				txtStudent4a = (TextView)dialogView.findViewById(R.id.txt_stutent_4a);
				txtStudent4b = (TextView)dialogView.findViewById(R.id.txt_stutent_4b);

				txtStudent4a.setText(studentNames.get(3));
				txtStudent4b.setText(studentNames.get(3));

				txtStudent4a.setOnClickListener(this);
				txtStudent4b.setOnClickListener(this);
			}

			if (studentNames.size() > 4) {
				dialogView.findViewById(R.id.separator4).setVisibility(View.VISIBLE);
				dialogView.findViewById(R.id.row_student_5).setVisibility(View.VISIBLE);

				chkStudent5Loaded = (CheckBox)dialogView.findViewById(R.id.chk_student5_loaded);
				chkStudent5NoLoad = (CheckBox)dialogView.findViewById(R.id.chk_student5_noload);

				chkStudent5Loaded.setOnCheckedChangeListener(this);
				chkStudent5NoLoad.setOnCheckedChangeListener(this);

				txtStudent5a = (TextView)dialogView.findViewById(R.id.txt_stutent_5a);
				txtStudent5b = (TextView)dialogView.findViewById(R.id.txt_stutent_5b);

				txtStudent5a.setText(studentNames.get(4));
				txtStudent5b.setText(studentNames.get(4));

				txtStudent5a.setOnClickListener(this);
				txtStudent5b.setOnClickListener(this);
			}

			if (studentNames.size() > 5) {
				dialogView.findViewById(R.id.separator5).setVisibility(View.VISIBLE);
				dialogView.findViewById(R.id.row_student_6).setVisibility(View.VISIBLE);

				chkStudent6Loaded = (CheckBox)dialogView.findViewById(R.id.chk_student6_loaded);
				chkStudent6NoLoad = (CheckBox)dialogView.findViewById(R.id.chk_student6_noload);

				chkStudent6Loaded.setOnCheckedChangeListener(this);
				chkStudent6NoLoad.setOnCheckedChangeListener(this);

				txtStudent6a = (TextView)dialogView.findViewById(R.id.txt_stutent_6a);
				txtStudent6b = (TextView)dialogView.findViewById(R.id.txt_stutent_6b);

				txtStudent6a.setText(studentNames.get(5));
				txtStudent6b.setText(studentNames.get(5));

				txtStudent6a.setOnClickListener(this);
				txtStudent6b.setOnClickListener(this);
			}
		}

		// Looked up on the dialog itself, which works because setContentView has already run.
		Button btnRequestNoLoad = (Button) findViewById(R.id.btnRequestNoLoad);
		btnRequestNoLoad.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendMessage();
			}
		});
	}

	/**
	 * Sorts each bound row into the loaded or the no-load list according to its checked box; a
	 * bound row with neither box checked fails validation. For example, three names with rows 1
	 * and 3 loaded and row 2 no-load send "No Load" with only row 2's name. If all three are
	 * loaded, "Loaded" is sent with a null list.
	 */
	private void sendMessage() {
		try {
			List<String> loadedStudents = new ArrayList<>();
			List<String> noLoadStudents = new ArrayList<>();

			boolean validationFailed = false;

			if (chkStudent1Loaded != null && chkStudent1NoLoad != null) {
				if (chkStudent1Loaded.isChecked()) {
					loadedStudents.add(txtStudent1a.getText().toString());
				} else if (chkStudent1NoLoad.isChecked()) {
					noLoadStudents.add(txtStudent1b.getText().toString());
				} else {
					validationFailed = true;
				}
			}

			if (chkStudent2Loaded != null && chkStudent2NoLoad != null) {
				if (chkStudent2Loaded.isChecked()) {
					loadedStudents.add(txtStudent2a.getText().toString());
				} else if (chkStudent2NoLoad.isChecked()) {
					noLoadStudents.add(txtStudent2b.getText().toString());
				} else {
					validationFailed = true;
				}
			}

			if (chkStudent3Loaded != null && chkStudent3NoLoad != null) {
				if (chkStudent3Loaded.isChecked()) {
					loadedStudents.add(txtStudent3a.getText().toString());
				} else if (chkStudent3NoLoad.isChecked()) {
					noLoadStudents.add(txtStudent3b.getText().toString());
				} else {
					validationFailed = true;
				}
			}

			if (chkStudent4Loaded != null && chkStudent4NoLoad != null) {
				if (chkStudent4Loaded.isChecked()) {
					loadedStudents.add(txtStudent4a.getText().toString());
				} else if (chkStudent4NoLoad.isChecked()) {
					noLoadStudents.add(txtStudent4b.getText().toString());
				} else {
					validationFailed = true;
				}
			}

			if (chkStudent5Loaded != null && chkStudent5NoLoad != null) {
				if (chkStudent5Loaded.isChecked()) {
					loadedStudents.add(txtStudent5a.getText().toString());
				} else if (chkStudent5NoLoad.isChecked()) {
					noLoadStudents.add(txtStudent5b.getText().toString());
				} else {
					validationFailed = true;
				}
			}

			if (chkStudent6Loaded != null && chkStudent6NoLoad != null) {
				if (chkStudent6Loaded.isChecked()) {
					loadedStudents.add(txtStudent6a.getText().toString());
				} else if (chkStudent6NoLoad != null && chkStudent6NoLoad.isChecked()) {
					noLoadStudents.add(txtStudent6b.getText().toString());
				} else {
					validationFailed = true;
				}
			}

			// On failure the error row is shown and the list is scrolled to its top, while the
			// dialog stays open for correction.
			if (validationFailed) {
				if (rowError != null) {
					rowError.setVisibility(View.VISIBLE);
					final ScrollView sv = (ScrollView) findViewById(R.id.scrl_student_list);

					if (sv != null) {
						// Posted to the view's message queue so the scroll runs after the
						// visibility change has been handled.
						sv.post(new Runnable() {
							@Override
							public void run() {
								sv.fullScroll(View.FOCUS_UP);
							}
						});
					}
				}
			} else {
				// Hides an error row left visible by an earlier failed attempt.
				if (rowError != null) {
					rowError.setVisibility(View.GONE);
				}

				// A single no-load student makes the whole update "No Load", carrying just those
				// names. The names in the loaded list are not passed on.
				if (noLoadStudents.size() > 0) {
					SchoolOrderUtils.updateOrderStatus(sfdcOrderNumber, "No Load", sfdcLegId, noLoadStudents, true);
				} else {
					SchoolOrderUtils.updateOrderStatus(sfdcOrderNumber, "Loaded", sfdcLegId, null, true);
				}

				// Dismissed only after the update call returns without throwing.
				dismiss();
			}
		} catch (Exception e) {
			// Any exception keeps the dialog open and shows the message as an error on the first
			// student's label, when that label is bound.
			Log.w(TAG, "error occurred while trying to send noload request for specific students", e);

			if (txtStudent1a != null) {
				txtStudent1a.setError("Error: " + e.getMessage());
				txtStudent1a.requestFocus();
			}
		}
	}

	/**
	 * Reacts only when a box becomes checked, by unchecking its partner. The partner's own
	 * callback then arrives with isChecked false and is ignored, so the two boxes never bounce
	 * back and forth. Only boxes of bound rows have this listener.
	 */
	@Override
	public void onCheckedChanged(CompoundButton chk, boolean isChecked) {
		if (isChecked) {
			switch (chk.getId()) {
				case R.id.chk_student1_loaded:
					chkStudent1NoLoad.setChecked(false);
					break;

				case R.id.chk_student1_noload:
					chkStudent1Loaded.setChecked(false);
					break;

				case R.id.chk_student2_loaded:
					chkStudent2NoLoad.setChecked(false);
					break;

				case R.id.chk_student2_noload:
					chkStudent2Loaded.setChecked(false);
					break;

				case R.id.chk_student3_loaded:
					chkStudent3NoLoad.setChecked(false);
					break;

				case R.id.chk_student3_noload:
					chkStudent3Loaded.setChecked(false);
					break;

				case R.id.chk_student4_loaded:
					chkStudent4NoLoad.setChecked(false);
					break;

				case R.id.chk_student4_noload:
					chkStudent4Loaded.setChecked(false);
					break;

				case R.id.chk_student5_loaded:
					chkStudent5NoLoad.setChecked(false);
					break;

				case R.id.chk_student5_noload:
					chkStudent5Loaded.setChecked(false);
					break;

				case R.id.chk_student6_loaded:
					chkStudent6NoLoad.setChecked(false);
					break;

				case R.id.chk_student6_noload:
					chkStudent6Loaded.setChecked(false);
					break;
			}
		}
	}

	/**
	 * Tapping a label toggles its checkbox. That in turn runs onCheckedChanged, which clears the
	 * partner box when the label's box becomes checked.
	 */
	@Override
	public void onClick(View textView) {
		switch (textView.getId()) {
			case R.id.txt_stutent_1a:
				chkStudent1Loaded.setChecked(!chkStudent1Loaded.isChecked());
				break;

			case R.id.txt_stutent_1b:
				chkStudent1NoLoad.setChecked(!chkStudent1NoLoad.isChecked());
				break;

			case R.id.txt_stutent_2a:
				chkStudent2Loaded.setChecked(!chkStudent2Loaded.isChecked());
				break;

			case R.id.txt_stutent_2b:
				chkStudent2NoLoad.setChecked(!chkStudent2NoLoad.isChecked());
				break;

			case R.id.txt_stutent_3a:
				chkStudent3Loaded.setChecked(!chkStudent3Loaded.isChecked());
				break;

			case R.id.txt_stutent_3b:
				chkStudent3NoLoad.setChecked(!chkStudent3NoLoad.isChecked());
				break;

			case R.id.txt_stutent_4a:
				chkStudent4Loaded.setChecked(!chkStudent4Loaded.isChecked());
				break;

			case R.id.txt_stutent_4b:
				chkStudent4NoLoad.setChecked(!chkStudent4NoLoad.isChecked());
				break;

			case R.id.txt_stutent_5a:
				chkStudent5Loaded.setChecked(!chkStudent5Loaded.isChecked());
				break;

			case R.id.txt_stutent_5b:
				chkStudent5NoLoad.setChecked(!chkStudent5NoLoad.isChecked());
				break;

			case R.id.txt_stutent_6a:
				chkStudent6Loaded.setChecked(!chkStudent6Loaded.isChecked());
				break;

			case R.id.txt_stutent_6b:
				chkStudent6NoLoad.setChecked(!chkStudent6NoLoad.isChecked());
				break;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The earlier state is captured before suspending, because onStop depends on it.
		toastSuspeded = ToastUtils.isSuspended();

		if (!toastSuspeded) {
			ToastUtils.setSuspended(true);
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// The suspension is lifted only if this dialog applied it, which leaves an outer
		// suspension in place.
		if (!toastSuspeded) {
			ToastUtils.setSuspended(false);
		}
	}
}
