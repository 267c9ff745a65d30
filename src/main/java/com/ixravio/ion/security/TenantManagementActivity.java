/*
 * Home screen that lists provisioned tenants in production and non-production groups and drives
 * login, join-session and deprovisioning flows. onResume branches on the intent action. With no
 * action it calls handleLoginState, the join action matches a tenant from the intent extras and
 * starts its login, and the login-request action refreshes the list. refreshTenantList either
 * binds a TenantListAdapter or, when IonAuthnHelper.enabled is set and exactly one tenant exists,
 * signs into that tenant directly. The intent action and loginPending carry state between these
 * flows across resumes.
 */
package com.ixravio.ion.security;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixravio.ion.apiclient.provisioning.ProvisioningApiClient;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.operations.Checkpoint;
import com.ixravio.ion.operations.IonAuthnCheckpointLogger;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.provisioning.ProvisionedTenantStore;
import com.ixravio.ion.provisioning.ProvisioningWorkflowStatus;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListenerImpl;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.security.zenvovo.ZenvovoManager;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.cernerpowerchart.inventory.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Primary "home" screen, managing display of provisioned tenants
 *
 */
public class TenantManagementActivity extends IonActivity {
    private static final String TAG = "TenantManagementActivity";

    // View references
    public ExpandableListView tenantList;

    // Local state
    public boolean loginPending = false;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // ensure overflow menu shows action bar items even on devices with hardware overflow button
        forceOverflowMenu();

        super.onCreate(savedInstanceState);

        IonAuthnCheckpointLogger.logSimpleEvent(this, "BADGE_SCREEN_DISPLAYED");

        setContentView(R.layout.activity_tenant_management);

        // Must follow setContentView, because setupUI looks up the list view in the inflated
        // layout.
        setupUI();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // This screen's items are inflated before the base class adds its own, and returning true
        // shows the menu.
        getMenuInflater().inflate(R.menu.tenant_selection_menu, menu);
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        final int id = item.getItemId();
        if (id == R.id.menu_item_add_location) {
            IonAuthnCheckpointLogger.logSimpleEvent(this, "ADD_TENANT_SELECTED");

            Logger.d2(TAG, "onOptionsItemSelected: User clicked the Add Tenant Button in the Action Bar. Beginning Provisioning Workflow.");
            // A fresh workflow status is stored before AccessCodeActivity starts, so an earlier
            // provisioning attempt does not carry over.
            IonAuthnSessionUtils.setProvisioningWorkflowStatus(new ProvisioningWorkflowStatus());
            final Intent intent = new Intent(this, AccessCodeActivity.class);
            this.startActivityForResult(intent, 12);
            // This screen finishes right after launching the access code screen, so it is not left
            // behind in the back stack.
            finish();
            return true;
        }

        if (id == R.id.menu_item_about_app) {
            startActivity(new Intent(this, AboutAppActivity.class));
            return true;
        }

        Logger.d2(TAG, "onOptionsItemSelected: Menu item click not handled.");
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.d2(TAG, "onActivityResult request code = " + requestCode + " result code = " + resultCode);
        // Any non-OK result, and any result for request code 99, lands here, and only result code
        // 97 acts on it. For example, RESULT_OK with code 99 just logs; 97 with 202 starts
        // deprovisioning login; 97 with any other code finishes.
        if (resultCode != Activity.RESULT_OK || requestCode == 99) {
            Logger.d2(TAG, "onActivityResult cancelled or sso disabled");
            if (resultCode == 97) {
                if (requestCode == 202) {
                    ((IonAuthnApplication) IonApplication.instance).getAuthenticationManager().startDeprovisioningLogin(this);
                } else {
                    finish();
                }
            }
        } else if (requestCode == 12 || requestCode == 201) {
            // Codes 12 and 201 are the codes this screen itself uses for the access code launch
            // and for TenantLoginResponseListener.
            Logger.d2(TAG, "onActivityResult finishing login activity");
            finish();
        } else {
            // Any other successful request deprovisions the session's current tenant. Both the
            // tenant and data are dereferenced below, so they must be non-null.
            final ProvisionedTenant tenant = IonAuthnSessionUtils.getProvisionedTenant();
            final String loginUserId = data.getStringExtra("LOGIN_USERID");

            dialogs.getProgressDialog();
            // While this is true, a resume with no intent action calls handleLoginState(true).
            // That refreshes the list instead of opening the login page.
            loginPending = true;
            final TenantManagementActivity activity = this;
            // Only onRequestFinished is overridden. All cleanup happens there, and no response
            // body is read.
            final CernResponseListenerImpl<CernResponse<ProvisioningApiClient.DeprovisioningError>> deprovisionListener = new CernResponseListenerImpl<CernResponse<ProvisioningApiClient.DeprovisioningError>>() {
                @Override
                public void onRequestFinished() {
                    // Falls back to the LOGIN_USERID extra when the tenant carries no user.
                    final String username = (tenant.user == null) ? loginUserId : tenant.user.username;
                    IonAuthnCheckpointLogger.logCheckpoint(activity, new Checkpoint(
                            "SECURITY_USER_INITIATED_DEPROVISION", null, null), username);
                    // The store is changed before the list is rebuilt, so the deleted tenant
                    // disappears from the screen.
                    ProvisionedTenantStore.removeTenant(tenant);
                    refreshTenantList();
                    dialogs.showToast(getResources().getString(R.string.tenant_delete_successful), null);
                    dialogs.dismissProgressDialog();

                    // Once the last tenant is gone, the getting-started flow begins after the list
                    // has been rebuilt empty.
                    if (ProvisionedTenantStore.getTenants().isEmpty()) {
                        IonAuthnHelper.startGettingStarted(activity);
                    }
                }
            };

            // Keeps the scheme and host of the tenant's region URL, but replaces its path with the
            // device authorization path.
            final String deprovisionUrl = Uri.parse(IonSecurityRequestHelper.getRegionUrl(tenant.prod, tenant.regionId)).buildUpon()
                    .encodedPath("/devices/authorization").build().toString();
            final ProvisioningApiClient.DeprovisioningJsonRequest deprovisionTenantRequest = new ProvisioningApiClient.DeprovisioningJsonRequest(deprovisionUrl,
                    deprovisionListener, this);
            // Volley then neither stores nor serves this request's response from its cache.
            deprovisionTenantRequest.setShouldCache(false);

            this.addRequest(deprovisionTenantRequest);
        }
    }

    @Override
    public void onBackPressed() {
        // The default handling runs first, then the launcher's home screen is started.
        super.onBackPressed();
        // send the user to the home screen
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        // Needed so the home intent runs in its own task instead of this app's task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);

        // onResume reads getIntent(), so the new action and extras must replace the launching
        // intent here.
        this.setIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.d2(TAG, "onResume called");
        // A pending system message takes priority and skips all login handling for this resume.
        if (SystemMessage.showPendingSystemMessage(this)) {
            return;
        }
        final Intent intent = this.getIntent();
        // A null intent takes the same path as an intent without an action.
        final String action = (intent != null) ? intent.getAction() : null;
        if (action == null) {
            Logger.d2(TAG, "onResume: Called through start activity");

            // Passing loginPending keeps a resume during deprovisioning from opening the login
            // page.
            this.handleLoginState(loginPending);
        } else if (action.equalsIgnoreCase("com.ixravio.ion.security.JOINED_ACTION")) {
            Logger.d2(TAG, "onResume: JoinAny invoked this activity");
            final List<ProvisionedTenant> tenants = ProvisionedTenantStore.getTenants();
            final Bundle extras = intent.getExtras();

            SSOAuthnStateTracker.statusReceived = true;

            if (extras == null) {
                // no join extras found - just continue to the badge select screen
                refreshTenantList();
            } else {
                // look up the tenant with the principal URI first, then without it
                ProvisionedTenant tenant = ProvisionedTenantStore.findMatchingTenant(extras.getString("tenantId"),
                        extras.getString("idsp"), extras.getString("principalUri"), tenants);
                // Falls back to matching on tenantId and idsp alone when no tenant matches the
                // principal URI.
                if (tenant == null) {
                    tenant = ProvisionedTenantStore.findMatchingTenant(extras.getString("tenantId"),
                            extras.getString("idsp"), null, tenants);
                }

                if (tenant != null) { // on the correct device for this authn
                    IonAuthnApplication.backgroundLogoutFlag = false;
                    // Joining is only valid when nobody is logged in; otherwise the flow is logged
                    // as invalid and the screen closes.
                    if (((IonAuthnApplication) IonApplication.instance).getAuthenticationManager().getAuthnState() != AuthnState.LOGGED_IN) {
                        IonAuthnCheckpointLogger.logSimpleEvent(this, "BADGE_SELECTED");
                        Logger.d2(TAG, "Join any session found tenant: " + tenant);

                        IonAuthnSessionUtils.setProvisionedTenant(tenant);
                        // The saved response and the session cookie are cleared so the joined
                        // login starts without the previous session.
                        IonAuthnSessionUtils.saveAuthnResponse(this, null);
                        ((IonAuthnApplication) IonApplication.instance).clearSessionCookie();

                        final TenantLoginClickListener listener = new TenantLoginClickListener(this, extras, tenant, null);
                        // Login for the joined tenant runs through a TenantLoginClickListener
                        // given to VersionChecker.checkVersion.
                        VersionChecker.checkVersion(this, listener);
                    } else {
                        IonAuthnCheckpointLogger.logCheckpoint(this, new Checkpoint(
                                "INVALID_AUTHN_FLOW", "JOIN_SESSION", null), null);
                        this.finish();
                    }

                } else {
                    // Join any found no matching tenant
                    Logger.d2(TAG, "onResume: An unsuccessful join any attempt");

                    // The helper flag is cleared first, so automatic login to a single tenant
                    // happens once; later refreshes show the list even with one tenant.
                    if (IonAuthnHelper.enabled && tenants.size() == 1) {
                        IonAuthnHelper.enabled = false;

                        IonAuthnSessionUtils.setProvisionedTenant(tenants.get(0));
                        // The next resume then takes the login-request path and calls
                        // handleLoginState(true).
                        this.getIntent().setAction("com.ixravio.ion.security.LOGIN_REQUEST_ACTION");
                        ((IonAuthnApplication) IonApplication.instance).getAuthenticationManager().signIn(this, null, false);
                    } else {
                        this.refreshTenantList();
                    }
                }
            }
        } else if (action.equalsIgnoreCase("com.ixravio.ion.security.LOGIN_REQUEST_ACTION")) {
            Logger.d2(TAG, "onResume: Called through cancelling login or deprovisioning");

            // Passing true skips storage discovery and the login page, and goes straight to the
            // tenant list.
            this.handleLoginState(true);
        }
    }

    // private internal methods

    private void setupUI() {
        this.tenantList = this.findViewById(R.id.tenantList);

        // All group clicks share one listener instance.
        this.tenantList.setOnGroupClickListener(ExpandableGroupClickListener.INSTANCE);
    }

    public final void refreshTenantList() {
        final Intent intent = this.getIntent();
        // Clearing the action makes the next resume take the no-action path, unless the
        // single-tenant branch below sets it again.
        intent.setAction(null);
        final List<ProvisionedTenant> allTenants = ProvisionedTenantStore.getTenants();

        // The list is shown unless the helper is enabled and exactly one tenant exists. With the
        // flag on, zero or two tenants still show the list.
        if (!IonAuthnHelper.enabled || allTenants.size() != 1) {
            Logger.d2(TAG, "refreshTenantList loading multiple badges");

            // group the tenants into production and non-production sets as necessary
            final HashMap<String, List<ProvisionedTenant>> tenantMap = new HashMap<>();

            // The usable-tenant filter runs twice, with true and with false. A tenant that neither
            // call returns is not shown.
            final List<ProvisionedTenant> prodTenants = ProvisionedTenantStore.filterUsableTenants(allTenants, true);
            if (!prodTenants.isEmpty()) {
                // Empty groups are left out, so the adapter gets zero, one or two groups.
                tenantMap.put(this.getString(R.string.tenant_production), prodTenants);
            }

            final List<ProvisionedTenant> nonProdTenants = ProvisionedTenantStore.filterUsableTenants(allTenants,
                    false);
            if (!nonProdTenants.isEmpty()) {
                tenantMap.put(this.getString(R.string.tenant_nonproduction), nonProdTenants);
            }

            // The adapter takes its group order from the HashMap's key set, so the order of the
            // two groups is not fixed.
            this.tenantList.setAdapter(new TenantListAdapter(this, tenantMap));
            this.tenantList.clearChoices();

            // expand all groups to ensure they stay open
            for (int i = 0; i < tenantMap.keySet().size(); i++) {
                // Indexes 0 to size-1 match the adapter's group positions, so every group is
                // expanded.
                this.tenantList.expandGroup(i);
            }

            this.tenantList.setVisibility(View.VISIBLE);
        } else {
            Logger.d2(TAG, "refreshTenantList forcing login to the single provision");
            // authn to the first tenant directly
            IonAuthnSessionUtils.setProvisionedTenant(allTenants.get(0));
            // Set after the clear above, so the resume after sign-in is handled as a login
            // request.
            this.getIntent().setAction("com.ixravio.ion.security.LOGIN_REQUEST_ACTION");
            ((IonAuthnApplication) IonApplication.instance).getAuthenticationManager().signIn(this, null, false);
        }
        // Runs on both paths, so a progress dialog opened by deprovisioning is closed either way.
        dialogs.dismissProgressDialog();
    }


    public final void handleLoginState(final boolean justLoggedIn) {
        // The Zenvovo client is reconnected only when Zenvovo is enabled, its connected flag is
        // set and the client is not connected.
        if (ZenvovoManager.isZenvovoEnabled() && !ZenvovoManager.instance.isClientConnected()) {
            final ZenvovoManager zenvovoManager = ZenvovoManager.instance;
            if (ZenvovoManager.connected) {
                zenvovoManager.connectClient((IonAuthnApplication) IonApplication.instance);
            }
        }
        // Storage discovery is skipped on legacy Android and right after a login.
        if (!DeviceStorageUtil.isLegacyAndroid() && !justLoggedIn) {
            final DeviceStorageUtil util = DeviceStorageUtil.getInstance();
            util.discover(null, false);
        }
        // Cleared before branching, so a pending deprovision no longer steers later resumes.
        this.loginPending = false;
        final List<ProvisionedTenant> tenants = ProvisionedTenantStore.getTenants();

        // no supported tenants or none loaded -> finish
        if (tenants.isEmpty()) {
            // With no tenants the screen closes. Otherwise a fresh login shows the list, and other
            // cases first try the login page.
            this.finish();
        } else if (justLoggedIn) {
            this.refreshTenantList();
        } else {
            // not just logged in, no authn in progress
            if (((IonAuthnApplication) IonApplication.instance).getAuthenticationManager().openLoginPage(this)) {
                // When the login page opens, the list is hidden and a progress dialog is shown
                // until a later refresh.
                tenantList.setVisibility(View.GONE);
                dialogs.getProgressDialog();
            } else {
                this.refreshTenantList();
            }
        }
    }

    /**
     * Expandable list adapter displaying the tenants grouped by environment
     *
     */
    public class TenantListAdapter extends BaseExpandableListAdapter {
        public final TenantManagementActivity activity = TenantManagementActivity.this;

        public final Context context;
        public final List<String> groupNames;
        public final HashMap<String, List<ProvisionedTenant>> tenantsByGroup;

        public TenantListAdapter(final Context context, final HashMap<String, List<ProvisionedTenant>> tenantsByGroup) {
            this.context = context;
            // Group positions index into this snapshot of the keys, so the map must not gain or
            // lose keys after construction.
            this.groupNames = new ArrayList<>(tenantsByGroup.keySet());
            this.tenantsByGroup = tenantsByGroup;
        }

        @Override
        public Object getChild(final int groupPosition, final int childPosition) {
            ProvisionedTenant tenant = null;

            // A group position out of range, or a group with no list, yields null. childPosition
            // is not range-checked, so List.get throws for a bad index.
            if (groupPosition < this.groupNames.size()) {
                final String groupName = this.groupNames.get(groupPosition);
                if (groupName != null) {
                    final List<ProvisionedTenant> groupList = this.tenantsByGroup.get(groupName);

                    if (groupList != null) {
                        tenant = groupList.get(childPosition);
                    }
                }
            }
            return tenant;
        }

        @Override
        public long getChildId(final int groupPosition, final int childPosition) {
            // Ids are plain positions, which is why hasStableIds returns false.
            return childPosition;
        }

        @Override
        public View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild, View tenantView,
                                 final ViewGroup parent) {
            // Stays null when the position has no tenant or the layout could not be inflated.
            View returnView = null;

            final ProvisionedTenant tenant = (ProvisionedTenant) this.getChild(groupPosition, childPosition);

            // guard against bad list position
            if (tenant != null) {
                Logger.d2(TAG, "BadgeAdapter.getView() for tenant: " + tenant);
                // A new row is inflated only when no recycled view is given.
                if (tenantView == null) {
                    // only create a new view when the pool runs out, else just recycle
                    final LayoutInflater inflater = (LayoutInflater) TenantManagementActivity.this
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    if (inflater != null) {
                        tenantView = inflater.inflate(R.layout.tenant_selection_view, parent, false);
                    }
                }

                if (tenantView != null) {
                    // Listeners are set on every bind, because a recycled row may still hold
                    // another tenant's listeners.
                    tenantView.setOnClickListener(new TenantItemClickListener(this, tenant));

                    tenantView.setOnLongClickListener(new TenantItemLongClickListener(this, tenant, tenantView));

                    final FrameLayout imageArea = tenantView.findViewById(R.id.imageFrame);
                    final ImageView sharedImage = tenantView.findViewById(R.id.sharedTenantImage);
                    final TextView tenantInitial = tenantView.findViewById(R.id.tenantInitial);
                    final TextView domainInitial = tenantView.findViewById(R.id.tenant_domain_name_pretty);
                    final TextView tenantName = tenantView.findViewById(R.id.tenant_name);
                    final TextView domainName = tenantView.findViewById(R.id.tenant_domain_name_full);
                    final TextView idspDescription = tenantView.findViewById(R.id.tenant_idsp_description);

                    if (tenant.isSharedTenant()) {
                        // shared accounts just display the generic icon
                        sharedImage.setVisibility(View.VISIBLE);
                        tenantInitial.setVisibility(View.GONE);
                        tenantName.setText(getResources().getString(R.string.tenant_name_shared));
                    } else {
                        sharedImage.setVisibility(View.GONE);
                        tenantInitial.setVisibility(View.VISIBLE);
                        // The non-shared branch needs a non-empty tenantDisplay and a non-null
                        // user.
                        tenantInitial.setText(tenant.tenantDisplay.substring(0, 1));
                        tenantName.setVisibility(View.VISIBLE);
                        tenantName.setText(tenant.user.fullName);
                    }

                    // idsp description, shown only if the idsp differs from the tenant id
                    if (tenant.idsp == null || tenant.idsp.equals(tenant.tenantId)) {
                        idspDescription.setVisibility(View.GONE);
                    } else {
                        idspDescription.setText(tenant.idspDescription);
                        idspDescription.setVisibility(View.VISIBLE);

                    }

                    // Each row's image area gets the tenant's own color.
                    imageArea.setBackgroundColor(tenant.tenantColor);

                    domainInitial.setText(tenant.tenantDisplay);
                    domainName.setText(tenant.tenantDomain);
                    tenantView.setClickable(true);
                    tenantView.setLongClickable(true);

                    returnView = tenantView;
                }
            }
            return returnView;
        }

        @Override
        public int getChildrenCount(final int groupPosition) {
            int numChildren = 0;
            // groupNames was built from this map's keys, so comparing against the map's size also
            // bounds the list index.
            if (this.tenantsByGroup != null && groupPosition < this.tenantsByGroup.size()) {
                final String groupName = this.groupNames.get(groupPosition);
                if (groupName != null) {
                    final List<ProvisionedTenant> groupList = this.tenantsByGroup.get(groupName);
                    if (groupList != null) {
                        numChildren = groupList.size();
                    }
                }
            }
            return numChildren;
        }

        @Override
        public Object getGroup(final int groupPosition) {
            // Unlike getChild, an out-of-range position throws here.
            return this.groupNames.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return this.groupNames.size();
        }

        @Override
        public long getGroupId(final int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(final int groupPosition, final boolean isExpanded, View groupView, final ViewGroup parent) {
            View returnView = groupView;

            // don't show groups if there's only one
            if (this.getGroupCount() < 2) {
                // With fewer than two groups, an empty FrameLayout replaces the header, so a
                // single group shows no banner.
                returnView = new FrameLayout(this.context);
            } else {
                final String groupName = (String) this.getGroup(groupPosition);

                if (groupView == null) {
                    final LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    if (inflater != null) {
                        // A header is inflated only when no recycled view is given; otherwise the
                        // recycled view is relabeled.
                        returnView = inflater.inflate(R.layout.tenant_group, parent, false);
                    }
                }

                if (returnView != null) {
                    final TextView title = returnView.findViewById(R.id.prodBanner);
                    // A null typeface with BOLD applies bold to the default font.
                    title.setTypeface(null, Typeface.BOLD);
                    title.setText(groupName);
                }
            }
            return returnView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(final int groupPosition, final int childPosition) {
            // Every tenant row is selectable, so its click listeners can fire.
            return true;
        }
    }
}
