// Stand-in for RongCloud IM (imkit plugin.ImagePlugin): the "send a picture" panel entry.
package io.rong.imkit.plugin;

public class ImagePlugin implements IPluginModule {
}
