package com.renratia.tocapetdoctor;

import com.renratia.activity.RenraTiaNativeActivity;

/**
 * The game activity under Unity's usual name; adds nothing.
 */
public class UnityPlayerNativeActivity extends RenraTiaNativeActivity {

}
