/*
 * On a long press of a tenant row, marks the row selected and shows a confirmation dialog for
 * deleting that tenant. The negative button runs a MultiActionClickListener in mode 0, which
 * starts the deprovisioning login for this tenant. The neutral and positive buttons have no click
 * action. The dialog reports being shown through ConfirmationDialogShowListener and reports
 * dismissal through a ModalDismissListener built around the row view.
 */
package com.ixravio.ion.security;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.cernerpowerchart.inventory.R;

import java.util.Objects;

public final class TenantItemLongClickListener implements View.OnLongClickListener {

    public TenantItemLongClickListener(TenantManagementActivity.TenantListAdapter adapter, ProvisionedTenant tenant, View view) {
        this.adapter = adapter;
        this.tenant = tenant;
        this.view = view;
    }

    public final TenantManagementActivity.TenantListAdapter adapter;
    public final ProvisionedTenant tenant;
    public final View view;

    @Override
    public boolean onLongClick(View v) {
        Objects.requireNonNull(adapter);
        Logger.d("TenantManagementActivity", "tenantList.onItemLongClickListener: User attempting to delete the tenant: "
            + tenant);
        // The row stays highlighted while the dialog is open; the dismiss listener built next is
        // given this same view.
        view.setSelected(true);
        DialogController dialogs = adapter.activity.dialogs;
        MultiActionClickListener deleteListener =
            new MultiActionClickListener(adapter, tenant);
        ModalDismissListener dismissListener = new ModalDismissListener(view);
        // The controller holds the activity through a reference whose get() can return null. No
        // dialog is shown when it is null or finishing, but the long press is still reported as
        // handled.
        IonActivity activity = dialogs.activity.get();
        if (activity != null) {
            if (!activity.isFinishing()) {
                String title = activity.getString(R.string.tenant_delete_title);
                String message = activity.getString(R.string.tenant_delete_message);
                // Button labels come from getStringOrNull. Each button is added only when its
                // label is non-null, so the dialog can end up with fewer than three buttons.
                String keepMessage = dialogs.getStringOrNull(R.string.tenant_delete_keep);
                String removeMessage = dialogs.getStringOrNull(R.string.tenant_delete_remove);
                String restoreMessage = dialogs.getStringOrNull(-1);
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(title);
                builder.setMessage(message);
                // Cancelable, so a back press closes the dialog without running the delete
                // listener.
                builder.setCancelable(true);
                if (keepMessage != null) {
                    builder.setNeutralButton(keepMessage, null);
                }
                if (removeMessage != null) {
                    builder.setNegativeButton(removeMessage, deleteListener);
                }
                if (restoreMessage != null) {
                    builder.setPositiveButton(restoreMessage, null);
                }

                final AlertDialog dialog = builder.create();
                dialog.setOnShowListener(ConfirmationDialogShowListener.INSTANCE);
                dialog.setOnDismissListener(new ModalDismissListener(dismissListener));
                DialogController.showQuietly(dialog);
            }
        }
        // Returning true consumes the long press, so it is not also handled as an ordinary click.
        return true;
    }
}
