package fi.solnotec.pokeloki.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import fi.solnotec.log.Logger;
import fi.solnotec.pokeloki.Global;
import fi.solnotec.pokeloki.R;
import fi.solnotec.pokeloki.model.InfoMessage;

import java.util.List;

/**
 * Application title bar fragment. Shows menu, warning and info messages buttons, the
 * info messages button with the number of unseen messages.
 */
public class TitleBarFragment extends Fragment
{
    private static final String TAG = "TitleBarFragment";

    public static final String TAG_FRAGMENT = "TitleBarFragment";

    Context mContext;
    private TitleBarFragmentListener mListener;

    View mRootView;

    ImageView mMenuButton;
    ImageView mWarningButton;
    View mInfoMessagesButton;
    private TextView mInfoMessagesNumber;
    private RelativeLayout mInfoMessagesNumberLayout;

    /**
     * Interface to be implemented in the parent activity.
     */
    public interface TitleBarFragmentListener
    {
        /**
         * User has clicked the menu button.
         */
        void onTitleBarMenuButtonClicked();

        /**
         * User has clicked the warning button.
         */
        void onTitleBarWarningButtonClicked();

        /**
         * User has clicked the info messages button.
         */
        void onTitleBarInfoMessagesButtonClicked();
    }

    public TitleBarFragment()
    {
        Logger.logF();
    }

    @Override
    public void onAttach(@NonNull Context context)
    {
        super.onAttach(context);

        Logger.logF();
        try
        {
            // If the cast fails, mListener stays null and the title bar buttons do nothing when
            // clicked.
            mListener = (TitleBarFragmentListener)context;
        }
        catch(ClassCastException e)
        {
            Logger.logW(TAG, context.toString() +
                             " does not implement interface " +
                             TitleBarFragmentListener.class.getSimpleName());
        }

        mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState)
    {
        Logger.logF();

        // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.fragment_title_bar, container, false);

        // Menu button
        mMenuButton = mRootView.findViewById(R.id.title_bar_menu_button);
        mMenuButton.setOnClickListener(view ->
        {
            Logger.logF();
            if( mListener != null )
            {
                mListener.onTitleBarMenuButtonClicked();
            }
        });

        // Warning button
        mWarningButton = mRootView.findViewById(R.id.title_bar_warning_button);
        mWarningButton.setOnClickListener(view ->
        {
            Logger.logF();
            if( mListener != null )
            {
                mListener.onTitleBarWarningButtonClicked();
            }
        });

        // Info messages button, production mode hides this
        mInfoMessagesButton = mRootView.findViewById(R.id.title_bar_info_messages_button);
        mInfoMessagesButton.setOnClickListener(view ->
        {
            Logger.logF();
            if( mListener != null )
            {
                mListener.onTitleBarInfoMessagesButtonClicked();
            }
        });
        // Only the button is hidden. The unseen count is still computed and the badge views are
        // still updated.
        if( Global.getInstance().isProductionMode() )
        {
            mInfoMessagesButton.setVisibility(View.GONE);
        }

        mInfoMessagesNumberLayout =
            mRootView.findViewById(R.id.title_bar_info_messages_number_layout);
        mInfoMessagesNumber = mRootView.findViewById(R.id.title_bar_info_messages_number);
        // Must come after the badge views are looked up, because updateInfoMessagesNumber uses
        // them directly. Calling it before onCreateView would fail for the same reason.
        updateInfoMessagesNumber();

        return mRootView;
    }

    /**
     * Update the number of unseen info messages on the info message button.
     */
    public void updateInfoMessagesNumber()
    {
        // Count the info messages not yet seen by the user.
        int numberOfUnseen = 0;
        // A null message list counts as zero unseen, which hides the badge.
        if( Global.getInstance().getInfoMessages() != null )
        {
            for( InfoMessage message: Global.getInstance().getInfoMessages() )
            {
                if( !message.isSeen() )
                {
                    ++numberOfUnseen;
                }
            }
        }

        // The badge is hidden at zero but its text is still set, for example to "0".
        mInfoMessagesNumberLayout.setVisibility((numberOfUnseen > 0 ? View.VISIBLE : View.GONE));
        mInfoMessagesNumber.setText("" + numberOfUnseen);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Logger.logF();
    }

    @Override
    public void onPause()
    {
        Logger.logF();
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
        mListener = null;
        super.onDetach();
    }

    /**
     * Update the warning button presence on the title bar.
     *
     * @param visibility Warning indicator button visibility
     */
    public void setWarningButtonVisibility(boolean visibility)
    {
        Logger.logF();

        // Works only after onCreateView has assigned mWarningButton.
        mWarningButton.setVisibility((visibility ? View.VISIBLE : View.GONE));
    }
}
