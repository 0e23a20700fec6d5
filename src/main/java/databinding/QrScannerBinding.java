/*
 * Gives the scanner screen its camera preview and close button, both found under the root after
 * PlainBinding's setup.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.camera.view.PreviewView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import com.rsa.securidapp.R;

/** Hand-written binding of res/layout/qr_scanner.xml: the camera preview and the close button. */
public class QrScannerBinding extends PlainBinding {
    public final View closeButton;
    public final PreviewView previewView;

    public QrScannerBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
        closeButton = root.findViewById(R.id.closeButton);
        previewView = root.findViewById(R.id.previewView);
    }

    public static QrScannerBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The binding mapper builds the binding for qr_scanner and the result is cast to this
        // type. With attachToParent true, the inflated view is also added to parent.
        return DataBindingUtil.inflate(inflater, R.layout.qr_scanner, parent, attachToParent);
    }
}
