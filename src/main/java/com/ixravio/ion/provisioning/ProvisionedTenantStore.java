package com.ixravio.ion.provisioning;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.util.AtomicFile;
import android.util.Log;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.operations.IonAuthnRemoteErrorLog;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.security.DeviceStorageMap;
import com.ixravio.ion.security.DeviceStorageUtil;
import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.security.IonAuthnApplication;
import com.ixravio.ion.session.AuthnResponse;
import com.ixravio.ion.util.CertUtil;
import com.ixravio.ion.util.NullCheckUtils;
import com.ixravio.ion.util.SDCardUtil;
import com.cernerpowerchart.inventory.R;
import com.google.common.base.Charsets;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * A thread safe store of the ProvisionedTenants users have logged into. It is keyed on
 * the tenantId, idsp and user's globalId of a tenant, and is kept in the device storage
 * service and, on legacy Android, in a file.
 */
@Instrumented
public final class ProvisionedTenantStore {
	/**
	 * Action of the broadcast sent when the provisioned tenants change
	 */
	public static final String PROVISIONS_CHANGED_ACTION = ProvisionedTenantStore.class.getName()
			+ ".PROVISIONS_CHANGED_ACTION";

	public static final String logTag = "ProvisionedTenantStore";

	public static boolean provisionsChanged;

	/**
	 * Persist the provided ProvisionedTenant to the provisioned tenant file, rewriting
	 * it if it already exists.
	 *
	 * @param tenant the ProvisionedTenant to save
	 * @throws IOException
	 */
	public static void saveTenant(ProvisionedTenant tenant) throws IOException {
		// A tenant without a tenantId could never be found by findMatchingTenant, so it is
		// rejected before anything is written.
		if (NullCheckUtils.isNullOrEmpty(tenant.tenantId))
			throw new IllegalStateException("tenantId can not be null!");

		// The load, replace and persist steps run under the class lock so that concurrent saves
		// and removes cannot drop each other's changes. updateTenant calls this while already
		// holding the same lock, which Java monitors allow.
		synchronized (ProvisionedTenantStore.class) {
			List<ProvisionedTenant> tenants = loadTenants();
			String globalId = tenant.user == null ? null : tenant.user.globalId;
			// Any entry with the same tenantId, idsp and globalId key is replaced, so the list
			// holds at most one entry per key. The new entry goes to the end of the list.
			ProvisionedTenant existingTenant = findMatchingTenant(tenant.tenantId, tenant.idsp, globalId, tenants);
			if (existingTenant != null)
				tenants.remove(existingTenant);
			tenants.add(tenant);
			persistTenants(tenants);
		}
	}

	/**
	 * Filter tenants to only include those usable in this environment based on prod and regionId
	 *
	 * @param allTenants all provisioned tenants in the list
	 * @param prod boolean indicating whether or not we are in prod
	 * @return a list of tenants that are usable in the current environment
	 */
	public static List<ProvisionedTenant> filterUsableTenants(List<ProvisionedTenant> allTenants,
			boolean prod) {
		// Tenants of the other environment, or whose region has no URL from getRegionUrl, are left
		// out. An empty input gives an empty list.
		ArrayList<ProvisionedTenant> usableTenants = new ArrayList<ProvisionedTenant>();
		for (ProvisionedTenant tenant : allTenants) {
			// only return tenants within established environments
			if (tenant.prod == prod
					&& IonSecurityRequestHelper.getRegionUrl(prod, tenant.regionId) != null) {
				usableTenants.add(tenant);
			}
		}

		return usableTenants;
	}

	/**
	 * Method to attempt to find the provisioned tenant and user with the specified
	 * tenantId, idsp and user globalId.
	 *
	 * @param tenantId to search for
	 * @param globalId for a specific user
	 * @return the specific provisioned tenant or user if found, otherwise null
	 */
	public static ProvisionedTenant findTenant(String tenantId, String idsp, String globalId) {
		return findMatchingTenant(tenantId, idsp, globalId, getTenants());
	}

	/**
	 * Method to attempt to find the provisioned tenant and user with the specified
	 * tenantId, idsp and user globalId in the given list.
	 *
	 * @param tenantId, idsp, globalId
	 * @param tenants, The list of tenants to search
	 * @return a ProvisionedTenant with matching tenantId and user globalId from the tenants
	 */
	public static ProvisionedTenant findMatchingTenant(String tenantId, String idsp, String globalId, 
			List<ProvisionedTenant> tenants) {
		if (tenantId == null) {
			return null;
		}
		
		for (ProvisionedTenant tenant : tenants) {
			// A tenant with no idsp and one whose idsp equals its own tenantId count as the same
			// key. With an empty idsp, a stored tenant matches if its idsp is empty or equals the
			// searched tenantId. With a given idsp, it is compared to the stored idsp, or to the
			// stored tenantId when the stored idsp is empty. For example, idsp "t1" finds a tenant
			// stored with tenantId "t1" and no idsp.
			boolean idspMatched = NullCheckUtils.isNullOrEmpty(idsp) ? NullCheckUtils.isNullOrEmpty(tenant.idsp) || tenant.idsp.equals(tenantId) : 
				!NullCheckUtils.isNullOrEmpty(tenant.idsp) ? idsp.equals(tenant.idsp) : idsp.equals(tenant.tenantId);
			if (tenantId.equals(tenant.tenantId) && idspMatched) {
				// An empty globalId matches only shared tenants. A non-empty one matches only a
				// tenant whose user has that globalId, so a tenant with a null user never matches
				// it.
				if (NullCheckUtils.isNullOrEmpty(globalId) && tenant.isSharedTenant()) {
					return tenant;
				} else if (!NullCheckUtils.isNullOrEmpty(globalId)
						&& (tenant.user != null && globalId.equals(tenant.user.globalId))) {
					return tenant;
				}
			}
		}
		
		return null;
	}

	public static List<ProvisionedTenant> getTenants() {
		synchronized (ProvisionedTenantStore.class) {
			// Callers get a read-only list; changes go through saveTenant and removeTenant.
			return Collections.unmodifiableList(loadTenants());
		}
	}

	/**
	 * Get a list of tenants from the device storage service that match the region and environment
	 * specified by the arguments.
	 *
	 * @param prod true if attempting to load a tenant or tenants in the production environment
	 * @param region the region wanting to load a tenant for
	 * @return a list of {@link ProvisionedTenant} matching the region and environment
	 *         specified, otherwise an empty list
	 */
	public static List<ProvisionedTenant> getTenantsForRegion(boolean prod, String region) {
		List<ProvisionedTenant> tenantsForRegion = new ArrayList<ProvisionedTenant>();
		// This reads the service store whatever isLegacyAndroid returns, and it does not take the
		// class lock. The region comparison here ignores case, unlike the equals checks in the
		// persist methods.
		List<ProvisionedTenant> tenants = loadFromService();

		for (ProvisionedTenant tenant : tenants) {
			if (tenant.prod == prod && tenant.regionId.equalsIgnoreCase(region)) {
				tenantsForRegion.add(tenant);
			}
		}

		return Collections.unmodifiableList(tenantsForRegion);
	}

	/**
	 * Gets the storage file, creating its directory and the file when missing
	 *
	 * @return the persistent cache file
	 * @throws IOException
	 */
	public static AtomicFile getStorageFile() throws IOException {
		SDCardUtil.ensureExternalStorageMounted(R.string.sd_card_not_available);

		File bakDir = SDCardUtil.getStorageDirectory();
		if (!bakDir.exists()) {
			Logger.i(logTag, "getStorageFile: directory does not exist -- creating at: "
					+ bakDir.getPath());

			// make the directory
			if (!bakDir.mkdir()) {
				throw new IOException("Could not make directory");
			}
			File noMedia = new File(bakDir.getAbsolutePath() + "/.nomedia");
			FileUtils.touch(noMedia);
		}

		File tenantStoreFile = new File(bakDir.getAbsolutePath() + "/ProvisionedTenantStore");
		if (!tenantStoreFile.exists()) {
			Logger.i(logTag, "getStorageFile: tenant file does not exist -- creating at: "
					+ tenantStoreFile.getPath());

			// make the file
			if (!tenantStoreFile.createNewFile()) {
				throw new IOException("Could not make file");
			}
		}

		// Writes through AtomicFile replace the file only on finishWrite, so an interrupted write
		// does not leave half a JSON list behind.
		return new AtomicFile(tenantStoreFile);
	}

	/**
	 * Store a list of ProvisionedTenant to the device service, deleting the client
	 * certificate of the region when no tenant of it remains.
	 *
	 * @param tenants to be persisted
	 * @param prod condition of the deployed service
	 * @param regionId of the cloud deployment being serviced
	 */
	public static void persistToService(List<ProvisionedTenant> tenants, boolean prod,
			String regionId) {

		if (regionId != null) {
			boolean keepCert = false;
			for (ProvisionedTenant tenant : tenants) {
				// The client certificate of a prod and region pair is kept while at least one
				// tenant of that pair remains in the list.
				if (tenant.prod == prod && tenant.regionId.equals(regionId)) {
					keepCert = true;
				}
			}
			if (!keepCert) {
				CertUtil.deleteClientCert(prod, regionId);
			}
		}

		Logger.d2(logTag, "persist tenant store to service");
		DeviceStorageUtil.getInstance().put("PROVISIONED_TENANT_STORE_KEY", tenants, true);
		DeviceStorageUtil.getInstance().save(null, false);
	}

	/**
	 * Store a list of ProvisionedTenant to the disk.
	 *
	 * @param tenants to be persisted
	 * @throws IOException
	 */
	public static void persistToDisk(List<ProvisionedTenant> tenants) throws IOException {
		Logger.d2(logTag, "persist tenant store to disk");

		// An empty list writes zero bytes. Gson parses an empty string to null, and loadFromDisk
		// turns that null into an empty list.
		String jsonData = "";

		if (!tenants.isEmpty()) {
			// Create a new Gson instance which will serialize nulls
			Gson gson = new GsonBuilder().serializeNulls().create();

			// Create the json data string from the provided tenant list
			jsonData = GsonInstrumentation.toJson(gson, tenants);

			// Report and skip writing when serialization yields no tenants
			if(jsonData.isEmpty() || jsonData.length() <= 2)
			{
				// A result of two characters or fewer, such as "[]", counts as empty. Returning
				// here leaves the previous file as it was, and the caller gets no IOException.
				new IonAuthnRemoteErrorLog().reportError(IonApplication.instance, "Json parsing of provisioned tenant store resulted in an empty list");
				return;
			}
		}

		AtomicFile tenantFile = null;
		FileOutputStream tenantOutputStream = null;
		try {
			// Get the storage file
			tenantFile = getStorageFile();

			// Start writing to the file
			tenantOutputStream = tenantFile.startWrite();

			// Write to the file
			tenantOutputStream.write(jsonData.getBytes(Charsets.UTF_8));

			// Flush and close the stream, sync the file
			tenantFile.finishWrite(tenantOutputStream);
		} catch (IOException ioe) {
			// Mark the write as failed
			if (tenantFile != null) {
				// tenantFile is null when getStorageFile threw, so there is nothing to roll back.
				// Otherwise failWrite drops the partial write and keeps the earlier contents.
				tenantFile.failWrite(tenantOutputStream);
			}

			new IonAuthnRemoteErrorLog().reportError(IonApplication.instance, "File IO prevented provisioned tenant store from persisting");
			// Log the exception at error priority
			Logger.log(Log.ERROR, logTag, "Failed to persist the tenant store", ioe);

			// Rethrow the exception
			throw ioe;
		}
	}

	/**
	 * Delete the client certificate of the region when no tenant of it remains, then
	 * store a list of ProvisionedTenant to the disk.
	 *
	 * @param tenants to be persisted
	 * @param prod condition of the deployed service
	 * @param region of the cloud deployment being serviced
	 * @throws IOException
	 */
	public static void persistAndClearCert(List<ProvisionedTenant> tenants, boolean prod,
			String region) throws IOException {

		if (region != null) {
			boolean keepCert = false;
			for (ProvisionedTenant tenant : tenants) {
				if (tenant.prod == prod && tenant.regionId.equals(region)) {
					keepCert = true;
				}
			}
			if (!keepCert) {
				CertUtil.deleteClientCert(prod, region);
			}
		}
		persistToDisk(tenants);
	}

	public static List<ProvisionedTenant> loadTenants() {
		// Legacy Android reads only the disk file and other versions read only the service.
		// persistTenants writes the service copy on both.
		if (DeviceStorageUtil.isLegacyAndroid() == true) {
			return loadFromDisk();
		} else {
			return loadFromService();
		}
	}

	/**
	 * Retrieves a list of ProvisionedTenants from the device storage service.
	 *
	 * @return list of provisioned tenants
	 */
	public static List<ProvisionedTenant> loadFromService() {
		Logger.d2(logTag, "loading tenant store from device service");
		Type listType = new TypeToken<List<ProvisionedTenant>>() {
		}.getType();
		List<ProvisionedTenant> tenants = DeviceStorageUtil.getInstance().get(
				"PROVISIONED_TENANT_STORE_KEY", listType);
		// A missing key yields an empty list, so callers never get null.
		if (tenants == null) {
			tenants = new ArrayList<ProvisionedTenant>();
		}
		return tenants;
	}

	/**
	 * Retrieves a list of ProvisionedTenants from the given device storage map.
	 *
	 * @return list of provisioned tenants
	 */
	public static List<ProvisionedTenant> loadFromServiceWithMap(DeviceStorageMap deviceStorageMap) {
		Logger.d2(logTag, "loading tenant store from device service");
		Type listType = new TypeToken<List<ProvisionedTenant>>() {
		}.getType();
		List<ProvisionedTenant> tenants = DeviceStorageUtil.getInstance().getFromMap(
				"PROVISIONED_TENANT_STORE_KEY", listType, deviceStorageMap);
		if (tenants == null) {
			tenants = new ArrayList<ProvisionedTenant>();
		}
		return tenants;
	}

	/**
	 * Retrieves a list of ProvisionedTenants from disk.
	 * 
	 * @return list of provisioned tenants
	 */
	public static List<ProvisionedTenant> loadFromDisk() {

		Logger.d2(logTag, "loading tenant store from disk");
		try {
			// Get the store file
			final AtomicFile tenantsFile = getStorageFile();

			// Read the file contents
			byte[] tenantsJsonBytes = tenantsFile.readFully();

			// Create the json string from the contents of the file
			String tenantsjson = new String(tenantsJsonBytes, Charsets.UTF_8);

			// Parse the json string into a list of ProvisionedTenants
			final Type listType = new TypeToken<List<ProvisionedTenant>>() {
			}.getType();

			Gson gson = new GsonBuilder().serializeNulls().create();
			// Return the list of tenants
			List<ProvisionedTenant> tenants = GsonInstrumentation.fromJson(gson, tenantsjson, listType);
			if (tenants == null) {
				return new ArrayList<ProvisionedTenant>();
			} else {
				return tenants;
			}
		} catch (IOException e) {
			// The store could not be read. Return an empty list
			Logger.log(Log.ERROR, logTag, "Failed to load provisioned tenant store", e);
			return new ArrayList<ProvisionedTenant>();
		}
	}

	public static void removeTenant(ProvisionedTenant tenant) {
		synchronized (ProvisionedTenantStore.class) {

			if (tenant == null)
				return;

			// Get the list of ProvisionedTenants
			List<ProvisionedTenant> tenants = loadTenants();

			// Find the ProvisionedTenant within the list
			String globalId = tenant.user == null ? null : tenant.user.globalId;
			ProvisionedTenant existingTenant = findMatchingTenant(tenant.tenantId, tenant.idsp, globalId, tenants);
			if (existingTenant != null) {
				tenants.remove(existingTenant);
			}

			// Persist the new list to the service
			try {
				// On legacy Android the disk is written first. If it throws, the service write is
				// skipped and the service keeps the old list, while the error is only reported.
				if (DeviceStorageUtil.isLegacyAndroid() == true) {
					// Legacy Android also keeps the store on disk
					ProvisionedTenantStore.persistAndClearCert(tenants, tenant.prod,
							tenant.regionId);
				}
				ProvisionedTenantStore.persistToService(tenants, tenant.prod, tenant.regionId);

			} catch (IOException e) {
				// Report the exception
				new IonAuthnRemoteErrorLog().reportError(IonApplication.instance,
						"During a provision remove, the following exception was thrown: " + e.getMessage());
			}
		}

		// The broadcast goes out outside the lock, even when no matching tenant was found or
		// persisting failed. A null tenant returns early and sends nothing.
		broadcastChange(tenant.prod, tenant.regionId);
	}

	public static void broadcastChange(boolean prod, String region) {
		// Set before the broadcast is sent; this class never clears the flag.
		provisionsChanged = true;

		Intent broadcastIntent = new Intent(PROVISIONS_CHANGED_ACTION);
		broadcastIntent.putExtra("REGION_EXTRA", region);
		broadcastIntent.putExtra("ENVIRONMENT_EXTRA", prod);
		IonApplication.instance.sendBroadcast(broadcastIntent);
	}

	public static void updateTenant(String tenantId, String idsp, boolean prod,
			AuthnResponse authnResponse, Activity activity) throws IOException {

		Logger.d2(logTag, "update tenant = " + tenantId + " idsp = " + idsp + ", auth = " + authnResponse);
		synchronized (ProvisionedTenantStore.class) {

			if (!prod) {

				// Non-prod tenants are keyed by the user: the global id in an SSO session, the
				// open id otherwise.
				String globalId = IonAuthnApplication.isSsoSession() ? authnResponse.getUser()
						.getGlobalId() : authnResponse.getUser().getOpenId();

				ProvisionedTenant existingTenant = findTenant(tenantId, idsp, globalId);

				if (existingTenant != null) {

					Logger.d2(logTag, "updating: " + existingTenant);

					// figure out if we have new values
					ProvisionedTenant freshTenant = new ProvisionedTenant();
					freshTenant.tenantDisplay = existingTenant.tenantDisplay;
					freshTenant.tenantId = existingTenant.tenantId;
					freshTenant.tenantLocation = existingTenant.tenantLocation;
					freshTenant.tenantDomain = existingTenant.tenantDomain;
					freshTenant.regionId = existingTenant.regionId;
					freshTenant.prod = existingTenant.prod;
					freshTenant.idsp = existingTenant.idsp;
					freshTenant.idspDescription = existingTenant.idspDescription;
					if (authnResponse.getIdspDescription() != null) {
						freshTenant.idspDescription = authnResponse.getIdspDescription();
					}

					freshTenant.tenantColor = existingTenant.tenantColor;
					if (authnResponse.getBadgeColor() != null) {
						freshTenant.tenantColor = Color.parseColor(authnResponse.getBadgeColor());
					}

					freshTenant.user = new ProvisionedTenant.ProvisionedTenantUser();
					// The key fields (tenantId, idsp, globalId) are copied from the existing
					// entry, so saveTenant replaces it instead of adding a new one.
					freshTenant.user.globalId = existingTenant.user.globalId;

					freshTenant.user.username = authnResponse.getUser().getUsername();
					freshTenant.user.firstName = authnResponse.getUser().getFirstName();
					freshTenant.user.lastName = authnResponse.getUser().getLastName();
					
					if (activity == null) {
						activity = IonActivity.currentIONBaseActivity;
					}
					if (activity != null) {
						// The full_name string receives the last name first, then the first name.
						// The fallback formats as "last, first".
						freshTenant.user.fullName = String.format(activity.getString(R.string.full_name),
								authnResponse.getUser().getLastName(), authnResponse.getUser().getFirstName());
					} else {
						freshTenant.user.fullName = String.format("%s, %s", authnResponse.getUser().getLastName(), authnResponse.getUser().getFirstName());
					}
					
					if (!existingTenant.equals(freshTenant)) {
						saveTenant(freshTenant);
					}

				} else {
					Logger.d2(logTag, "no user tenant found to update");
				}

			} else {
				// production tenants are shared-tenants
				ProvisionedTenant existingTenant = findTenant(tenantId, idsp, null);
				if (existingTenant != null) {

					Logger.d2(logTag, "updating: " + existingTenant);

					// figure out if we have new values
					boolean changed = false;
					// Color.parseColor throws IllegalArgumentException on a string it cannot
					// parse. That exception propagates out of updateTenant.
					if (authnResponse.getBadgeColor() != null
							&& Color.parseColor(authnResponse.getBadgeColor()) != existingTenant.tenantColor) {
						existingTenant.tenantColor = Color.parseColor(authnResponse.getBadgeColor());
						changed = true;
					}

					if (authnResponse.getIdspDescription() != null) {
						if (!authnResponse.getIdspDescription().equals(existingTenant.idspDescription)) {
							existingTenant.idspDescription = authnResponse.getIdspDescription();
							changed = true;
						}
					}

					if (changed) {
						saveTenant(existingTenant);
					}

				} else {
					Logger.d2(logTag, "no shared tenant found to update");
				}
			}
		}
	}

	/**
	 * Store a list of ProvisionedTenant for the current OS
	 *
	 * @param tenants to be persisted
	 * @throws IOException
	 */
	public static void persistTenants(List<ProvisionedTenant> tenants) throws IOException {
		// The service copy is only put here, with no save call and no certificate cleanup.
		// persistToService does both.
		if (DeviceStorageUtil.isLegacyAndroid()) {
			persistToDisk(tenants);
		}
		Logger.d2(logTag, "persist tenant store to service");
		DeviceStorageUtil.getInstance().put("PROVISIONED_TENANT_STORE_KEY", tenants, true);
	}
}
