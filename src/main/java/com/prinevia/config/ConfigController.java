/*
 * Holds the SDK's configuration and license state in static fields and fills them from JSON that
 * arrives by several routes. initConfig reads an encrypted bundled asset, or an encrypted copy
 * saved earlier, or a plain JSON file, and each route ends in applyConfig. setLicenseKey decrypts
 * a Base64 license key through parseLicenseKey and then stores the key text in the "configuration"
 * shared preferences. The decrypted key holds either JSON or a dot-separated token whose middle
 * part is JSON. The static fields are read and written with no synchronization, so the last caller
 * to write a field wins.
 */
package com.prinevia.config;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.prinevia.GenericJwt;
import com.prinevia.LicenseException;
import com.prinevia.zdetection.R;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zips.ZIAPInterface;
import com.prinevia.zlog.ZLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigController {
   public static java.lang.String username;
   public static java.lang.String password;
   public static java.lang.String ignoreLoginBefore;
   public static java.lang.String acceptor;
   public static java.lang.String tenantId;
   public static java.lang.String mdmId;
   public static boolean licensed;
   /**
    * Hex string with a "0x" prefix that isFeatureEnabled reads as a bit mask.
    */
   public static java.lang.String entitlements;
   public static java.lang.String licenseJWT;
   public static boolean force;
   public static java.lang.String activationId;
   public static java.lang.String deviceId;
   public static int appId;

   /**
    * Mode 0 is MODE_PRIVATE, and apply() writes in the background. An empty string stands for "no
    * key", both for getLicenseKey's default and for readSavedLicenseKey's check.
    */
   public static void saveLicenseKey(Context context, String licenseKey) {
      context.getSharedPreferences("configuration", 0).edit().putString("license", licenseKey).apply();
   }

   /**
    * Reads the stream as unencrypted JSON in the platform default charset. Any read or parse
    * failure returns false, and the finally block closes the stream in every case.
    */
   public static boolean loadConfigStream(Context context, InputStream stream) {
      try {
         byte[] data = readStream(stream);
         JSONObject config = new JSONObject(new String(data));
         return applyConfig(context, config);
      } catch (Exception e) {
         return false;
      } finally {
         try {
            stream.close();
         } catch (Exception e) {
         }
      }
   }

   /**
    * Keys read with optString(key, null) overwrite their field with null when absent, so a config
    * without "user" clears username. acceptor changes only when its key is present and non-empty.
    * A null config throws inside the try and returns false.
    */
   public static boolean applyConfig(Context context, JSONObject config) {
      try {
         username = config.optString("user", null);
         password = config.optString("pass", null);

         if (!TextUtils.isEmpty(config.optString("acceptor", null))) {
            setAcceptor(config.optString("acceptor", null));
         }

         appId = config.optInt("appid", 0);
         activationId = config.optString("activation_id", null);
         // getTenantId runs before setTenantId, so a missing "tenant_id" keeps the current value,
         // or falls back to the resource, or to "" when context is null.
         setTenantId(config.optString("tenant_id", getTenantId(context)));
         ignoreLoginBefore = config.optString("ignore_login_before", null);
         entitlements = config.optString("entitlements", null);
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * Makes at most two decode and decrypt attempts. The key is Base64 text whose decoded form
    * skips bytes 0–7, takes bytes 8–15 as the PBE salt and holds ciphertext from byte 16 on. The
    * passphrase comes from native code, and returning true means applyConfig accepted the
    * decrypted JSON.
    */
   public static boolean parseLicenseKey(byte[] licenseKey) throws JSONException {
      int loopIndex = 0;
      // First attempt decodes URL-safe Base64, the retry uses the default flags
      int base64Flags = 8;
      int attempts = 0;
      byte[] decrypted = null;

      // Every exception in the try, including the LicenseException for a short key, is logged and
      // switches to default Base64 flags. As a result, two failures of any kind end in
      // LICENSE_KEY_TOO_SMALL.
      do {
         try {
            String pass = ZIAPInterface.getConfigValueFromNative("ConfigController");
            byte[] decoded = Base64.decode(licenseKey, base64Flags);
            if (decoded.length < 8) {
               licensed = false;
               throw new LicenseException(LicenseException.ErrorCode.LICENSE_KEY_TOO_SMALL);
            }

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", "BC");
            byte[] salt = new byte[8];
            // A decoded key of 8 to 15 bytes makes this copy throw, and the catch treats that like
            // any other failed attempt.
            System.arraycopy(decoded, 8, salt, 0, 8);
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBEWITHMD5AND256BITAES-CBC-OPENSSL", "BC");
            PBEKeySpec spec = new PBEKeySpec(pass.toCharArray(), salt, 100);
            SecretKey key = factory.generateSecret(spec);
            // 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, key);
            decrypted = cipher.doFinal(decoded, 16, decoded.length - 16);
         } catch (Exception e) {
            ZLog.e("parseLicenseKey: exception=" + e.getMessage());
            base64Flags = 0;
         }

         ++attempts;
      } while(null == decrypted && attempts < 2);

      if (null == decrypted) {
         throw new LicenseException(LicenseException.ErrorCode.LICENSE_KEY_TOO_SMALL);
      } else {
         String content = new String(decrypted);
         // Reset here so licenseJWT is non-null only when the content was a token.
         licenseJWT = null;

         JSONObject config;
         try{
            config = new JSONObject(content);
         } catch (JSONException e) {
            // Not plain JSON: treat the content as a JWT and read its payload
            String[] parts = content.split("\\.");
            boolean isJwt;
            if (parts.length == 3) {
               isJwt = true;
            } else {
               isJwt = false;
               parts = null;
            }

            if (!isJwt) {
               throw new LicenseException(LicenseException.ErrorCode.LICENSE_KEY_INVALID_JWT);
            }

            content = null;
            if (parts != null && parts.length == 3) {
               // The payload is decoded with default flags, unlike the key's first URL-safe
               // attempt. A payload that is not JSON throws JSONException out of this method.
               content = new String(Base64.decode(parts[1], 0));
            }

            config = new JSONObject(content);
            // Keeps the original encrypted key text, not the decrypted token.
            licenseJWT = new String(licenseKey);
         }

         // The null context means a missing "tenant_id" with no current tenantId sets it to ""
         // rather than the resource value. licensed is set to false on success here, and
         // setLicenseKey(byte[], boolean) sets it to true afterwards.
         boolean applied = applyConfig(null, config);
         if (applied) {
            licensed = false;
         } else {
            EntitlementFeature[] features = EntitlementFeature.values();
            int count = features.length;

            for(; loopIndex < count; ++loopIndex) {
               EntitlementFeature feature = features[loopIndex];
               feature.name();
               Objects.toString(feature.idx);
               isFeatureEnabled(feature);
            }
         }

         return applied;
      }
   }

   /**
    * Reads to end of stream in 4 KB chunks and leaves closing to the caller.
    */
   public static byte[] readStream(InputStream stream) throws IOException {
      byte[] buf = new byte[4096];
      ByteArrayOutputStream baos = new ByteArrayOutputStream();

      while (true) {
         int count = stream.read(buf);
         if (count < 0) {
            return baos.toByteArray();
         }

         baos.write(buf, 0, count);
      }
   }

   /**
    * Uses the same layout and cipher as parseLicenseKey, but on raw bytes without Base64 and with
    * a passphrase fixed in code. The stream is closed whatever happens.
    */
   public static boolean loadBuiltInConfig(Context context, InputStream stream) {
      try {
         byte[] data = readStream(stream);
         Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", "BC");
         byte[] salt = new byte[8];
         System.arraycopy(data, 8, salt, 0, 8);
         SecretKeyFactory factory = SecretKeyFactory.getInstance("PBEWITHMD5AND256BITAES-CBC-OPENSSL", "BC");
         PBEKeySpec spec = new PBEKeySpec("Vcnh7qCkGuWQZ99g".toCharArray(), salt, 100);
         SecretKey key = factory.generateSecret(spec);
         cipher.init(2, key);
         byte[] doFinal = cipher.doFinal(data, 16, data.length - 16);
         JSONObject json = new JSONObject(new String(doFinal));
         return applyConfig(context, json);
      } catch (Exception e) {
         return false;
      } finally {
         try {
            stream.close();
         } catch (Exception e) {
         }
      }
   }

   /**
    * Leaves username, password and entitlements as they are.
    */
   public static void clearLicenseKey(Context context) {
      licensed = false;
      setTenantId("");
      setAcceptor("");
      saveLicenseKey(context, "");
      licenseJWT = null;
   }

   public static String getAcceptor() {
      return acceptor;
   }

   public static String getLicenseJWT() {
      return licenseJWT;
   }

   public static String getLicenseKey(Context context) {
      return context.getSharedPreferences("configuration", 0).getString("license", "");
   }

   /**
    * Order: a non-empty field, then the resource when context is given, else "".
    */
   public static String getTenantId(Context context) {
      if (tenantId != null && !TextUtils.isEmpty(tenantId)) {
         return tenantId;
      } else {
         if (context != null) {
            return context.getString(R.string.tenant_id);
         }

         return "";
      }
   }

   public static boolean hasLicense() {
      return licensed;
   }

   public static boolean hasLogin() {
      // && binds tighter than ||, so this is true when both user and pass are non-empty, or when
      // activationId is non-null, even if it is empty.
      return !TextUtils.isEmpty(username) && !TextUtils.isEmpty(password) || activationId != null;
   }

   public static void initConfig(Context context) {
      boolean didReadConfig;

      try {
         // Succeeds only if the asset is listed under "zdetection" and also decrypts and applies.
         didReadConfig = Arrays.asList(context.getAssets().list("zdetection")).contains("config.json")
               && loadBuiltInConfig(context, context.getAssets().open("zdetection/config.json"));
      } catch (Exception e) {
         didReadConfig = false;
      }

      if (didReadConfig) {
         // Keep a copy of the bundled configuration in the app's files directory
         try {
            // Copies the still-encrypted bytes, which is why the fallback below reads the copy
            // with loadBuiltInConfig.
            InputStream in = context.getAssets().open("zdetection/config.json");
            FileOutputStream out = context.openFileOutput("zdetection_config.json", 0);
            try {
               byte[] buf = new byte[4096];
               while (true) {
                  int count = in.read(buf);
                  if (count == -1) {
                     break;
                  }
                  out.write(buf, 0, count);
               }
            } catch (Exception e) {
            } finally {
               try {
                  in.close();
               } catch (Exception e) {
               }
               try {
                  out.close();
               } catch (Exception e) {
               }
            }
         } catch (Exception e) {
         }
      } else {
         try {
            // Fallback order: the encrypted copy first, then a plain "config.json" read as
            // unencrypted JSON.
            File savedConfig = context.getFileStreamPath("zdetection_config.json");
            if (savedConfig.exists() && loadBuiltInConfig(context, new FileInputStream(savedConfig))) {
               didReadConfig = true;
            } else {
               File plainConfig = context.getFileStreamPath("config.json");
               if (plainConfig.exists() && loadConfigStream(context, new FileInputStream(plainConfig))) {
                  didReadConfig = true;
               }
            }
         } catch (Exception e) {
            // An exception here skips the log below.
            return;
         }
      }

      try {
         ZLog.i("Config file", "didReadConfig", "" + didReadConfig);
      } catch (Exception e) {
      }
   }

   public static boolean isFeatureEnabled(EntitlementFeature entitlementFeature){
      return isFeatureEnabled(entitlementFeature.idx);
   }

   /**
    * Parses the text after "0x" as hex and tests whether it shares any bit with the argument. For
    * example, entitlements "0x5" with bits 4 gives 5 AND 4 = 4, so enabled; with bits 2 it gives
    * 0, so disabled. An uppercase "0X" prefix returns false, and a non-hex remainder throws
    * NumberFormatException.
    */
   public static boolean isFeatureEnabled(BigInteger entitlementBits) {
      boolean enabled = false;
      if (entitlements == null || !entitlements.startsWith("0x")) {
         return false;
      } else {
         BigInteger feature = new BigInteger(entitlements.substring(2, entitlements.length()), 16);
         StringBuilder builder = new StringBuilder();
         builder.append(feature.toString(16));
         builder.append(", ");
         builder.append(entitlementBits.toString(16));

         if (feature.and(entitlementBits).compareTo(BigInteger.ZERO) != 0) {
            enabled = true;
         }

         return enabled;
      }
   }

   public static boolean isForce() {
      return force;
   }

   /**
    * Any parse failure returns false. Unlike setLicenseKey, it neither sets licensed to true nor
    * passes entitlements to ZDetectionInternal.
    */
   public static boolean readSavedLicenseKey(Context context) {
      String savedLicenseKey = getLicenseKey(context);
      byte[] keyBytes = null;
      if (!TextUtils.isEmpty(savedLicenseKey)) {
         try {
            keyBytes = savedLicenseKey.getBytes();
            return parseLicenseKey(keyBytes);
         } catch (Exception e) {
            //do nothing
         }
      }

      return false;
   }

   public static void setAcceptor(String acceptor) {
      ConfigController.acceptor = acceptor;
   }

   public static void setDeviceId(String id) {
      deviceId = id;
   }

   /**
    * Version.IS_RELEASE_VER is TRUE, so every call throws. Otherwise, an empty or non-JSON payload
    * leaves config null, applyConfig returns false and nothing is saved.
    */
   public static boolean setGenericBase64JWT(Context context, String jwt) throws Exception {
      if (Version.IS_RELEASE_VER) {
         throw new Exception("Not supported on Release builds.");
      } else {
         GenericJwt genericJwt = new GenericJwt();
         if (genericJwt.parse(jwt)) {
            genericJwt.getPayload();
            JSONObject config;

            if (!TextUtils.isEmpty(genericJwt.getPayload())) {
               try {
                  config = new JSONObject(genericJwt.getPayload());
               } catch (Exception e) {
                  e.toString();
                  config = null;
               }
            } else {
               config = null;
            }

            if (applyConfig(context, config)) {
               saveLicenseKey(context, jwt);
               licensed = true;
               return true;
            }
         } else {
            // A token that fails to parse clears acceptor, credentials and the saved key.
            setAcceptor("");
            username = "";
            password = "";
            saveLicenseKey(context, "");
         }

         return false;
      }
   }

   /**
    * A null or empty key clears the "zcloud" auth token, the acceptor and the license, and returns
    * true. Otherwise keyHasChanged is passed on as the force flag.
    */
   public static boolean setLicenseKey(Context context, byte[] keyBytes) {
      String keyString = keyBytes != null ? new String(keyBytes) : "";
      if (TextUtils.isEmpty(keyString)) {
         context.getSharedPreferences("zcloud", 0).edit().putString("AUTH_TOKEN", "").apply();
         ZDetectionInternal.setAcceptor("");
         clearLicenseKey(context);
         return true;
      } else {
         String savedLicenseKey = getLicenseKey(context);
         boolean keyHasChanged = TextUtils.isEmpty(savedLicenseKey) || savedLicenseKey.compareTo(keyString) != 0;
         // A failed parse throws LicenseException out of this method, so nothing below runs and
         // the previously saved key stays.
         boolean didSetLicenseKey = setLicenseKey(keyBytes, keyHasChanged);
         if (didSetLicenseKey) {
            if (keyHasChanged) {
              context.getSharedPreferences("zcloud", 0).edit().putString("AUTH_TOKEN", "").apply();
               // Resets detection only when the acceptor recorded in statistics differs from the
               // one the new key just applied.
               String currentAcceptor = ZipsStatistics.getStat("STAT_CURRENT_ACCEPTOR");
               if (!TextUtils.isEmpty(currentAcceptor) && !TextUtils.equals(currentAcceptor, acceptor)) {
                  ZDetectionInternal.reset();
               }
            }

            saveLicenseKey(context, keyString);
            for (EntitlementFeature entitlementFeature : EntitlementFeature.values()) {
               entitlementFeature.name();
               Objects.toString(entitlementFeature.idx);
               isFeatureEnabled(entitlementFeature);
            }
            ZDetectionInternal.setEntitlements(entitlements);
         }

         return didSetLicenseKey;
      }
   }

   /**
    * parseLicenseKey's failures, including its own LicenseException, are caught and rethrown with
    * a code chosen by exception type, after licensed is cleared. On success licensed ends true and
    * force records whether the key changed.
    */
   public static boolean setLicenseKey(byte[] keyBytes, boolean force) {
      try {
         boolean hadLicense;
         hadLicense = parseLicenseKey(keyBytes);
         ZDetectionInternal.setEntitlements(entitlements);
         licensed = true;
         ConfigController.force = force;
         return hadLicense;
      } catch (IllegalArgumentException e) {
         licensed = false;
         throw new LicenseException(LicenseException.ErrorCode.LICENSE_DECRYPT_ERROR);
      } catch (Exception e) {
         licensed = false;
         throw new LicenseException(LicenseException.ErrorCode.LICENSE_KEY_NO_JSON);
      }
   }

   public static void setMdmId(String id) {
      mdmId = id;
   }

   public static void setTenantId(String id) {
      tenantId = id;
   }

}
