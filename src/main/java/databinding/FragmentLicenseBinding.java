/*
 * Finds the licence screen's title, description and accept and deny buttons under the root once,
 * at construction, and exposes them as public fields for the screen to fill and wire. There are no
 * variables: setVariable refuses every id. With no bound expressions nothing is ever pending, so
 * executeBindings has no work.
 */
package databinding;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import com.rsa.securidapp.R;

/** Hand-written binding of res/layout/fragment_license.xml: the views the licence screen reads. */
public class FragmentLicenseBinding extends ViewDataBinding {
    public final TextView tvLicenseAgreementTitle;
    public final TextView tvLicenseAgreementDesc;
    public final Button btnAccept;
    public final Button btnDeny;

    public FragmentLicenseBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        tvLicenseAgreementTitle = root.findViewById(R.id.tvLicenseAgreementTitle);
        tvLicenseAgreementDesc = root.findViewById(R.id.tvLicenseAgreementDesc);
        btnAccept = root.findViewById(R.id.btnAccept);
        btnDeny = root.findViewById(R.id.btnDeny);
        // Tagging the root with this binding lets DataBindingUtil find the binding again from the
        // view.
        setRootTag(root);
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        return false;
    }

    @Override
    public boolean hasPendingBindings() {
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
