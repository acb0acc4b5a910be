/*
 * Host setup standing in for the phone's package manager knowing its contacts provider: the
 * authority com.android.contacts resolves to the ContactsProvider stand-in (package
 * com.android.providers.contacts), so the host's content resolver creates it on first use, as a
 * phone starts its provider. Robolectric's package manager otherwise; listed in
 * src/test/resources/robolectric.properties.
 */
package contactsprovider;

import android.content.pm.ProviderInfo;
import android.provider.ContactsContract;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class ShadowContactsPackageManager extends ShadowApplicationPackageManager {

    @Implementation
    @Override
    protected ProviderInfo resolveContentProvider(String name, int flags) {
        if (!ContactsContract.AUTHORITY.equals(name)) {
            return super.resolveContentProvider(name, flags);
        }
        // Only authority, name, package and exported are filled in; applicationInfo stays null,
        // unlike a device, where the resolved provider's info comes with its application.
        ProviderInfo info = new ProviderInfo();
        info.authority = name;
        info.name = ContactsProvider.class.getName();
        info.packageName = "com.android.providers.contacts";
        info.exported = true;
        return info;
    }
}
