// Stand-in for RongCloud IM (imkit IExtensionModule): a module of the conversation input area.
package io.rong.imkit;

import io.rong.imkit.plugin.IPluginModule;
import io.rong.imlib.model.Conversation;

import java.util.List;

public interface IExtensionModule {
    /** The "+" panel entries offered in a conversation of this type. */
    List<IPluginModule> getPluginModules(Conversation.ConversationType conversationType);
}
