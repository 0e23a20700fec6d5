// Stand-in for androidx.databinding:databinding-runtime (not served): the members hand-written bindings use.
package androidx.databinding;

import android.view.View;
import java.util.Collections;
import java.util.List;

/** Stand-in with the signatures of androidx.databinding:databinding-runtime's DataBinderMapper. */
public abstract class DataBinderMapper {
    public abstract ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId);

    public abstract ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId);

    public abstract int getLayoutId(String tag);

    public abstract String convertBrIdToString(int id);

    public List<DataBinderMapper> collectDependencies() {
        return Collections.emptyList();
    }
}
