/*
 * Finds the token home's container, loading view, content view, toolbar and token list once, at
 * construction, and exposes them as public fields for the screen to drive directly. The layout has
 * no variables or expressions, so setVariable refuses every id and the binding never has pending
 * work.
 */
package databinding;

import android.view.View;
import android.widget.FrameLayout;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import com.rsa.securidapp.R;

/** Hand-written binding of res/layout/token_home.xml: the views the token home reads. */
public class TokenHomeBinding extends ViewDataBinding {
    public final FrameLayout container;
    public final View loadingView;
    public final View contentView;
    public final Toolbar toolbarTokenHome;
    public final RecyclerView tokenListView;

    public TokenHomeBinding(DataBindingComponent bindingComponent, View root) {
        // Zero observed fields, like the other view-only bindings. If an id is missing from the
        // layout, its field stays null, because findViewById returns null.
        super(bindingComponent, root, 0);
        container = root.findViewById(R.id.container);
        loadingView = root.findViewById(R.id.loadingView);
        contentView = root.findViewById(R.id.contentView);
        toolbarTokenHome = root.findViewById(R.id.toolbarTokenHome);
        tokenListView = root.findViewById(R.id.tokenListView);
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
