/*
 * Shows a birthday screen. It inflates its layout and plays an animated GIF from a drawable in the
 * image view through Glide. Tapping the close button triggers the activity's back action. The
 * fragment registers itself as the UI manager's current fragment and always allows back
 * navigation.
 */
package com.brilator.mdt.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.brilator.mdt.R;
import com.bumptech.glide.Glide;

public class BirthdayFragment extends Fragment implements BaseFragment, View.OnClickListener {

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    View vi = inflater.inflate(R.layout.birthday_fragment, container, false);

    ImageView imageView = (ImageView) vi.findViewById(R.id.image);
    // Glide.with(this) ties the GIF load to this fragment's lifecycle, so the request ends with
    // the fragment.
    Glide.with(this)
            .asGif()
            .load(R.drawable.bday_anim)
            .into(imageView);

    Button btn = (Button) vi.findViewById(R.id.btn_close);
    if (btn != null) btn.setOnClickListener(this);

    UIManager.getInstance(getActivity()).setCurrentFragment(this);

    return vi;
  }

  @Override
  public boolean isBackAllowed() {
    return true;
  }

  @Override
  public void onClick(View v) {
    if (v != null && v.getId() == R.id.btn_close) {
      getActivity().onBackPressed();
    }

  }
}
