// Stand-in for RongCloud IM (imkit plugin.IPluginModule): an entry of the conversation's "+" panel.
package io.rong.imkit.plugin;

public interface IPluginModule {
}
