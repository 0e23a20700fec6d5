/*
 * Looks up the views of the app-permission screen once, when the binding is made, and exposes them
 * as public final fields that the screen reads and writes directly. PlainBinding first sets up
 * data binding and tags the root; this constructor then finds each id under the root. The nested
 * Header finds the toolbar's back button and title inside the included header view. Nothing is
 * bound by expression, so views change only when callers set them.
 */
package databinding;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.databinding.DataBindingComponent;
import com.rsa.securidapp.R;

/** Hand-written binding of res/layout/fragment_app_permission.xml (header: toolbar_permission.xml). */
public class FragmentAppPermissionBinding extends PlainBinding {
    public final Header header;
    public final View passkeyLayout, appSettingsText;
    public final TextView enablePasskeyText, passkeyInfoText, passkeyStatusText, notificationStatusText,
            cameraStatusText, bluetoothStatusText;
    public final ViewGroup preEnablementLayout;

    public FragmentAppPermissionBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
        // The layout must hold a view with id header, because Header looks up its children inside
        // it; without one, construction fails here.
        header = new Header(root.findViewById(R.id.header));
        passkeyLayout = root.findViewById(R.id.passkeyLayout);
        appSettingsText = root.findViewById(R.id.appSettingsText);
        enablePasskeyText = root.findViewById(R.id.enablePasskeyText);
        passkeyInfoText = root.findViewById(R.id.passkeyInfoText);
        passkeyStatusText = root.findViewById(R.id.passkeyStatusText);
        notificationStatusText = root.findViewById(R.id.notificationStatusText);
        cameraStatusText = root.findViewById(R.id.cameraStatusText);
        bluetoothStatusText = root.findViewById(R.id.bluetoothStatusText);
        preEnablementLayout = root.findViewById(R.id.preEnablementLayout);
    }

    /** The included toolbar_permission.xml. */
    public static class Header {
        public final View root, backButton;
        public final TextView titleText;

        Header(View root) {
            this.root = root;
            backButton = root.findViewById(R.id.backButton);
            titleText = root.findViewById(R.id.titleText);
        }
    }
}
