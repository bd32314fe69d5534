/*
 * Builds the intent that asks the user to turn Bluetooth on. For the one manufacturer it checks,
 * it targets a specific settings activity if the package manager can resolve it. In every other
 * case it returns the standard ACTION_REQUEST_ENABLE intent.
 */
package app.common;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import java.util.List;

public abstract class BluetoothProvider {

    public static Intent createEnableIntent(Context context)
    {
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);

        // Vivo devices use their own settings activity when it is available
        if(Build.MANUFACTURER.equalsIgnoreCase("vivo"))
        {
           enableBtIntent.setComponent(new ComponentName("com.android.settings", "com.android.bluetoothsettings.bluetooth.RequestPermissionActivity"));

           List<ResolveInfo> packages = context.getPackageManager().queryIntentActivities(enableBtIntent, PackageManager.MATCH_DEFAULT_ONLY);

           // An empty list means the explicit component is absent. The method then falls through
           // and returns a new plain intent rather than the modified one.
           if(packages.size() > 0)
           {
               return enableBtIntent;
           }
        }

        return new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
    }
}
