/*
 * Caches, persists and loads PKCS12 client certificates per environment (production or not) and
 * region, and builds TLS socket factories from them. Each certificate arrives as Base64 text;
 * saveClientCertificate records it in a DeviceStorageUtil JSON map under a "PROD_" or "NON_PROD_"
 * prefixed key and, on legacy Android, also writes an encrypted copy to external storage.
 * getClientCertificate fills the in-memory CertInfo cache from whichever store applies and
 * loadCertificate turns the text into a KeyStore. getSSLSocketFactory and
 * getCertificateSerialNumber read through that cache, while deleteClientCert and clearCache empty
 * it.
 */
package com.ixravio.ion.util;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import app.format.MessageBuilder;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.security.DeviceStorageMap;
import com.ixravio.ion.security.DeviceStorageUtil;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.security.IonAuthnApplication;
import com.cernerpowerchart.inventory.R;
import com.google.common.base.Charsets;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Objects;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.io.FileUtils;

/**
 * Client certificate util for accessing externally stored certs.
 */
public final class CertUtil {
		
	private static final String TAG = "CertUtil";

    /**
     * Storage key of the JSON map from "PROD_<region>" or "NON_PROD_<region>" to the Base64
     * certificate text, shared by every save, read and delete path below.
     */
    private static final String CERT_SERIAL_NUMBERS_KEY = "CERT_SERIAL_NUMBERS_KEY";

    //Cached certificates. The map keys are the region names
    public static volatile HashMap<String, CertInfo> prodCertificates;
    /**
     * Both maps are created lazily by getCertInfo, so they stay null until first use and every
     * reader checks for null first.
     */
    public static volatile HashMap<String, CertInfo> nonProdCertificates;

    /**
     * Per-region cache entry; a null keyStore or serialNumber means "not loaded yet" and triggers
     * a reload on the next lookup.
     */
    public static class CertInfo {
        public KeyStore keyStore;
        public String serialNumber;
    }

	//Parts of the password used to encrypt certificates stored on disk.
    private static final String SALT_KEY = "1152Unable to read salt file";
    /**
     * The two constants are concatenated as the Encryption password for the on-disk copy, so
     * changing either one makes previously written files impossible to decrypt.
     */
    private static final String PASSWORD_PARAM = "24582.0";

 	/**
 	 * A null input leaves certInfo untouched, so callers read a still-null keyStore as "no
 	 * certificate" rather than getting an exception.
 	 */
 	public static void loadCertificate(byte[] encoded, CertInfo certInfo) throws GeneralSecurityException {
		//convert Base64 encoded file into cert object
		if(encoded != null) {
			try {				
				// Base64.decode rejects malformed input with IllegalArgumentException, which the
				// catch below turns into a GeneralSecurityException like every other failure here.
				byte[] decodedStream = Base64.decode(encoded, Base64.DEFAULT);
				InputStream inStream = new ByteArrayInputStream(decodedStream);

				KeyStore keystore = KeyStore.getInstance("pkcs12");
				char[] password = getKeyStorePassword().toCharArray();
				// The same password from getKeyStorePassword is used for the store and for the key
				// entry, so the PKCS12 must have been created with that one password for both.
				keystore.load(inStream, password);

				// A store that loads but has no key under this alias is rejected, so only stores
				// usable for client authentication ever reach the cache.
				Key pk = keystore.getKey("ixravio certificate", password);
				if (pk == null) {
					throw new UnrecoverableKeyException("Key store not valid");
				}
				// The cache is written only after all checks pass, so a failed load leaves any
				// previous value in place.
				certInfo.keyStore = keystore;
			} catch (IOException | IllegalArgumentException | GeneralSecurityException ex) {
				Logger.log(Log.ERROR, TAG, "Exception while decrypting data in CertificateUtils:getClientCertificate()", ex);
				throw new GeneralSecurityException("CertificateUtils:getClientCertificate()", ex);
			}
		}
	}
    	
	/**
	 * Null or empty text returns before anything is touched, so an empty argument never erases an
	 * existing certificate.
	 */
	public static synchronized void saveClientCertificate(String encoded, boolean prodEnv, String region) throws GeneralSecurityException {
		Logger.d2(TAG, "saveClientCertificate: entering");
		try {
			if( NullCheckUtils.isNullOrEmpty(encoded) ) {
				return;
			}

			CertInfo certInfo = getCertInfo(prodEnv, region);
			// Clearing the cached entry first forces the next getClientCertificate or
			// getCertificateSerialNumber call to reload from storage instead of serving the old
			// certificate.
			certInfo.keyStore = null;
			certInfo.serialNumber = null;
			if(DeviceStorageUtil.isLegacyAndroid()){
                char[] pass = (SALT_KEY + PASSWORD_PARAM).toCharArray();
                Encryption encryption = new Encryption(pass);
				// Only legacy Android gets an encrypted file copy; every platform still gets the
				// storage-map entry below.
				byte[] encodedCertEnc = encryption.encrypt(encoded.getBytes(Charsets.UTF_8));

				writeToDirectory(encodedCertEnc, prodEnv, region);
			}
			Type stringStringMap = new TypeToken<HashMap<String, String>>(){}.getType();
			DeviceStorageUtil storage = DeviceStorageUtil.getInstance();
			HashMap<String, String> serialNumberMap = storage.get(CERT_SERIAL_NUMBERS_KEY, stringStringMap);
			if(serialNumberMap == null){
				serialNumberMap = new HashMap<>();
			}
			// For example prodEnv true and region "east" give the key "PROD_east"; the full Base64
			// text, not a parsed serial, is stored as the value.
			String key = (prodEnv ? "PROD_" : "NON_PROD_") + region;
			serialNumberMap.put(key, encoded);
			// The whole map is read, changed and written back, so the method's synchronized lock
			// keeps concurrent saves and deletes from overwriting each other's entries.
			storage.put(CERT_SERIAL_NUMBERS_KEY, serialNumberMap, true);
        } catch (EncryptionException | IOException ex) {
            Logger.log(Log.ERROR, TAG, "Exception while encrypting data in CertificateUtils:saveClientCertificate(): ", ex);
            throw new GeneralSecurityException("CertificateUtils:saveClientCertificate()", ex);
        }
        Logger.d2(TAG, "saveClientCert finished");
    }

    /**
     * Resolves storage/v2/prod/<region>/clientcert.p12, or the same path under nonprod, creating
     * the folders as needed; IOException means storage is unavailable or a folder could not be
     * made.
     */
    public static File getCertFile(boolean prodEnv, String region) throws IOException {
        Logger.d2(TAG, "getCertFile for env/regions");
        //Get the SDCard and check if it's available
        SDCardUtil.ensureExternalStorageMounted(R.string.sd_card_not_available);

        File storageDir = SDCardUtil.getStorageDirectory();
        if (!storageDir.exists()) {
            // The .nomedia marker is written only when the root directory is created here, not
            // when it already existed.
            if (!storageDir.mkdir()) {
                throw new IOException("Could not make directory"); //NON-NLS
            } else {
                //Make a VERY empty file so that Android won't decide to index our encrypted files.
                File nomedia = new File(storageDir.getAbsolutePath() + "/.nomedia");
                //noinspection ResultOfMethodCallIgnored
                nomedia.createNewFile();
            }
        }

        // File(parent, child) treats the leading slashes as relative, so the result stays inside
        // storageDir.
        File certDir = new File(storageDir, "/v2" + (prodEnv ? "/prod" : "/nonprod") + "/" + region);
        if (!certDir.exists() && !certDir.mkdirs()) {
            throw new IOException("Could not make needed certificate directories"); //NON-NLS
        }

        return new File(certDir, "/clientcert.p12");
    }

	public static void writeToDirectory(byte[] encoded, boolean prodEnv, String region) throws IOException {
		Logger.d2(TAG, "writeToDirectory");
		Logger.d2(TAG, "writeToDirectory: entry");
		// Fails fast on unmounted media before getCertFile runs its own mount check.
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Logger.d2(TAG, "writeToDirectory: external storage not available! Throwing IOException");
			throw new IOException("Media is not available or ready");
		}

        File certFile = getCertFile(prodEnv, region);

        // Overwrites any existing file, so saving again for the same environment and region
        // replaces the earlier copy.
        FileUtils.writeByteArrayToFile(certFile, encoded);
    }

    /**
     * Returns the raw encrypted bytes, or null when the file is absent or any I/O error occurs, so
     * callers cannot tell "missing" from "unreadable".
     */
    public static byte[] readFromDirectory(boolean prodEnv, String region) {
        Logger.d2(TAG, "readFromDirectory:");
        try {
            File certFile = getCertFile(prodEnv, region);
            if(certFile.exists()){
                return FileUtils.readFileToByteArray(certFile);
            }
		} catch (IOException ex) {
			Logger.log(Log.DEBUG, TAG, "readFromDirectory: Exception reading from directory: ", ex);
		}
		return null;
	}
	
	public static synchronized void deleteClientCert(boolean prodEnv, String regionName){
		Logger.d2(TAG, "deleteClientCertFromDevice");

		// On legacy Android a failed file delete is only logged, and the storage-map and cache
		// cleanup below still runs.
		if(DeviceStorageUtil.isLegacyAndroid()){
            try {
				File cert = getCertFile(prodEnv, regionName);
				boolean deleted = cert.delete();
				if(!deleted){
					Logger.e2(TAG, "failed to delete certificate");
				}
            } catch (IOException ex) {
                Logger.log(Log.ERROR, TAG, "failed to delete certificate: ", ex);
            }
        }


		Type stringStringMap = new TypeToken<HashMap<String, String>>(){}.getType();
		DeviceStorageUtil storage = DeviceStorageUtil.getInstance();
		HashMap<String, String> serialNumberMap = storage.get(CERT_SERIAL_NUMBERS_KEY, stringStringMap);
		if(serialNumberMap != null){
			String key = (prodEnv ? "PROD_" : "NON_PROD_") + regionName;
			serialNumberMap.remove(key);
		}
		// The map is written back even when the entry was already missing.
		storage.put(CERT_SERIAL_NUMBERS_KEY, serialNumberMap, true);
        if(prodEnv){
            if(prodCertificates != null){
                // Putting null makes getCertInfo create a fresh empty CertInfo next time, so no
                // stale keystore survives the delete.
                prodCertificates.put(regionName, null);
            }
        } else{
            if(nonProdCertificates != null){
                nonProdCertificates.put(regionName, null);
            }
        }
        //client cert deleted thus need to invalidate the cookie
		((IonAuthnApplication) IonApplication.instance).clearSessionCookie();
	}

    /**
     * Deletes depth-first because File.delete only removes empty directories; a child that fails
     * to delete makes its parent's delete fail without any report.
     */
    public static void deleteRecursively(File aFile){
        if(aFile.exists()) {
            if(aFile.isDirectory()){
                File[] contents = aFile.listFiles();
                // listFiles returns null on an I/O error, and requireNonNull turns that into a
                // NullPointerException rather than silently skipping the folder.
                Objects.requireNonNull(contents);
                for(File item : contents) {
                    if(item.isDirectory()) {
                        deleteRecursively(item);
                    }
                    else {
                        //noinspection ResultOfMethodCallIgnored
                        item.delete();
                    }
                }
            }
            //noinspection ResultOfMethodCallIgnored
            aFile.delete();
        }
    }

	/**
	* @return the client certificate is present on the device.
	* @param prodEnv environment
	* @param region region
	*/
	public static boolean hasClientCert(boolean prodEnv, String region) {
		// On legacy Android this fully loads and decrypts the certificate (which also caches it),
		// treating any security failure as "no certificate"; elsewhere it only checks that a map
		// entry exists without parsing it.
		if(DeviceStorageUtil.isLegacyAndroid()){
            Logger.d2(TAG, "hasClientCert");
            if(region == null){
                return false;
            }
            KeyStore keystore = null;
            try {
                keystore = getClientCertificate(prodEnv, region);
            } catch (GeneralSecurityException ignored) {
            }
            return keystore != null;
        } else{
            Type stringStringMap = new TypeToken<HashMap<String, String>>(){}.getType();
            HashMap<String, String> serialNumberMap = DeviceStorageUtil.getInstance().get(CERT_SERIAL_NUMBERS_KEY, stringStringMap);
            String serialNumber =  null;
            if(serialNumberMap != null){
                serialNumber = serialNumberMap.get((prodEnv ? "PROD_" : "NON_PROD_") + region);
            }
            return serialNumber != null;
        }
    }

	/**
	 * @return true if there is a client cert for any region, false otherwise.
	 */
	public static boolean hasAnyClientCerts() {
		if(DeviceStorageUtil.isLegacyAndroid()){
            Logger.d2(TAG, "hasAnyClientCerts");

            //Get the SDCard and check if it's available
            try {
                SDCardUtil.ensureExternalStorageMounted(R.string.sd_card_not_available);
            } catch (IOException e) {
                Logger.e2(TAG, "Exception checking SDCardMounted: " + e.getMessage());
                return false;
            }

            File root = SDCardUtil.getStorageDirectory();
            if(root.exists()){
                File assets = new File(root, "/v2");
                if(assets.exists()){
                    File prod = new File(assets, "/prod");
                    if(prod.exists()){
                        // Only subdirectories are listed, matching the per-region folder layout
                        // that getCertFile creates.
                        File[] prodRegions = prod.listFiles(File::isDirectory);
                        if(prodRegions != null){
                            for(File region : prodRegions){
                                File clientCert = new File(region, "/clientcert.p12");
                                if(clientCert.exists()){
                                    return true;
                                }
                            }
                        }
                    }
                    File nonprod = new File(assets, "/nonprod");
                    if(nonprod.exists()){
                        File[] nonprodRegions = nonprod.listFiles(File::isDirectory);
                        if(nonprodRegions != null){
                            for(File region : nonprodRegions){
                                File clientCert = new File(region, "/clientcert.p12");
                                if(clientCert.exists()){
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }
		Type stringStringMap = new TypeToken<HashMap<String, String>>(){}.getType();
		HashMap<String, String> serialNumberMap = DeviceStorageUtil.getInstance().get(CERT_SERIAL_NUMBERS_KEY, stringStringMap);
		// An existing but empty map, for example after deleting every region, counts as no
		// certificates.
		return serialNumberMap != null && !serialNumberMap.isEmpty();
    }

    @SuppressLint("TrulyRandom")
    public static synchronized KeyStore getClientCertificate(boolean prodEnv, String regionName) throws GeneralSecurityException {
        Logger.d2(TAG, "getClientCertificate");

        // getCertInfo never returns null, so the cache entry can be filled in place by
        // loadCertificate.
        CertInfo cert = getCertInfo(prodEnv, regionName);
        if (cert.keyStore == null) {
            if(DeviceStorageUtil.isLegacyAndroid()){
                Logger.d2(TAG, "No certificate cached in memory. Trying disk.");
                byte[] encoded = readFromDirectory(prodEnv, regionName);
                // A missing or unreadable file leaves keyStore null and the method returns null
                // instead of throwing.
                if( encoded != null ) {

                    try {
                        byte[] encodedCertDec;
                        char[] pass = (SALT_KEY + PASSWORD_PARAM).toCharArray();
                        Encryption encryption = new Encryption(pass);
                        // Decryption yields the Base64 text saved by saveClientCertificate, which
                        // loadCertificate then decodes.
                        encodedCertDec = encryption.decrypt(encoded);
                        loadCertificate(encodedCertDec, cert);
                    } catch (EncryptionException e) {
                        Logger.log(Log.ERROR, TAG, "Exception while decrypting data in CertificateUtils:getClientCertificate()", e);

                        throw new GeneralSecurityException("CertificateUtils:getClientCertificate()", e);
                    }
                }
            }
            else{
                Type stringStringMap = new TypeToken<HashMap<String, String>>() {
                }.getType();
                HashMap<String, String> serialNumberMap = DeviceStorageUtil.getInstance().get(CERT_SERIAL_NUMBERS_KEY, stringStringMap);
                if (serialNumberMap != null) {
                    String encodedCert = serialNumberMap.get((prodEnv ? "PROD_" : "NON_PROD_") + regionName);
                    if (encodedCert != null) {
                        // The stored value is the Base64 text itself, so its bytes go straight to
                        // loadCertificate with no decryption step.
                        loadCertificate(encodedCert.getBytes(), cert);
                    }
                }
            }
        }
        // Returns null when no certificate is stored; a stored but corrupt certificate throws
        // instead.
        return cert.keyStore;
    }

    /**
     * Returns null for a null region, a missing certificate or any security failure, so callers
     * must handle null rather than catch exceptions.
     */
    public static synchronized SSLSocketFactory getSSLSocketFactory(boolean prodEnv, String regionName) {
        Logger.d2(TAG, "getSSLSocketFactory");
        if(regionName != null) {
            KeyStore keystore;
            try {
                keystore = getClientCertificate(prodEnv, regionName);
                if (keystore != null) {
                    String pass = getKeyStorePassword();
                    javax.net.ssl.KeyManagerFactory kmf = javax.net.ssl.KeyManagerFactory.getInstance(javax.net.ssl.KeyManagerFactory.getDefaultAlgorithm());
                    // The key manager must be given the same password that unlocked the key entry
                    // in loadCertificate, or init fails.
                    kmf.init(keystore, pass.toCharArray());
                    SSLContext context = SSLContext.getInstance("TLS");
                    // Passing null trust managers and null randomness makes the context use the
                    // platform defaults, so only the client side is customized here.
                    context.init(kmf.getKeyManagers(), null, null);

                    Logger.d2(TAG, "getSSLSocketFactory returning client cert backed socket factory");

                    return context.getSocketFactory();
                }
            } catch (GeneralSecurityException exc) {
                Logger.e2(TAG, "Exception getting certificate: " + exc.getMessage());
            }

        }
        Logger.d2(TAG, "getSSLSocketFactory return null");
        return null;
	}
	
	public static synchronized String getCertificateSerialNumber(boolean prodEnv, String regionName){
		Logger.d2(TAG, "getCertificateSerialNumber");
        CertInfo cert = getCertInfo(prodEnv, regionName);
        // The serial is cached in CertInfo, so the keystore is loaded and parsed only on the first
        // call after a save, delete or clearCache.
        if (cert.serialNumber == null) {
            try {
                cert.keyStore = getClientCertificate(prodEnv, regionName);

                if (cert.keyStore != null) {
                    X509Certificate x = (X509Certificate) cert.keyStore.getCertificate("ixravio certificate");
                    if (x != null) {
                        // Formats the serial as lowercase hexadecimal without leading zeros, e.g.
                        // serial 255 becomes "ff".
                        cert.serialNumber = x.getSerialNumber().toString(16);
                    }
                }
            } catch (GeneralSecurityException ex) {
                Logger.log(Log.ERROR, TAG, "Error reading client cert", ex);
            }
        }

        return cert.serialNumber;
	}
    /**
     * Returns the stored certificate text: decrypted file contents on legacy Android, otherwise
     * the map value; null if nothing is stored or decryption fails.
     */
    public static synchronized String getStoredSerialNumber(boolean prodEnv, String regionName){
        String serialNumber = null;
        if(DeviceStorageUtil.isLegacyAndroid()) {
            byte[] encoded = readFromDirectory(prodEnv, regionName);
            if (encoded != null) {
                try {
                    byte[] encodedCertDec;
                    char[] pass = (SALT_KEY + PASSWORD_PARAM).toCharArray();
                    Encryption encryption = new Encryption(pass);
                    encodedCertDec = encryption.decrypt(encoded);
                    serialNumber = new String(encodedCertDec);
                } catch (EncryptionException e) {
                    Logger.log(Log.ERROR, TAG, "Exception while decrypting data in CertificateUtils:getClientCertificate()", e);
                }
            }
        }else{
            Type stringStringMap = new TypeToken<HashMap<String, String>>(){}.getType();
            HashMap<String, String> serialNumberMap = DeviceStorageUtil.getInstance().get(CERT_SERIAL_NUMBERS_KEY, stringStringMap);
            if(serialNumberMap != null){
                serialNumber = serialNumberMap.get((prodEnv ? "PROD_" : "NON_PROD_") + regionName);
            }
        }

        return serialNumber;
    }

    /**
     * Reads from a caller-supplied DeviceStorageMap instead of the shared DeviceStorageUtil
     * instance, using the same prefixed key.
     */
    public static String getSerialNumberFromStorageMap(boolean prodEnv, String regionName, DeviceStorageMap storageMap){
        HashMap<String, String> serialNumberMap = storageMap == null ? null : getCertMapFromStorageMap(storageMap);
        return serialNumberMap == null ? null : serialNumberMap.get((prodEnv ? "PROD_" : "NON_PROD_") + regionName);
    }

    @SuppressWarnings("unchecked")
    private static HashMap<String, String> getCertMapFromStorageMap(DeviceStorageMap storageMap){
        Type stringStringMap = new TypeToken<HashMap<String, String>>(){}.getType();
        HashMap<String, String> result = null;
        try {
            String json = storageMap.get(CERT_SERIAL_NUMBERS_KEY);
            if(json != null) {
                // Parses the raw JSON string directly; malformed JSON is logged and yields null
                // instead of throwing.
                result = new Gson().fromJson(json, stringStringMap);
            }
        } catch (JsonSyntaxException e) {
            Logger.d2(TAG, "Device Storage json error for key " + e.getMessage());
        }

        return result;
    }

    /**
     * Returns a one-entry map under the prefixed key, whose value may be null if that region has
     * no entry; if no map is stored at all the result is empty.
     */
    public static HashMap<String, String> getSerialNumberEntry(boolean prodEnv, String regionName){
        Type stringStringMap = new TypeToken<HashMap<String, String>>(){}.getType();
        HashMap<String, String> result = new HashMap();
        HashMap<String, String> serialNumberMap = DeviceStorageUtil.getInstance().get(CERT_SERIAL_NUMBERS_KEY, stringStringMap);
        if(serialNumberMap != null){
            String serialNumber = serialNumberMap.get((prodEnv ? "PROD_" : "NON_PROD_") + regionName);
            result.put((prodEnv ? "PROD_" : "NON_PROD_") + regionName, serialNumber);
        }
        return result;
    }

	/**
	 * The same value unlocks the PKCS12 store in loadCertificate and initializes the key manager
	 * in getSSLSocketFactory.
	 */
	public static String getKeyStorePassword(){
        return MessageBuilder.build("50441722270045013174457" + "184978507", 9, "").toString();
    }

	/**
	 * Only empties the maps and keeps the map objects, so the next lookup rebuilds entries through
	 * getCertInfo and reloads from storage.
	 */
	public static void clearCache(){
        //Remove certificates from cache
        if(prodCertificates != null){
            prodCertificates.clear();
        }
        if(nonProdCertificates != null){
            nonProdCertificates.clear();
        }
    }

    /**
     * Creates the environment's map and the region's entry on demand, so callers always get an
     * entry they can fill in place; a null region is an ordinary key.
     */
    public static CertInfo getCertInfo(boolean prodEnv, String regionName) {
        CertInfo cert;
        if (prodEnv) {
            if (prodCertificates == null) {
                prodCertificates = new HashMap<>();
            }
            cert = prodCertificates.get(regionName);
            if (cert == null) {
                cert = new CertInfo();
                prodCertificates.put(regionName, cert);
            }
        } else {
            if (nonProdCertificates == null) {
                nonProdCertificates = new HashMap<>();
            }
            cert = nonProdCertificates.get(regionName);
            if (cert == null) {
                cert = new CertInfo();
                nonProdCertificates.put(regionName, cert);
            }
        }
        return cert;
    }
}
