// Stand-in for the multiline-collapsingtoolbar library, which no registry here serves: material's
// CollapsingToolbarLayout, whose title members the app calls, under the library's name.
package net.opacapp.multilinecollapsingtoolbar;

import android.content.Context;
import android.util.AttributeSet;

public class CollapsingToolbarLayout extends com.google.android.material.appbar.CollapsingToolbarLayout {
    public CollapsingToolbarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
