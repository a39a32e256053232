/*
 * Template for picker dialogs that are built by reflection: newInstance creates a subclass, stores
 * the time in its arguments and attaches the listener. The framework then calls onCreateDialog or
 * onCreateView, which route to the subclass's createDialog or createView depending on whether the
 * fragment is shown as a dialog. The subclass wires its buttons through attachActions.
 */
package com.landarix.mprinter.dialog.datapicker;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the picker dialogs. Shown as a dialog, it uses the dialog that createDialog builds (with
 * its own content); embedded as a plain fragment, it uses createView. Done and cancel report to
 * the ActionListener given to newInstance, which decides when to dismiss after Done.
 */
public abstract class BaseDialogFragment extends DialogFragment {

    private static final String ARGS_TIME = "ARGS_TIME";

    /**
     * Set only by newInstance and not kept in the arguments, so a fragment the system recreates
     * has it null; attachActions checks for that.
     */
    protected ActionListener actionListener;

    /**
     * Creates the dialog of the given class, keeping time in its arguments.
     */
    public static <T extends BaseDialogFragment> T newInstance(Class<T> cls, int time, ActionListener actionListener) {
        T fragment;
        try {
            // The class needs a public no-argument constructor; otherwise the reflection errors
            // are rethrown as IllegalArgumentException.
            fragment = cls.newInstance();
        } catch (java.lang.InstantiationException | IllegalAccessException e) {
            throw new IllegalArgumentException("Cannot create " + cls.getName(), e);
        }
        Bundle args = new Bundle();
        // Arguments survive recreation, so the time stays readable from getArguments.
        args.putInt(ARGS_TIME, time);
        fragment.setArguments(args);
        fragment.actionListener = actionListener;
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return createDialog(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The dialog built by createDialog already holds its content.
        if (getShowsDialog()) {
            return null;
        }
        return createView(inflater, container, savedInstanceState);
    }

    protected abstract Dialog createDialog(Bundle savedInstanceState);

    protected abstract View createView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState);

    /**
     * Done reports to the listener (or just closes without one); cancel closes and reports.
     */
    protected void attachActions(View done, View cancel) {
        if (done != null) {
            done.setOnClickListener(v -> {
                if (actionListener != null) {
                    // The text passed here is always empty.
                    actionListener.onDoneClick(this, "");
                } else {
                    dismissAllowingStateLoss();
                }
            });
        }
        if (cancel != null) {
            cancel.setOnClickListener(v -> {
                // Cancel dismisses first and reports afterwards. dismissAllowingStateLoss also
                // works after the state has been saved, at the cost of the dismissal not being
                // recorded in that state.
                dismissAllowingStateLoss();
                if (actionListener != null) {
                    actionListener.onCancelClick(this);
                }
            });
        }
    }
}
