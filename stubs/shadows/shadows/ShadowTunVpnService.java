// Stand-in for the device's VPN layer, which Robolectric lacks: VpnService.protect(int) as a Robolectric
// shadow. Extends Robolectric's own shadow, so that its VpnService.prepare stays.
package shadows;

import android.net.VpnService;

import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

@Implements(VpnService.class)
public class ShadowTunVpnService extends ShadowVpnService {
    // No network stack to keep the socket out of the tunnel: it can be protected when it is open in this process.
    @Implementation
    protected boolean protect(int socket) {
        return Files.exists(Paths.get("/proc/self/fd/" + socket), LinkOption.NOFOLLOW_LINKS);
    }
}
