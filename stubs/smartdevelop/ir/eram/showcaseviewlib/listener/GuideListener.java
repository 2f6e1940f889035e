// Stand-in for the ShowCaseView library's GuideListener.
package smartdevelop.ir.eram.showcaseviewlib.listener;

import android.view.View;

/** Called once when the guide closes, with its target view. */
public interface GuideListener {
    void onDismiss(View view);
}
