package androidx.databinding;

import android.view.View;
import com.rsa.securidapp.R;
import databinding.FragmentHomeBinding;
import databinding.FragmentLicenseBinding;
import databinding.TokenHomeBinding;
import databinding.DialogPreEnablementSelectBinding;
import databinding.FragmentAppPermissionBinding;
import pg.FragmentAboutBinding;
import pg.FragmentMoreBinding;
import databinding.FragmentMigrationBinding;
import databinding.FragmentWelcomeBinding;

/** Hand-written: what the binding compiler generates into the app. DataBindingUtil instantiates it. */
public class DataBinderMapperImpl extends DataBinderMapper {
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        if (layoutId == R.layout.fragment_home) return new FragmentHomeBinding(bindingComponent, view);
        if (layoutId == R.layout.fragment_license) return new FragmentLicenseBinding(bindingComponent, view);
        if (layoutId == R.layout.token_home) return new TokenHomeBinding(bindingComponent, view);
        if (layoutId == R.layout.fragment_more) return new FragmentMoreBinding(bindingComponent, view);
        if (layoutId == R.layout.fragment_about) return new FragmentAboutBinding(bindingComponent, view);
        if (layoutId == R.layout.fragment_app_permission) return new FragmentAppPermissionBinding(bindingComponent, view);
        if (layoutId == R.layout.dialog_pre_enablement_select) return new DialogPreEnablementSelectBinding(bindingComponent, view);
        if (layoutId == R.layout.fragment_welcome) return new FragmentWelcomeBinding(bindingComponent, view);
        if (layoutId == R.layout.fragment_migration) return new FragmentMigrationBinding(bindingComponent, view);
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        return 0;
    }

    @Override
    public String convertBrIdToString(int id) {
        return id == 0 ? "_all" : null;
    }
}
