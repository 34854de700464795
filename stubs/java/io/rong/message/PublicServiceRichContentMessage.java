// Stand-in for RongCloud IM (message.PublicServiceRichContentMessage): a public service account's card.
package io.rong.message;

import io.rong.imlib.model.MessageContent;

public class PublicServiceRichContentMessage extends MessageContent {
}
