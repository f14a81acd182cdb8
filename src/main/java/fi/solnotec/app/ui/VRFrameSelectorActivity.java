/*
 * A full-screen activity that hosts a frame selector fragment and acts on its callbacks. The link
 * button opens an external page in a browser. The close button and picking a frame both finish the
 * activity, while a test request is only logged.
 */
package fi.solnotec.app.ui;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import fi.solnotec.app.R;
import fi.solnotec.app.json.VRFrameItem;
import fi.solnotec.log.Logger;

/**
 * Activity that contains the VRFrameSelectorFragment and can open the
 * external VR Frame link in a browser.
 */
public class VRFrameSelectorActivity extends SolnotecBaseActivity implements VRFrameSelectorFragment.VRFrameSelectorListener
{
	protected static final String TAG = VRFrameSelectorActivity.class.getSimpleName();
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Logger.logF();
		super.onCreate(savedInstanceState);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// requestFeature has to run before setContentView, because the platform rejects window
		// features once content has been added.
		this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_vr_frame_selector);
		
		// Uses the platform fragment manager, not the support one. The fragment is found later by
		// TAG_FRAGMENT. When recreated, the system has already restored it.
		if (savedInstanceState == null)
		{
			getFragmentManager().beginTransaction()
				.setCustomAnimations(R.anim.vr_frame_selector_enter, R.anim.vr_frame_selector_exit)
				.add(R.id.vr_frame_selector_container, VRFrameSelectorFragment.newInstance(), VRFrameSelectorFragment.TAG_FRAGMENT)
				.commit();
		}
	}

	@Override
	protected void onStart()
	{
		Logger.logF();
		super.onStart();
	}

	@Override
	protected void onResume()
	{
		Logger.logF();
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		Logger.logF();
		super.onPause();
	}

	@Override
	protected void onStop()
	{
		Logger.logF();
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		Logger.logF();
		super.onDestroy();
	}

	@Override
	public void onLinkButtonClicked()
	{
		Logger.logF();
		// The link comes from a fixed string resource, not from any selected frame.
		showInBrowser(R.string.vr_frame_selector_external_link);
	}

	@Override
	public void onCloseButtonClicked()
	{
		Logger.logF();
		finish();
	}
	
	@Override
	public void onVRFrameSelected(VRFrameItem item)
	{
		Logger.logF();
		Logger.logD(TAG, "VR Frame selected: "+item.longName);
		finish();
	}
	
	/**
	 * Unlike a selection, a test request leaves the activity open.
	 */
	@Override
	public void onVRFrameTestRequested(VRFrameItem item)
	{
		Logger.logF();
		Logger.logD(TAG, "VR Frame test requested: "+item.longName);
	}
}
