/*
 * Collects the three parts of a title and saves them on the shared mThis object before moving the
 * wizard to page 3. The title is built as tag1 + "最" + tag2 + "的" + tag3. Only tag2 and tag3 are
 * required, and the whole title must stay within 12 characters. When the view is shown again,
 * values saved earlier are restored into the fields.
 */
package im.moster.fragment;

import static im.moster.meister.WizSelectImage.mThis;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import im.moster.meister.R;
import im.moster.meister.WizardActivity;

import android.support.v4.app.Fragment;

public class WizTitle extends Fragment {

    private EditText tag3;

    private EditText tag1;

    private EditText tag2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View mTitle = inflater.inflate(R.layout.wiztitle, container, false);

        tag1 = (EditText) mTitle.findViewById(R.id.tag1);

        tag2 = (EditText) mTitle.findViewById(R.id.tag2);

        tag3 = (EditText) mTitle.findViewById(R.id.tag3);
        Button btn_clear = (Button) mTitle.findViewById(R.id.pass_clear);
        // This button clears nothing. It only shows a centred, long toast taken from a string
        // resource.
        btn_clear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Toast toast=Toast.makeText(getActivity(), getText(R.string.releasefour_zhuyi), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
        Button btngo = (Button) mTitle.findViewById(R.id.pass);
        btngo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String txttag1 = tag1.getText().toString().trim();
                String txttag2 = tag2.getText().toString().trim();
                String txttag3 = tag3.getText().toString().trim();
                // tag1 may be left empty. Only tag2 and tag3 must be non-blank after trimming.
                if (txttag2.length() > 0 && txttag3.length() > 0
                        && txttag2 != null && txttag3 != null) {
                    // The two joining characters count toward the limit. For example, tag1 "ab",
                    // tag2 "cde" and tag3 "fghij" give 2+1+3+1+5 = 12 characters, which is
                    // accepted; one more character is rejected.
                    String title = txttag1 + "最";
                    title += txttag2 + "的";
                    title += txttag3;
                    if (title.length() < 13) {
                        // The trimmed parts are stored separately, not as the joined title, and
                        // only when the length check passes.
                        mThis.StrTag1 = txttag1;
                        mThis.StrTag2 = txttag2;
                        mThis.StrTag3 = txttag3;
                        WizardActivity.mThis.setPage(3);
                    } else {
                        Toast toast=Toast.makeText(getActivity(), "最多12个字", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                } else {
                	Toast toast=Toast.makeText(getActivity(), "请填写完整",
                            Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    
                }
            }
        });
        return mTitle;

    }

    /**
     * This runs after onCreateView has assigned the fields. Non-blank parts saved earlier are
     * written back, so returning to this page keeps earlier input.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (CheckNull(mThis.StrTag1)) {
            tag1.setText(mThis.StrTag1);
        }
        if (CheckNull(mThis.StrTag2)) {
            tag2.setText(mThis.StrTag2);
        }
        if (CheckNull(mThis.StrTag3)) {
            tag3.setText(mThis.StrTag3);
        }

    }

    /**
     * Despite its name, this returns true when the string is non-null and not blank.
     */
    private boolean CheckNull(String str) {

        if (str != null && str.trim().length() > 0) {
            return true;
        }
        return false;
    }

}
