package com.rsa.mfasecuridlib.internal;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * The device binding id: a hash of this SDK installation's random id (device table) and the
 * device's Android id, as 20 hex digits. Tokens issued for this device name it.
 */
public class BindingIdGenerator {
    private final AuthStorage storage;
    private final SecureBytesWiper wiper;
    private String sdkId;
    private String androidId;

    public BindingIdGenerator(AuthStorage storage, SecureBytesWiper wiper) {
        this.storage = storage;
        this.wiper = wiper;
    }

    /** Reads, or on first use makes, the installation's device row. */
    public void initialize(Context context) {
        DeviceEntity device = storage.database.deviceDao().getDevice();
        if (device == null) {
            device = new DeviceEntity();
            device.name = Build.MODEL;
            device.sdkId = UUID.randomUUID().toString();
            device.status = 1;
            storage.database.deviceDao().insert(device);
        }
        sdkId = device.sdkId;
        androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getBindingId() {
        byte[] digest = PinCrypto.sha256((sdkId + ":" + androidId).getBytes(StandardCharsets.UTF_8));
        try {
            StringBuilder id = new StringBuilder();
            for (int i = 0; i < 10; i++) {
                id.append(String.format("%02X", digest[i]));
            }
            return id.toString();
        } finally {
            wiper.wipe(digest);
        }
    }
}
