/*
 * A binding for the migration screen that keeps one flag, loading, and applies it to the progress
 * view as soon as it is set, instead of waiting for executeBindings.
 */
package databinding;

import android.view.View;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import com.rsa.securidapp.R;

/** Hand-written binding of res/layout/fragment_migration.xml: the variable loading shows the progress views. */
public class FragmentMigrationBinding extends ViewDataBinding {
    private final View progress;
    private boolean loading;

    public FragmentMigrationBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        progress = root.findViewById(R.id.migrationProgress);
        setRootTag(root);
    }

    public boolean getLoading() {
        return loading;
    }

    /**
     * Takes effect at once: true shows the progress view, and false sets it GONE so it also leaves
     * the layout. Until the first call the view keeps the visibility the layout gives it, even
     * though loading reads false.
     */
    public void setLoading(boolean loading) {
        this.loading = loading;
        progress.setVisibility(loading ? View.VISIBLE : View.GONE);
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
