/*
 * Shows a ParamSelectDialog over dialogState.items and selectedIds while selectVisible is set, and
 * closes it otherwise. The back and confirm actions hand dialogState.pendingItem to the onBackItem
 * or onConfirmItem hooks, then clear it. onReady calls showSelectDialog again so the stored state
 * is applied.
 */
package com.dev.biorower.activities.base;

import com.dev.biorower.dialogs2.ParamSelectDialog;
import com.dev.biorower.form.items.ModuleCollection;

public class DialogActivity extends NoNetworkActivity {
    ParamSelectDialog selectDialog;
    /**
     * Assigned by initState from the base class's state, which createState here makes a
     * DialogState.
     */
    public DialogState dialogState;

    public void showSelectDialog() {
        // The dialog closes when it is hidden, has no items, or has no selected ids; an empty
        // selectedIds array counts as no selection.
        if(!dialogState.selectVisible || dialogState.items == null || dialogState.selectedIds.length <= 0) {
            if(selectDialog != null)
                selectDialog.dismiss();
        } else {
            selectDialog = new ParamSelectDialog(activity, dialogState.items, dialogState.selectedIds) {
                @Override
                public void onBackClick() {
                    super.onBackClick();
                    // pendingItem is cleared only after the hook has seen it. Every exit path,
                    // including plain dismissal, clears it, so it never outlives one dialog.
                    onBackItem(dialogState.pendingItem);
                    dialogState.pendingItem = null;
                }

                @Override
                public void onDismissed() {
                    dialogState.selectVisible = false;
                    selectDialog = null;
                    dialogState.pendingItem = null;
                }

                @Override
                public void onSignInConfirmed() {
                    super.onSignInConfirmed();
                    onConfirmItem(dialogState.pendingItem);
                    dialogState.pendingItem = null;
                }
            };
        }
    }

    /**
     * Empty default; subclasses override it to handle the item from the back action.
     */
    public void onBackItem(Object tag) {
        //override me
    }

    /**
     * Empty default; subclasses override it to handle the item from the confirm action.
     */
    public void onConfirmItem(Object tag) {
        //override me
    }

    @Override
    protected ActivityState createState() {
        return new DialogState();
    }

    @Override
    protected ActivityState initState() {
        // createState must return a DialogState subclass, or this cast throws.
        dialogState = (DialogState) super.initState();
        return dialogState;
    }

    @Override
    protected void onReady() {
        super.onReady();
        showSelectDialog();
    }

    public static class DialogState extends NoNetworkActivity.NoNetworkState {
        public boolean selectVisible = false;
        public ModuleCollection items = null;
        /**
         * Starts as an empty array so the length check in showSelectDialog never needs a null
         * test.
         */
        public int[] selectedIds = new int[0];
        public Object pendingItem = null;
    }
}
