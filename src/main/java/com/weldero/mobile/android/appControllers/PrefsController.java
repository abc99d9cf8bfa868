/*
 * Stores app settings in one private SharedPreferences file named "ClientPreferences", through
 * typed getters and setters that do nothing or fall back to a default until init has run. Keys
 * whose name contains "encrypted" go through an RSA key pair kept in the Android Keystore:
 * setPrefString encrypts with the public key and stores Base64 text, and getPrefString decodes it
 * and decrypts with the private key. init must run before use, since it opens the preference file
 * and also loads or creates the key pair. During a wipe, clearAllPrefs clears the file and
 * removeEncryptionKeys deletes the key pair.
 */
package com.weldero.mobile.android.appControllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.security.auth.x500.X500Principal;

import org.json.JSONArray;
import org.json.JSONException;

public class PrefsController {

	//member variables
	private static final String TAG = "PrefsController";

	/**
	 * Key names used across the app; kPrefPassword and kPrefOfflinePIN contain "encrypted", so
	 * values under them are stored encrypted, while the other keys here are stored as plain text.
	 */
	public static final String kPrefClientId = "ClientID";
	public static final String kPrefUsername = "Username";
	public static final String kPrefPassword = "encryptedPass";
	public static final String kPrefOfflinePIN = "encryptedPIN";
	public static final String kPrefNotFirstLogin = "NotFirstLogin";
	public static final String kPrefAlertOnOfflineChange = "alertOnOffline";
	public static final String kPrefCanLoginOffline = "canLoginOffline";
	public static final String kPrefCanStorePassword = "canStorePassword";
	public static final String kPrefLastNotify = "LastNotify";
	public static final String kPrefGcmToken = "GcmToken";
	public static final String kPref2FactorCookie = "2factorCookie";
	public static final String kPrefDebugLogging = "debugLogging";
	public static final String kPrefInstalledApps = "installedApps";
	public static final String kPrefHasRunList = "appsHasRunList";
    public static final String kPrefDidRemoteWipe = "didRemoteWipe";
	public static final String kPrefFirstName = "firstName";
	public static final String kPrefRefreshToken = "refreshToken";
	public static final String kPrefGCMSeqNoList = "GCMSeqNoList";
	public static final String kPrefCache = "CACHE";
	public static final String kPrefApiVersion = "apiVersion";
	public static final String kPrefVersionCode = "versionCode";
	public static final String kPrefPasswordExpiry = "passwordExpiry";
	public static final String kPrefServerAddress = "ServerAddress";
	public static final String kPrefStartScreen = "startScreen";
	public static final String kPrefStartScreenLibrary = "library";
	public static final String kPrefStartScreenActivity = "activity";

	/**
	 * Null until init runs; every public accessor except getEncryptedPrefString checks it and
	 * returns a default or skips the write while it is null.
	 */
	private SharedPreferences mPreferences = null;

	/**
	 * Loaded or generated by init and cleared by removeEncryptionKeys; while these are null,
	 * encryptString and decryptString both return null.
	 */
	private PublicKey mPublicKey = null;
	private PrivateKey mPrivateKey = null;

	/**
	 * Keystore alias under which the pair persists across app restarts, so the same keys decrypt
	 * values written in earlier runs.
	 */
	private static final String mKeyAlias = "AWClientPrefsKey";
	/**
	 * volatile lets the double-checked lock in getInstance publish the fully built object, so at
	 * most one instance is created even under concurrent first calls.
	 */
	private static volatile PrefsController mInstance;

	private PrefsController() {
	}

	public static PrefsController getInstance() {
		if (mInstance == null) {
			synchronized (PrefsController.class) {
				if (mInstance == null) {
					mInstance = new PrefsController();
				}
			}
		}
		return mInstance;
	}

	public void init(AWContainerApp context) {
		mPreferences = context.getSharedPreferences("ClientPreferences", Context.MODE_PRIVATE);

		try {
			// load(null) opens the keystore without a password, so containsAlias can tell whether
			// a pair was made on an earlier run.
			KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
			keyStore.load(null);
			if(!keyStore.containsAlias(mKeyAlias)) {
				// Create new keys
				Calendar start = Calendar.getInstance();
				Calendar end = Calendar.getInstance();
				// The self-signed certificate is valid from now for ten years.
				end.add(Calendar.YEAR, 10);
				KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(AWContainerApp.Application)
						.setAlias(mKeyAlias)
						.setSubject(new X500Principal("CN=AWClientPrefsKey, O=Android Authority"))
						.setSerialNumber(BigInteger.ONE)
						.setStartDate(start.getTime())
						.setEndDate(end.getTime())
						.build();
				// Generating through the "AndroidKeyStore" provider stores the pair under
				// mKeyAlias, so later init calls take the else branch.
				KeyPairGenerator kpGenerator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
				kpGenerator.initialize(spec);
				KeyPair keyPair = kpGenerator.generateKeyPair();
				mPrivateKey = keyPair.getPrivate();
				mPublicKey = keyPair.getPublic();
			} else {
				// Use existing keys
				KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(mKeyAlias, null);
				mPublicKey = privateKeyEntry.getCertificate().getPublicKey();
				mPrivateKey = privateKeyEntry.getPrivateKey();
			}
		} catch (Exception e) {
			// A keystore failure leaves both keys null. Encrypted prefs then read back as null
			// whenever a stored value exists, and encrypted writes are dropped, while plain prefs
			// keep working.
			DebugLog.d(TAG, "Loading key store", e);
		}
	}

	public boolean hasPref (String key) {
		if (mPreferences != null) {
			return mPreferences.contains(key);
		}
		return false;
    }

    public String getPrefString(String key, String defaultValue) {
        if (mPreferences != null) {
			// Returns null, not defaultValue, before init. Example: getPrefString(kPrefPassword,
			// "") reads "encryptedPass", sees "encrypted" in the name and decrypts, while
			// getPrefString(kPrefUsername, "") returns the stored text as is.
			return key.contains("encrypted") ? getAndDecryptString(key, defaultValue) : mPreferences.getString(key, defaultValue);
        }
        return null;
    }

	public String getEncryptedPrefString(String key, String defaultValue) {
		// Unlike getPrefString, this does no decryption: it returns the stored Base64 ciphertext,
		// or defaultValue when the key is absent. It also reads mPreferences without a null check,
		// so init must have run.
		String value = mPreferences.getString(key, defaultValue);
		return defaultValue.equals(value) ? defaultValue : value;
	}

	private String getAndDecryptString(String key, String defaultValue) {
		String encryptedString = mPreferences.getString(key, defaultValue);
		// A stored value equal to defaultValue, including the absent-key case, is returned without
		// an attempt to decrypt it.
		if (!defaultValue.equals(encryptedString)) {
			return decryptString(encryptedString);
		}
		return defaultValue;
	}

	/**
	 * Uses the private key to decrypt a Base64 encoded value
	 */
	private String decryptString(String data) {
		if (mPrivateKey != null) {
			try {
				Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
				cipher.init(Cipher.DECRYPT_MODE, mPrivateKey);
				// The Base64 text is decoded to RSA ciphertext and read back one decrypted byte at
				// a time into a list, then copied into an array for UTF-8 decoding.
				CipherInputStream cipherInputStream = new CipherInputStream(new ByteArrayInputStream(Base64.decode(data, Base64.DEFAULT)), cipher);
				ArrayList<Byte> values = new ArrayList<>();
				int nextByte;
				while ((nextByte = cipherInputStream.read()) != -1) {
					values.add((byte) nextByte);
				}

				byte[] bytes = new byte[values.size()];
				for (int i = 0; i < bytes.length; i++) {
					bytes[i] = values.get(i);
				}

				return new String(bytes, 0, bytes.length, "UTF-8");
			} catch (Exception e) {
				// Bad Base64, a wrong key or corrupt data all end here, and the method returns
				// null.
				DebugLog.d(TAG, "RSADecrypt pref", e);
			}
		}
		return null;
	}

    public void setPrefString(String key, String value) {
        if (mPreferences != null) {
			// Uses the same "encrypted" substring rule as getPrefString, so a key must be written
			// and read through these two methods for the round trip to match.
			if (key.contains("encrypted")) {
				setAndEncryptPrefString(key, value);
			} else {
				SharedPreferences.Editor editor = mPreferences.edit();
				editor.putString(key, value);
				editor.apply();
			}
        }
    }

	private void setAndEncryptPrefString(String key, String value) {
		String encryptedString = encryptString(value);
		// When encryption fails the write is skipped, so any earlier value under the key stays in
		// place.
		if (encryptedString != null) {
			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putString(key, encryptedString);
			editor.apply();
		}
	}

	/**
	 * Uses public key to encrypt the value and returns it Base64 encoded
	 */
	public String encryptString(String data) {
		String encryptedData = null;
		if (mPublicKey != null) {
			try {
				// Uses the "AndroidOpenSSL" provider with PKCS#1 padding, which decryptString's
				// cipher must match to read the value back.
				Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
				cipher.init(Cipher.ENCRYPT_MODE, mPublicKey);
				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				// Closing the stream in try-with-resources finishes the cipher and flushes the
				// final block into byteArrayOutputStream before toByteArray runs.
				try (CipherOutputStream cipherOutputStream = new CipherOutputStream(
						byteArrayOutputStream, cipher)) {
					cipherOutputStream.write(data.getBytes("UTF-8"));
				}
				byte[] bytes = byteArrayOutputStream.toByteArray();
				encryptedData = Base64.encodeToString(bytes, Base64.DEFAULT);
			} catch (Exception e) {
				DebugLog.d(TAG, "RSAEncrypt pref", e);
			}
		}
		return encryptedData;
	}

	public boolean getPrefBoolean(String key, boolean defaultValue) {
		if (mPreferences != null) {
			return mPreferences.getBoolean(key, defaultValue);
		} else {
			return defaultValue;
		}
	}

	public void setPrefBoolean(String key, boolean value) {
        if (mPreferences != null) {
			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putBoolean(key, value);
			editor.apply();
        }
	}

	public long getPrefLong(String key, long defaultValue) {
		if (mPreferences != null) {
			return mPreferences.getLong(key, defaultValue);
		} else {
			return defaultValue;
		}
	}

	public void setPrefLong(String key, long value) {
		if (mPreferences != null) {
			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putLong(key, value);
			editor.apply();
		}
	}

    public void clearPref(String key) {
        // A key that is absent causes no edit at all.
        if (mPreferences != null && mPreferences.contains(key)) {
			SharedPreferences.Editor editor = mPreferences.edit();
			editor.remove(key);
			editor.apply();
        }
    }

    public void clearAllPrefs() {
        if (mPreferences != null) {
			SharedPreferences.Editor editor = mPreferences.edit();
			// Removes every key, including the encrypted ones, but leaves the keystore entry,
			// which removeEncryptionKeys deletes separately.
			editor.clear();
			editor.apply();
        }
    }

    public void removeEncryptionKeys() {
        try {
			// The fields are cleared before the keystore is touched, so encryption stops in this
			// process even if deleting the entry throws. Encrypted writes are then dropped until
			// init runs again and makes a new pair.
			mPrivateKey = null;
			mPublicKey = null;
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            keyStore.deleteEntry(mKeyAlias);
        } catch(Exception e) {
            DebugLog.d(TAG, "Clear keystore.", e);
        }
    }

	public JSONArray  getPrefJSONArray(String key, JSONArray defaultValue) {
		if (mPreferences != null) {
			// An absent key parses as "[]", giving an empty array; defaultValue is returned only
			// before init or when the stored text is not valid JSON.
			String jsonStr = mPreferences.getString(key, "[]");
			try {
				return new JSONArray(jsonStr);
			} catch (JSONException e) {
				DebugLog.d(TAG, e.getLocalizedMessage());
			}
		}

		return defaultValue;
	}

	public void setPrefJSONArray(String key, JSONArray value) {
		if (mPreferences != null) {
			SharedPreferences.Editor editor = mPreferences.edit();
			// Stored as its JSON text, which getPrefJSONArray parses back.
			editor.putString(key, value.toString());
			editor.apply();
		}
	}

}
