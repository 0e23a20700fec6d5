/*
 * Exposes the welcome screen's message, version label, help link and two buttons as public fields,
 * and holds two variables set through typed setters. setAppVersion writes straight into
 * tvAppVersion, while isMigrationNeeded is only kept for getIsMigrationNeeded to return.
 * setVariable refuses every id, so these variables can be set only through their setters, not
 * through the generic data-binding path.
 */
package databinding;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import com.rsa.securidapp.R;

/**
 * Hand-written binding of res/layout/fragment_welcome.xml: the views the welcome screen reads, and
 * the variables appVersion (the text of tvAppVersion) and isMigrationNeeded.
 */
public class FragmentWelcomeBinding extends ViewDataBinding {
    public final TextView tvWelcomeMessage;
    public final TextView tvAppVersion;
    public final TextView helpLink;
    public final Button getStartedButton;
    public final Button moreButton;
    private String appVersion;
    private boolean isMigrationNeeded;

    public FragmentWelcomeBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        tvWelcomeMessage = root.findViewById(R.id.tvWelcomeMessage);
        tvAppVersion = root.findViewById(R.id.tvAppVersion);
        helpLink = root.findViewById(R.id.helpLink);
        getStartedButton = root.findViewById(R.id.getStartedButton);
        moreButton = root.findViewById(R.id.moreButton);
        setRootTag(root);
    }

    public String getAppVersion() {
        return appVersion;
    }

    /**
     * The text changes at once; a null version leaves the label empty, because TextView shows null
     * as an empty string.
     */
    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
        tvAppVersion.setText(appVersion);
    }

    public boolean getIsMigrationNeeded() {
        return isMigrationNeeded;
    }

    /**
     * Only stores the flag; no view of this binding follows it.
     */
    public void setIsMigrationNeeded(boolean isMigrationNeeded) {
        this.isMigrationNeeded = isMigrationNeeded;
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        return false;
    }

    @Override
    public boolean hasPendingBindings() {
        // The setters apply their values directly, so no binding work is ever queued.
        return false;
    }

    @Override
    public void invalidateAll() {
    }

    @Override
    protected void executeBindings() {
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
