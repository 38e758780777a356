// Stand-in: a Robolectric shadow of android.widget.ZoomButtonsController that runs the real
// constructor. Robolectric's own shadow skips it, which leaves the controls null, and osmdroid's
// MapView.setTileSource then throws a NullPointerException.
package shadows;

import android.view.View;
import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(ZoomButtonsController.class)
public class ZoomButtonsControllerShadow {

    @RealObject
    private ZoomButtonsController realController;

    @Implementation
    protected void __constructor__(View ownerView) {
        Shadow.invokeConstructor(ZoomButtonsController.class, realController,
                ClassParameter.from(View.class, ownerView));
    }
}
