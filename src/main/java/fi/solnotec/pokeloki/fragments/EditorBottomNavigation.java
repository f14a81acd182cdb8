/*
 * Hosts the editor's bottom navigation bar. It turns taps on its five items into calls on a
 * listener and shows a numbered badge on the photo, voice memo and text note items. The listener
 * is the hosting context itself, taken in onAttach when it implements the interface and cleared in
 * onDetach. Selection and reselection go through one handler, so tapping the item already selected
 * still reaches the host. The badges are created hidden in onCreateView, so the count setters can
 * only be used once the view exists.
 */
package fi.solnotec.pokeloki.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import fi.solnotec.log.Logger;
import fi.solnotec.pokeloki.R;

public class EditorBottomNavigation extends Fragment {

    private static final String TAG = "EditorBottomNavigation";
    public static final String TAG_FRAGMENT = "EditorBottomNavigation";

    public interface EditorBottomNavigationListener {
        void onEditorBasicInfoClicked();
        void onEditorAttachPhotoClicked();
        void onEditorAttachVoiceMemoClicked();
        void onEditorAttachTextNoteClicked();
        void onEditorEditCompleted();
    }
    private EditorBottomNavigationListener mListener;

    Context mContext;

    View mRootView;
    BottomNavigationView mBottomNavigationView;
    BadgeDrawable mPhotoBadgeDrawable;
    BadgeDrawable mTextNoteBadgeDrawable;
    BadgeDrawable mVoiceMemoBadgeDrawable;

    public EditorBottomNavigation() {
        Logger.logF();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Logger.logF();

        // A host that does not implement the interface is only logged. mListener then stays null,
        // and taps do nothing beyond marking the item selected.
        try {
            mListener = (EditorBottomNavigationListener) context;
        } catch (ClassCastException e) {
            Logger.logW(TAG, context.toString() + " does not implement interface " + EditorBottomNavigationListener.class.getSimpleName());
        }

        mContext = context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Logger.logF();

        mRootView = inflater.inflate(R.layout.fragment_editor_bottom_navigation, container, false);

        mBottomNavigationView = (BottomNavigationView) mRootView.findViewById(R.id.editor_bottom_navigation);
        // The returned boolean goes back to the bar: true marks the tapped item selected, and
        // false leaves the selection as it was.
        mBottomNavigationView.setOnNavigationItemSelectedListener(item -> {
            Logger.logF();
            return onItemSelected(item);
        });

        // A second tap on the current item does not fire the selection listener, so it is routed
        // here to get the same handling. Its boolean result is not needed.
        mBottomNavigationView.setOnNavigationItemReselectedListener(item -> {
            Logger.logF();
            onItemSelected(item);
        });

        // Each badge is looked up by its menu item id. It starts hidden with a number of zero
        // until a count is set.
        mPhotoBadgeDrawable = mBottomNavigationView.getOrCreateBadge(R.id.editor_bottom_navigation_attach_photo);
        mPhotoBadgeDrawable.setVisible(false);
        mPhotoBadgeDrawable.setNumber(0);

        mVoiceMemoBadgeDrawable = mBottomNavigationView.getOrCreateBadge(R.id.editor_bottom_navigation_attach_voice_memo);
        mVoiceMemoBadgeDrawable.setVisible(false);
        mVoiceMemoBadgeDrawable.setNumber(0);

        mTextNoteBadgeDrawable = mBottomNavigationView.getOrCreateBadge(R.id.editor_bottom_navigation_attach_text_note);
        mTextNoteBadgeDrawable.setVisible(false);
        mTextNoteBadgeDrawable.setNumber(0);

        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        Logger.logF();
    }

    @Override
    public void onPause() {
        Logger.logF();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        Logger.logF();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        Logger.logF();
        mListener = null;
        super.onDetach();
    }

    /**
     * Shows the count on the photo badge, visible only for counts above zero: 3 shows a badge with
     * 3, while 0 or a negative value hides it. The badge is set in onCreateView, so this must not
     * run before that.
     */
    public void setPhotoCount(int count) {
        Logger.logF();

        mPhotoBadgeDrawable.setNumber(count);
        mPhotoBadgeDrawable.setVisible(count > 0);
    }

    /**
     * Same rule as setPhotoCount, applied to the voice memo badge.
     */
    public void setVoiceMemoCount(int count) {
        Logger.logF();

        mVoiceMemoBadgeDrawable.setNumber(count);
        mVoiceMemoBadgeDrawable.setVisible(count > 0);
    }

    /**
     * Same rule as setPhotoCount, applied to the text note badge.
     */
    public void setTextNoteCount(int count) {
        Logger.logF();

        mTextNoteBadgeDrawable.setNumber(count);
        mTextNoteBadgeDrawable.setVisible(count > 0);
    }

    private boolean onItemSelected(@NonNull MenuItem item) {
        Logger.logF();

        // Known ids return true even when no listener is set, so the item still shows as selected.
        // An id not matched here is logged and returns false.
        int itemId = item.getItemId();
        if(itemId == R.id.editor_bottom_navigation_basic_info) {
            if(mListener != null) {
                mListener.onEditorBasicInfoClicked();
            }
        } else if(itemId == R.id.editor_bottom_navigation_attach_photo) {
            if(mListener != null) {
                mListener.onEditorAttachPhotoClicked();
            }
        } else if(itemId == R.id.editor_bottom_navigation_attach_voice_memo) {
            if(mListener != null) {
                mListener.onEditorAttachVoiceMemoClicked();
            }
        } else if(itemId == R.id.editor_bottom_navigation_attach_text_note) {
            if(mListener != null) {
                mListener.onEditorAttachTextNoteClicked();
            }
        } else if(itemId == R.id.editor_bottom_navigation_edit_completed) {
            if(mListener != null) {
                mListener.onEditorEditCompleted();
            }
        } else {
            Logger.logE(TAG, "Unhandled selection: " + item);
            return false;
        }
        return true;
    }
}
