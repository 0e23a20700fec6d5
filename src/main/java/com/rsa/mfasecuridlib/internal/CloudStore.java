/*
 * Writes and reads the SQLite rows behind a cloud registration, mixing Room DAOs with raw table
 * writes on the same writable database. saveRegistration stores tenant, server, authenticator,
 * user and enrolled device in one transaction. It then calls saveState, which applies policies and
 * adds or drops the FIDO method row. Later calls find an authenticator's row id through rowId and
 * reach user, tenant and server from it. remove undoes it all in dependency order. addOtpMethod
 * links a stored token to the authenticator through an auth_method row.
 */
package com.rsa.mfasecuridlib.internal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.sqlite.db.SupportSQLiteDatabase;

import com.rsa.mfasecuridlib.MfaCloud;
import com.rsa.mfasecuridlib.authenticator.MfaAuthenticator;
import com.rsa.mfasecuridlib.exception.MfaException;
import com.rsa.mfasecuridlib.model.UserAccount;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the SDK keeps of its registrations with the cloud: the authenticator (its uuid is the
 * server's id for it), its user and tenant, the tenant's server address, this device's enrolment
 * (push token, app id), the feature and PIN policies, and a FIDO method row while passkeys are
 * enabled for it.
 */
public final class CloudStore {
    /** auth_method.type of the FIDO (passkey) method. */
    public static final int FIDO_METHOD = 5;

    private CloudStore() {
    }

    private static SupportSQLiteDatabase db(AuthStorage storage) {
        return storage.database.getOpenHelper().getWritableDatabase();
    }

    /** Stores a registration the server answered with; returns the authenticator's row id. */
    public static long saveRegistration(AuthStorage storage, String serverUrl, JSONObject registered,
                                        String pushToken, String appId) throws JSONException {
        // The three required fields are read before the transaction starts, so a missing one
        // throws JSONException with nothing written; email is optional and is stored as null when
        // absent.
        String cloudId = registered.getString("authenticatorId");
        String tenantName = registered.getString("tenant");
        String userId = registered.getString("uid");
        String email = registered.optString("email", null);
        // A one-element array, because the lambda may only assign through an effectively final
        // local; it carries the authenticator's row id out of the transaction.
        long[] id = new long[1];
        storage.database.runInTransaction(() -> {
            SupportSQLiteDatabase db = db(storage);
            // A tenant is reused by name, so registrations under one tenant share its tenant and
            // server rows; a new tenant gets its name as tenant_id as well.
            TenantRecord tenant = storage.tenantStore.findTenant(tenantName);
            long tenantRow;
            if (tenant == null) {
                ContentValues t = new ContentValues();
                t.put("name", tenantName);
                t.put("tenant_id", tenantName);
                tenantRow = db.insert("tenant", SQLiteDatabase.CONFLICT_NONE, t);
            } else {
                tenantRow = tenant.id;
            }
            ContentValues s = new ContentValues();
            s.put("tenant_id", tenantRow);
            s.put("url", serverUrl);
            DeviceEntity device = storage.database.deviceDao().getDevice();
            s.put("device_id", device == null ? 0 : device.id);
            // Update first, insert when nothing matched: each tenant keeps one server row, and the
            // latest registration overwrites its url. device_id is 0 while the device table is
            // empty.
            if (db.update("server", SQLiteDatabase.CONFLICT_NONE, s, "tenant_id = ?", new Object[]{tenantRow}) == 0) {
                db.insert("server", SQLiteDatabase.CONFLICT_NONE, s);
            }
            AuthenticatorEntity authenticator = new AuthenticatorEntity();
            authenticator.uuid = cloudId;
            authenticator.friendlyName = tenantName;
            authenticator.type = OtpAuthProtection.TYPE;
            // The returned row id is what the user, policy and method rows link to; the uuid keeps
            // the server's authenticatorId.
            id[0] = storage.database.authenticatorDao().insert(authenticator);
            ContentValues u = new ContentValues();
            u.put("authenticator_id", id[0]);
            u.put("tenant_id", tenantRow);
            u.put("user_id", userId);
            u.put("email", email);
            u.put("account_state", "ACTIVE");
            long userRow = db.insert("user", SQLiteDatabase.CONFLICT_NONE, u);
            ContentValues d = new ContentValues();
            d.put("user_id", userRow);
            d.put("name", android.os.Build.MODEL);
            d.put("os_version", android.os.Build.VERSION.RELEASE);
            d.put("push_token", pushToken);
            d.put("app_id", appId);
            d.put("force_update", 0);
            // The device row hangs off the new user row and starts with force_update 0, which the
            // saveState call below may raise.
            db.insert("enrolled_device", SQLiteDatabase.CONFLICT_NONE, d);
        });
        // Runs after the registration transaction has committed, in a transaction of its own.
        saveState(storage, id[0], registered);
        return id[0];
    }

    public static void saveState(AuthStorage storage, MfaAuthenticator authenticator, JSONObject state) {
        saveState(storage, rowId(authenticator), state);
    }

    /** Stores the policies (with the operating-system update the server asks for) and passkey state of an answer ("policies", "fido"). */
    static void saveState(AuthStorage storage, long id, JSONObject state) {
        // An answer without "policies" leaves the policy tables and force_update untouched, but a
        // missing or false "fido" deletes the FIDO method row, so an answer that omits fido
        // removes passkeys.
        JSONObject p = state.optJSONObject("policies");
        boolean fido = state.optBoolean("fido");
        storage.database.runInTransaction(() -> {
            SupportSQLiteDatabase db = db(storage);
            if (p != null) {
                ContentValues o = new ContentValues();
                // Two feature flags are stored as the text "true" or "false" and the BLE flag as 1
                // or 0; a flag missing from the policies reads as false.
                o.put("fido_feature", String.valueOf(p.optBoolean("Fido")));
                o.put("qrcode_feature", String.valueOf(p.optBoolean("QRCode")));
                o.put("fido_ble_feature", p.optBoolean("FidoBle") ? 1 : 0);
                // defend_timestamp is set to 0 only when the row is first created; an update keeps
                // its current value.
                upsert(db, "option_protected", o, id, "defend_timestamp");
                ContentValues pin = new ContentValues();
                pin.put("pin_required", p.optInt("pinRequired"));
                pin.put("pin_min_length", p.optInt("pinMinLength"));
                // The two pending flags and policy_sync_expiration start at 0 on insert and are
                // left alone on later updates.
                upsert(db, "pin_policy", pin, id, "pending_disablement", "pending_enablement", "policy_sync_expiration");
                ContentValues device = new ContentValues();
                device.put("force_update", p.optBoolean("ForceUpdate") ? 1 : 0);
                // Targets every enrolled device of every user row linked to this authenticator.
                db.update("enrolled_device", SQLiteDatabase.CONFLICT_NONE, device,
                        "user_id IN (SELECT id FROM user WHERE authenticator_id = ?)", new Object[]{id});
            }
            if (!fido) {
                db.delete("auth_method", "authenticator_id = ? AND type = ?", new Object[]{id, FIDO_METHOD});
            } else if (!isFidoEnabled(storage, id)) {
                AuthMethodEntity method = new AuthMethodEntity();
                method.authenticatorId = id;
                method.type = FIDO_METHOD;
                method.uuid = java.util.UUID.randomUUID().toString();
                storage.database.authMethodDao().insert(method);
            }
        });
    }

    /** Updates the authenticator's row of the table, or inserts one with the given columns at 0. */
    private static void upsert(SupportSQLiteDatabase db, String table, ContentValues values, long id,
                               String... zeroOnInsert) {
        // On the update path authenticator_id is not written, because the where clause already
        // fixes it; only the insert path adds it and the zero columns, and those puts change the
        // caller's ContentValues.
        if (db.update(table, SQLiteDatabase.CONFLICT_NONE, values, "authenticator_id = ?", new Object[]{id}) == 0) {
            values.put("authenticator_id", id);
            for (String column : zeroOnInsert) {
                values.put(column, 0);
            }
            db.insert(table, SQLiteDatabase.CONFLICT_NONE, values);
        }
    }

    public static void savePushToken(AuthStorage storage, MfaAuthenticator authenticator, String pushToken) {
        UserRecord user = storage.database.userDao().findByAuthenticatorId(rowId(authenticator));
        ContentValues d = new ContentValues();
        d.put("push_token", pushToken);
        // Replaces the push token on every enrolled_device row of the authenticator's user.
        db(storage).update("enrolled_device", SQLiteDatabase.CONFLICT_NONE, d, "user_id = ?", new Object[]{user.id});
    }

    public static boolean isFidoEnabled(AuthStorage storage, MfaAuthenticator authenticator) {
        return isFidoEnabled(storage, rowId(authenticator));
    }

    static boolean isFidoEnabled(AuthStorage storage, long id) {
        // Walks the authenticator's methods and returns true at the first FIDO row.
        for (AuthMethodEntity m : storage.database.authMethodDao().getByAuthenticatorId(id)) {
            if (m.type == FIDO_METHOD) {
                return true;
            }
        }
        return false;
    }

    /** The address of the server the authenticator was registered with, or null. */
    public static String serverUrl(AuthStorage storage, MfaAuthenticator authenticator) {
        UserRecord user = storage.database.userDao().findByAuthenticatorId(rowId(authenticator));
        if (user == null) {
            return null;
        }
        // The address is found through the user's tenant because server rows are keyed by tenant,
        // not by authenticator; the result is null when the tenant has no server row.
        try (Cursor c = db(storage).query("SELECT url FROM server WHERE tenant_id = ?", new Object[]{user.tenantId})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    public static long rowId(MfaAuthenticator authenticator) {
        // Only OtpAuthProtection carries the row id; any other MfaAuthenticator makes this cast
        // throw ClassCastException.
        return ((OtpAuthProtection) authenticator).authenticatorId;
    }

    public static MfaAuthenticator authenticator(Context context, long id) {
        AuthStorage storage = AuthStorage.getInstance(context);
        // Each call wraps the row in a new OtpAuthProtection; nothing is cached.
        return new OtpAuthProtection(storage, storage.database.authenticatorDao().getById(id));
    }

    /** The registered authenticator of the account's user. */
    public static MfaAuthenticator authenticatorOf(Context context, UserAccount account) throws MfaException {
        // A null account and an unknown user id both end in NOT_FOUND.
        UserRecord user = account == null ? null
                : AuthStorage.getInstance(context).database.userDao().findUser(account.getUserId());
        if (user == null) {
            throw new MfaException("no authenticator for the challenge's user", MfaCloud.NOT_FOUND);
        }
        return authenticator(context, user.authenticatorId);
    }

    /** Removes the authenticator and all that belongs to it from this device. */
    public static void remove(Context context, MfaAuthenticator authenticator) {
        AuthStorage storage = AuthStorage.getInstance(context);
        long id = rowId(authenticator);
        storage.database.runInTransaction(() -> {
            // Token ids are taken from the method rows before those rows are deleted; a tokenId of
            // 0 means the method has no token.
            for (AuthMethodEntity m : storage.database.authMethodDao().getByAuthenticatorId(id)) {
                if (m.tokenId != 0) {
                    storage.database.tokenDao().deleteById(m.tokenId);
                }
            }
            storage.database.authMethodDao().deleteByAuthenticatorId(id);
            storage.database.optionProtectedDao().deleteByAuthenticatorId(id);
            storage.database.pinPolicyDao().deleteByAuthenticatorId(id);
            // The user row is read before it is deleted so its enrolled devices can be removed by
            // user id.
            UserRecord user = storage.database.userDao().findByAuthenticatorId(id);
            if (user != null) {
                storage.database.enrolledDeviceDao().deleteByUserId(user.id);
                storage.database.userDao().deleteByAuthenticatorId(id);
            }
            // The server delete that follows depends on this step running first, since it removes
            // only server rows whose tenant row is gone.
            storage.database.userDao().deleteUnusedTenants();
            db(storage).execSQL("DELETE FROM server WHERE tenant_id NOT IN (SELECT id FROM tenant)");
            // The authenticator row is deleted last; everything runs in one transaction, so a
            // failure partway leaves every row in place.
            storage.database.authenticatorDao().deleteById(id);
        });
    }

    /** Adds the time-based token a registration gave the account as its OTP method. */
    public static void addOtpMethod(AuthStorage storage, long authenticatorId, String serial, String nickname,
                                    String seedHex, int interval, int digits, String bindingId) throws MfaException {
        // The seed arrives as hex and is turned into bytes. The fixed 1, 0, 0 fill the same
        // positions that CtfMethodSpecification fills with algorithm, pin type and expiration.
        TokenEntity token = TokenSource.newToken(serial, nickname, MigrationClient.unhex(seedHex), interval, digits,
                1, 0, 0, bindingId);
        storage.database.runInTransaction(() -> addOtpMethod(storage, authenticatorId, token));
    }

    /** Adds a migrated token as an OTP method of the authenticator. */
    static void addOtpMethod(AuthStorage storage, long authenticatorId, TokenEntity token) {
        AuthMethodEntity method = new AuthMethodEntity();
        method.authenticatorId = authenticatorId;
        method.type = OtpAuthProtection.OTP_METHOD;
        method.uuid = java.util.UUID.randomUUID().toString();
        // The token is inserted first because the method row stores the token's new row id. This
        // overload opens no transaction, so callers wrap both inserts in one, as the public
        // overload does.
        method.tokenId = storage.database.tokenDao().insert(token);
        storage.database.authMethodDao().insert(method);
    }
}
