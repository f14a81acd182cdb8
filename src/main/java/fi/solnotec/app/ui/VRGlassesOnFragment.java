package fi.solnotec.app.ui;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import fi.solnotec.app.R;
import fi.solnotec.log.Logger;

/**
 * Fragment which shows "Glasses on" animation.
 * <p>
 * When the animation ends, {@link GlassesOnListener#onGlassesOnFinished} 
 * is activated.
 */
public class VRGlassesOnFragment extends Fragment {

	private static final String TAG = "VRGlassesOnFragment";
	
	/** Fragment tag.
	 */
	public static final String TAG_FRAGMENT = "VRGlassesOnFragment";
	
	/**
	 * Implemented by the host activity. onAttach casts the activity to this interface.
	 */
	public interface GlassesOnListener {
		/** Called when the glasses on animation has finished.
		 */
		public void onGlassesOnFinished();
	}
	
	/** Reference to the {@link GlassesOnListener} implementation in the parent
	 * activity.
	 */
	protected GlassesOnListener mListener;
	protected View mRootView;
	
	/** ImageView for the head. 
	 */
	protected ImageView mHead;
	/** ImageView for the glasses. 
	 */
	protected ImageView mGlasses;
	/** Animation which makes a head fade out. 
	 */
	protected Animation mAnimFadeOut;
	/** Animation which brings the glasses in from the right.
	 */
	protected Animation mAnimEnterRight; 
	
	/**
	 * Creates new instance of this fragment.
	 * @return Fragment
	 */
	public static VRGlassesOnFragment newInstance() {
		Logger.logF();
		VRGlassesOnFragment fragment = new VRGlassesOnFragment();
		
		Bundle args = new Bundle();
		fragment.setArguments(args);

		return fragment;
	}

	public VRGlassesOnFragment() {
		Logger.logF();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Logger.logF();
		// If the activity does not implement the interface, only a warning is logged and mListener
		// stays null. The end of the animation is then never reported.
		try {
			mListener = (GlassesOnListener) activity;
		} catch (ClassCastException e) {
			Logger.logW(TAG, activity.toString()
					+ " does not implement interface GlassesOnListener!");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		Logger.logF();

		mRootView = inflater.inflate(R.layout.fragment_glasses_on, container, false);
		mHead = (ImageView)mRootView.findViewById(R.id.head);
		mGlasses = (ImageView)mRootView.findViewById(R.id.glasses);
		// Keeps the glasses drawn above the head, so they stay visible over it while sliding in.
		mGlasses.bringToFront();
		mAnimEnterRight = AnimationUtils.loadAnimation(getActivity(),R.anim.vr_glasses_on_enter_right);
		// Only the glasses animation has the listener. Completion is signalled when the enter
		// animation ends, whatever the fade-out lasts.
		mAnimEnterRight.setAnimationListener(mGlassesOnAnimListener);
		mAnimFadeOut = AnimationUtils.loadAnimation(getActivity(),R.anim.vr_glasses_on_fade_out);
		// Both animations start on every view creation, so a recreated view replays the sequence
		// and reports finished again.
		mGlasses.startAnimation(mAnimEnterRight);
		mHead.startAnimation(mAnimFadeOut);
		
		return mRootView;
	}
	
	private Animation.AnimationListener mGlassesOnAnimListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationEnd(Animation animation) {
			// Null when the activity does not implement GlassesOnListener.
			if(mListener != null) {
				mListener.onGlassesOnFinished();
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			/* Nothing. */
		}

		@Override
		public void onAnimationStart(Animation animation) {
			/* Nothing. */
		}
	};

}
