/*
 * Finds the about screen's views by id once, in the constructor, and keeps them as final fields,
 * so callers never look them up again. The back button and title are searched only inside the view
 * with id toolbar, which the nested Toolbar wraps. setBindingName writes the text straight away,
 * with no pending-binding pass.
 */
package pg;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import androidx.databinding.DataBindingComponent;
import com.rsa.securidapp.R;
import databinding.PlainBinding;

/** Hand-written binding of res/layout/fragment_about.xml (toolbar: toolbar_about.xml); variable bindingName. */
public class FragmentAboutBinding extends PlainBinding {
    public final Toolbar toolbar;
    public final TextView bindingNameText, deviceBindingID, summaryText;
    public final Button shareBindingIdButton;
    public final View certificationLayout;

    public FragmentAboutBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
        // A missing toolbar id gives findViewById null, and the Toolbar constructor then throws on
        // its own lookups.
        toolbar = new Toolbar(root.findViewById(R.id.toolbar));
        bindingNameText = root.findViewById(R.id.bindingNameText);
        deviceBindingID = root.findViewById(R.id.deviceBindingID);
        summaryText = root.findViewById(R.id.summaryText);
        shareBindingIdButton = root.findViewById(R.id.shareBindingIdButton);
        certificationLayout = root.findViewById(R.id.certificationLayout);
    }

    /** The layout's text bindingNameText is the variable bindingName. */
    public void setBindingName(String bindingName) {
        bindingNameText.setText(bindingName);
    }

    /** The included toolbar_about.xml. */
    public static class Toolbar {
        public final View root, backButton;
        public final TextView toolbarTitle;

        Toolbar(View root) {
            this.root = root;
            backButton = root.findViewById(R.id.backButton);
            toolbarTitle = root.findViewById(R.id.toolbarTitle);
        }
    }
}
