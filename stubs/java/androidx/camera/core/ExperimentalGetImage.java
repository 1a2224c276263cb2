// Stand-in for androidx.camera.core.ExperimentalGetImage (CameraX): marks ImageProxy.getImage() as needing opt-in.
package androidx.camera.core;

import androidx.annotation.RequiresOptIn;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@RequiresOptIn
@Retention(RetentionPolicy.CLASS)
public @interface ExperimentalGetImage {
}
