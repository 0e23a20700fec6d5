/*
 * Looks up the layout's RecyclerView once, in the constructor, so callers reach it as a field
 * without searching the view tree again.
 */
package databinding;

import android.view.View;
import androidx.databinding.DataBindingComponent;
import androidx.recyclerview.widget.RecyclerView;
import com.rsa.securidapp.R;

/** Hand-written binding of res/layout/dialog_pre_enablement_select.xml. */
public class DialogPreEnablementSelectBinding extends PlainBinding {
    public final RecyclerView rvFidoPreEnablementTenant;

    public DialogPreEnablementSelectBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
        // Null if root has no view with this id.
        rvFidoPreEnablementTenant = root.findViewById(R.id.rvFidoPreEnablementTenant);
    }
}
