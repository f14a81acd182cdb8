/*
 * Shows a splash view with the app version over the main UI, fades the logo in, and after a
 * minimum delay plays an out animation and tells the host activity it has finished. onAttach takes
 * the host as listener and keeps the context. onCreateView fills the version text, creates the
 * Handler and loads the out animation with its end listener. onResume starts the logo animation
 * and posts the delayed runnable, which starts the out animation; its end calls onSplashCompleted.
 * onPause drops a pending runnable, so each resume restarts the full delay.
 */
package fi.solnotec.pokeloki.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import fi.solnotec.log.Logger;
import fi.solnotec.pokeloki.BuildConfig;
import fi.solnotec.pokeloki.Global;
import fi.solnotec.pokeloki.R;

import java.util.Calendar;

/**
 * Implementation of the splash screen. Splash screen fragment is shown on top of the main
 * application UI for a minimum display time, after which it is animated out.
 */
public class SplashFragment extends Fragment
{
    private static final String TAG = "SplashFragment";

    public static final String TAG_FRAGMENT = "SplashFragment";

    /**
     * Loaded in onCreateView; the runnable depends on it, which works because the runnable is only
     * posted in onResume, after the view exists.
     */
    protected Animation mAnimationSplashOut = null;

    private Context mContext;
    private ImageView mLogoImage;
    /**
     * Created in onCreateView with the no-argument constructor, so it posts to the looper of the
     * thread running the fragment callbacks.
     */
    protected Handler mMinDisplayTimeHandler;
    /**
     * Counted from each onResume; the 1500 ms logo fade ends 750 ms before the out animation
     * starts.
     */
    private static final int MIN_DISPLAY_TIME_MS        = 2250;
    private static final int LOGO_FADE_IN_MS            = 1500;
    /**
     * The logo grows from 70% to full size while it fades in.
     */
    private static final float LOGO_START_SCALE         = 0.7f;
    private SplashFragmentListener mListener;
    /**
     * Animates only the splash content view, not the root; the end of the animation is reported
     * through the listener set in onCreateView.
     */
    protected Runnable mMinDisplayTimeRunnable          = new Runnable()
    {
        @Override
        public void run()
        {
            Logger.logF();
            mSplashContentView.startAnimation(mAnimationSplashOut);
        }
    };
    private View mRootView;
    private View mSplashContentView;

    public SplashFragment()
    {
        Logger.logF();
    }

    /**
     * Interface to be implemented in the parent activity.
     */
    public interface SplashFragmentListener
    {
        /**
         * Called by the fragment when the splash out animation has ended.
         */
        void onSplashCompleted();
    }

    @Override
    public void onAttach(@NonNull Context context)
    {
        super.onAttach(context);

        Logger.logF();
        try
        {
            // If the host does not implement the interface, mListener stays null and
            // onSplashCompleted is never called, so the host gets no completion notice.
            mListener = (SplashFragmentListener)context;
        }
        catch(ClassCastException e)
        {
            Logger.logW(TAG, context.toString() +
                             " does not implement interface " +
                             SplashFragmentListener.class.getSimpleName());
        }

        // Kept for onCreateView, which needs it for the info string and for loading the out
        // animation.
        mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState)
    {
        Logger.logF();

        // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.fragment_splash, container, false);

        mSplashContentView = mRootView.findViewById(R.id.splash_content);

        mLogoImage = mRootView.findViewById(R.id.splash_app_logo);
        // Hidden until onResume sets the start alpha and scale, so the logo is not drawn at full
        // size first.
        mLogoImage.setVisibility(View.INVISIBLE);

        // Show version info on the splash screen
        TextView splashInfoTextView = mRootView.findViewById(R.id.splash_info_text);
        // Arguments are version name, version code, production or development label and the
        // current year; their order must match the placeholders in splash_info_text.
        String splashInfoText =
            String.format(
                mContext.getString(R.string.splash_info_text),
                BuildConfig.VERSION_NAME,
                BuildConfig.VERSION_CODE,
                Global.getInstance().isProductionMode() ?
                    getString(R.string.splash_version_production) :
                    getString(R.string.splash_version_development),
                Calendar.getInstance().get(Calendar.YEAR)
            );
        splashInfoTextView.setText(splashInfoText);

        // Minimum display time
        mMinDisplayTimeHandler = new Handler();

        // Animation end handler - tell the parent activity that the splash screen has completed.
        mAnimationSplashOut = AnimationUtils.loadAnimation(mContext, R.anim.splash_out);
        mAnimationSplashOut.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
                Logger.logV(TAG, "Animation 'out' start");
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
                Logger.logV(TAG, "Animation 'out' repeat");
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                Logger.logV(TAG, "Animation 'out' end");
                // Null after onDetach or when the host lacks the interface; in both cases the end
                // is only logged.
                if( mListener != null )
                {
                    mListener.onSplashCompleted();
                }
            }
        });

        return mRootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Logger.logF();

        // Startup animation for the logo
        mLogoImage.setAlpha(0.00f);
        mLogoImage.setScaleX(LOGO_START_SCALE);
        mLogoImage.setScaleY(LOGO_START_SCALE);
        mLogoImage.setVisibility(View.VISIBLE);
        // Fades to alpha 0.75, not fully opaque; the ViewPropertyAnimator starts on its own
        // without an explicit start call.
        mLogoImage.animate()
            .alpha(0.75f)
            .scaleX(1.00f)
            .scaleY(1.00f)
            .setInterpolator(new DecelerateInterpolator())
            .setDuration(LOGO_FADE_IN_MS);

        // Start minimum display time timeout, the out animation is started when it has passed.
        mMinDisplayTimeHandler.postDelayed(mMinDisplayTimeRunnable, MIN_DISPLAY_TIME_MS);
    }

    @Override
    public void onPause()
    {
        Logger.logF();

        // Stop the timeout, if it is still running.
        mMinDisplayTimeHandler.removeCallbacks(mMinDisplayTimeRunnable);

        super.onPause();
    }

    @Override
    public void onDestroyView()
    {
        Logger.logF();
        super.onDestroyView();
    }

    @Override
    public void onDetach()
    {
        Logger.logF();
        // Cleared so an out animation ending after detach does not call back into the old host.
        mListener = null;
        super.onDetach();
    }
}
