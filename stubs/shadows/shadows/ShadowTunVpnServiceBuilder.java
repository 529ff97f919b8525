// Stand-in for the device's VPN layer, which Robolectric lacks: VpnService.Builder as a Robolectric shadow.
// Addresses given as strings reach the builder's own InetAddress forms; the package check asks the host's
// package manager; establish gives a file that stands for the tun interface once the user has consented.
package shadows;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowTunVpnServiceBuilder {
    @RealObject
    private VpnService.Builder realObject;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) throws UnknownHostException {
        // getByName also looks up host names, whereas Android's Builder accepts only numeric
        // addresses here and throws IllegalArgumentException for anything else.
        return realObject.addAddress(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) throws UnknownHostException {
        return realObject.addRoute(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) throws UnknownHostException {
        return realObject.addDnsServer(InetAddress.getByName(address));
    }

    @Implementation
    protected void verifyApp(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        if (VpnService.prepare(context) != null) {
            return null;
        }
        // Android's establish gives a tun interface built from the builder's settings; this file
        // ignores those settings.
        return ParcelFileDescriptor.open(new File(context.getCacheDir(), "tun0"),
                ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
    }
}
