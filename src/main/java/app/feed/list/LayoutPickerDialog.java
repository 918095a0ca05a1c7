/*
 * Shows LAYOUTS as readable labels in a single-choice dialog. Picking one writes it to the
 * repository for moduleId, passes it to listener and closes the dialog. moduleId, module and
 * listener are plain fields that the caller sets on the instance before showing it. The item
 * checked at the start comes from the module's current layout.
 */
package app.feed.list;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.classic.cartoons.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.Arrays;

/** Offers the list layouts, marks the module's current one, stores the choice and reports it. */
public class LayoutPickerDialog extends DialogFragment {
    public static final String[] LAYOUTS = {"GRID", "GRID_COMPACT", "TILE", "LIST", "LIST_RICH",
            "CARD_MAGAZINE", "CARD_MAGAZINE_X2", "CARD_MAGAZINE_X3", "CARD_MAGAZINE_FLAT",
            "CARD_MAGAZINE_FLAT_X2", "CARD_MAGAZINE_FLAT_X3", "CARD_FLAT"};

    public interface OnLayoutSelectedListener {
        void onLayoutSelected(String layout);
    }

    public Long moduleId;
    public Module module;
    public OnLayoutSelectedListener listener;
    private DialogInterface.OnDismissListener dismissListener;

    public static LayoutPickerDialog newInstance() {
        return new LayoutPickerDialog();
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String[] labels = new String[LAYOUTS.length];
        for (int i = 0; i < LAYOUTS.length; i++) {
            // "CARD_MAGAZINE_X2" becomes "card magazine x2" and then "Card magazine x2".
            String s = LAYOUTS[i].replace('_', ' ').toLowerCase();
            labels[i] = Character.toUpperCase(s.charAt(0)) + s.substring(1);
        }
        // -1 checks no item; this happens when module is null or its layout is not in LAYOUTS.
        int current = module == null ? -1 : Arrays.asList(LAYOUTS).indexOf(module.getLayout());
        return new MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.layout)
                .setSingleChoiceItems(labels, current, (dialog, which) -> {
                    ((ApplicationContext) requireContext().getApplicationContext()).repository
                            .setModuleLayout(moduleId, LAYOUTS[which]);
                    if (listener != null) {
                        listener.onLayoutSelected(LAYOUTS[which]);
                    }
                    // The choice is stored and reported before the dialog closes; onDismiss then
                    // runs.
                    dismiss();
                }).create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Every dismissal reaches this listener, whether it follows a choice, a back press or a
        // tap outside the dialog.
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }
}
