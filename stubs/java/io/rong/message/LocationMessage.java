// Stand-in for RongCloud IM (message.LocationMessage): a location message.
package io.rong.message;

import io.rong.imlib.model.MessageContent;

public class LocationMessage extends MessageContent {
}
