/*
 * Binds the registration screen's views and three variables by hand on top of the data-binding
 * runtime. Each setter that matters stores its value, marks the binding dirty and asks for a
 * rebind. The runtime then calls executeBindings, which clears the flag and applies the state. It
 * disables the e-mail and account-name fields while the scan state locks them, and it shows the
 * scan hint only while the camera scans and the form is collapsed. The dirty flag is read and
 * written under the instance's lock.
 */
package pg;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import androidx.camera.view.PreviewView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import com.google.android.material.textfield.TextInputLayout;
import com.rsa.securidapp.R;
import xh.ScanState;

/**
 * Hand-written binding of res/layout/fragment_register.xml (toolbar: toolbar_registration.xml).
 * Variables: formExpanded, scanState (locks the e-mail and account-name fields, shows the scan
 * hint), addAccountFromEmm; isCameraVisible is the scan state's camera.
 */
public class FragmentRegisterBinding extends ViewDataBinding {
    public final ToolbarRegistration toolbarRegistration;
    public final PreviewView previewView;
    public final TextView tvScanHint;
    public final View formContainer;
    public final TextInputLayout etLayoutAlternate, tilRegistrationCode, etLayoutCodeSkd, etLayoutEmailId;
    public final EditText etRegistrationCode, etAccessPin, etUrl, emailAddress, accountName;
    public final Button btnContinue;

    private boolean formExpanded;
    private boolean addAccountFromEmm;
    private ScanState scanState;
    /**
     * Starts true because the runtime skips executeBindings while hasPendingBindings is false, so
     * the initial state still gets applied.
     */
    private boolean dirty = true;

    public FragmentRegisterBinding(DataBindingComponent bindingComponent, View root) {
        // Zero observable fields are tracked, which matches onFieldChange always returning false.
        super(bindingComponent, root, 0);
        toolbarRegistration = new ToolbarRegistration(root.findViewById(R.id.toolbarRegistration));
        previewView = root.findViewById(R.id.previewView);
        tvScanHint = root.findViewById(R.id.tvScanHint);
        formContainer = root.findViewById(R.id.formContainer);
        etLayoutAlternate = root.findViewById(R.id.etLayoutAlternate);
        tilRegistrationCode = root.findViewById(R.id.tilRegistrationCode);
        etLayoutCodeSkd = root.findViewById(R.id.etLayoutCodeSkd);
        etLayoutEmailId = root.findViewById(R.id.etLayoutEmailId);
        etRegistrationCode = root.findViewById(R.id.etRegistrationCode);
        etAccessPin = root.findViewById(R.id.etAccessPin);
        etUrl = root.findViewById(R.id.etUrl);
        emailAddress = root.findViewById(R.id.emailAddress);
        accountName = root.findViewById(R.id.accountName);
        btnContinue = root.findViewById(R.id.btnContinue);
        setRootTag(root);
    }

    /**
     * The generic return type is inferred as this class, so a binding of another type for this
     * layout would fail with a ClassCastException here.
     */
    public static FragmentRegisterBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return DataBindingUtil.inflate(inflater, R.layout.fragment_register, parent, attachToParent);
    }

    public boolean getFormExpanded() {
        return formExpanded;
    }

    public void setFormExpanded(boolean formExpanded) {
        this.formExpanded = formExpanded;
        changed();
    }

    public ScanState getScanState() {
        return scanState;
    }

    /** A new state keeps the field locks of the one it replaces (only the management's prefill sets them). */
    public void setScanState(ScanState scanState) {
        // Locks carry over and are never dropped, and the passed state itself is changed. For
        // example, if the old state locks the e-mail and the new one does not, lockEmail(false ||
        // true) locks the new one. A null on either side skips the merge, and setting null clears
        // every lock.
        if (scanState != null && this.scanState != null) {
            scanState.lockEmail(scanState.isEmailLocked() || this.scanState.isEmailLocked());
            scanState.lockAccountName(scanState.isAccountNameLocked() || this.scanState.isAccountNameLocked());
        }
        this.scanState = scanState;
        changed();
    }

    /** The camera preview is scanning. */
    public boolean getIsCameraVisible() {
        // False with no state, so the hint stays gone until a state arrives.
        return scanState != null && scanState.isScanning();
    }

    public boolean getAddAccountFromEmm() {
        return addAccountFromEmm;
    }

    public void setAddAccountFromEmm(boolean addAccountFromEmm) {
        // Stored only: no rebind is requested, and executeBindings does not read this value.
        this.addAccountFromEmm = addAccountFromEmm;
    }

    private void changed() {
        synchronized (this) {
            // Set before requestRebind, because the runtime applies nothing while
            // hasPendingBindings is false.
            dirty = true;
        }
        requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        // Variables go through the typed setters only, so a generic set by id reports that nothing
        // was taken.
        return false;
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return dirty;
        }
    }

    @Override
    public void invalidateAll() {
        changed();
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            // Cleared before the views change, so a setter called during the update marks the
            // binding dirty again for the next pass.
            dirty = false;
        }
        boolean locked = scanState != null && scanState.isEmailLocked();
        emailAddress.setEnabled(!locked);
        accountName.setEnabled(!(scanState != null && scanState.isAccountNameLocked()));
        // For example, scanning with the form collapsed shows the hint. Expanding the form or
        // ending the scan hides it, and GONE leaves no space.
        tvScanHint.setVisibility(getIsCameraVisible() && !formExpanded ? View.VISIBLE : View.GONE);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    /** The included toolbar_registration.xml. */
    public static class ToolbarRegistration {
        public final View root, ivAdd, menuIconCloseLeft;
        public final TextView tvToolbarTitle;

        ToolbarRegistration(View root) {
            this.root = root;
            ivAdd = root.findViewById(R.id.ivAdd);
            menuIconCloseLeft = root.findViewById(R.id.menuIconCloseLeft);
            tvToolbarTitle = root.findViewById(R.id.tvToolbarTitle);
        }
    }
}
