package com.prinevia.api.v5;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * ZDefend URL classification callback.
 */
public interface ZDefendUrlClassificationCallback {
    /**
     * Callback that receives the URL classification result.
     */
    void onUrlClassificationResult(@NonNull ZDefendUrlClassificationResult result, @Nullable Exception error);
}
