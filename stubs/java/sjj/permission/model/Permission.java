// Stand-in for the sjj.permission runtime-permission library's sjj.permission.model.Permission (not
// served by Maven Central; the app names it as decompiled): one asked permission and its answer.
package sjj.permission.model;

public class Permission {
    public final String name;
    public final boolean granted;

    public Permission(String name, boolean granted) {
        this.name = name;
        this.granted = granted;
    }
}
