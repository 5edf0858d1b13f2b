/*
 * Base activity that runs its context through DTBApplication.applyLocale before attaching, so
 * resources follow the app language. On API 17 and later it sets the window's layout direction to
 * right-to-left for RTL language codes and to left-to-right otherwise.
 */
package org.calrovio;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

public class DTBCompatActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(DTBApplication.applyLocale(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            View view = getWindow().getDecorView();
            view.setLayoutDirection(DTBApplication.isRtlLocale() ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        }
    }
}
