/*
 * Finds every view the more-options screen needs under its root once, in the constructor, and
 * keeps each one as a final field for the screen's code to fill, show or hide. Nothing is bound
 * from variables here. The fields only cache lookups, so text, switch states and visibility are
 * all set by whoever holds the binding. The toolbar's back button and title are looked up inside
 * the included toolbar view, which the nested Toolbar keeps apart.
 */
package pg;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import androidx.databinding.DataBindingComponent;
import com.rsa.securidapp.R;
import databinding.PlainBinding;

/** Hand-written binding of res/layout/fragment_more.xml (toolbar: toolbar_more.xml). */
public class FragmentMoreBinding extends PlainBinding {
    public final Toolbar includeToolbar;
    public final TextView tvAbout, tvEmailLogs, tvHelp, tvMigration, tvTestCrash, tvSelectTenant, tvAppPermissions,
            tvEnablePasskey, tvPasskeySubtitle, tvFidoBluetoothInfo, tvFidoPasskeyStatus, tvFidoBle, tvThemeName;
    /**
     * Typed as CompoundButton, so callers read and set the checked state through that type
     * whatever checkable widget the layout uses.
     */
    public final CompoundButton switchCollectUsageData, switchEnhancedLogs;
    /**
     * Plain View fields, because these are only shown, hidden or clicked.
     */
    public final View dividerMigration, dividerTestCrash, layoutTheme, layoutMockChallenge, layoutAddAccount,
            layoutPasskeyNotSupported, layoutBleSection, layoutFidoBle;

    public FragmentMoreBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
        includeToolbar = new Toolbar(root.findViewById(R.id.includeToolbar));
        tvAbout = root.findViewById(R.id.tvAbout);
        tvEmailLogs = root.findViewById(R.id.tvEmailLogs);
        tvHelp = root.findViewById(R.id.tvHelp);
        tvMigration = root.findViewById(R.id.tvMigration);
        tvTestCrash = root.findViewById(R.id.tvTestCrash);
        tvSelectTenant = root.findViewById(R.id.tvSelectTenant);
        tvAppPermissions = root.findViewById(R.id.tvAppPermissions);
        tvEnablePasskey = root.findViewById(R.id.tvEnablePasskey);
        tvPasskeySubtitle = root.findViewById(R.id.tvPasskeySubtitle);
        tvFidoBluetoothInfo = root.findViewById(R.id.tvFidoBluetoothInfo);
        tvFidoPasskeyStatus = root.findViewById(R.id.tvFidoPasskeyStatus);
        tvFidoBle = root.findViewById(R.id.tvFidoBle);
        tvThemeName = root.findViewById(R.id.tvThemeName);
        switchCollectUsageData = root.findViewById(R.id.switchCollectUsageData);
        switchEnhancedLogs = root.findViewById(R.id.switchEnhancedLogs);
        dividerMigration = root.findViewById(R.id.dividerMigration);
        dividerTestCrash = root.findViewById(R.id.dividerTestCrash);
        layoutTheme = root.findViewById(R.id.layoutTheme);
        layoutMockChallenge = root.findViewById(R.id.layoutMockChallenge);
        layoutAddAccount = root.findViewById(R.id.layoutAddAccount);
        layoutPasskeyNotSupported = root.findViewById(R.id.layoutPasskeyNotSupported);
        layoutBleSection = root.findViewById(R.id.layoutBleSection);
        layoutFidoBle = root.findViewById(R.id.layoutFidoBle);
    }

    /** The included toolbar_more.xml. */
    public static class Toolbar {
        public final View root, btnBack;
        public final TextView tvTitle;

        /**
         * Searching under the included root means btnBack and tvTitle are found in this toolbar's
         * subtree only.
         */
        Toolbar(View root) {
            this.root = root;
            btnBack = root.findViewById(R.id.btnBack);
            tvTitle = root.findViewById(R.id.tvTitle);
        }
    }
}
