/*
 * Zone keypad screen for sending a bid. Digit buttons append to a read-only text field, back
 * removes the last character and a long press on back clears it. The bid button sends "5000"
 * followed by the zone, shows a toast, clears the field and returns to the main screen. Any edit
 * clears the field's error message through the TextWatcher callbacks.
 */
package com.brilator.mdt.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.brilator.mdt.R;
import com.brilator.mdt.message.MsgManager;
import com.brilator.mdt.util.ToastUtils;

public class BidFragment extends Fragment implements BaseFragment, View.OnClickListener, View.OnLongClickListener, TextWatcher {

    /**
     * Holds the typed zone; every handler checks it for null before use.
     */
    private EditText txtZoneKeypad = null;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.bid_fragment, container, false);
        
        this.txtZoneKeypad = (EditText) view.findViewById(R.id.txtZoneKeypad);
        if (this.txtZoneKeypad != null) {
            // TYPE_NULL keeps the soft keyboard from opening, so input comes only from the
            // on-screen buttons.
            this.txtZoneKeypad.setInputType(InputType.TYPE_NULL);
            this.txtZoneKeypad.addTextChangedListener(this);
        }
        
        ImageButton imgBtn = (ImageButton) view.findViewById(R.id.btnBack);
        imgBtn.setOnClickListener(this);
        // A long press on back clears the whole field instead of one character.
        imgBtn.setLongClickable(true);
        imgBtn.setOnLongClickListener(this);
        
        Button btn = (Button) view.findViewById(R.id.btnBid);
        btn.setOnClickListener(this);
        
        btn = (Button) view.findViewById(R.id.btnOne);
        btn.setOnClickListener(this);
        
        btn = (Button) view.findViewById(R.id.btnTwo);
        btn.setOnClickListener(this);
        
        btn = (Button) view.findViewById(R.id.btnThree);
        btn.setOnClickListener(this);
        
        btn = (Button) view.findViewById(R.id.btnFour);
        btn.setOnClickListener(this);
        
        btn = (Button) view.findViewById(R.id.btnFive);
        btn.setOnClickListener(this);
        
        btn = (Button) view.findViewById(R.id.btnSix);
        btn.setOnClickListener(this);
        
        btn = (Button) view.findViewById(R.id.btnSeven);
        btn.setOnClickListener(this);
        
        btn = (Button) view.findViewById(R.id.btnEight);
        btn.setOnClickListener(this);
        
        btn = (Button) view.findViewById(R.id.btnNine);
        btn.setOnClickListener(this);
        
        btn = (Button) view.findViewById(R.id.btnZero);
        btn.setOnClickListener(this);
        
        // Registers this fragment as the one UIManager currently shows.
        UIManager.getInstance(this.getActivity()).setCurrentFragment(this);
        return view;
    }

    @Override
    public boolean isBackAllowed() {
        // Back is allowed, let the activity to process it
        return true;
    }
    
    @Override
    public void onClick(View view) {
        if (view != null && this.txtZoneKeypad != null) {
            switch (view.getId()) {
            
            case R.id.btnNine:
                // getText() returns the field's Editable; append adds this key's label string to
                // it, and setText then applies the result.
                this.txtZoneKeypad.setText(this.txtZoneKeypad.getText().append(this.getString(R.string.lbl_9)));
                break;

            case R.id.btnEight:
                this.txtZoneKeypad.setText(this.txtZoneKeypad.getText().append(this.getString(R.string.lbl_8)));
                break;
                
            case R.id.btnSeven:
                this.txtZoneKeypad.setText(this.txtZoneKeypad.getText().append(this.getString(R.string.lbl_7)));
                break;
                
            case R.id.btnSix:
                this.txtZoneKeypad.setText(this.txtZoneKeypad.getText().append(this.getString(R.string.lbl_6)));
                break;
                
            case R.id.btnFive:
                this.txtZoneKeypad.setText(this.txtZoneKeypad.getText().append(this.getString(R.string.lbl_5)));
                break;
            
            case R.id.btnFour:
                this.txtZoneKeypad.setText(this.txtZoneKeypad.getText().append(this.getString(R.string.lbl_4)));
                break;

            case R.id.btnThree:
                this.txtZoneKeypad.setText(this.txtZoneKeypad.getText().append(this.getString(R.string.lbl_3)));
                break;
                
            case R.id.btnTwo:
                this.txtZoneKeypad.setText(this.txtZoneKeypad.getText().append(this.getString(R.string.lbl_2)));
                break;
                
            case R.id.btnOne:
                this.txtZoneKeypad.setText(this.txtZoneKeypad.getText().append(this.getString(R.string.lbl_1)));
                break;
                
            case R.id.btnZero:
                this.txtZoneKeypad.setText(this.txtZoneKeypad.getText().append(this.getString(R.string.lbl_0)));
                break;
            
            case R.id.btnBack:
                if (this.txtZoneKeypad.getText().length() > 0) {
                    // Removes the last character; for "123" this is delete(2, 3), which leaves
                    // "12". An empty field is left alone.
                    this.txtZoneKeypad.getText().delete(this.txtZoneKeypad.getText().length() - 1, this.txtZoneKeypad.getText().length());
                }
                break;
            
            case R.id.btnBid:
                // An empty field shows an error instead of sending.
                if (this.txtZoneKeypad.getText().length() > 0) {
                    this.txtZoneKeypad.setError(null);
                    // The send and the toast both read the text before setText("") clears it.
                    this.sendBid(this.txtZoneKeypad.getText().toString());
                    ToastUtils.show(this.getActivity(), "Bid sent for zone: " + this.txtZoneKeypad.getText().toString());
                    this.txtZoneKeypad.setText("");
                    UIManager.getInstance(this.getActivity()).showMainScreen();
                } else {
                    this.txtZoneKeypad.setError(this.getString(R.string.err_enter_zone_keypad));
                }
                break;
            
            default:
                break;
            }
        }
    }
    
    @Override
    public boolean onLongClick(View view) {
        // Returns true only when it clears the field, which consumes the long press so that no
        // normal click follows it.
        boolean retVal = false;
        if (view != null && view.getId() == R.id.btnBack && this.txtZoneKeypad != null) {
            this.txtZoneKeypad.setText("");
            retVal = true;
        }
        return retVal;
    }
    
    
    private void sendBid(String zone) {
        if (zone != null && !"".equals(zone)) {
            // The zone is appended to the prefix, so zone "12" becomes "500012"; a null or empty
            // zone sends nothing.
            MsgManager.sendMessage("5000"+zone, false);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Runs on every change, including setText(""), so any edit removes an earlier "enter zone"
        // error.
        this.txtZoneKeypad.setError(null);
    }
}
