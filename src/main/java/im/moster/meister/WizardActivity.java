/*
 * Hosts the post wizard in one frame. setPage swaps the content: page 0 is an inflated view, pages
 * 1 to 4 are fragments, and the step image above the frame follows pages 1 to 4. onCreate sets
 * mThis so other classes can reach this instance. onResume completes the Weibo round trip that
 * WizConfirm starts, and back goes to WizSelectImage's draft dialog.
 */
package im.moster.meister;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import im.moster.Content;
import im.moster.fragment.WizConfirm;
import im.moster.fragment.WizDescription;
import im.moster.fragment.WizLocalation;
import im.moster.fragment.WizTitle;

import java.io.FileInputStream;
import java.io.IOException;

import net.jaldato.oldmos.db.SmallDb;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import org.json.JSONObject;

/**
 * Post wizard. It shows one page at a time: 0 the chosen photo, 1 the place, 2 the title, 3 the
 * description, 4 the preview. The extra "Level" is the first page: 0 with a photo, 1 without. The
 * pages keep what the user entered in WizSelectImage.mThis.
 */
public class WizardActivity extends FragmentActivity {
	/**
	 * Last created instance, set in onCreate.
	 */
	public static WizardActivity mThis;
	/**
	 * Set by WizConfirm when its Weibo switch opens the binding screen.
	 */
	public boolean GotoBindWeibo = false;

	private ImageView titlePic;
	private ViewGroup frameLayout;
	private View imageConfirm;
	/**
	 * Step images for pages 1 to 4, read as steps[page - 1]; page 0 hides the step image instead.
	 */
	private final int[] steps = { R.drawable.moster_release_step_1, R.drawable.moster_release_step_2,
			R.drawable.moster_release_step_3, R.drawable.moster_release_step_4 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mThis = this;
		setContentView(R.layout.wizardactivity);
		titlePic = (ImageView) findViewById(R.id.titlePic);
		frameLayout = (ViewGroup) findViewById(R.id.frameLayout);
		// Level defaults to 1 when absent, so the wizard then starts at the place page.
		setPage(getIntent().getIntExtra("Level", 1));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Back from the binding screen: once a binding is stored, the switch is pressed again so it
		// turns on.
		if (GotoBindWeibo) {
			// Cleared first, so a later resume does not press the switch again.
			GotoBindWeibo = false;
			JSONObject jUser = SmallDb.getInstance().SelectDb("weibo", Content.mUid, null);
			// Needs both keys, the same test YanZhengWeiBo uses to decide an account is already
			// bound.
			if (WizConfirm.mThis != null && jUser != null && jUser.has("weibo_token")
					&& jUser.has("weibo_secret")) {
				WizConfirm.mThis.btnYes.performClick();
			}
		}
	}

	/**
	 * Back before the post is shared leaves the wizard; WizSelectImage, under it, asks whether to
	 * keep the entries as a draft.
	 */
	@Override
	public void onBackPressed() {
		finish();
		// Needs WizSelectImage.mThis to be non-null at this point.
		WizSelectImage.mThis.showAlertDialog(1);
	}

	public void setPage(int page) {
		if (page == 0) {
			// The photo is a view of its own, not a fragment: it only asks to go on.
			imageConfirm = getLayoutInflater().inflate(R.layout.wizimageconfirm, frameLayout, false);
			try {
				// Reads the saved photo from WizSelectImage's path; a missing file is printed, and
				// the view then shows no image.
				FileInputStream in = new FileInputStream(WizSelectImage.mThis.StrImagePath);
				((ImageView) imageConfirm.findViewById(R.id.imgDesc1)).setImageBitmap(BitmapFactory.decodeStream(in));
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			((Button) imageConfirm.findViewById(R.id.btnok)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setPage(1);
				}
			});
			titlePic.setVisibility(View.GONE);
			frameLayout.addView(imageConfirm);
			// Returns before the fragment code, so no fragment is replaced and the step image is
			// not set.
			return;
		}
		Fragment fragment;
		switch (page) {
		case 1:
			fragment = new WizLocalation();
			break;
		case 2:
			fragment = new WizTitle();
			break;
		case 3:
			fragment = new WizDescription();
			break;
		// Page 4 lands here. setPage expects 0 to 4, since page 5 would index steps[4], past its
		// four images.
		default:
			fragment = new WizConfirm();
			break;
		}
		// Coming from page 0, the photo view is removed first, because replace only removes
		// fragments.
		if (imageConfirm != null) {
			frameLayout.removeView(imageConfirm);
			imageConfirm = null;
		}
		titlePic.setVisibility(View.VISIBLE);
		titlePic.setImageResource(steps[page - 1]);
		// commit() is asynchronous, so the new fragment appears once the main looper runs.
		getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout, fragment).commit();
	}
}
