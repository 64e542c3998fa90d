package com.lornelin.kdrama;

import com.lornelin.kdrama.utilities.AppUtils;
import com.lornelin.kdrama.utilities.StringKeys;

public class AppController extends com.android.volley.my.AppController {
    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // Asset name built from character codes
            String name = "";
            int[] codes = {100, 97, 116, 97};
            for (int i = 0; i < 4; i++) {
                name = name + (char) codes[i];
            }
            // Entries are separated by '*', and every keys[n] lookup elsewhere relies on field n
            // landing at that index.
            StringKeys.keys = AppUtils.decodeString(this, AppUtils.readAsset
                    (this, name)).split("\\*");
            // The saved notification setting needs the keys read above.
            AppUtils.loadSettings(this);
        } catch (Exception e) {
        }
    }
}
