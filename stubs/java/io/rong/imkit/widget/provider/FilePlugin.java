// Stand-in for RongCloud IM (imkit widget.provider.FilePlugin): the "send a file" panel entry.
package io.rong.imkit.widget.provider;

import io.rong.imkit.plugin.IPluginModule;

public class FilePlugin implements IPluginModule {
}
