/*
 * Plays a short animation of VR glasses being taken off and tells the host activity when it is
 * done. When the view is created, both eye images of the glasses are raised above the head images,
 * and a single slide-out animation is started on both glasses while a fade-out plays on both
 * heads. Only the slide-out animation has the listener, so its end calls onGlassesOffFinished on
 * the host, if it implements GlassesOffListener. The animation starts each time onCreateView runs,
 * so recreating the view replays it.
 */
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
 * A simple fragment that animates the VR glasses being taken off
 */
public class VRGlassesOffFragment extends Fragment {
    private static final String TAG = VRGlassesOffFragment.class.getSimpleName();
    public static final String TAG_FRAGMENT = VRGlassesOffFragment.class.getSimpleName();

    protected View mRootView;

    protected ImageView mLeftEyeGlasses;
    protected ImageView mLeftEyeHead;
    protected ImageView mRightEyeGlasses;
    protected ImageView mRightEyeHead;

    protected Animation mAnimFadeOut;
    protected Animation mAnimLeaveRight;

    protected GlassesOffListener mListener;
    
    /**
     * User of this fragment should implement this interface to receive events from this fragment
     */
    public interface GlassesOffListener {
        /**
         * Called when the glasses slide-out animation ends; the fade-out of the head images does
         * not trigger it.
         */
        public void onGlassesOffFinished();
    }
    
    /**
     * Default constructor
     */
    public VRGlassesOffFragment() {
        Logger.logF();
    }

    public static VRGlassesOffFragment newInstance() {
        Logger.logF();
        VRGlassesOffFragment fragment = new VRGlassesOffFragment();
        Bundle arguments = new Bundle();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Logger.logF();
        try {
            // If the activity does not implement GlassesOffListener, only a warning is logged and
            // the end callback is skipped.
            mListener = (GlassesOffListener) activity;
        } catch (ClassCastException e) {
            Logger.logW(TAG, activity.toString()+" does not implement interface GlassesOffListener!");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Logger.logF();

        // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.fragment_glasses_off, container, false);

        mLeftEyeHead = (ImageView) mRootView.findViewById(R.id.left_guide_head);
        mLeftEyeGlasses = (ImageView) mRootView.findViewById(R.id.left_guide_glasses);
        // Raising the glasses images to the front keeps them drawn above the head images while
        // they slide away.
        mLeftEyeGlasses.bringToFront();

        mRightEyeHead = (ImageView) mRootView.findViewById(R.id.right_guide_head);
        mRightEyeGlasses = (ImageView) mRootView.findViewById(R.id.right_guide_glasses);
        mRightEyeGlasses.bringToFront();

        mAnimLeaveRight = AnimationUtils.loadAnimation(getActivity(), R.anim.vr_glasses_off_exit_right);
        mAnimLeaveRight.setAnimationListener(mGlassesOffAnimListener);

        mAnimFadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.vr_glasses_off_fade_out);

        // Both glasses views share one Animation object that carries the end listener, and both
        // heads share the fade-out.
        mLeftEyeGlasses.startAnimation(mAnimLeaveRight);
        mRightEyeGlasses.startAnimation(mAnimLeaveRight);
        mLeftEyeHead.startAnimation(mAnimFadeOut);
        mRightEyeHead.startAnimation(mAnimFadeOut);

        return mRootView;
    }

    private Animation.AnimationListener mGlassesOffAnimListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (mListener != null) {
                mListener.onGlassesOffFinished();
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };
}
