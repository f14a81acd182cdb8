/*
 * A dialog for describing one person by choosing role, gender and age from three bottom navigation
 * bars; OK hands the result to a listener. Each time the view is created, a fresh Person is made
 * with all three codes at 0. Each selection handler maps the chosen menu item to an integer code,
 * role 0 to 2, gender 0 to 2 and age 0 to 4, and writes it into that Person. The listener comes
 * only from setListener, so it must be set before OK is pressed; without it, OK just closes the
 * dialog. Cancel, a touch outside or back close the dialog without calling the listener.
 */
package fi.solnotec.pokeloki.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import fi.solnotec.log.Logger;
import fi.solnotec.pokeloki.R;
import fi.solnotec.pokeloki.model.Person;

public class PersonDialogFragment extends DialogFragment {

    public static final String TAG_FRAGMENT = PersonDialogFragment.class.getSimpleName();
    public static final String TAG = PersonDialogFragment.class.getSimpleName();

    Context mContext;
    View mRootView;
    /**
     * Not taken from the host in onAttach; stays null unless setListener is called.
     */
    private PersonDialogFragment.PersonDialogListener mListener;
    private Person mPerson;

    BottomNavigationView mRoleMenuView;
    BottomNavigationView mGenderMenuView;
    BottomNavigationView mAgeMenuView;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Logger.logF();
        mContext = context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Logger.logF();

        mRootView = inflater.inflate(R.layout.fragment_dialog_person, container, false);

        // Defaults of 0 match the "unknown" items, so OK with no choices made gives a person with
        // all codes 0.
        mPerson = new Person();
        mPerson.setType(0);
        mPerson.setSex(0);
        mPerson.setAge(0);

        mRoleMenuView = mRootView.findViewById(R.id.person_dialog_role_menu);
        // The selected listener's return value decides whether the bar shows the item as chosen,
        // so an unhandled item is not highlighted. Reselection runs the same handler, so tapping
        // the current item applies its code again.
        mRoleMenuView.setOnNavigationItemSelectedListener(item -> {
            Logger.logF();
            return onRoleSelected(item);
        });
        mRoleMenuView.setOnNavigationItemReselectedListener(item -> {
            Logger.logF();
            onRoleSelected(item);
        });

        mGenderMenuView = mRootView.findViewById(R.id.person_dialog_gender_menu);
        mGenderMenuView.setOnNavigationItemSelectedListener(item -> {
            Logger.logF();
            return onGenderSelected(item);
        });
        mGenderMenuView.setOnNavigationItemReselectedListener(item -> {
            Logger.logF();
            onGenderSelected(item);
        });

        mAgeMenuView = mRootView.findViewById(R.id.person_dialog_age_menu);
        mAgeMenuView.setOnNavigationItemSelectedListener(item -> {
            Logger.logF();
            return onAgeSelected(item);
        });
        mAgeMenuView.setOnNavigationItemReselectedListener(item -> {
            Logger.logF();
            onAgeSelected(item);
        });

        // Cancel button:
        mRootView.findViewById(R.id.person_dialog_button_cancel).setOnClickListener(view -> {
            Logger.logF();
            dismiss();
        });

        // OK button:
        mRootView.findViewById(R.id.person_dialog_button_ok).setOnClickListener(view -> {
            Logger.logF();
            // The same mPerson instance is passed on, then the dialog closes.
            if (mListener != null) {
                mListener.onAddPerson(mPerson);
            }
            dismiss();
        });

        return mRootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Logger.logF();
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Window features must be requested before content is set, which is why the title bar is
        // removed here rather than in onCreateView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.logF();
    }

    @Override
    public void onResume() {
        Logger.logF();
        // The dialog window exists by this point, so it is widened to full screen width with
        // height fitted to content before super.onResume.
        Dialog dialog = getDialog();
        Window window = null;
        if (dialog != null) {
            window = dialog.getWindow();
        }
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        Logger.logF();
        super.onPause();
    }

    @Override
    public void onStop() {
        Logger.logF();
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        Logger.logF();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        Logger.logF();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        Logger.logF();
    }

    /**
     * Must be called before the dialog is shown for OK to deliver the person.
     */
    public void setListener(PersonDialogFragment.PersonDialogListener listener) {
        Logger.logF();
        mListener = listener;
    }

    public interface PersonDialogListener {
        void onAddPerson(Person person);
    }

    /**
     * Maps role items to 0 unknown, 1 personnel, 2 customer. An unknown item id is logged and
     * returns false, leaving the code unchanged and the item unselected. With no Person it accepts
     * the selection without storing anything.
     */
    private boolean onRoleSelected(MenuItem item) {
        Logger.logF();
        if (mPerson != null) {
            int id = item.getItemId();
            if (id == R.id.editor_persons_role_unknown) {
                mPerson.setType(0);
            } else if (id == R.id.editor_persons_role_personnel) {
                mPerson.setType(1);
            } else if (id == R.id.editor_persons_role_customer) {
                mPerson.setType(2);
            } else {
                Logger.logE(TAG, "Unhandled selection: " + item);
                return false;
            }
            Logger.logD(TAG, "Person role: " + mPerson.getType());
        }
        return true;
    }

    /**
     * Gender items map to 0 unknown, 1 male, 2 female, with the same false return for unknown ids.
     */
    private boolean onGenderSelected(MenuItem item) {
        Logger.logF();
        if (mPerson != null) {
            int id = item.getItemId();
            if (id == R.id.editor_persons_gender_unknown) {
                mPerson.setSex(0);
            } else if (id == R.id.editor_persons_gender_male) {
                mPerson.setSex(1);
            } else if (id == R.id.editor_persons_gender_female) {
                mPerson.setSex(2);
            } else {
                Logger.logE(TAG, "Unhandled selection: " + item);
                return false;
            }
            Logger.logD(TAG, "Person gender: " + mPerson.getSex());
        }
        return true;
    }

    /**
     * Age items map to 0 unknown, 1 child, 2 young, 3 middle age, 4 old. An unknown id is logged
     * and rejected, like the other handlers.
     */
    private boolean onAgeSelected(MenuItem item) {
        Logger.logF();
        if (mPerson != null) {
            int id = item.getItemId();
            if (id == R.id.editor_persons_age_unknown) {
                mPerson.setAge(0);
            } else if (id == R.id.editor_persons_age_child) {
                mPerson.setAge(1);
            } else if (id == R.id.editor_persons_age_young) {
                mPerson.setAge(2);
            } else if (id == R.id.editor_persons_age_middle_age) {
                mPerson.setAge(3);
            } else if (id == R.id.editor_persons_age_old) {
                mPerson.setAge(4);
            } else {
                Logger.logE(TAG, "Unhandled selection: " + item);
                return false;
            }
            Logger.logD(TAG, "Person age: " + mPerson.getAge());
        }
        return true;
    }
}
