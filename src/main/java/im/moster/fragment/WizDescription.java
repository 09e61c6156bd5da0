/*
 * Wizard step where the user enters a post description, read from and saved to
 * WizSelectImage.mThis, which must exist before this view is created. The skip button moves to
 * page 4 only when an image path is set. The confirm button needs non-blank text, saves it trimmed
 * and moves to page 4.
 */
package im.moster.fragment;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import im.moster.meister.R;
import im.moster.meister.WizSelectImage;
import im.moster.meister.WizardActivity;

import android.support.v4.app.Fragment;

public class WizDescription extends Fragment {
	private EditText txtDesc;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.wizdescription, container, false);
		txtDesc = (EditText) v.findViewById(R.id.textInputs);
		// Refills the box with a saved description, so returning to this step keeps earlier text.
		if (WizSelectImage.mThis.StrDescription != null &&  WizSelectImage.mThis.StrDescription.trim().length() > 0){
			txtDesc.setText(WizSelectImage.mThis.StrDescription);
		}
		
		Button btngo = (Button)v.findViewById(R.id.pass);
		btngo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					// Skipping leaves any saved description unchanged.
					if (WizSelectImage.mThis.StrImagePath == null || WizSelectImage.mThis.StrImagePath.trim().length() <= 0){
						Toast toast = Toast.makeText(getActivity(),
								getText(R.string.releasefive_zhuyi), Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}else{
						WizardActivity.mThis.setPage(4);
					}
			}
		});
		
		Button btnok = (Button)v.findViewById(R.id.pass_ok);
		btnok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Text is trimmed before the length check, so spaces alone count as empty.
				String txtString = txtDesc.getText().toString().trim();
				if(txtString.length()>0){
					WizSelectImage.mThis.StrDescription = txtString.trim().toString();
					WizardActivity.mThis.setPage(4);
				}else{
					Toast toast = Toast.makeText(getActivity(),
							"写点什么吧？", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
			}
		});
		
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

}
