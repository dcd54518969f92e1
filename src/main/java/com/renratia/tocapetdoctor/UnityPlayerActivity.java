/*
 * Exposes the Unity native activity under this package, adding no behaviour.
 */
package com.renratia.tocapetdoctor;

public class UnityPlayerActivity extends UnityPlayerNativeActivity {
    
}
