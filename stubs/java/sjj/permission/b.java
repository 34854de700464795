// Stand-in for the sjj.permission runtime-permission library's callback (not served by Maven
// Central; obfuscated name `b` kept as the app calls it): a(..) is told of each granted
// permission, b(..) of each denied one.
package sjj.permission;

import sjj.permission.model.Permission;

public interface b {
    void a(Permission permission);

    void b(Permission permission);
}
